package com.mm.android.avnetsdk.protocolstack;

/**
 * 0x1F, talk audio in either direction: channel at 8, encode type at 9, the audio as body.
 */
public class AudioTalkDataSend implements IPDU {
	public byte[] m_audioBuf;
	public int m_nBufLen;
	public int m_nBufOffset;
	public int m_nChannel;
	public int m_nEncodeType;

	@Override
	public byte[] Serialize() {
		byte[] body = new byte[m_nBufLen];
		System.arraycopy(m_audioBuf, m_nBufOffset, body, 0, m_nBufLen);
		byte[] data = NativeProtocolHelper.makeFrame(0x1F, body);
		data[8] = (byte) m_nChannel;
		data[9] = (byte) m_nEncodeType;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
