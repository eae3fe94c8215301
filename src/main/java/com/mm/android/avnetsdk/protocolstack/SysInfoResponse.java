/*
 * Parses a 0xB3 answer: the type as a little-endian DWORD at 8, success only when byte 12 equals
 * 1, and a copy of everything after the 32-byte header.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * 0xB3: type at 8, success flag at 12, the answer as body.
 */
public class SysInfoResponse implements IPDU {
	public int m_nType;
	public boolean m_bSuccess;
	public byte[] m_body;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		m_nType = ExtByte.getDWORD(serialize, 8);
		m_bSuccess = serialize[12] == 1;
		// A frame shorter than 32 bytes gives a negative size here and throws.
		m_body = new byte[serialize.length - NativeProtocolHelper.HEADER_LEN];
		System.arraycopy(serialize, NativeProtocolHelper.HEADER_LEN, m_body, 0, m_body.length);
		return true;
	}
}
