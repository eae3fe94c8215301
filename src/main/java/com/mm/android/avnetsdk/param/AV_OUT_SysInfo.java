/*
 * Result of a system info query: the device's success flag and a typed value.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_SysInfo {
	public boolean success;
	public Object val;
}
