/*
 * Builds the 0x12 PTZ frame. Channel and stop flag go into header bytes 8 and 9, and the four
 * command ints fill a 16-byte body as little-endian DWORDs.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * 0x12: channel at 8, stop flag at 9; body the DWORDs type, parameter 1, 2 and 3.
 */
public class PTZControlRequest implements IPDU {
	public boolean m_bStop;
	public int m_nChannelId;
	public int m_nType;
	public int m_nParm1;
	public int m_nParm2;
	public int m_nParm3;

	@Override
	public byte[] Serialize() {
		// The 16-byte body makes a 48-byte frame, so offsets 32, 36, 40 and 44 are the body's four
		// DWORDs. The channel is cut to one byte, so channel 256 is sent as 0.
		byte[] data = NativeProtocolHelper.makeFrame(0x12, new byte[16]);
		data[8] = (byte) m_nChannelId;
		data[9] = (byte) (m_bStop ? 1 : 0);
		ExtByte.DWORD(data, 32, m_nType);
		ExtByte.DWORD(data, 36, m_nParm1);
		ExtByte.DWORD(data, 40, m_nParm2);
		ExtByte.DWORD(data, 44, m_nParm3);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
