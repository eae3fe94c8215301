/*
 * Plain stand-in for the player and audio recorder library (a renderer and a device, not rebuilt):
 * a stream counts what it is given instead of playing it, and while a recording is open the
 * "microphone" hands a silent 100 ms frame to the listener every 100 ms; a new recording ends the last.
 */
package com.mm.android.avplaysdk;

import com.mm.android.audiorecord.IVoiceIntercomListener;

import java.util.concurrent.atomic.AtomicLong;

public class AVPlaySDK {
	public enum AUDIO_ENC_TYPE {
		AET_PCM16, AET_G711A, AET_G711U
	}

	public enum BIT_PERSAMPLE {
		BIT_PERSAMPLE_8, BIT_PERSAMPLE_16
	}

	public enum CHANNEL {
		CHANNEL_MONO
	}

	public enum SAMPLE_PERSEC {
		SAMPLE_PERSEC_8000, SAMPLE_PERSEC_16000, SAMPLE_PERSEC_48000
	}

	private static class PlayHandle implements IPlayHandle {
		volatile boolean bPlaying;
	}

	private static final AtomicLong s_inputBytes = new AtomicLong();
	private static Thread s_recorder;

	public static synchronized boolean openAudioRecord(final IVoiceIntercomListener listener, SAMPLE_PERSEC sample,
			BIT_PERSAMPLE bits, CHANNEL channel, AUDIO_ENC_TYPE encode) {
		closeAudioRecord();
		int rate = sample == SAMPLE_PERSEC.SAMPLE_PERSEC_48000 ? 48000 : sample == SAMPLE_PERSEC.SAMPLE_PERSEC_16000 ? 16000 : 8000;
		final int frameLen = rate / 10 * (bits == BIT_PERSAMPLE.BIT_PERSAMPLE_8 ? 1 : 2);
		s_recorder = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(100);
						listener.onVoiceData(new byte[frameLen], 0, frameLen);
					}
				} catch (InterruptedException e) {
					// closeAudioRecord
				}
			}
		}, "AVPlaySDK recorder");
		s_recorder.setDaemon(true);
		s_recorder.start();
		return true;
	}

	public static synchronized void closeAudioRecord() {
		if (s_recorder != null) {
			s_recorder.interrupt();
			s_recorder = null;
		}
	}

	public static IPlayHandle openStream(Object fileName, int nBufferSize, int nMode, boolean bRealStream, Object param) {
		return new PlayHandle();
	}

	public static boolean play(IPlayHandle hPlayHandle, Object surface, IPlayListener listener) {
		((PlayHandle) hPlayHandle).bPlaying = true;
		return true;
	}

	public static boolean inputData(IPlayHandle hPlayHandle, byte[] buffer, int nOffset, int nLength) {
		if (!((PlayHandle) hPlayHandle).bPlaying) {
			return false;
		}
		s_inputBytes.addAndGet(nLength);
		return true;
	}

	/** @return the bytes all streams were given so far */
	public static long getInputBytes() {
		return s_inputBytes.get();
	}

	public static void openAudio(IPlayHandle hPlayHandle) {
	}

	public static void closeAudio(IPlayHandle hPlayHandle) {
	}

	public static void stop(IPlayHandle hPlayHandle) {
		((PlayHandle) hPlayHandle).bPlaying = false;
	}

	public static void closeStream(IPlayHandle hPlayHandle) {
		stop(hPlayHandle);
	}
}
