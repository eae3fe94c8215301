package com.mm.android.avnetsdk.protocolstack;

/**
 * 0x9D: 1 at 8 when the device accepts the talk.
 */
public class AudioTalkResponse implements IPDU {
	public boolean m_success;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		m_success = serialize[8] == 1;
		return true;
	}
}
