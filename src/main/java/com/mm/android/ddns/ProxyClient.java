package com.mm.android.ddns;

import com.mm.android.dhproxy.client.DHProxyClient;

/**
 * A P2P proxy client and whether it has been started.
 */
public class ProxyClient {
	private final DHProxyClient m_proxyClient = new DHProxyClient();
	private boolean m_bInit;

	public boolean isInit() {
		return m_bInit;
	}

	public void setInit(boolean bInit) {
		m_bInit = bInit;
	}

	public DHProxyClient getProxyClient() {
		return m_proxyClient;
	}
}
