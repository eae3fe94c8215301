/*
 * Robolectric tests of login and logout through CDeviceFuncMdl against DeviceStandIn devices, each
 * built by StandIns.device from name=value settings. They check what AV_OUT_Login reports and
 * which lines the device writes to its log. The log may fill after a call returns, so
 * StandIns.waitFor polls it until a line matches or the time runs out. Failed logins go through
 * loginFails, which requires a null handle and returns the out parameter so its error code can be
 * checked.
 */
package com.mm.android.avnetsdk;

import static com.mm.android.avnetsdk.StandIns.device;
import static com.mm.android.avnetsdk.StandIns.loginParam;
import static com.mm.android.avnetsdk.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.device.CDeviceFuncMdl;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.ConnectStatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Taken from the CManager singleton, so it is the same module that StandIns.login uses.
	 */
	private final CDeviceFuncMdl mdl = CManager.instance().getDeviceMdl();

	/**
	 * Asserts that login returned no handle and hands back the out parameter, whose emErrorCode
	 * the callers compare.
	 */
	private AV_OUT_Login loginFails(AV_IN_Login in) {
		AV_OUT_Login out = new AV_OUT_Login();
		assertNull(mdl.login(in, out));
		return out;
	}

	@Test
	public void loginReportsTheDeviceKeepsAliveAndLogsOut() throws Exception {
		// With channels=8 and analog=5, the login must report nDigitalChnNum 3, the difference.
		// With pal=false it must report nVideoStandard 1.
		DeviceStandIn device = device("type=NVR", "channels=8", "analog=5", "alarmIn=3", "alarmOut=2", "pal=false",
				"preview=false", "substream=false");
		AV_OUT_Login out = new AV_OUT_Login();
		CDevice dev = (CDevice) mdl.login(loginParam(device, "admin"), out);
		assertEquals("NVR", out.strDeviceType);
		assertEquals(8, out.nChannelCount);
		assertEquals(3, out.nDigitalChnNum);
		assertEquals(3, out.nAlarmInCount);
		assertEquals(2, out.nAlarmOutCount);
		// No protocol setting is passed, yet the login must report version 6.
		assertEquals(6, out.nProtocolVersion);
		assertEquals(1, out.nVideoStandard);
		assertFalse(out.isSupportPreview);
		assertFalse(dev.isSupportSub());
		// At least one heartbeat must reach the device within 5 seconds of login.
		assertTrue(waitFor(device, "heartbeat", 5000) > 0);
		mdl.logout(dev);
		assertEquals(1, waitFor(device, "logout session=", 2000));
		assertFalse(mdl.containDevice(dev));
		// A second logout of the same handle sets AV_DEV_HAVE_LOGOUT as the last error. The device
		// log must still hold only one logout line.
		mdl.logout(dev);
		assertEquals(AVNetSDK.AV_DEV_HAVE_LOGOUT, CManager.instance().getLastError());
		assertEquals(1, waitFor(device, "logout session=", 300));
	}

	@Test
	public void digestChallengeLogsInWithTheDigest() throws Exception {
		// Challenge codes 13 and 14 must both end in a login the device logs as encrypt=8
		// accepted. A wrong password must still come back as a password error under each.
		for (String code : new String[] { "13", "14" }) {
			DeviceStandIn device = device("digest=" + code);
			assertNotNull(StandIns.login(device));
			assertEquals(1, waitFor(device, "encrypt=8 accepted", 1000));
			assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, loginFails(loginParam(device, "wrong")).emErrorCode);
		}
	}

	@Test
	public void refusedLoginsSayWhy() throws Exception {
		DeviceStandIn device = device();
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, loginFails(loginParam(device, "wrong")).emErrorCode);
		assertEquals(1, waitFor(device, "encrypt=0 refused 1", 1000));
		AV_IN_Login in = loginParam(device, "admin");
		in.strUsername = "nobody";
		// The password is right but the user is unknown, so the error must be User, not Password.
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_User, loginFails(in).emErrorCode);

		// The bound socket is never accepted on, so the connection sits in the backlog unanswered
		// and the login times out. Once the socket is closed, the port refuses and the error
		// becomes Connect.
		ServerSocket silent = new ServerSocket(0);
		in.nDevPort = silent.getLocalPort();
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Timeout, loginFails(in).emErrorCode);
		silent.close();
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, loginFails(in).emErrorCode);

		// A DVR reporting this version is refused as unsupported, and the client must send it a
		// logout. A DVR without that version still logs in.
		DeviceStandIn kl = device("type=DVR", "version=3.2.KL.1");
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Wrong_NoSupport, loginFails(loginParam(kl, "admin")).emErrorCode);
		assertEquals(1, waitFor(kl, "logout", 1000));
		assertNotNull(StandIns.login(device("type=DVR")));
	}

	@Test
	public void protocol5OpensSubConnections() throws Exception {
		// A protocol 5 device with two channels must log three sub-connection registrations. A
		// protocol 6 device must log none within 300 ms.
		DeviceStandIn v5 = device("protocol=5", "channels=2", "subAck=true");
		assertNotNull(StandIns.login(v5));
		assertEquals(3, waitFor(v5, "sub-connection register", 1000));
		DeviceStandIn v6 = device("protocol=6");
		StandIns.login(v6);
		assertEquals(0, waitFor(v6, "sub-connection register", 300));
	}

	@Test
	public void droppedConnectionIsReported() throws Exception {
		DeviceStandIn device = device();
		// The capacity of one holds the first status report; add throws if a second report arrives
		// before the poll.
		final BlockingQueue<Boolean> status = new ArrayBlockingQueue<Boolean>(1);
		AV_IN_Login in = loginParam(device, "admin");
		in.connStatusListener = new ConnectStatusListener() {
			@Override
			public void onConnectStatus(AV_HANDLE handle, boolean bConnected, AV_HANDLE dev, Object userParam) {
				status.add(bConnected);
			}
		};
		CDevice dev = (CDevice) mdl.login(in, new AV_OUT_Login());
		// After the device drops every connection, the listener must report false within two
		// seconds and the CDevice must count as disconnected.
		device.dropConnections();
		assertEquals(false, status.poll(2, TimeUnit.SECONDS));
		assertTrue(dev.isDisConnect());
	}
}
