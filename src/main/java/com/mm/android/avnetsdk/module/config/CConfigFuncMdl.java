/*
 * Reads device configuration and asks the device for session sub-connections. The media capability
 * query goes through the system-info module's binary query, using the channel and info type. The
 * member-name, config-table and session calls go through pushJsonOperate, which sends a JSON
 * request with name/value pairs under the device's session id and waits nWaitTime ms. On a missing
 * answer or a false result flag, each method returns false; the JSON getters also set their output
 * value to null.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.SysInfoResponse;
import com.mm.android.avnetsdk.protocolstack.json.JsonResponse;

public class CConfigFuncMdl extends CFuncMdl {
	/**
	 * MEDIA_CAPABILITY (value a CFG_MediaAbility): out.value is the capability bytes that
	 * NativeProtocolHelper.getExtStream reads.
	 */
	public boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		// Only MEDIA_CAPABILITY is handled; a null argument or any other type is refused as an
		// illegal parameter.
		if (null == hLoginID || null == inParam || null == outParam || inParam.type != E_ConfigType.MEDIA_CAPABILITY) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// inParam.value must be a CFG_MediaAbility and hLoginID a CDevice; the query is sent with
		// an empty value string.
		CFG_MediaAbility ability = (CFG_MediaAbility) inParam.value;
		SysInfoResponse rsp = CManager.instance().getSysInfoMdl().query((CDevice) hLoginID, ability.nInfoType,
				ability.nChannelID, "");
		// query has already set AV_NET_WAIT_TIMEOUT when it returns null; a refused answer sets no
		// error code and leaves outParam unchanged.
		if (rsp == null || !rsp.m_bSuccess) {
			return false;
		}
		outParam.value = rsp.m_body;
		return true;
	}

	/**
	 * out.value is the List&lt;String&gt; of the config member names under strCfgName ("" for all).
	 */
	public boolean AV_GetMethodNames(CDevice device, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		JsonResponse rsp = pushJsonOperate(device, "configManager.getMemberNames", "name", inParam.strCfgName,
				"channel", inParam.nChannelID);
		// An answer whose result flag is false counts as a failure even though it arrived.
		outParam.value = rsp == null || !rsp.mResult ? null : rsp.getStringList("names");
		return outParam.value != null;
	}

	/**
	 * out.value is the JSON table of the config strCfgName of the channel.
	 */
	public boolean AV_GetNewConfig(CDevice device, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		JsonResponse rsp = pushJsonOperate(device, "configManager.getConfig", "name", inParam.strCfgName,
				"channel", inParam.nChannelID);
		// If "table" is missing or is not an array, optJSONArray gives null and the call returns
		// false.
		outParam.value = rsp == null || !rsp.mResult ? null : rsp.mParams.optJSONArray("table");
		return outParam.value != null;
	}

	/**
	 * Asks the device for a session sub-connection of the channel; fills the connect id and the
	 * address to connect to.
	 */
	public boolean SetupSession(CDevice device, int nChannel, Afk_connect_param_t connParam) {
		JsonResponse rsp = pushJsonOperate(device, "session.setup", "channel", nChannel, "connType",
				connParam.nConnType, "interfaceType", connParam.nInterfaceType);
		// An answer without connectID fails even when its result is true, so connParam is written
		// only on success.
		if (rsp == null || !rsp.mResult || !rsp.mParams.has("connectID")) {
			return false;
		}
		connParam.nConnectID = rsp.mParams.optInt("connectID");
		connParam.nChannel = nChannel;
		// The sub-connection goes to the main connection's address, e.g. a device logged in on
		// port 37777 gets nSevPort 37777.
		connParam.strSevIp = device.getDevIp();
		connParam.nSevPort = device.getDevPort();
		return true;
	}
}
