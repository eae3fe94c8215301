/*
 * Stand-in for the player library (a renderer, not rebuilt): an event of the player.
 */
package com.mm.android.avplaysdk;

public class PlayEvent {
	public boolean NotSupportAudioFormat;
}
