/*
 * Robolectric tests of the config layer against a DeviceStandIn built by StandIns.device from
 * option strings. They check how ConfigUitl picks the config protocol (f6, f5 or binary) from what
 * a logged-in device reports, and what it returns when the device stops answering. They also check
 * that several request classes serialize to the expected 0xF6 and 0xA6 frames, with frame()
 * checking each header before the body is parsed.
 */
package com.mm.android.avnetsdk;

import static com.mm.android.avnetsdk.StandIns.device;
import static com.mm.android.avnetsdk.StandIns.waitFor;
import static com.mm.android.avnetsdk.module.config.ConfigUitl.getConfigMemberVersionType;
import static com.mm.android.avnetsdk.module.config.ConfigUitl.getVersionType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info.ProtocolType;
import com.mm.android.avnetsdk.protocolstack.UAModifyUserPWRequest;
import com.mm.android.avnetsdk.protocolstack.VideoAdjustFocusRequest;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.json.CM_ConfigSetRequest;
import com.mm.android.avnetsdk.protocolstack.json.EM_GetConfigCapsRequest;
import com.mm.android.avnetsdk.utilty.ExtByte;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void v3DeviceChoosesF6ByMethodAndMemberAndAsksOnce() throws Exception {
		// The device lists configManager.getConfig and encode.getConfigCaps as methods and Encode
		// as its only config member, with v5 off.
		DeviceStandIn device = device("methods=configManager.getConfig,encode.getConfigCaps", "members=Encode", "v5=false");
		CDevice dev = StandIns.login(device);
		assertEquals(ProtocolType.f6, getVersionType(dev, "configManager.getConfig"));
		assertEquals(ProtocolType.binary, getVersionType(dev, "alarm.getConfig"));
		// encode.getConfigCaps reads as binary before any member lookup but as f6 after the Encode
		// member lookup has run, so the order of these asserts is part of what is tested.
		assertEquals(ProtocolType.binary, getVersionType(dev, "encode.getConfigCaps"));
		assertEquals(ProtocolType.f6, getConfigMemberVersionType(dev, "configManager.getConfig", "Encode"));
		assertEquals(ProtocolType.f6, getVersionType(dev, "encode.getConfigCaps"));
		// Snap is not among the device's member names, so it falls back to binary.
		assertEquals(ProtocolType.binary, getConfigMemberVersionType(dev, "configManager.getConfig", "Snap"));
		// Each of the three capability queries is counted once despite the six lookups above, so
		// their answers are reused.
		assertEquals(1, waitFor(device, "deviceFun", 0));
		assertEquals(1, waitFor(device, "system.listMethod", 0));
		assertEquals(1, waitFor(device, "getMemberNames", 0));
	}

	@Test
	public void v2DeviceGivesF5OrBinary() throws Exception {
		// Runs the same check for a device with and without f5 support, neither offering v3.
		for (boolean v5 : new boolean[] { true, false }) {
			CDevice dev = StandIns.login(device("v3=false", "v5=" + v5));
			ProtocolType type = getVersionType(dev, "configManager.getConfig");
			assertEquals(v5 ? ProtocolType.f5 : ProtocolType.binary, type);
			// The chosen type is also stored as the device info's config_version, and the last
			// error is AV_Unsupport_Error even when f5 is chosen.
			assertEquals(type, dev.getDevInfo().config_version);
			assertEquals(AVNetSDK.AV_Unsupport_Error, CManager.instance().getLastError());
		}
	}

	@Test
	public void failedQueryGivesNullOrError() throws Exception {
		DeviceStandIn device = device();
		CDevice dev = StandIns.login(device);
		// Stopping the device and then sleeping briefly makes the next query fail.
		device.stop();
		Thread.sleep(200);
		// getVersionType gives null with a timeout error, while getConfigMemberVersionType turns
		// the same failure into ProtocolType.error.
		assertNull(getVersionType(dev, "configManager.getConfig"));
		assertEquals(AVNetSDK.AV_NET_WAIT_TIMEOUT, CManager.instance().getLastError());
		assertEquals(ProtocolType.error, getConfigMemberVersionType(dev, "configManager.getConfig", "Encode"));
	}

	/** @return the JSON body after checking the header: command, body length, sequence and session */
	private static String frame(byte[] data, int cmd, int sequence, byte[] session) {
		assertEquals((byte) cmd, data[0]);
		// The DWORD at 4 must equal the body length, which is the frame size minus the 32-byte
		// header.
		assertEquals(data.length - 32, ExtByte.getDWORD(data, 4));
		assertEquals(sequence, ExtByte.getDWORD(data, 8));
		// The arrays are compared as strings so that a failure shows the byte values.
		assertEquals(Arrays.toString(session), Arrays.toString(Arrays.copyOfRange(data, 24, 28)));
		return new String(data, 32, data.length - 32, StandardCharsets.UTF_8);
	}

	@Test
	public void requestsSerializeToTheirFrames() throws Exception {
		// Read little-endian, these bytes are 261, the session number each JSON body must carry.
		byte[] session = { 5, 1, 0, 0 };
		// The arguments give channel 2, config name Encode and sequence 7, which the header and
		// the asserts below check.
		JSONObject set = new JSONObject(frame(new CM_ConfigSetRequest(2, "Encode", new JSONArray(), 7, session).Serialize(), 0xF6, 7, session));
		assertEquals("configManager.setConfig", set.getString("method"));
		assertEquals(261, set.getInt("session"));
		assertEquals("Encode", set.getJSONObject("params").getString("name"));
		assertEquals(2, set.getJSONObject("params").getInt("channel"));

		// Three Encode objects with a count of 2 must give a config table of two entries, so the
		// request sends only as many configs as the count.
		JSONObject caps = new JSONObject(frame(new EM_GetConfigCapsRequest(8, session, 1, "Extra",
				Arrays.asList(new Encode(), new Encode(), new Encode()), 2).Serialize(), 0xF6, 8, session));
		assertEquals("encode.getConfigCaps", caps.getString("method"));
		assertEquals(2, caps.getJSONObject("params").getJSONArray("config").length());
		assertEquals("Extra", caps.getJSONObject("params").getString("stream"));

		// 0.5 and 0.25 are exact in binary floating point, so a delta of 0 holds after the round
		// trip through JSON.
		JSONObject focus = new JSONObject(frame(new VideoAdjustFocusRequest("devVideoInput.adjustFocus", 9, session, 1, 0.5f, 0.25f)
				.Serialize(), 0xF6, 9, session));
		assertEquals(0.5, focus.getJSONObject("params").getDouble("Focus"), 0);
		assertEquals(0.25, focus.getJSONObject("params").getDouble("Zoom"), 0);
		assertEquals(1, focus.getJSONObject("params").getInt("Channel"));

		UAModifyUserPWRequest pw = new UAModifyUserPWRequest(3);
		pw.accountName = "admin";
		pw.oldPassword = "old";
		pw.newPassword = "new";
		pw.checkPassword = "new";
		// This request is a 0xA6 text frame with its four fields joined by colons, sequence 3 and,
		// since no session is given, four zero session bytes.
		assertEquals("admin:old:new:new", frame(pw.Serialize(), 0xA6, 3, new byte[4]));
	}
}
