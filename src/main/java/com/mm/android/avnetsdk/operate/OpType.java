package com.mm.android.avnetsdk.operate;

/**
 * Kind of an operate; one that waits for an answer names the command byte of that answer.
 */
public enum OpType {
	NULL(-1), REQ_LOGIN(0xB0), REQ_AUDIO_TALK(0x9D), REQ_SYSINFO(0xB3);

	private final int m_nAnswerCmd;

	OpType(int nAnswerCmd) {
		m_nAnswerCmd = nAnswerCmd;
	}

	public boolean isAnswer(byte[] packet) {
		return (packet[0] & 0xff) == m_nAnswerCmd;
	}
}
