package com.mm.android.avnetsdk.protocolstack;

/**
 * 0xA1, the keep-alive of the main connection.
 */
public class HeartBeatRequest implements IPDU {
	@Override
	public byte[] Serialize() {
		return NativeProtocolHelper.makeFrame(0xA1, new byte[0]);
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
