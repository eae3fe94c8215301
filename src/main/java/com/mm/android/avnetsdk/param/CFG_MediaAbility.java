/*
 * Info type and channel that AV_GetDeviceConfig sends as a system info query.
 */
package com.mm.android.avnetsdk.param;

public class CFG_MediaAbility {
	public int nInfoType;
	public int nChannelID;
}
