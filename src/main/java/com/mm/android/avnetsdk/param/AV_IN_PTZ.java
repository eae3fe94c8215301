/*
 * PTZ command on a channel, with three integer arguments and a stop flag.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_PTZ {
	public boolean bStop;
	public int nChannelID;
	public int nType;
	public int nParam1;
	public int nParam2;
	public int nParam3;
}
