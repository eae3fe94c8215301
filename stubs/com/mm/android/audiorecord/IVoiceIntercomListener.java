/*
 * Stand-in for the audio recorder library's callback: one call per recorded frame.
 */
package com.mm.android.audiorecord;

public interface IVoiceIntercomListener {
	void onVoiceData(byte[] voiceData, int nOffset, int nDataLength);
}
