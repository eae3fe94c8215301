/*
 * Robolectric tests of CTalk's two-way audio against DeviceStandIn devices. talkParam wires the
 * status and network listeners into one events queue as strings such as "talking true", so each
 * test polls the queue in the order it expects events. On protocol 5 the device must log talk
 * audio on the main connection. On protocol 6 it must log a sub-connection with id 100 that
 * carries talk.start and talk.stop requests. AVPlaySDK.getInputBytes shows whether audio from the
 * device reached the player.
 */
package com.mm.android.avnetsdk.module.talk;

import static com.mm.android.avnetsdk.StandIns.device;
import static com.mm.android.avnetsdk.StandIns.login;
import static com.mm.android.avnetsdk.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avplaysdk.AVPlaySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	/**
	 * Unbounded and shared by every listener of a test.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	private AV_IN_Talk talkParam() {
		AV_IN_Talk in = new AV_IN_Talk();
		in.talkStatusListener = (talk, online, device, user) -> events.add("talking " + online);
		in.netWorkListener = (talk, connected, device, user) -> events.add("connected " + connected);
		return in;
	}

	@Test
	public void protocol5TalksOnTheMainConnection() throws Exception {
		DeviceStandIn device = device("protocol=5", "channels=1");
		CTalk talk = new CTalk(login(device));
		AV_IN_Talk in = talkParam();
		// The device log echoes these values as transfer=1 channels=1 encode=2, while the data
		// stream logs channel=0.
		in.nTranfer = 1;
		in.nChannelNum = 1;
		in.nEncodeType = 2;
		in.pUserParam = "mine";
		// Records the user parameter, the first three bytes and the length. A 160-byte packet
		// starting 0, 1, 2 gives mine[0, 1, 2]160.
		in.dataListener = (h, buf, off, len, info, user) -> events.add(user + Arrays.toString(Arrays.copyOfRange(buf, off, off + 3)) + len);
		assertTrue(talk.startTalk(in, new AV_OUT_Talk()));
		assertEquals("talking true", events.poll(2, TimeUnit.SECONDS));
		assertEquals("mine[0, 1, 2]160", events.poll(2, TimeUnit.SECONDS));
		// With 0 ms, waitFor checks at once and retries at most once after 50 ms, so these lines
		// must already be logged.
		assertEquals(1, waitFor(device, "talk start transfer=1 channels=1 encode=2", 0));
		assertEquals(1, waitFor(device, "talk data start channel=0 encode=2", 0));
		assertTrue(waitFor(device, "talk audio 1600 bytes channel=0 encode=2 on main connection", 2000) > 0);
		// stopTalk runs twice, yet the device must log talk stop and talk data stop once each.
		talk.stopTalk();
		talk.stopTalk();
		Thread.sleep(300);
		assertEquals(1, waitFor(device, "talk stop", 0));
		assertEquals(1, waitFor(device, "talk data stop", 0));
	}

	@Test
	public void protocol6TalksOverASessionSubConnection() throws Exception {
		DeviceStandIn device = device("protocol=6");
		CDevice dev = login(device);
		CTalk talk = new CTalk(dev);
		// A snapshot of the play counter. The loop below waits up to 40 × 50 ms = 2 s for it to
		// grow.
		long played = AVPlaySDK.getInputBytes();
		assertTrue(talk.startTalk(talkParam(), new AV_OUT_Talk()));
		assertEquals("talking true", events.poll(2, TimeUnit.SECONDS));
		assertEquals(1, waitFor(device, "sub-connection register id=100", 0));
		assertEquals(1, waitFor(device, "Method:talk.start Channel:0 ConnectID:100", 0));
		assertTrue(waitFor(device, "talk audio 1600 bytes channel=0 encode=1 on sub 100 connection", 2000) > 0);
		for (int i = 0; i < 40 && AVPlaySDK.getInputBytes() == played; i++) {
			Thread.sleep(50);
		}
		assertTrue(AVPlaySDK.getInputBytes() > played);
		// Stopping must close sub-connection 100 and clear the device's talk. The second stop must
		// not send another talk.stop.
		talk.stopTalk();
		assertEquals(1, waitFor(device, "closed sub 100 connection", 1000));
		assertNull(dev.getOperateData().getTalk());
		talk.stopTalk();
		Thread.sleep(300);
		assertEquals(1, waitFor(device, "Method:talk.stop", 0));

		// A fresh talk on the same CTalk must start again, and a drop must reach the network
		// listener as connected false.
		assertTrue(talk.startTalk(talkParam(), new AV_OUT_Talk()));
		assertEquals("talking true", events.poll(2, TimeUnit.SECONDS));
		device.dropConnections();
		assertEquals("connected false", events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void refusedTalksFail() throws Exception {
		// On protocol 5 a refused talk sets AV_Illegal_Param. On protocol 6 the sub-connection
		// opened for the talk must be closed.
		assertFalse(new CTalk(login(device("protocol=5", "talk=false"))).startTalk(talkParam(), new AV_OUT_Talk()));
		assertEquals(AVNetSDK.AV_Illegal_Param, CManager.instance().getLastError());
		DeviceStandIn refusing = device("protocol=6", "talk=false");
		assertFalse(new CTalk(login(refusing)).startTalk(talkParam(), new AV_OUT_Talk()));
		assertEquals(1, waitFor(refusing, "closed sub 100 connection", 1000));
	}
}
