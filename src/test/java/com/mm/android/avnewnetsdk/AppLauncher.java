/*
 * Drives the app's login screen through Robolectric. It fills the address, port, user and password
 * fields from app.* system properties, picks the device type in the dialog and clicks login. If an
 * activity was started, it opens EncodeConfigActivity with that intent and presses its get-encode
 * button. After each step printToasts idles the main looper and appends new toasts to the toasts
 * list, which AppTest reads after start returns.
 */
package com.mm.android.avnewnetsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.avnewnetsdk.activity.AVNewNetSDKActivity;
import com.mm.android.avnewnetsdk.activity.EncodeConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app with Robolectric standing in for Android, and types and clicks as its user would:
 * mvn test -Dtest=AppLauncher -Dapp.ip=127.0.0.1 -Dapp.port=9000 -Dapp.user=admin -Dapp.password=admin
 * -Dapp.type="IP address" [-Dapp.wait=ms to stay open afterwards]. Prints every toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/** the toasts shown, in order */
	public final List<String> toasts = new ArrayList<String>();
	/**
	 * Starts at the count of toasts already shown, so a launcher collects only the toasts that
	 * appear after it was created.
	 */
	private int seen = ShadowToast.shownToastCount();

	@Test
	public void run() throws Exception {
		start();
	}

	public AppLauncher start() throws Exception {
		Activity login = Robolectric.buildActivity(AVNewNetSDKActivity.class).setup().get();
		type(login, R.id.editText_server, System.getProperty("app.ip", "127.0.0.1"));
		type(login, R.id.editText_server_Port, System.getProperty("app.port", "9000"));
		type(login, R.id.editText_server_user, System.getProperty("app.user", "admin"));
		type(login, R.id.editText_server_password, System.getProperty("app.password", "admin"));
		login.findViewById(R.id.device_type).performClick();
		String[] types = login.getResources().getStringArray(R.array.device_type);
		// A type missing from R.array.device_type makes indexOf return -1, and that index is
		// passed to clickOnItem.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Arrays.asList(types).indexOf(System.getProperty("app.type", "IP address")));
		System.out.println("[app] device type: " + ((TextView) login.findViewById(R.id.device_type)).getText());
		login.findViewById(R.id.button1).performClick();
		printToasts();
		// Null when the login started nothing; the encode screen is then skipped.
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next != null) {
			System.out.println("[app] started " + next.getComponent().getShortClassName() + " loginid=" + next.getLongExtra("loginid", 0));
			Activity encode = Robolectric.buildActivity(EncodeConfigActivity.class, next).setup().get();
			encode.findViewById(R.id.get_encode_btn).performClick();
			printToasts();
		}
		// app.wait defaults to 0, so the loop runs only when asked, idling the looper every 100 ms
		// to catch later toasts.
		for (long end = System.currentTimeMillis() + Long.getLong("app.wait", 0); System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			printToasts();
		}
		return this;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idling first runs pending main-thread work so its toasts are counted. The loop then advances
	 * seen by one for each new toast.
	 */
	private void printToasts() {
		shadowOf(Looper.getMainLooper()).idle();
		for (; seen < ShadowToast.shownToastCount(); seen++) {
			toasts.add(ShadowToast.getTextOfLatestToast());
			System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
