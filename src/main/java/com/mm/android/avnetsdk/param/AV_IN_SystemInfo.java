/*
 * JSON method name that AV_GetSystemInfo sends, such as system.listMethod.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_SystemInfo {
	public String strCfgName;
}
