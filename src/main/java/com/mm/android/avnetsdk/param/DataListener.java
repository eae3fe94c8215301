/*
 * Callback that receives a byte slice from an SDK handle, along with the user parameter.
 */
package com.mm.android.avnetsdk.param;

public interface DataListener {
	void onData(AV_HANDLE handle, byte[] buffer, int nOffset, int nLength, Object info, Object userParam);
}
