package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.module.talk.CTalk;

/**
 * What a device's received data is routed to besides the answers of its operates: the running talk.
 */
public class COperateData {
	private volatile CTalk m_talk;

	public void setTalk(CTalk talk) {
		m_talk = talk;
	}

	public void removeTalk() {
		m_talk = null;
	}

	public CTalk getTalk() {
		return m_talk;
	}
}
