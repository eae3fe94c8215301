/*
 * What a login reports: an error code, which starts as no error, plus the device type, protocol
 * version, channel counts and alarm counts.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Login {
	public AV_Login_ErrorCode emErrorCode = AV_Login_ErrorCode.AV_Login_NoError;
	public int nDeviceType;
	public int nProtocolVersion;
	public String strDeviceType;
	public int nVideoStandard;
	public int nChannelCount;
	public int nDigitalChnNum;
	public int nAlarmInCount;
	public int nAlarmOutCount;
	public boolean isSupportPreview;
}
