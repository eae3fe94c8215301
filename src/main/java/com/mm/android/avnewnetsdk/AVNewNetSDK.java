/*
 * Maps app-level login ids to device handles. AV_Login wraps the caller's connect-status listener
 * so that a dropped connection also reaches the listener set by AV_SetDisConnectListener. It then
 * logs in through the device module and stores the handle under a fresh id. AV_GetEncodeConfig
 * looks that handle up, checks that Encode is served over the f6 config protocol, fetches the
 * config through the config module and parses it. All state is static and shared by every caller.
 */
package com.mm.android.avnewnetsdk;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.config.ConfigUitl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info.ProtocolType;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.json.EncodeManagerParser;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's calls into the SDK, by login id.
 */
public class AVNewNetSDK {
	public interface DisConnectListener {
		void onDisConnect(long lLoginID, String pchDVRIP, int nDVRPort);
	}

	/**
	 * Only AV_Login adds entries and nothing here removes them, so the id of a dropped device
	 * still resolves to its handle.
	 */
	private static final Map<Long, AV_HANDLE> s_devices = new ConcurrentHashMap<Long, AV_HANDLE>();
	private static final AtomicLong s_nLastLoginID = new AtomicLong();
	private static volatile DisConnectListener s_disConnectListener;

	/** The listener is told when a logged-in device drops. */
	public static void AV_SetDisConnectListener(DisConnectListener listener) {
		s_disConnectListener = listener;
	}

	/**
	 * @return the login id of the device, 0 when the login failed (refOutParam.emErrorCode says why)
	 */
	public static long AV_Login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
		// The id is taken before the login is tried, so a failed login still uses one up. Ids
		// start at 1, which leaves 0 free to mean failure.
		final long lLoginID = s_nLastLoginID.incrementAndGet();
		final ConnectStatusListener callerListener = refInParam.connStatusListener;
		// Replaces the listener field of the caller's AV_IN_Login, which the login call then uses.
		// The wrapper forwards every status change first and raises onDisConnect only when
		// bConnected is false.
		refInParam.connStatusListener = new ConnectStatusListener() {
			@Override
			public void onConnectStatus(AV_HANDLE handle, boolean bConnected, AV_HANDLE device, Object userParam) {
				if (callerListener != null) {
					callerListener.onConnectStatus(handle, bConnected, device, userParam);
				}
				// The volatile field is read once, so the null check and the call see the same
				// listener.
				DisConnectListener listener = s_disConnectListener;
				if (!bConnected && listener != null) {
					// The handle is cast to CDevice, so the device module must report a CDevice
					// here.
					listener.onDisConnect(lLoginID, ((CDevice) device).getDevIp(), ((CDevice) device).getDevPort());
				}
			}
		};
		AV_HANDLE device = CManager.instance().getDeviceMdl().login(refInParam, refOutParam);
		if (device == null) {
			return 0;
		}
		s_devices.put(lLoginID, device);
		return lLoginID;
	}

	/**
	 * Reads the encode configuration of the channel over the v3 (f6) config protocol.
	 * @return the configuration, null when the device has none there or the query failed
	 */
	public static List<Encode> AV_GetEncodeConfig(long lLoginID, int nChannel) {
		CDevice device = (CDevice) s_devices.get(lLoginID);
		if (device == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		// Devices whose Encode config is not on f6 get null without a last error being set, unlike
		// an unknown login id.
		if (ConfigUitl.getConfigMemberVersionType(device, "configManager.getConfig", "Encode") != ProtocolType.f6) {
			return null;
		}
		AV_IN_NewConfig inParam = new AV_IN_NewConfig();
		inParam.strCfgName = "Encode";
		inParam.nChannelID = nChannel;
		AV_OUT_NewConfig outParam = new AV_OUT_NewConfig();
		if (!CManager.instance().getConfigMdl().AV_GetNewConfig(device, inParam, outParam)) {
			return null;
		}
		try {
			// The config module is expected to leave a JSONArray in outParam.value for Encode. A
			// malformed table gives null.
			return EncodeManagerParser.parseEncodeArray((JSONArray) outParam.value);
		} catch (JSONException e) {
			return null;
		}
	}
}
