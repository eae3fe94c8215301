package com.mm.android.avnetsdk;

/**
 * Product identifier that decides which DVR/NVR firmware the SDK accepts (see
 * CDeviceFuncMdl.filtrateDevice); unset, only firmware marked "KL" is refused.
 */
public class LogicControler {
	public String identifier;
	public String isIdentifier;
}
