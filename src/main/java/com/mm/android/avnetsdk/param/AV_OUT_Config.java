/*
 * Output of AV_GetDeviceConfig; for MEDIA_CAPABILITY, value holds the answer's body bytes.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Config {
	public Object value;
}
