/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 32-character lower-case hex digest, or an
 * empty string when the platform has no MD5.
 */
package com.mm.android.avnetsdk.utilty;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {
	/**
	 * @return the MD5 of the string as lower-case hex
	 */
	public static String encode(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask stops sign extension, so each byte prints as exactly two hex digits;
				// for example, -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
