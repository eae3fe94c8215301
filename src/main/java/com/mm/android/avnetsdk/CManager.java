package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.config.CConfigFuncMdl;
import com.mm.android.avnetsdk.module.device.CDeviceFuncMdl;
import com.mm.android.avnetsdk.module.sysinfo.CSysInfoFuncMdl;
import com.mm.android.ddns.ProxyClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SDK's one instance: its modules, network parameters and last error. It sends the keep-alive
 * of every logged-in device every HEARTBEAT_SPAN ms.
 */
public class CManager {
	public static class NetWorkParam {
		/** connect tries of a connection */
		public int nConntryNum = 3;
		/** ms, connect timeout of the main connection */
		public int nConnTime = 3000;
		/** ms, wait for an answer */
		public int nWaitTime = 5000;
		/** ms between connect tries of a sub-connection */
		public int nConnSpanTime = 500;
	}

	private static final int HEARTBEAT_SPAN = 3000;
	private static CManager s_instance;

	private final NetWorkParam m_netWorkParam = new NetWorkParam();
	private final CDeviceFuncMdl m_deviceMdl = new CDeviceFuncMdl();
	private final CSysInfoFuncMdl m_sysInfoMdl = new CSysInfoFuncMdl();
	private final CConfigFuncMdl m_configMdl = new CConfigFuncMdl();
	private final LogicControler m_logicControler = new LogicControler();
	private final Map<Integer, ProxyClient> m_proxyClients = new HashMap<Integer, ProxyClient>();
	private volatile int m_nLastError;

	public static synchronized CManager instance() {
		if (s_instance == null) {
			s_instance = new CManager();
		}
		return s_instance;
	}

	private CManager() {
		new Timer("heartbeat", true).schedule(new TimerTask() {
			@Override
			public void run() {
				m_deviceMdl.allHeartBeat();
			}
		}, HEARTBEAT_SPAN, HEARTBEAT_SPAN);
	}

	public void setLastError(int nError) {
		m_nLastError = nError;
	}

	public int getLastError() {
		return m_nLastError;
	}

	public NetWorkParam getNetWorkParam() {
		return m_netWorkParam;
	}

	public CDeviceFuncMdl getDeviceMdl() {
		return m_deviceMdl;
	}

	public CSysInfoFuncMdl getSysInfoMdl() {
		return m_sysInfoMdl;
	}

	public CConfigFuncMdl getConfigMdl() {
		return m_configMdl;
	}

	public LogicControler getLogicControler() {
		return m_logicControler;
	}

	/** @return the P2P proxy client of the type, one per type */
	public synchronized ProxyClient getProxyClientByType(int nType) {
		ProxyClient client = m_proxyClients.get(nType);
		if (client == null) {
			client = new ProxyClient();
			m_proxyClients.put(nType, client);
		}
		return client;
	}

	/** Starts the proxy client. @return true when it runs */
	public synchronized boolean initDahuaProxy(ProxyClient proxyClient) {
		if (!proxyClient.isInit()) {
			proxyClient.setInit(proxyClient.getProxyClient().start());
		}
		return proxyClient.isInit();
	}
}
