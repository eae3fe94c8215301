package com.mm.android.avnetsdk.protocolstack;

/**
 * A protocol data unit: a 32-byte header (command at 0, body length at 4, sequence at 8,
 * session at 24) and its body from 32.
 */
public interface IPDU {
	byte[] Serialize();

	boolean Deserialize(byte[] serialize);
}
