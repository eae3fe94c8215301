package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.StandardCharsets;

/**
 * 0xA3, a system information or capability query: type at 8, channel at 12, optional text value as
 * body. The device answers 0xB3 (SysInfoResponse).
 */
public class SysInfoRequest implements IPDU {
	public int m_nType;
	public int m_nChannel;
	public String m_value = "";

	@Override
	public byte[] Serialize() {
		byte[] data = NativeProtocolHelper.makeFrame(0xA3, m_value.getBytes(StandardCharsets.UTF_8));
		ExtByte.DWORD(data, 8, m_nType);
		ExtByte.DWORD(data, 12, m_nChannel);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
