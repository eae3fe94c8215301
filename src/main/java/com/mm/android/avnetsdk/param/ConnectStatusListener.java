/*
 * Connection change callback; CDevice reports a dropped main connection with false.
 */
package com.mm.android.avnetsdk.param;

public interface ConnectStatusListener {
	void onConnectStatus(AV_HANDLE handle, boolean bConnected, AV_HANDLE device, Object userParam);
}
