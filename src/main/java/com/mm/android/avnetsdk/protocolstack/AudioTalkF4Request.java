package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 0xF4, starts or stops the talk of a protocol 6 device on a session sub-connection: transaction id
 * at 8, body "Key:Value" lines. Answered by a SessionResponse with the same transaction id.
 */
public class AudioTalkF4Request implements IPDU {
	public boolean m_bStart;
	public int m_nEncodeType;
	public int mChannel;
	public int mConnectID;
	public int mTransactionID;

	@Override
	public byte[] Serialize() {
		String body = String.format(Locale.US, "Method:%s\r\nChannel:%d\r\nConnectID:%d\r\nEncodeType:%d\r\n",
				m_bStart ? "talk.start" : "talk.stop", mChannel, mConnectID, m_nEncodeType);
		byte[] data = NativeProtocolHelper.makeFrame(0xF4, body.getBytes(StandardCharsets.UTF_8));
		ExtByte.DWORD(data, 8, mTransactionID);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
