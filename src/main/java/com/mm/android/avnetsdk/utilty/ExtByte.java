/*
 * Writes and reads 32-bit ints as four little-endian bytes at a given offset.
 */
package com.mm.android.avnetsdk.utilty;

/**
 * Little-endian DWORD access to the protocol's byte frames.
 */
public class ExtByte {
	public static void DWORD(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static int getDWORD(byte[] data, int offset) {
		int value = 0;
		// Assembles the value from the highest byte down, so bytes {5,1,0,0} give 0x00000105,
		// which is 261.
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}
}
