/*
 * Parses a 0xF4 answer body into mMap by splitting it into CRLF lines and each line at its first
 * colon.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.util.HashMap;
import java.util.Map;

/**
 * 0xF4 answer: "Key:Value" lines; FaultCode is OK on success.
 */
public class SessionResponse implements IPDU {
	public Map<String, String> mMap = new HashMap<String, String>();

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		// Each call replaces the map. Lines with no colon, or starting with one, are dropped.
		mMap = NativeProtocolHelper.parseKeyValues(NativeProtocolHelper.getBodyString(serialize));
		return true;
	}
}
