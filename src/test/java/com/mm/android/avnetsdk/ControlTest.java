/*
 * Robolectric tests of CControlFuncMdl against a DeviceStandIn. One sends PTZ start, PTZ stop and
 * a focus call and checks that the device log shows each. The other checks that bad arguments set
 * AV_Illegal_Param and that a dropped connection sets AV_DEV_DISCONNECT.
 */
package com.mm.android.avnetsdk;

import static com.mm.android.avnetsdk.StandIns.device;
import static com.mm.android.avnetsdk.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.module.control.CControlFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_VideoAdjustFocus;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_VideoAdjustFocus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	private final CControlFuncMdl control = new CControlFuncMdl();

	@Test
	public void ptzAndFocusReachTheDevice() throws Exception {
		DeviceStandIn device = device();
		CDevice dev = StandIns.login(device);
		AV_IN_PTZ ptz = new AV_IN_PTZ();
		ptz.nChannelID = 1;
		ptz.nType = 2;
		ptz.nParam1 = 3;
		ptz.nParam2 = 4;
		ptz.nParam3 = 5;
		// The same in-param is sent twice, first as a start and then with bStop set, so the device
		// should log a matching start and stop.
		assertTrue(control.ControlPTZ(dev, ptz, new AV_OUT_PTZ()));
		ptz.bStop = true;
		assertTrue(control.ControlPTZ(dev, ptz, new AV_OUT_PTZ()));
		AV_IN_VideoAdjustFocus focus = new AV_IN_VideoAdjustFocus();
		focus.nMethodName = "devVideoInput.adjustFocus";
		focus.nChannelId = 0;
		focus.nFocus = 0.5f;
		focus.nZoom = 0.25f;
		assertTrue(control.AdjustFocus(dev, focus, new AV_OUT_VideoAdjustFocus()));
		// Each control must appear once in the device log, and the PTZ entries carry the channel,
		// type and all three params of the in-param.
		assertEquals(1, waitFor(device, "ptz channel=1 type=2 params=3,4,5 start", 1000));
		assertEquals(1, waitFor(device, "ptz channel=1 type=2 params=3,4,5 stop", 1000));
		assertEquals(1, waitFor(device, "json devVideoInput.adjustFocus id=", 1000));
		// The last log entry is the focus call. Its session is logged as a signed number and its
		// params must contain Zoom 0.25.
		assertTrue(device.log.get(device.log.size() - 1).matches(".* session=-?\\d+ params=\\{.*\"Zoom\":0.25.*"));
	}

	@Test
	public void refusedControlsSetTheLastError() throws Exception {
		// A null device is refused before anything is sent.
		assertFalse(control.ControlPTZ(null, new AV_IN_PTZ(), null));
		assertEquals(AVNetSDK.AV_Illegal_Param, CManager.instance().getLastError());
		DeviceStandIn device = device();
		CDevice dev = StandIns.login(device);
		// A null in-param on a live device is refused with the same error.
		assertFalse(control.AdjustFocus(dev, null, null));
		assertEquals(AVNetSDK.AV_Illegal_Param, CManager.instance().getLastError());
		device.dropConnections();
		// Polls up to 40 times at 50 ms, about two seconds, for the SDK to notice the drop.
		for (int i = 0; i < 40 && !dev.isDisConnect(); i++) {
			Thread.sleep(50);
		}
		// Once the device is disconnected, even a non-null in-param is refused with
		// AV_DEV_DISCONNECT.
		assertFalse(control.ControlPTZ(dev, new AV_IN_PTZ(), null));
		assertEquals(AVNetSDK.AV_DEV_DISCONNECT, CManager.instance().getLastError());
		assertFalse(control.AdjustFocus(dev, new AV_IN_VideoAdjustFocus(), null));
		assertEquals(AVNetSDK.AV_DEV_DISCONNECT, CManager.instance().getLastError());
	}
}
