package com.mm.android.avnetsdk.protocolstack.entity.config;

/**
 * Encode configuration of one channel: its main and extra (sub) stream.
 */
public class Encode {
	public static class Format {
		public String compression;
		public int width;
		public int height;
		public int fps;
		/** kbit/s */
		public int bitRate;
	}

	public Format mainFormat = new Format();
	public Format extraFormat = new Format();
}
