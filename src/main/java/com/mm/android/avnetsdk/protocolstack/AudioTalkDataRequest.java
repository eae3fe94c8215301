package com.mm.android.avnetsdk.protocolstack;

/**
 * 0x1E, starts or stops the talk audio: start flag at 8, channel at 9, encode type at 10.
 */
public class AudioTalkDataRequest implements IPDU {
	public boolean m_bStart;
	public int m_nChannelID;
	public int m_nEncodeType;

	@Override
	public byte[] Serialize() {
		byte[] data = NativeProtocolHelper.makeFrame(0x1E, new byte[0]);
		data[8] = (byte) (m_bStart ? 1 : 0);
		data[9] = (byte) m_nChannelID;
		data[10] = (byte) m_nEncodeType;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
