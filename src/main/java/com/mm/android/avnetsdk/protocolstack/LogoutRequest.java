/*
 * Builds the 0x0A logout frame: an empty body, with the four session bytes copied to header offset
 * 24. Nothing is parsed back.
 */
package com.mm.android.avnetsdk.protocolstack;

/**
 * 0x0A with the session at 24.
 */
public class LogoutRequest implements IPDU {
	private byte[] m_sessionId = new byte[4];

	public void setSessionId(byte[] sessionId) {
		m_sessionId = sessionId;
	}

	@Override
	public byte[] Serialize() {
		byte[] data = NativeProtocolHelper.makeFrame(0x0A, new byte[0]);
		// Exactly four bytes are copied, so the session given to setSessionId must hold at least
		// four.
		System.arraycopy(m_sessionId, 0, data, 24, 4);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
