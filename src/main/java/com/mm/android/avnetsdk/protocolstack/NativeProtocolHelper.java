package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class NativeProtocolHelper {
	public static final int HEADER_LEN = 32;

	/**
	 * Reads a media capability answer: a DWORD stream mask (bit 0 main stream, bit 1 sub
	 * stream...), then one DWORD capture-size mask for each stream in it.
	 * @param sizeMask [OUT] the capture-size mask of each stream, by stream index
	 * @return the stream mask, 0 when the capability is empty
	 */
	public static int getExtStream(byte[] caps, int[] sizeMask) {
		if (caps == null || caps.length < 4) {
			return 0;
		}
		int streamMask = ExtByte.getDWORD(caps, 0);
		int pos = 4;
		for (int i = 0; i < 32 && i < sizeMask.length && pos + 4 <= caps.length; i++) {
			if ((streamMask & (1 << i)) != 0) {
				sizeMask[i] = ExtByte.getDWORD(caps, pos);
				pos += 4;
			}
		}
		return streamMask;
	}

	public static byte[] makeFrame(int cmd, byte[] body) {
		byte[] data = new byte[HEADER_LEN + body.length];
		data[0] = (byte) cmd;
		ExtByte.DWORD(data, 4, body.length);
		System.arraycopy(body, 0, data, HEADER_LEN, body.length);
		return data;
	}

	public static String getBodyString(byte[] packet) {
		return new String(packet, HEADER_LEN, packet.length - HEADER_LEN, StandardCharsets.UTF_8);
	}

	/** @return the "Key:Value" lines of a text body */
	public static HashMap<String, String> parseKeyValues(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String line : text.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				map.put(line.substring(0, colon), line.substring(colon + 1));
			}
		}
		return map;
	}
}
