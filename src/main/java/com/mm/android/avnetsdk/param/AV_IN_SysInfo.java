package com.mm.android.avnetsdk.param;

public class AV_IN_SysInfo {
	/** 1 device attributes, 8 software version, 26 config protocol (value "deviceFun": function map) */
	public int nType;
	public Object value;
}
