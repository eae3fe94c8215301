/*
 * Callback for playback events raised on an SDK handle.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.PlayEvent;

public interface PlayerEventListener {
	void onPlayEvent(AV_HANDLE handle, PlayEvent playEvent);
}
