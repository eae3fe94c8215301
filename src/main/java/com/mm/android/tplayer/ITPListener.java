package com.mm.android.tplayer;

/**
 * Callback of a TCP connection: one call per received frame, one when the peer drops.
 */
public interface ITPListener {
	void onData(byte[] packet);

	void onDisConnect();
}
