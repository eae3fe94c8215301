/*
 * Builds the 0xA0 login frame. The three setters fill the body fields, and Serialize joins user,
 * password and random with newlines, encodes them as UTF-8 and writes m_encryptType into header
 * byte 8. Nothing is parsed back.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * 0xA0, encrypt type at 8 (1 first try, 0 plain retry, 8 digest), body "user\npassword\nrandom".
 */
public class LoginRequest implements IPDU {
	public int m_encryptType;
	private String m_username = "";
	private String m_password = "";
	private String m_random = "";

	public void setUsername(String username) {
		m_username = username;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public void setRandom(String random) {
		m_random = random;
	}

	@Override
	public byte[] Serialize() {
		// Each field stays an empty string until it is set, so a request with no random ends its
		// body in a newline.
		String body = m_username + "\n" + m_password + "\n" + m_random;
		byte[] data = NativeProtocolHelper.makeFrame(0xA0, body.getBytes(StandardCharsets.UTF_8));
		data[8] = (byte) m_encryptType;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
