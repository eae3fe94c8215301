package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.tplayer.ITPListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A logged-in device: its main connection, sub-connections and the operates waiting for answers.
 */
public class CDevice implements AV_HANDLE, ITPListener {
	private final CTcpSocket m_mainSocket = new CTcpSocket();
	private final Map<Integer, CTcpSocket> m_subSockets = new HashMap<Integer, CTcpSocket>();
	private final Map<Integer, COperate> m_sequenceOperates = new ConcurrentHashMap<Integer, COperate>();
	private final Object m_waitLock = new Object();
	private volatile COperate m_waitOperate;
	private final COperateData m_operateData = new COperateData();
	private ConnectStatusListener m_connStatusListener;
	private Afk_dvrdevice_info m_devInfo;
	private String m_strDevIp;
	private int m_nDevPort;
	private String m_strUsername;
	private String m_strPassword;
	private volatile boolean m_bDisConnect;
	private boolean m_bSupportSub = true;
	private int m_nP2PType = -1;
	private String m_deviceCode;
	private final Map<Integer, Integer> m_portMap = new HashMap<Integer, Integer>();

	public Afk_dvrdevice_info getDevInfo() {
		return m_devInfo;
	}

	public void updateDeviceInfo(Afk_dvrdevice_info info, String ip, int port, String username, String password) {
		m_devInfo = info;
		m_strDevIp = ip;
		m_nDevPort = port;
		m_strUsername = username;
		m_strPassword = password;
	}

	public String getDevIp() {
		return m_strDevIp;
	}

	public int getDevPort() {
		return m_nDevPort;
	}

	public boolean isDisConnect() {
		return m_bDisConnect;
	}

	public CTcpSocket getMainSocket() {
		return m_mainSocket;
	}

	public void setConnectStatusListener(ConnectStatusListener listener) {
		m_connStatusListener = listener;
	}

	public COperateData getOperateData() {
		return m_operateData;
	}

	public boolean isSupportSub() {
		return m_bSupportSub;
	}

	public void setSupportSub(boolean bSupportSub) {
		m_bSupportSub = bSupportSub;
	}

	public int getP2PType() {
		return m_nP2PType;
	}

	public void setP2PType(int nP2PType) {
		m_nP2PType = nP2PType;
	}

	public String getDeviceCode() {
		return m_deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		m_deviceCode = deviceCode;
	}

	/** @return the local port that reaches the device port, null when none does */
	public Integer getM_PortMap(int nDevPort) {
		return m_portMap.get(nDevPort);
	}

	public void setM_PortMap(int nDevPort, int nLocalPort) {
		m_portMap.put(nDevPort, nLocalPort);
	}

	/** Sends without waiting. @return 0 when sent, -1 when not */
	public int pushOperate(COperate op) {
		return m_mainSocket.write(0, op.getSendPDU().Serialize());
	}

	/**
	 * Sends and waits for the answer its type names; one such operate at a time.
	 * @return 0 when answered, -1 when not sent or not answered within waitMs
	 */
	public int pushOperate(COperate op, int waitMs) {
		synchronized (m_waitLock) {
			op.reset();
			m_waitOperate = op;
			try {
				return pushOperate(op) == 0 && op.waitAnswer(waitMs) ? 0 : -1;
			} finally {
				m_waitOperate = null;
			}
		}
	}

	/**
	 * Sends req and reads the answer that carries the sequence id into rsp.
	 * @return 0 when answered, -1 when not sent or not answered within waitMs
	 */
	public int pushAsSequenceOperate(IPDU req, IPDU rsp, int nSequence, int waitMs) {
		COperate op = new COperate();
		op.setSendPDU(req);
		op.setRecvPDU(rsp);
		m_sequenceOperates.put(nSequence, op);
		try {
			return pushOperate(op) == 0 && op.waitAnswer(waitMs) ? 0 : -1;
		} finally {
			m_sequenceOperates.remove(nSequence);
		}
	}

	/** Sends on the sub-connection of the connect id. @return 0 when sent, -1 when not */
	public int pushSubOperate(COperate op, int nConnectID) {
		CTcpSocket socket;
		synchronized (m_subSockets) {
			socket = m_subSockets.get(nConnectID);
		}
		return socket == null ? -1 : socket.write(0, op.getSendPDU().Serialize());
	}

	public void addSubTcpSocket(int nConnectID, CTcpSocket socket) {
		synchronized (m_subSockets) {
			CTcpSocket old = m_subSockets.put(nConnectID, socket);
			if (old != null) {
				old.close();
			}
		}
	}

	public void removeSubTcpSocket(int nConnectID) {
		synchronized (m_subSockets) {
			CTcpSocket socket = m_subSockets.remove(nConnectID);
			if (socket != null) {
				socket.close();
			}
		}
	}

	public void heartbeat() {
		if (!m_bDisConnect) {
			m_mainSocket.sendKeepLive();
		}
	}

	/** Closes every connection of the device. */
	public void clean() {
		m_bDisConnect = true;
		m_mainSocket.close();
		synchronized (m_subSockets) {
			for (CTcpSocket socket : m_subSockets.values()) {
				socket.close();
			}
			m_subSockets.clear();
		}
	}

	@Override
	public void onData(byte[] packet) {
		COperate op = m_waitOperate;
		if (op != null && op.getType().isAnswer(packet)) {
			op.onAnswer(packet);
			return;
		}
		CTalk talk = m_operateData.getTalk();
		switch (packet[0] & 0xff) {
		case 0xF4:
		case 0xF6:
			COperate seqOp = m_sequenceOperates.get(ExtByte.getDWORD(packet, 8));
			if (seqOp != null) {
				seqOp.onAnswer(packet);
			}
			break;
		case 0x1F: // talk audio from the device
			if (talk != null) {
				talk.onData(packet, NativeProtocolHelper.HEADER_LEN, packet.length - NativeProtocolHelper.HEADER_LEN);
			}
			break;
		case 0x9E: // talk state, 1 at 8 while the device talks
			if (talk != null) {
				talk.onTalkStatusNotify(packet[8] == 1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDisConnect() {
		m_bDisConnect = true;
		CTalk talk = m_operateData.getTalk();
		if (talk != null) {
			talk.onDisConnect();
		}
		if (m_connStatusListener != null) {
			m_connStatusListener.onConnectStatus(this, false, this, null);
		}
	}
}
