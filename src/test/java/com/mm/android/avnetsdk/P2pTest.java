/*
 * Tests logging in by device serial instead of address. register records the serial with the DDNS
 * server started by StandIns.ddns and sets a dhproxy.<serial> system property to 127.0.0.1. login
 * then gets the serial in strDevIP together with a device type. The first test checks which P2P
 * type, port mapping and proxy client a serial gets when it is registered as DEVICE_P2P or as
 * DEVICE_P2P_OVERSEAS. The second test checks that serials which cannot be reached fail with a
 * connect error.
 */
package com.mm.android.avnetsdk;

import static com.mm.android.avnetsdk.StandIns.device;
import static com.mm.android.avnetsdk.StandIns.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.ddns.DDNSHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class P2pTest {
	/**
	 * Starts from the address-based parameters, so nDevPort still holds the device's port; only
	 * the address is replaced by the serial and the type is set.
	 */
	private static AV_IN_Login serial(DeviceStandIn device, int type, String serial) {
		AV_IN_Login in = StandIns.loginParam(device, "admin");
		in.deviceType = type;
		in.strDevIP = serial;
		return in;
	}

	/**
	 * Must run before the login. The domain is the serial in lower case, so P2PSN1 registers as
	 * p2psn1, and userRegister must return 0.
	 */
	private static void register(String serial, int port, int type) throws Exception {
		StandIns.ddns();
		System.setProperty("dhproxy." + serial, "127.0.0.1");
		assertEquals(0, DDNSHelper.getInstance().userRegister(user("p2p", "pw", serial.toLowerCase(), serial, port), "en", 0, type));
	}

	@Test
	public void serialLogsInThroughTheProxy() throws Exception {
		DeviceStandIn device = device();
		register("P2PSN1", device.getPort(), DDNSHelper.DEVICE_P2P);
		AV_OUT_Login out = new AV_OUT_Login();
		CDevice dev = (CDevice) CManager.instance().getDeviceMdl().login(serial(device, 4, "p2psn1"), out);
		assertEquals(2, dev.getP2PType());
		assertEquals("p2psn1", dev.getDeviceCode());
		// The port map entry for the device's own port must equal the port the CDevice reports.
		assertEquals(dev.getDevPort(), (int) dev.getM_PortMap(device.getPort()));
		assertEquals(4, out.nDeviceType);
		assertTrue(CManager.instance().getProxyClientByType(1).isInit());

		// The serial is registered as overseas and looked up in upper case. It must give P2P type
		// 1, nDeviceType 0 and proxy client 2, against 2, 4 and 1 for the first login.
		register("P2PSN2", device.getPort(), DDNSHelper.DEVICE_P2P_OVERSEAS);
		dev = (CDevice) CManager.instance().getDeviceMdl().login(serial(device, 4, "P2PSN2"), out);
		assertEquals(1, dev.getP2PType());
		assertEquals(0, out.nDeviceType);
		assertTrue(CManager.instance().getProxyClientByType(2).isInit());
		// Both logins must have reached and been accepted by the same device.
		assertEquals(2, StandIns.waitFor(device, "accepted", 1000));
	}

	@Test
	public void unusableSerialsFailToConnect() throws Exception {
		DeviceStandIn device = device();
		// VVSN is registered with the live device's port, yet with ddns.vvp2p set to it the login
		// must still fail.
		System.setProperty("ddns.vvp2p", "VVSN");
		register("VVSN", device.getPort(), DDNSHelper.DEVICE_P2P);
		// DOWNSN points at a port that was just closed, so nothing listens there, and NOSUCHSN is
		// never registered.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		register("DOWNSN", closed.getLocalPort(), DDNSHelper.DEVICE_P2P);
		for (String sn : new String[] { "VVSN", "DOWNSN", "NOSUCHSN" }) {
			AV_OUT_Login out = new AV_OUT_Login();
			assertNull(CManager.instance().getDeviceMdl().login(serial(device, 0, sn), out));
			assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, out.emErrorCode);
		}
	}
}
