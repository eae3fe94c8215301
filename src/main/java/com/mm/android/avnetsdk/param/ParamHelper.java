package com.mm.android.avnetsdk.param;

public class ParamHelper {
	/**
	 * Maps the result code of a refused login answer to the SDK's login error.
	 */
	public static AV_Login_ErrorCode loginErrorConvert(int nResultCode) {
		switch (nResultCode) {
		case 1:
			return AV_Login_ErrorCode.AV_Login_Error_Password;
		case 2:
			return AV_Login_ErrorCode.AV_Login_Error_User;
		case 3:
			return AV_Login_ErrorCode.AV_Login_Error_Timeout;
		case 4:
			return AV_Login_ErrorCode.AV_Login_Error_Logined;
		case 5:
			return AV_Login_ErrorCode.AV_Login_Error_Locked;
		case 6:
			return AV_Login_ErrorCode.AV_Login_Error_Busy;
		default:
			return AV_Login_ErrorCode.AV_Login_Error;
		}
	}
}
