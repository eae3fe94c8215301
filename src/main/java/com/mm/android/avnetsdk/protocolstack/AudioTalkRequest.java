package com.mm.android.avnetsdk.protocolstack;

/**
 * 0x1D: start flag at 8, transfer mode at 9, channel count at 10, encode type at 11.
 * The device answers 0x9D (AudioTalkResponse).
 */
public class AudioTalkRequest implements IPDU {
	public int m_nTransfer;
	public int m_nChannelNum;
	public boolean m_bStart;
	public int m_nEncodeType;

	@Override
	public byte[] Serialize() {
		byte[] data = NativeProtocolHelper.makeFrame(0x1D, new byte[0]);
		data[8] = (byte) (m_bStart ? 1 : 0);
		data[9] = (byte) m_nTransfer;
		data[10] = (byte) m_nChannelNum;
		data[11] = (byte) m_nEncodeType;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
