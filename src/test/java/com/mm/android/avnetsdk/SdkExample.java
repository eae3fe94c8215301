/*
 * Walks through the SDK's calls in order against a device and DDNS service chosen by system
 * properties, printing each result instead of asserting it. The CDevice from login is handed to
 * the control, talk and logout calls, so a failed login passes null to all of them. One DDNSUser
 * is reused for the quick-DDNS and P2P registrations, with only its domain and serial changed
 * between them.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.control.CControlFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_VideoAdjustFocus;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_VideoAdjustFocus;
import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.ddns.DDNSUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's calls in the order a program makes them, each result printed. With the device and DDNS
 * stand-ins started: mvn -o -q test -Dtest=SdkExample -Dexample.port=9000 $DDNS (see the README)
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	@Test
	public void run() throws Exception {
		AV_IN_Login login = new AV_IN_Login();
		login.strDevIP = System.getProperty("example.ip", "127.0.0.1");
		login.nDevPort = Integer.getInteger("example.port", 9000);
		login.strUsername = System.getProperty("example.user", "admin");
		login.strPassword = System.getProperty("example.password", "admin");
		AV_OUT_Login loginOut = new AV_OUT_Login();
		CDevice device = (CDevice) CManager.instance().getDeviceMdl().login(login, loginOut);
		System.out.println("[example] login: " + (device != null) + " " + loginOut.emErrorCode + " " + loginOut.strDeviceType);

		CControlFuncMdl control = new CControlFuncMdl();
		AV_IN_PTZ ptz = new AV_IN_PTZ();
		// The same AV_IN_PTZ is sent twice, the second time with bStop set, so the stop carries
		// the same type and parameter as the move.
		ptz.nType = 1;
		ptz.nParam2 = 4;
		System.out.println("[example] ptz move: " + control.ControlPTZ(device, ptz, new AV_OUT_PTZ()));
		ptz.bStop = true;
		System.out.println("[example] ptz stop: " + control.ControlPTZ(device, ptz, new AV_OUT_PTZ()));
		// Focus 0.5 and zoom 0.2 go out under the method name set here, rather than one chosen
		// inside AdjustFocus.
		AV_IN_VideoAdjustFocus focus = new AV_IN_VideoAdjustFocus();
		focus.nMethodName = "devVideoInput.adjustFocus";
		focus.nFocus = 0.5f;
		focus.nZoom = 0.2f;
		System.out.println("[example] focus/zoom: " + control.AdjustFocus(device, focus, new AV_OUT_VideoAdjustFocus()));

		// Talk is started with a default AV_IN_Talk and stays open for one second before stopTalk.
		CTalk talk = new CTalk(device);
		System.out.println("[example] talk start: " + talk.startTalk(new AV_IN_Talk(), new AV_OUT_Talk()));
		Thread.sleep(1000);
		talk.stopTalk();
		System.out.println("[example] talk stop");

		DDNSHelper ddns = DDNSHelper.getInstance();
		DDNSUser user = new DDNSUser();
		user.userName = "example";
		user.password = "secret";
		user.domainName = "dvr1";
		user.devName = "example dvr";
		// The DDNS entries point at the same port the login used.
		user.port = login.nDevPort;
		System.out.println("[example] ddns register dvr1: " + ddns.userRegister(user, "en", 0, DDNSHelper.DEVICE_QUICK));
		// Name, password, device name and port carry over from the quick-DDNS registration.
		user.domainName = "examplesn";
		user.devSequence = "EXAMPLESN";
		System.out.println("[example] p2p register EXAMPLESN: " + ddns.userRegister(user, "en", 0, DDNSHelper.DEVICE_P2P));
		List<DDNSDevice> devices = new ArrayList<DDNSDevice>();
		// Only the quick-DDNS type is listed; the call fills the list passed in, and the loop
		// prints each entry's url and port.
		System.out.println("[example] ddns device list: " + ddns.getDDNSDeviceList("example", "secret", devices, DDNSHelper.DEVICE_QUICK));
		for (DDNSDevice dev : devices) {
			System.out.println("[example]   " + dev.url + ":" + dev.port);
		}

		CManager.instance().getDeviceMdl().logout(device);
		// Prints true when the module no longer holds the device after logout.
		System.out.println("[example] logout: " + !CManager.instance().getDeviceMdl().containDevice(device));
	}
}
