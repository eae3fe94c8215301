/*
 * Runs the whole app through AppLauncher against DeviceStandIn devices and the DDNS server, and
 * compares the exact toasts each case shows. app() hands the case over as app.* system properties,
 * which stay set for later calls, and returns the toasts that launcher collected. The cases are a
 * login followed by the encode config and a dropped connection, the failure toasts, and logins by
 * domain and by serial.
 */
package com.mm.android.avnewnetsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mm.android.avnetsdk.StandIns;
import com.mm.android.ddns.DDNSHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * port is an Object so a case can pass an empty string; app.user is never set here, so the
	 * launcher's admin default applies.
	 */
	private static List<String> app(String type, String address, Object port, String password) throws Exception {
		System.setProperty("app.type", type);
		System.setProperty("app.ip", address);
		System.setProperty("app.port", String.valueOf(port));
		System.setProperty("app.password", password);
		return new AppLauncher().start().toasts;
	}

	@Test
	public void loginShowsEncodeConfigAndTellsOfTheDrop() throws Exception {
		DeviceStandIn device = StandIns.device();
		assertEquals(Arrays.asList("login success", "main stream: H.264 1280x720 25fps 2048kbps"),
				app("IP address", "127.0.0.1", device.getPort(), "admin"));
		device.dropConnections();
		// Waits up to 50 × 50 ms = 2.5 s for the third toast, idling the looper so the drop's
		// toast gets shown.
		for (int i = 0; i < 50 && ShadowToast.shownToastCount() < 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The regex strips the login id digits and closing bracket, so "... (login id 17)" becomes
		// "... (login id ".
		assertEquals("disconnected: 127.0.0.1:" + device.getPort() + " (login id ", ShadowToast.getTextOfLatestToast().replaceAll("\\d+\\)$", ""));
	}

	@Test
	public void failuresShowTheirToasts() throws Exception {
		// With v3=false the login succeeds but fetching the encode config fails.
		DeviceStandIn v2 = StandIns.device("v3=false");
		assertEquals(Arrays.asList("login success", "get encode config failed"), app("IP address", "127.0.0.1", v2.getPort(), "admin"));
		assertEquals(Arrays.asList("login faild"), app("IP address", "127.0.0.1", v2.getPort(), "wrong"));
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(Arrays.asList("login faild"), app("IP address", "127.0.0.1", closed.getLocalPort(), "admin"));
		// An empty port must be refused before any login.
		assertEquals(Arrays.asList("invalid port"), app("IP address", "127.0.0.1", "", "admin"));
		// Opened with no intent from a login, the encode screen must answer not login.
		org.robolectric.Robolectric.buildActivity(com.mm.android.avnewnetsdk.activity.EncodeConfigActivity.class).setup().get()
				.findViewById(R.id.get_encode_btn).performClick();
		assertEquals("not login", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginByDomainAndBySerial() throws Exception {
		StandIns.ddns();
		DeviceStandIn device = StandIns.device();
		DDNSHelper ddns = DDNSHelper.getInstance();
		// dvr1 is registered for quick DDNS and appsn1 for P2P, both pointing at the same device
		// port, before the app logs in with port 0.
		assertEquals(0, ddns.userRegister(StandIns.user("app", "pw", "dvr1", "APPSN1", device.getPort()), "en", 0, DDNSHelper.DEVICE_QUICK));
		assertEquals(0, ddns.userRegister(StandIns.user("app", "pw", "appsn1", "APPSN1", device.getPort()), "en", 0, DDNSHelper.DEVICE_P2P));
		System.setProperty("dhproxy.APPSN1", "127.0.0.1");
		assertEquals("login success", app("Quick DDNS", "dvr1", 0, "admin").get(0));
		// The vendor DDNS case appends the helper's vendor suffix constant to the domain.
		assertEquals("login success", app("Vendor DDNS", "dvr1" + DDNSHelper.DAHUASTR, 0, "admin").get(0));
		assertEquals("login success", app("P2P", "appsn1", 0, "admin").get(0));
		// dvr2 was never registered, so the lookup gives nothing and the login fails.
		assertEquals(Arrays.asList("login faild"), app("Quick DDNS", "dvr2", 0, "admin"));
	}
}
