/*
 * Focus and zoom values for a channel, with a method name; the channel defaults to -1.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_VideoAdjustFocus {
	public String nMethodName;
	public int nChannelId = -1;
	public float nFocus;
	public float nZoom;
}
