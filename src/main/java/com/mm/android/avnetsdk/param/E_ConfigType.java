/*
 * Config types of AV_GetDeviceConfig; MEDIA_CAPABILITY is the only one.
 */
package com.mm.android.avnetsdk.param;

public enum E_ConfigType {
	MEDIA_CAPABILITY
}
