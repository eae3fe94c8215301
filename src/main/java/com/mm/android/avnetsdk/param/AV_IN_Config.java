/*
 * Input of AV_GetDeviceConfig: the config type and its parameter object.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Config {
	public E_ConfigType type;
	public Object value;
}
