/*
 * Login outcomes; loginErrorConvert maps refused result codes 1 to 6 onto password through busy.
 */
package com.mm.android.avnetsdk.param;

public enum AV_Login_ErrorCode {
	AV_Login_NoError, AV_Login_Error, AV_Login_Error_Connect, AV_Login_Error_Timeout, AV_Login_Error_Wrong_NoSupport,
	AV_Login_Error_Password, AV_Login_Error_User, AV_Login_Error_Logined, AV_Login_Error_Locked, AV_Login_Error_Busy
}
