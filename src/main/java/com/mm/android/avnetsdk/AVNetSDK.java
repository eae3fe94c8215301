/*
 * Integer error codes that the SDK's modules store as the last error when a call is refused or
 * fails.
 */
package com.mm.android.avnetsdk;

/**
 * Error codes set with CManager.setLastError.
 */
public class AVNetSDK {
	public static final int AV_Illegal_Param = 1;
	public static final int AV_DEV_DISCONNECT = 2;
	public static final int AV_DEV_HAVE_LOGOUT = 3;
	public static final int AV_NET_WAIT_TIMEOUT = 4;
	public static final int AV_NO_PERMISSION = 5;
	public static final int AV_Unsupport_Error = 6;
}
