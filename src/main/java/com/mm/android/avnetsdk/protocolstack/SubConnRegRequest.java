package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * 0xF1, first frame of a sub-connection: protocol version at 8, connect id at 12, channel count
 * at 16, session at 24. The device answers 0xF1 with 0 at 8 when it accepts.
 */
public class SubConnRegRequest implements IPDU {
	public int m_nConnectID;
	public int m_nProtocolVersion;
	public int m_nChannelCount;
	public byte[] m_sessionID = new byte[4];

	@Override
	public byte[] Serialize() {
		byte[] data = NativeProtocolHelper.makeFrame(0xF1, new byte[0]);
		data[8] = (byte) m_nProtocolVersion;
		ExtByte.DWORD(data, 12, m_nConnectID);
		ExtByte.DWORD(data, 16, m_nChannelCount);
		System.arraycopy(m_sessionID, 0, data, 24, 4);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
