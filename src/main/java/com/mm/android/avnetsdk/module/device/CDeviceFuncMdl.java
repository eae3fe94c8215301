/*
 * Logs a caller into a networked video device and manages the sessions it opens. login first
 * resolves the address: a P2P entry opens a local tunnel port through a proxy client, and a domain
 * entry swaps in the port from the resolver. loginDevice then opens the main socket and runs the
 * login handshake. addDevice reads capabilities, opens sub connections for protocol version 5, and
 * registers the device in m_allDevice. After that, filtrateDevice may reject the device and log it
 * out at once. logout, containDevice and allHeartBeat all work on that shared, synchronized device
 * list.
 */
package com.mm.android.avnetsdk.module.device;

import android.os.SystemClock;
import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.ParamHelper;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.HeartBeatRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.LoginRequest;
import com.mm.android.avnetsdk.protocolstack.LoginResponse;
import com.mm.android.avnetsdk.protocolstack.LogoutRequest;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.SubConnRegRequest;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.utilty.MD5Helper;
import com.mm.android.dahua.utility.LogHelper;
import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.ddns.ProxyClient;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.mm.android.tplayer.ITPListener;
import com.vveye.T2u;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CDeviceFuncMdl extends CFuncMdl {
	private static final int MD5ERRORCODE = 13;
	private static final int MD5ERRORCODE_EX = 14;
	/**
	 * Returns the logged-in device as the handle, or null with refOutParam.emErrorCode set. For
	 * P2P and overseas-P2P entries, refInParam.strDevIP and nDevPort are overwritten with the
	 * loopback address and the tunnel port, so the caller's input object changes. deviceCode and
	 * port keep the original values so the device can record its serial and port mapping.
	 */
	public AV_HANDLE login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
		if (refInParam == null) {
			refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		LogHelper.d("login", "开始登录，登录信息：" + refInParam.toString(), new Throwable().getStackTrace()[0]);

		String deviceCode = refInParam.strDevIP;
		int p2pType = -1;
		refOutParam.nDeviceType = refInParam.deviceType;
		int port1 = 0;
		int port = refInParam.nDevPort;
		// Any other deviceType skips the switch and connects directly to strDevIP:nDevPort as
		// given.
		switch (refInParam.deviceType) {
		case DDNSHelper.DEVICE_P2P:
		case DDNSHelper.DEVICE_P2P_OVERSEAS: {
			DDNSDevice ddnsDevice = DDNSHelper.getInstance()
					.getDeviceBySequence(refInParam.deviceType, refInParam.strDevIP);
			if (ddnsDevice == null) {
				refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
				return null;
			}
			int nDeviceType = refInParam.deviceType;
			// p2pType 1 uses proxy client type 2 and reports the overseas type, and p2pType 2 uses
			// proxy client type 1 and reports plain P2P. A p2pType of 0, or any other value,
			// leaves port1 at 0 and ends in a connect error.
			if (ddnsDevice.p2pType == 0) {
				refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
				return null;
			} else if (ddnsDevice.p2pType == 1) {
				ProxyClient proxyClient = CManager.instance().getProxyClientByType(2);
				port1 = connectByDH(proxyClient, ddnsDevice.devSequence, ddnsDevice.port);
				nDeviceType = DDNSHelper.DEVICE_P2P_OVERSEAS;
			} else if (ddnsDevice.p2pType == 2) {
				ProxyClient proxyClient = CManager.instance().getProxyClientByType(1);
				port1 = connectByDH(proxyClient, ddnsDevice.devSequence, ddnsDevice.port);
				nDeviceType = DDNSHelper.DEVICE_P2P;
			}
			if (port1 > 0) {
				refInParam.strDevIP = "127.0.0.1";
				refInParam.nDevPort = port1;
				p2pType = ddnsDevice.p2pType;
				refOutParam.nDeviceType = nDeviceType;
				break;
			} else {
				refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
				return null;
			}
		}
		case DDNSHelper.DEVICE_QUICK:
		case DDNSHelper.DEVICE_DAHUA: {
			// The domain name itself stays in strDevIP; only the port comes from the resolved
			// entry.
			DDNSDevice ddnsDevice = DDNSHelper.getInstance().getDeviceByDomainName(refInParam.strDevIP);
			if (ddnsDevice == null) {
				refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
				return null;
			} else {
				refInParam.nDevPort = ddnsDevice.port;
				refOutParam.nDeviceType = refInParam.deviceType;
			}
		}
			break;
		}

		CDevice device = loginDevice(refInParam, refOutParam);
		// The tunnel port is released on the same proxy client it came from, using the same 1→2,
		// otherwise→1 mapping as above, so it does not stay open after a failed login.
		if (device == null && port1 > 0) {
			CManager.instance().getProxyClientByType(p2pType == 1 ? 2 : 1).getProxyClient().delPort(port1);
		}
		if (device != null) {
			Log.d("Login", "filtrateDevice");
			boolean bFiltrate = filtrateDevice(device);
			// A device is rejected only after the full login succeeded, because filtrateDevice
			// needs a live session to query the version string. logout then tears that session
			// down.
			if (bFiltrate) {
				LogHelper.d("login", "----> 不支持的设备",
						new Throwable().getStackTrace()[0]);
				refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Wrong_NoSupport;
				logout(device);
				return null;
			} else {
				LogHelper.d("login", "----> 登录成功", new Throwable().getStackTrace()[0]);
			}
		}

		if (device != null) {
			device.setP2PType(p2pType);
			device.setDeviceCode(deviceCode);
			if (refInParam.deviceType == DDNSHelper.DEVICE_P2P_OVERSEAS || refInParam.deviceType == DDNSHelper.DEVICE_P2P) {
				device.setM_PortMap(port, port1);
			}
		}
		return device;
	}

	/**
	 * Runs the handshake with a fresh response object, then hands the device info from that
	 * response to addDevice. If addDevice fails, it has already cleaned the device, and null is
	 * returned.
	 */
	private CDevice loginDevice(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
		LoginResponse lp = new LoginResponse();
		CDevice device = loginDevice(refInParam, refOutParam, lp);
		if (device == null)
			return null;

		Afk_dvrdevice_info stuDevInfo = lp.getM_stuDevInfo();
		stuDevInfo.mBCloud = refInParam.bCloudLogin;
		device.updateDeviceInfo(stuDevInfo, refInParam.strDevIP,
				refInParam.nDevPort, refInParam.strUsername,
				refInParam.strPassword);

		boolean add = addDevice(device, refInParam, refOutParam, stuDevInfo, lp);
		if (!add)
			return null;

		return device;
	}
	
	/**
	 * Returns true when the device must be refused. Types without "DVR" or "NVR" are always
	 * accepted, and so is every device when the configured identifier is "KL". Otherwise the
	 * type-8 system info string decides. Containing "KL" means refuse. Identifier "DH" means
	 * accept. With isIdentifier "true", the device is accepted only if the string contains the
	 * identifier. For example, identifier "AB" with a version string holding "AB" is accepted, and
	 * one without it is refused. If the query fails, or isIdentifier does not parse as true, the
	 * device is accepted.
	 */
	private boolean filtrateDevice(AV_HANDLE login){
		
		boolean bResult = false;
		CDevice dev = (CDevice) login;			
		
		LogHelper.d("login", "----> szDevType:"+dev.getDevInfo().szDevType, new Throwable().getStackTrace()[0]);
		
		if(!dev.getDevInfo().szDevType.contains("DVR") && !dev.getDevInfo().szDevType.contains("NVR")){
			bResult=false;
		}else{
			String identifier = CManager.instance().getLogicControler().identifier;
			if("KL".equals(identifier)){
				bResult=false;		
			}else{
			
				AV_IN_SysInfo kInParam = new AV_IN_SysInfo();
		        AV_OUT_SysInfo kOutParam = new AV_OUT_SysInfo();	
		        kInParam.nType = 8;
		        boolean kVersion = CManager.instance().getSysInfoMdl().getSystemInfo(login, kInParam, kOutParam);
		        if(kVersion)
		        {
		            String deviceVersionString = (String)kOutParam.val;
		            if(deviceVersionString.contains("KL"))
		            {
		            	bResult=true;		            
		            }else if("DH".equals(identifier)){
		            	bResult = false;
		            }else{
		            	
		            	boolean isIdentifier = Boolean.parseBoolean(CManager.instance().getLogicControler().isIdentifier);
		            	if(isIdentifier){
		            		if (deviceVersionString.contains(identifier)) {
		        				bResult = false;
		        			} else {
		        				bResult = true;
		        			}
		            	}
		            }
		        }
			     
				
			}
			
  
		}
		 
								
		return bResult;
	}
	
	/**
	 * Opens a local port forwarded to the device's port through the proxy client, returning that
	 * port or -1. The client is initialised on first use. There are up to 10 attempts, each
	 * polling portStatus up to 200 times at 100 ms, which is about 20 s per attempt.
	 */
	private int connectByDH(ProxyClient proxyClient, String deviceId, int port) {
		String serial = deviceId.toUpperCase(Locale.US);
		if (!proxyClient.isInit()) {
			boolean init = CManager.instance().initDahuaProxy(proxyClient);
			if (!init) {
				return -1;
			}
		}
		DHProxyClient dhProxyClient = proxyClient.getProxyClient();

		boolean isProxyClient = false;
		boolean isDeviceOnline = false;
		for (int nTry = 0; nTry < 10; nTry++) {
			int tmpPort = dhProxyClient.addPort(serial, port, 0);
			for (int nT = 0; nT < 200; nT++) {
				int state = dhProxyClient.portStatus(tmpPort);
				// A negative status ends this attempt at once. The port is deleted below and a new
				// one is requested.
				if (state < 0) {
					break;
				} else if (state == DDNSHelper.DH_CONNECTSTATE_SUCCESS) {
					return tmpPort;
				} else if (state == DDNSHelper.DH_CONNECTSTATE_FAILED) {
					if (!isProxyClient) {
						if (dhProxyClient.status() == DDNSHelper.DH_PROXYCLIENT_ONLINE) {
							isProxyClient = true;
						} else {
							dhProxyClient.delPort(tmpPort);
							return -1;
						}
					}
					if (!isDeviceOnline) {
						int query = dhProxyClient.query(serial);
						if (query == DDNSHelper.DH_DEVICEONLINE) {
							isDeviceOnline = true;
						} else {
							dhProxyClient.delPort(tmpPort);
							return -1;
						}
					}
					break;
				} else {
					SystemClock.sleep(100);
				}
			}
			dhProxyClient.delPort(tmpPort);
		}
		return -1;
	}

	/**
	 * Same contract as connectByDH but through T2u. It waits up to 5 s for T2u.Status() to report
	 * 1, requires the serial to query as 1, then polls the added port once a second. After 20
	 * failed checks it deletes the port and returns -1. Ports are passed as char, which keeps only
	 * the low 16 bits.
	 */
	private int connectByVV(String deviceId, int port) {
		String serial = deviceId.toUpperCase(Locale.US);
		int ret = -1;
		int times = 5;
		int sleep = 1000;
		for(int i = 0;i<times;i++){
			ret = T2u.Status();
			Log.d("VV", "ret = " + ret);
			if(ret == 1)
				break; 
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (ret == 1 && T2u.Query(serial) == 1) {
			int localPort = T2u.AddPort(serial, (char)port, (char)0);
			if(localPort > 0){
				int nTry = 1;
				while(T2u.PortStatus((char)localPort) != 1){
					if(nTry > 20){
						T2u.DelPort((char)localPort);
						return -1;
					}
					nTry++;
					SystemClock.sleep(1000);
				}
				return localPort;
			}
		}
		return -1;
	}
	
	/**
	 * Creates the device and opens its main socket, trying up to nConntryNum times. Three login
	 * requests are possible. The first uses encrypt type 1 with the plain password and the current
	 * time in milliseconds as the random string. A failure with result code 13 or 14 triggers a
	 * digest retry with type 8. Any other failure triggers one plain retry with type 0. On every
	 * failure path the device is cleaned and null is returned with the error code set.
	 */
	private CDevice loginDevice(AV_IN_Login refInParam, AV_OUT_Login refOutParam, LoginResponse lp) {
		CDevice device = new CDevice();
		device.setConnectStatusListener(refInParam.connStatusListener);
		int nRet = 0;
		for (int i = 0; i < CManager.instance().getNetWorkParam().nConntryNum; i++) {
			nRet = device.getMainSocket().connect(refInParam.strDevIP, refInParam.nDevPort, CManager.instance().getNetWorkParam().nConnTime);
			if (nRet == 0) {
				// The device becomes the socket's listener only after a successful connect, so
				// events from failed tries are not delivered to it.
				device.getMainSocket().setTpListener(device);
				LogHelper.d("login", "Main Connect success " + (i + 1) + ":" + CManager.instance().getNetWorkParam().nConntryNum, new Throwable().getStackTrace()[0]);
				break;
			} else {
				LogHelper.d("login", "Main Connect failed " + (i + 1) + ":" + CManager.instance().getNetWorkParam().nConntryNum, new Throwable().getStackTrace()[0]);
			}
		}

		if (nRet != 0) {
			LogHelper.d("login", "---->主连接失败", new Throwable().getStackTrace()[0]);
			refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
			device = null;
		} else {
			LoginRequest lq = new LoginRequest();
			long nRandom = System.currentTimeMillis();
			String strRandom = String.valueOf(nRandom);
			lq.setUsername(refInParam.strUsername);
			lq.setPassword(refInParam.strPassword);
			lq.setRandom(strRandom);
			lq.m_encryptType = 1;

			COperate loginOperate = new COperate(OpType.REQ_LOGIN);
			loginOperate.setSendPDU(lq);
			loginOperate.setRecvPDU(lp);

			if (super.pushOperate(device, loginOperate, CManager.instance() .getNetWorkParam().nWaitTime) != 0) {
				LogHelper.d("login", "---->发送登录操作超时", new Throwable().getStackTrace()[0]);
				refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
				device.clean();
				device = null;
			} else {
				lp = (LoginResponse) loginOperate.getRecvPDU();
				if (!lp.isLoginSuccess()) {
					// The digest password is h2 followed by h4. h1 = MD5(user:realm:password) and
					// h2 = MD5(user:random:h1), both using the realm and random string from the
					// device's reply. h4 = MD5(user:random:pad), where pad is the 8-character
					// string from superencipherment. Code 14 uppercases each hash before it is
					// used, and code 13 leaves them as MD5Helper returns them.
					if (lp.getM_resultCode() == MD5ERRORCODE || lp.getM_resultCode() == MD5ERRORCODE_EX) {
						String encodeStr1 = String.format(Locale.US, "%s:%s:%s", refInParam.strUsername, lp.mRealmStr, refInParam.strPassword);
						String h1 = MD5Helper.encode(encodeStr1);
						if (lp.getM_resultCode() == MD5ERRORCODE_EX)
							h1 = h1.toUpperCase(Locale.US);

						String encodeStr2 = String.format(Locale.US, "%s:%s:%s", refInParam.strUsername, lp.mRandomStr, h1);
						String h2 = MD5Helper.encode(encodeStr2);
						if (lp.getM_resultCode() == MD5ERRORCODE_EX)
							h2 = h2.toUpperCase(Locale.US);

						String padStr = superencipherment(refInParam);
						String encodeStr4 = String.format(Locale.US, "%s:%s:%s", refInParam.strUsername, lp.mRandomStr, padStr);
						String h4 = MD5Helper.encode(encodeStr4);
						if (lp.getM_resultCode() == MD5ERRORCODE_EX) {
							h4 = h4.toUpperCase(Locale.US);
						}
						lq.setUsername(refInParam.strUsername);
						lq.setPassword(h2 + h4);
						// The original millisecond random string is sent again; only the password
						// field and the encrypt type change.
						lq.setRandom(strRandom);
						lq.m_encryptType = 8;
						loginOperate.setSendPDU(lq);
						// The same operation and response object are reused. The success flag is
						// set back to true before the re-send, and the result is read again from
						// getRecvPDU afterwards.
						lp.setLoginSuccess(true);
						loginOperate.setRecvPDU(lp);

						if (super.pushOperate(device, loginOperate, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
							LogHelper.d("login", "---->云登录失败", new Throwable().getStackTrace()[0]);
							refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
							device.clean();
							return null;
						} else {
							lp = (LoginResponse) loginOperate.getRecvPDU();
							if (!lp.isLoginSuccess()) {
								LogHelper.d("login", "---->云登录得到返回包，但失败，错误码：" + lp.getM_resultCode(), new Throwable().getStackTrace()[0]);
								refOutParam.emErrorCode = ParamHelper.loginErrorConvert(lp.getM_resultCode());
								device.clean();
								return null;
							}
						}
					} else {
						lq.setUsername(refInParam.strUsername);
						lq.setPassword(refInParam.strPassword);
						lq.setRandom(strRandom);
						lq.m_encryptType = 0;

						loginOperate.setSendPDU(lq);
						lp.setLoginSuccess(true);
						loginOperate.setRecvPDU(lp);

						if (super.pushOperate(device, loginOperate, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
							LogHelper.d("login", "---->发送登录操作超时", new Throwable().getStackTrace()[0]);
							refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
							device.clean();
							return null;
						} else {
							lp = (LoginResponse) loginOperate.getRecvPDU();
							if (!lp.isLoginSuccess()) {
								LogHelper.d("login", "---->第二次登录得到返回包，但失败，错误码："
												+ lp.getM_resultCode(),
										new Throwable().getStackTrace()[0]);
								refOutParam.emErrorCode = ParamHelper
										.loginErrorConvert(lp.getM_resultCode());
								device.clean();
								return null;
							} // 不成功
						} // 第二次没超时
					}
				}// 第一次没成功
				Afk_dvrdevice_info stuDevInfo = lp.getM_stuDevInfo();
				stuDevInfo.mBCloud = refInParam.bCloudLogin;

				// Setup runs only after a successful login. The socket sends a serialized
				// heartbeat as its keep-alive and detects disconnects, but does not reconnect by
				// itself.
				IPDU heartbeat = new HeartBeatRequest();
				device.getMainSocket().setKeepLiveBuf(heartbeat.Serialize());
				device.getMainSocket().setDetectDisconnect(true);
				device.getMainSocket().setReconnectEnable(false);
			} // 第一次没超时
		} // 主连接成功

		return device;
	}

	/**
	 * Derives an 8-character string from the MD5 of the password. Output character i comes from
	 * (byte[2i] + byte[2i+1]) mod 62, with bytes read as 0–255. Values 0–9 map to '0'–'9', 10–35
	 * to 'A'–'Z', and 36–61 to 'a'–'z'. For example, bytes 200 and 100 give 300 mod 62 = 52, and
	 * 52 + 61 = 113, which is 'q'.
	 */
	private String superencipherment(AV_IN_Login refInParam) {
		byte[] b = null;
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(refInParam.strPassword.getBytes());
			b = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		int[] c = new int[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = b[i] & 0xff;
		}
		byte[] strOutput = new byte[8];
		int outputtemp[] = new int[16];
		// An MD5 digest is 16 bytes, so all of them feed the 8 pairs.
		System.arraycopy(c, 0, outputtemp, 0, outputtemp.length);
		for (int i = 0; i <= 7; i++) {
			int result = (outputtemp[i * 2] + outputtemp[i * 2 + 1]) % 62;
			if ((result >= 0) && (result <= 9)) {
				result = result + 48;
			} else if ((result >= 10) && (result <= 35)) {
				result = result + 55;
			} else {
				result = result + 61;
			}
			strOutput[i] = (byte) result;
		}
		return new String(strOutput);
	}

	/**
	 * Completes the device record after login and registers the device in m_allDevice. It returns
	 * false only when a sub connection fails, and then the device has already been cleaned and was
	 * never listed.
	 */
	private boolean addDevice(CDevice device, AV_IN_Login refInParam, AV_OUT_Login refOutParam, Afk_dvrdevice_info stuDevInfo, LoginResponse lp) {
		AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
		AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
		// If this query succeeds with attributes, the alarm counts from it replace those in the
		// login reply before the info is stored again.
		vInParam.nType = 1;
		boolean bVersion = CManager.instance().getSysInfoMdl()
				.getSystemInfo(device, vInParam,vOutParam);
		if (bVersion) {
			ClassDevATTR devAttr = (ClassDevATTR) vOutParam.val;
			if (devAttr != null) {
				stuDevInfo.alarminputcount = devAttr.iAlarmInCaps;
				stuDevInfo.alarmoutputcount = devAttr.iAlarmOutCaps;
			}
		}

		device.updateDeviceInfo(stuDevInfo, refInParam.strDevIP,
				refInParam.nDevPort, refInParam.strUsername,
				refInParam.strPassword);
		refOutParam.nProtocolVersion = stuDevInfo.protocol_version;
		refOutParam.strDeviceType = stuDevInfo.szDevType;
		// 0 is reported when ispal is set, otherwise 1. Digital channels are total minus analog:
		// 16 channels with 4 analog gives 12.
		refOutParam.nVideoStandard = stuDevInfo.ispal ? 0 : 1;
		refOutParam.nChannelCount = stuDevInfo.channelcount;
		refOutParam.nDigitalChnNum = stuDevInfo.channelcount - stuDevInfo.AnalogChnNum;
		refOutParam.nAlarmInCount = stuDevInfo.alarminputcount;
		refOutParam.nAlarmOutCount = stuDevInfo.alarmoutputcount;
		refOutParam.isSupportPreview = stuDevInfo.ispreview;

		AV_IN_Config supportInParam = new AV_IN_Config();
		AV_OUT_Config supportOutParam = new AV_OUT_Config();
		supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
		CFG_MediaAbility mediaAbility = new CFG_MediaAbility();
		mediaAbility.nInfoType = 0xffffffd2;
		mediaAbility.nChannelID = 1;
		supportInParam.value = mediaAbility;

		boolean bNor = CManager.instance().getConfigMdl()
				.AV_GetDeviceConfig(device, supportInParam, supportOutParam);

		if (bNor) {
			int[] CaptureSizeMask = new int[255];
			int main = NativeProtocolHelper.getExtStream(
					(byte[]) supportOutParam.value, CaptureSizeMask);
			// If bit value 2 is clear in the mask returned for the media capability query, the
			// device is marked as having no sub stream. If the query fails, the flag is left
			// unchanged.
			if ((main & 2) == 0)
				device.setSupportSub(false);
		}

		// Sub connections are opened here only for protocol version 5, and only when nSpecCap is
		// neither 2 nor 6.
		if (stuDevInfo.protocol_version >= 5
				&& stuDevInfo.protocol_version < 6
				&& (2 != refInParam.nSpecCap && 6 != refInParam.nSpecCap)) {
			int IsQuickConfig = lp.getM_isQuickConfig();
			int result = lp.getM_resultCode();
			int i = 0;
			// IDs run up to channelcount inclusive. With 4 channels, a normal login opens IDs 0–4,
			// five connections. Spec caps 3 or 4, or a quick-config reply, open only ID 4. Login
			// result code 8 makes each sub connection wait for the register acknowledgement.
			if (3 == refInParam.nSpecCap || 4 == refInParam.nSpecCap || IsQuickConfig == 1) {
				i = stuDevInfo.channelcount;
			}
			boolean bSubConnWaitAck = false;
			if (result == 8)
				bSubConnWaitAck = true;
			Afk_connect_param_t connParam = new Afk_connect_param_t();
			connParam.strSevIp = device.getDevIp();
			connParam.nSevPort = device.getDevPort();
			for (; i < stuDevInfo.channelcount + 1; i++) {
				boolean bRet = createOneSubConnect(device, connParam, i, bSubConnWaitAck, null);// 创建全部多余连接
				if (!bRet) {
					LogHelper.d("login", "----> 建立子连接失败", new Throwable().getStackTrace()[0]);
					refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
					device.clean();
					return false;
				}
			}
			addDeviceToList(device);
			return true;
		} else {
			LogHelper.d("login", "----> 登录成功，protocol_version："
					+ stuDevInfo.protocol_version,
					new Throwable().getStackTrace()[0]);
			addDeviceToList(device);
			return true;
		}
		
	}

	/**
	 * A null handle sets the illegal-parameter error. A handle not in m_allDevice sets the
	 * already-logged-out error and sends nothing, so a second logout of the same device is a
	 * no-op.
	 */
	public void logout(AV_HANDLE lLoginID) {
		if (lLoginID == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return;
		}

		CDevice device = (CDevice) lLoginID;
		if (device != null && device.getDevInfo() != null) {
			if (!containDevice(device)) {
				CManager.instance().setLastError(
						AVNetSDK.AV_DEV_HAVE_LOGOUT);
				return;
			}

			LogoutRequest logoutReq = new LogoutRequest();
			logoutReq.setSessionId(device.getDevInfo().sessionId);
			COperate op = new COperate();
			op.setSendPDU(logoutReq);

			// The logout request goes out before clean(), which is why this order matters. The
			// device then leaves the list, so containDevice reports false afterwards.
			device.pushOperate(op);
			device.clean();

			removeDeviceFromList(device);
		}
	}

	/**
	 * Opens one extra TCP connection to the device and registers it under nConnectID. An ID of -1
	 * tells the device channelcount, but the socket is still stored under -1. Protocol version 6
	 * or higher always waits up to twice nWaitTime for the register event. It also needs byte 8 of
	 * the acknowledgement to be zero. Lower versions wait only when bSubConnWaitAck is set,
	 * otherwise they write and return at once.
	 */
	public boolean createOneSubConnect(CDevice device, Afk_connect_param_t connParam, int nConnectID, boolean bSubConnWaitAck, ITPListener tpListener) {
		LogHelper.d("startRealPlay", "0", new Throwable().getStackTrace()[0]);
		CTcpSocket subTcpSocket = CTcpSocket.connectWithRetry(connParam.strSevIp, connParam.nSevPort, CManager.instance().getNetWorkParam().nConntryNum, CManager.instance().getNetWorkParam().nConnSpanTime);
		boolean bSuccess = true;
		// The connect happens before the device checks, so a disconnected device still costs one
		// connection attempt.
		if (subTcpSocket == null || device == null || device.isDisConnect()) {
			LogHelper.d("startRealPlay", "0.1 ", new Throwable().getStackTrace()[0]);
			return false;
		} else {
			LogHelper.d("startRealPlay", "0.2 ", new Throwable().getStackTrace()[0]);
		}

		subTcpSocket.setTpListener(tpListener);
		subTcpSocket.m_channel = connParam.nChannel;

		SubConnRegRequest scrReq = new SubConnRegRequest();
		scrReq.m_nConnectID = (nConnectID == -1) ? device.getDevInfo().channelcount : nConnectID;
		scrReq.m_nProtocolVersion = device.getDevInfo().protocol_version;
		scrReq.m_nChannelCount = device.getDevInfo().channelcount;
		scrReq.m_sessionID = device.getDevInfo().sessionId;

		byte[] data = scrReq.Serialize();

		if (device.getDevInfo().protocol_version >= 6) {
			LogHelper.d("startRealPlay", "Version:6 ", new Throwable().getStackTrace()[0]);
			subTcpSocket.setDetectDisconnect(false);
			// The write happens while the event's monitor is held, so a reply that arrives before
			// wait() cannot signal the event unnoticed.
			synchronized (subTcpSocket.m_registerEvent) {
				try {
					subTcpSocket.write(0, data);
					subTcpSocket.m_registerEvent.wait(CManager.instance().getNetWorkParam().nWaitTime * 2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (subTcpSocket.m_registerEvent.bSet && subTcpSocket.m_registerAck[8] == 0) {
				;
			} else {
				subTcpSocket.close();
				LogHelper.d("startRealPlay", "2", new Throwable().getStackTrace()[0]);
				return false;
			}
		} else {
			LogHelper.d("startRealPlay", "Version:5", new Throwable().getStackTrace()[0]);
			subTcpSocket.setDetectDisconnect(false);
			if (bSubConnWaitAck) {
				synchronized (subTcpSocket.m_registerEvent) {
					subTcpSocket.write(0, data);
					try {
						subTcpSocket.m_registerEvent.wait(CManager.instance().getNetWorkParam().nWaitTime * 2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (subTcpSocket.m_registerEvent.bSet) {
					;
				} else {
					subTcpSocket.close();
					LogHelper.d("startRealPlay", "3", new Throwable().getStackTrace()[0]);
					return false;
				}
			} else {
				subTcpSocket.write(0, data);
			}
		}
		LogHelper.d("startRealPlay", "4", new Throwable().getStackTrace()[0]);
		// Reached only after a successful registration or a write that does not wait, so bSuccess
		// is always true here.
		device.addSubTcpSocket(nConnectID, subTcpSocket);// 创建好了子连接，

		return bSuccess;
	}

	/**
	 * Registry of logged-in devices. Every access locks on the list itself, so membership checks,
	 * heartbeats and changes to the list never overlap.
	 */
	private List<CDevice> m_allDevice = new LinkedList<CDevice>();

	public void addDeviceToList(CDevice device) {
		synchronized (m_allDevice) {
			m_allDevice.add(device);
		}
	}

	public void removeDeviceFromList(CDevice device) {
		synchronized (m_allDevice) {
			if (m_allDevice.contains(device)) {
				m_allDevice.remove(device);
			}
		}
	}

	public boolean containDevice(AV_HANDLE device) {
		synchronized (m_allDevice) {
			return m_allDevice.contains(device);
		}
	}

	/**
	 * Each device's heartbeat runs while the list lock is held. A slow heartbeat therefore delays
	 * add, remove and containDevice calls from other threads.
	 */
	public void allHeartBeat() {
		synchronized (m_allDevice) {
			Iterator<CDevice> iter = m_allDevice.iterator();
			while (iter.hasNext()) {
				CDevice dev = iter.next();
				dev.heartbeat();
			}
		}
	}

}
