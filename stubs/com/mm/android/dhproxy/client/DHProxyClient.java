/*
 * Stand-in for the P2P proxy client library: instead of reaching a device through a P2P server, it
 * forwards a local port to the host that the system property "dhproxy.<SERIAL>" names for the
 * device's serial (upper case), on the device port asked for.
 */
package com.mm.android.dhproxy.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DHProxyClient {
	private static final int CONNECT_TIMEOUT = 3000;

	private volatile boolean m_bStarted;
	private final Map<Integer, ServerSocket> m_servers = new ConcurrentHashMap<Integer, ServerSocket>();
	private final Map<Integer, Integer> m_portStates = new ConcurrentHashMap<Integer, Integer>();

	public boolean start() {
		m_bStarted = true;
		return true;
	}

	/** @return 3 once started (online), 0 before */
	public int status() {
		return m_bStarted ? 3 : 0;
	}

	/** @return 1 when the serial's device is known (online), 0 when not */
	public int query(String serial) {
		return System.getProperty("dhproxy." + serial) != null ? 1 : 0;
	}

	/**
	 * Opens a local port whose connections are relayed to the serial's device on devicePort.
	 * @return the local port, -1 when none could be opened
	 */
	public int addPort(String serial, final int devicePort, int localPort) {
		final String host = System.getProperty("dhproxy." + serial);
		try {
			final ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
			int port = server.getLocalPort();
			m_servers.put(port, server);
			m_portStates.put(port, host != null && reachable(host, devicePort) ? 1 : 2);
			Thread acceptor = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							Socket client = server.accept();
							Socket device = new Socket();
							try {
								device.connect(new InetSocketAddress(host, devicePort), CONNECT_TIMEOUT);
							} catch (IOException e) {
								client.close();
								continue;
							}
							relay(client, device);
							relay(device, client);
						}
					} catch (IOException e) {
						// delPort closed the port
					}
				}
			}, "DHProxyClient " + port);
			acceptor.setDaemon(true);
			acceptor.start();
			return port;
		} catch (IOException e) {
			return -1;
		}
	}

	/** @return 1 forwarding, 2 the device can't be reached, -1 no such port */
	public int portStatus(int localPort) {
		Integer state = m_portStates.get(localPort);
		return state == null ? -1 : state;
	}

	public void delPort(int localPort) {
		m_portStates.remove(localPort);
		ServerSocket server = m_servers.remove(localPort);
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean reachable(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void relay(final Socket from, final Socket to) {
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				} catch (IOException e) {
					// one side closed
				}
				try {
					from.close();
					to.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		pump.setDaemon(true);
		pump.start();
	}
}
