package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.ddns.DDNSUser;

import java.util.Properties;

import standin.DdnsStandIn;
import standin.DeviceStandIn;

/**
 * Starts the stand-ins in-process on free ports for the tests.
 */
public class StandIns {
	private static DdnsStandIn s_ddns;

	static {
		CManager.instance().getNetWorkParam().nWaitTime = 1500;
	}

	/** A device stand-in with the given "name=value" settings. */
	public static DeviceStandIn device(String... settings) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("port", "0");
		for (String setting : settings) {
			properties.setProperty(setting.split("=")[0], setting.split("=", 2)[1]);
		}
		return new DeviceStandIn(properties).start();
	}

	/** Starts the DDNS stand-in once, points the JVM's HTTPS proxy at it and trusts its certificate. */
	public static synchronized void ddns() throws Exception {
		if (s_ddns == null) {
			s_ddns = new DdnsStandIn("www.p2p-service.example,www.cloud-service.example").start(0);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(s_ddns.getPort()));
			System.setProperty("javax.net.ssl.trustStore", DdnsStandIn.KEYSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", DdnsStandIn.PASSWORD);
		}
	}

	public static DDNSUser user(String name, String password, String domain, String serial, int port) {
		DDNSUser user = new DDNSUser();
		user.userName = name;
		user.password = password;
		user.domainName = domain;
		user.devSequence = serial;
		user.devName = domain;
		user.port = port;
		return user;
	}

	public static AV_IN_Login loginParam(DeviceStandIn device, String password) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = device.getPort();
		in.strUsername = "admin";
		in.strPassword = password;
		return in;
	}

	public static CDevice login(DeviceStandIn device) {
		return (CDevice) CManager.instance().getDeviceMdl().login(loginParam(device, "admin"), new AV_OUT_Login());
	}

	/** @return how many log lines of the device contain the text, once at least one does or after ms */
	public static int waitFor(DeviceStandIn device, String text, int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(50)) {
			int n = 0;
			for (String line : device.log) {
				n += line.contains(text) ? 1 : 0;
			}
			if (n > 0 || System.currentTimeMillis() > end) {
				return n;
			}
		}
	}
}
