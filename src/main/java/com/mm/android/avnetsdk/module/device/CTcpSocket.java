package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.tplayer.ITPListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a device that reads whole frames (32-byte header, body length at 4) on its
 * own thread and hands them to its listener. A sub-connection's register answer (0xF1) is kept in
 * m_registerAck and signalled through m_registerEvent.
 */
public class CTcpSocket {
	public static class RegisterEvent {
		public boolean bSet;
	}

	private static final int CONNECT_TIMEOUT = 3000;

	public int m_channel;
	public final RegisterEvent m_registerEvent = new RegisterEvent();
	public byte[] m_registerAck;

	private Socket m_socket;
	private OutputStream m_out;
	private volatile ITPListener m_listener;
	private volatile boolean m_bClosed;
	private volatile boolean m_bDetectDisconnect;
	private boolean m_bReconnect;
	private byte[] m_keepLiveBuf;

	/** @return 0 when connected, -1 when not */
	public int connect(String ip, int port, int timeoutMs) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), timeoutMs);
			socket.setTcpNoDelay(true);
			m_socket = socket;
			m_out = socket.getOutputStream();
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					readLoop(in);
				}
			}, "CTcpSocket " + ip + ":" + port);
			reader.setDaemon(true);
			reader.start();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** @return the connected socket, null when all tries failed */
	public static CTcpSocket connectWithRetry(String ip, int port, int tries, int spanMs) {
		for (int i = 0; i < tries; i++) {
			CTcpSocket socket = new CTcpSocket();
			if (socket.connect(ip, port, CONNECT_TIMEOUT) == 0) {
				return socket;
			}
			try {
				Thread.sleep(spanMs);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	public void setTpListener(ITPListener listener) {
		m_listener = listener;
	}

	/** Writes data from nOffset on. @return 0 when written, -1 when not */
	public synchronized int write(int nOffset, byte[] data) {
		if (m_out == null || m_bClosed || data == null) {
			return -1;
		}
		try {
			m_out.write(data, nOffset, data.length - nOffset);
			m_out.flush();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int sendKeepLive() {
		return m_keepLiveBuf == null ? -1 : write(0, m_keepLiveBuf);
	}

	public void close() {
		m_bClosed = true;
		try {
			if (m_socket != null) {
				m_socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** When set, a connection the peer drops is reported to the listener. */
	public void setDetectDisconnect(boolean bDetect) {
		m_bDetectDisconnect = bDetect;
	}

	public void setKeepLiveBuf(byte[] buf) {
		m_keepLiveBuf = buf;
	}

	public void setReconnectEnable(boolean bReconnect) {
		m_bReconnect = bReconnect;
	}

	private void readLoop(DataInputStream in) {
		try {
			while (true) {
				byte[] header = new byte[NativeProtocolHelper.HEADER_LEN];
				in.readFully(header);
				byte[] packet = new byte[header.length + ExtByte.getDWORD(header, 4)];
				System.arraycopy(header, 0, packet, 0, header.length);
				in.readFully(packet, header.length, packet.length - header.length);
				if ((packet[0] & 0xff) == 0xF1) {
					synchronized (m_registerEvent) {
						m_registerAck = packet;
						m_registerEvent.bSet = true;
						m_registerEvent.notifyAll();
					}
				} else if (m_listener != null) {
					m_listener.onData(packet);
				}
			}
		} catch (IOException e) {
			// the peer or close() ended the connection
		}
		if (!m_bClosed && m_bDetectDisconnect && m_listener != null) {
			m_listener.onDisConnect();
		}
	}
}
