package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.module.config.ConfigUitl.DeviceVersion;

import java.util.HashMap;

/**
 * What a device told at login, and what the SDK learned of it since.
 */
public class Afk_dvrdevice_info {
	public enum ProtocolType {
		f6, f5, binary, error
	}

	public boolean mBCloud;
	public String szDevType = "";
	public int alarminputcount;
	public int alarmoutputcount;
	public int protocol_version;
	public boolean ispal;
	public int channelcount;
	public int AnalogChnNum;
	public boolean ispreview;
	/** 4 bytes, little-endian */
	public byte[] sessionId = new byte[4];
	/** config protocol of the device and the names it supports, learned by ConfigUitl */
	public HashMap<String, String> mMethodMap;
	public HashMap<String, String> mConfigMemberNames;
	public DeviceVersion mVersion;
	public ProtocolType config_version;
}
