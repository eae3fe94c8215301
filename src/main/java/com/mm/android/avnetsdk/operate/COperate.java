package com.mm.android.avnetsdk.operate;

import com.mm.android.avnetsdk.protocolstack.IPDU;

/**
 * A request sent to a device and, for one that waits, the PDU its answer is read into.
 */
public class COperate {
	private final OpType m_type;
	private IPDU m_sendPDU;
	private IPDU m_recvPDU;
	private boolean m_bAnswered;

	public COperate() {
		this(OpType.NULL);
	}

	public COperate(OpType type) {
		m_type = type;
	}

	public OpType getType() {
		return m_type;
	}

	public IPDU getSendPDU() {
		return m_sendPDU;
	}

	public void setSendPDU(IPDU pdu) {
		m_sendPDU = pdu;
	}

	public IPDU getRecvPDU() {
		return m_recvPDU;
	}

	public void setRecvPDU(IPDU pdu) {
		m_recvPDU = pdu;
	}

	public synchronized void reset() {
		m_bAnswered = false;
	}

	/** Reads the answer into the receive PDU and wakes the waiting sender. */
	public synchronized void onAnswer(byte[] packet) {
		if (m_recvPDU != null) {
			m_recvPDU.Deserialize(packet);
		}
		m_bAnswered = true;
		notifyAll();
	}

	/** @return true when the answer came within waitMs */
	public synchronized boolean waitAnswer(int waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		long left = waitMs;
		while (!m_bAnswered && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				return false;
			}
			left = end - System.currentTimeMillis();
		}
		return m_bAnswered;
	}
}
