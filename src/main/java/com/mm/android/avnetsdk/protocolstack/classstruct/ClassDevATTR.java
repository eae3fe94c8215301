package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Device attributes (system information type 1): alarm input and output counts as two DWORDs.
 */
public class ClassDevATTR {
	public int iAlarmInCaps;
	public int iAlarmOutCaps;
}
