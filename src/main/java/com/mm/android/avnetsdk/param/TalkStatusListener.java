/*
 * Talk state callback: online flag, device handle and user parameter.
 */
package com.mm.android.avnetsdk.param;

public interface TalkStatusListener {
	void onTalkStatusNotify(AV_HANDLE hTalk, boolean isOnline, AV_HANDLE device, Object userParam);
}
