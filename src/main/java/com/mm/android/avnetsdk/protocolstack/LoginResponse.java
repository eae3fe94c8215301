package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.StandardCharsets;

/**
 * 0xB0: success flag at 8, result code at 9, quick-config flag at 10, session at 24. On success the
 * body is protocol version, channel count, analog channel count, PAL flag, preview flag (a byte
 * each) and the device type; on result 13 or 14 it is "realm\nrandom".
 */
public class LoginResponse implements IPDU {
	private boolean m_bLoginSuccess;
	private int m_resultCode;
	private int m_isQuickConfig;
	private Afk_dvrdevice_info m_stuDevInfo = new Afk_dvrdevice_info();
	public String mRealmStr;
	public String mRandomStr;

	public boolean isLoginSuccess() {
		return m_bLoginSuccess;
	}

	public void setLoginSuccess(boolean bSuccess) {
		m_bLoginSuccess = bSuccess;
	}

	public int getM_resultCode() {
		return m_resultCode;
	}

	public int getM_isQuickConfig() {
		return m_isQuickConfig;
	}

	public Afk_dvrdevice_info getM_stuDevInfo() {
		return m_stuDevInfo;
	}

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] data) {
		m_bLoginSuccess = data[8] == 1;
		m_resultCode = data[9] & 0xff;
		m_isQuickConfig = data[10];
		int h = NativeProtocolHelper.HEADER_LEN;
		if (m_bLoginSuccess && data.length >= h + 5) {
			m_stuDevInfo.protocol_version = data[h];
			m_stuDevInfo.channelcount = data[h + 1] & 0xff;
			m_stuDevInfo.AnalogChnNum = data[h + 2] & 0xff;
			m_stuDevInfo.ispal = data[h + 3] != 0;
			m_stuDevInfo.ispreview = data[h + 4] != 0;
			m_stuDevInfo.szDevType = new String(data, h + 5, data.length - h - 5, StandardCharsets.UTF_8);
			System.arraycopy(data, 24, m_stuDevInfo.sessionId, 0, 4);
		} else {
			String[] challenge = NativeProtocolHelper.getBodyString(data).split("\n");
			mRealmStr = challenge[0];
			mRandomStr = challenge.length > 1 ? challenge[1] : "";
		}
		return true;
	}
}
