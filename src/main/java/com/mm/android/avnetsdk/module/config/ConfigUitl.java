/*
 * Chooses the protocol used to configure a device, returning ProtocolType f6, f5, binary or error
 * for a method or config member. getVersionType first asks getDeviceVersion whether the device
 * speaks V2 or V3. V2 devices go to getV2CmdType, which picks f5 or binary. V3 devices use f6 for
 * any method in the device's listed methods and otherwise fall back to the V2 check. The framework
 * version, method list and config member names are cached on device.getDevInfo() the first time a
 * query succeeds, so later calls skip the device round trip and failed queries are retried.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_IN_SystemInfo;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info.ProtocolType;

import java.util.HashMap;
import java.util.List;

public class ConfigUitl {

	// 配置设备版本
	public enum DeviceVersion {
		V2, V3
	}

	/**
	 * 获取该方法设备版本类型
	 * @param device
	 * @param methodName
	 * @return
	 */
	public static ProtocolType getVersionType(CDevice device, String methodName) {
		DeviceVersion version;
		ProtocolType type = null;

		// Null means the version query failed, and getDeviceVersion has already set a timeout or
		// permission error, so null is passed to the caller.
		version = getDeviceVersion(device);
		if (null == version) {
			// 后边函数已经设置错误码
			return type;
		}

		switch (version) {
		case V2:
			type = getV2CmdType(device, methodName);
			break;
		case V3:
			type = getV3CmdType(device, methodName);
			break;
		default:
			break;
		}
		return type;
	}

	/***
	 * 获取设备配置信息获取/设置该成员版本信息
	 * @param device
	 * @param method
	 * @param memberName 配置成员名字
	 * @return
	 */
	public static ProtocolType getConfigMemberVersionType(CDevice device, String method, String memberName) {
		// A null result becomes error, f5 and binary pass through, and only f6 is checked per
		// member against "configManager.getConfig" whatever method was given. For example, an f6
		// device whose member list lacks memberName ends as f5 or binary.
		ProtocolType type = getVersionType(device, method);
		if (null == type) {
			type = ProtocolType.error;
		} else if (type == ProtocolType.f6) {
			// 版本v3 判断配置成员协议
			type = getV3CmdTypeByConfigName(device, "configManager.getConfig", memberName);
		}

		return type;
	}

	/**
	 * 获取设备v3,v2版本类型
	 * @param device
	 * @param methodName
	 * @return
	 */
	public static ProtocolType getV3CmdType(CDevice device, String methodName) {
		ProtocolType type = null;
		// mMethodMap stays null until a load succeeds, so a failed load returns error now and is
		// tried again on the next call.
		if (null == device.getDevInfo().mMethodMap) {
			boolean bRet = getSystemMethodList(device);
			if (!bRet) {
				return ProtocolType.error;
			}
		}

		// encode.getConfigCaps 还需设备支持 Encode 配置项才使用v3协议
		if (methodName.equals("encode.getConfigCaps")) {
			// This method needs the "Encode" member too, but mConfigMemberNames is not loaded
			// here, so unless an earlier getV3CmdTypeByConfigName call filled it, this falls back
			// to getV2CmdType.
			if ( device.getDevInfo().mMethodMap.containsKey(methodName)
					&& device.getDevInfo().mConfigMemberNames != null
					&& device.getDevInfo().mConfigMemberNames.containsKey("Encode")) {
				type = ProtocolType.f6;
			} else {
				type = getV2CmdType(device, methodName);
			}
		} else {
			if ( device.getDevInfo().mMethodMap.containsKey(methodName)) {
				type = ProtocolType.f6;
			} else {
				type = getV2CmdType(device, methodName);
			}
		}
		return type;
	}

	/**
	 * 获取设备v3版本中get/set config部分类型
	 * @param device
	 * @param methodName
	 * @param memberName
	 * @return
	 */
	public static ProtocolType getV3CmdTypeByConfigName(CDevice device, String methodName, String memberName) {
		ProtocolType type = null;
		// An empty name asks the device for every config member name, which then serves all later
		// member lookups.
		if (null == device.getDevInfo().mConfigMemberNames) {
			boolean bRet = getConfigMemberNames(device, "");
			if (!bRet) {
				return ProtocolType.error;
			}
		}

		if (device.getDevInfo().mConfigMemberNames.containsKey(memberName)) {
			type = ProtocolType.f6;
		} else {
			type = getV2CmdType(device, methodName);
		}
		return type;
	}

	/**
	 * 获取设备v2版本类型
	 * @param device
	 * @param methodName
	 * @return
	 */
	public static ProtocolType getV2CmdType(CDevice device, String methodName) {
		ProtocolType type = null;
		AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
		AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
		// Unlike getDeviceVersion, no value is set, and a successful reply is read as a Boolean.
		vInParam.nType = 26;

		boolean bVersion = CManager.instance().getSysInfoMdl().getSystemInfo(device, vInParam, vOutParam);
		// The result is always f5 or binary and is also stored as config_version. A failed or
		// unsuccessful query falls back to binary.
		if (bVersion && vOutParam.success) {
			Boolean bV5 = (Boolean) vOutParam.val;
			if (bV5) {
				// v5协议
				if (null != device.getDevInfo()) {
					device.getDevInfo().config_version = ProtocolType.f5;
				}
				type = ProtocolType.f5;
			} else {
				// 二进制协议
				if (null != device.getDevInfo()) {
					device.getDevInfo().config_version = ProtocolType.binary;
				}
				type = ProtocolType.binary;
			}
		} else {
			// 二进制协议
			if (null != device.getDevInfo()) {
				device.getDevInfo().config_version = ProtocolType.binary;
			}
			type = ProtocolType.binary;
		}
		return type;
	}

	// 获取设备配置协议版本
	private static DeviceVersion getDeviceVersion(CDevice device) {
		DeviceVersion version = null;
		// mVersion is written only after a successful query, so a timeout or refusal leaves it
		// null and the device is queried again next time.
		if (null != device.getDevInfo().mVersion) {
			version = device.getDevInfo().mVersion;
		} else {
			AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
			AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
			vInParam.nType = 26;
			// A successful "deviceFun" reply is read as a String-to-String map of device
			// functions.
			vInParam.value = "deviceFun";

			boolean bRet = CManager.instance().getSysInfoMdl().getSystemInfo(device, vInParam, vOutParam);
			// Both failures set different last errors and return null, which getVersionType hands
			// back unchanged.
			if (!bRet) {
				// 获取协议配置类型失败
				CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			} else if (!vOutParam.success) {
				CManager.instance().setLastError(AVNetSDK.AV_NO_PERMISSION);
			} else {
				@SuppressWarnings("unchecked")
				HashMap<String, String> funMap = (HashMap<String, String>) vOutParam.val;
				final String versionFlag = "PROTOCOLFRAMEWORK";
				// Only an exact "V3_1" selects V3, so a missing key or any other value such as
				// "V3_0" is treated as V2.
				if (funMap.containsKey(versionFlag) && funMap.get(versionFlag).equals("V3_1")) {
					// 配置协议为v3版本
					device.getDevInfo().mVersion = DeviceVersion.V3;
					version = DeviceVersion.V3;
				} else {
					// 配置协议为V2版本
					CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
					device.getDevInfo().mVersion = DeviceVersion.V2;
					version = DeviceVersion.V2;
				}
			}
		}
		return version;
	}
	
	private static boolean getSystemMethodList(CDevice device) {
		// 获取所有命令列表
		boolean result = false;
		AV_IN_SystemInfo inParam = new AV_IN_SystemInfo();
		inParam.strCfgName = "system.listMethod";
		AV_OUT_SysInfo outParam = new AV_OUT_SysInfo();

		// Method names are fetched with AV_GetSystemInfo by config name rather than by the numeric
		// type used above.
		boolean bRet = CManager.instance().getSysInfoMdl().AV_GetSystemInfo(device, inParam, outParam);
		if (bRet) {
			@SuppressWarnings("unchecked")
			List<String> methodList = (List<String>) outParam.val;
			// Names are stored as keys with null values because callers only test containsKey; a
			// null list leaves mMethodMap null and returns false.
			if (null != methodList) {
				device.getDevInfo().mMethodMap = new HashMap<>();
				for (String methodName : methodList) {
					device.getDevInfo().mMethodMap.put(methodName, null);
				}

				result = true;
			}
		}
		return result;
	}

	/**
	 * 获取设备全部配置项名称
	 * @param device
	 * @param name
	 * @return
	 */
	private static boolean getConfigMemberNames(CDevice device, String name) {
		boolean bRet;
		AV_IN_NewConfig inParam = new AV_IN_NewConfig();
		inParam.strCfgName = name;
		// A channel of -1 is passed with the empty name for this query.
		inParam.nChannelID = -1;
		AV_OUT_NewConfig outParam = new AV_OUT_NewConfig();

		bRet = CManager.instance().getConfigMdl().AV_GetMethodNames(device, inParam, outParam);

		@SuppressWarnings("unchecked")
		List<String> nameList = (List<String>) outParam.value;
		// The call's own result is kept when a list comes back, so a false result with a non-null
		// list still fills the cache while this call reports failure.
		if (null == nameList) {
			bRet = false;
		} else {
			device.getDevInfo().mConfigMemberNames = new HashMap<>();
			for (String configName : nameList) {
				device.getDevInfo().mConfigMemberNames.put(configName, null);
			}
		}
		return bRet;
	}
}
