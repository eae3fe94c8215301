package com.mm.android.avnewnetsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import com.mm.android.avnewnetsdk.AVNewNetSDK;

import java.util.Locale;

/**
 * Base of the app's screens: the screen in front is told when a logged-in device drops.
 */
public class MyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the screens call the SDK, which blocks on the network, from their click handlers
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVNewNetSDK.AV_SetDisConnectListener(new AVNewNetSDK.DisConnectListener() {
			@Override
			public void onDisConnect(final long lLoginID, final String pchDVRIP, final int nDVRPort) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDiscont(lLoginID, pchDVRIP, nDVRPort);
					}
				});
			}
		});
	}

	protected void onDiscont(long lLoginID, String pchDVRIP, int nDVRPort) {
		Toast.makeText(this, String.format(Locale.US, "disconnected: %s:%d (login id %d)", pchDVRIP, nDVRPort, lLoginID),
				Toast.LENGTH_LONG).show();
	}
}
