/*
 * Stand-in for the player library (a renderer, not rebuilt): the player's callbacks.
 */
package com.mm.android.avplaysdk;

public interface IPlayListener {
	int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight);

	int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime);

	int onLostFrame(IPlayHandle hPlayHandle);

	int onNotSupportStream(IPlayHandle hPlayHandle);

	int onPlayStatus(PlayEvent playEvent);
}
