/*
 * Runs each DDNS job against both DDNSHelper classes, calling their methods by name through
 * reflection so the same assertions serve both. StandIns.ddns starts the DDNS server once before
 * the class runs. Each test loops over HELPERS with index h and appends h to every user, domain
 * and serial, so the two helpers' entries never collide in the one server. The expected integers
 * are the codes the helpers return for each outcome.
 */
package com.mm.android.ddns;

import static com.mm.android.avnetsdk.StandIns.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mm.android.avnetsdk.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each job on both DDNS helpers, against the DDNS stand-in. */
public class DdnsTest {
	private static final Object[] HELPERS = { DDNSHelper.getInstance(), com.mm.android.avnewnetsdk.ddns.DDNSHelper.getInstance() };
	/**
	 * Plain ints so the same type values can be passed to both helpers.
	 */
	private static final int P2P_OVERSEAS = 0, QUICK = 1, VENDOR = 2, P2P = 4;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIns.ddns();
	}

	/**
	 * Picks the first public method, in getMethods order, whose name and parameter count match;
	 * argument types are not compared. invoke unboxes the Integer arguments for int parameters.
	 */
	private static Object call(Object helper, String name, Object... args) throws Exception {
		for (Method method : helper.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				return method.invoke(helper, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static int register(Object helper, DDNSUser user, int type) throws Exception {
		return (Integer) call(helper, "userRegister", user, "en", 0, type);
	}

	private static String suffix(Object helper) throws Exception {
		// QUICKSTR is static, so it is read with a null instance.
		return (String) helper.getClass().getField("QUICKSTR").get(null);
	}

	@Test
	public void registerThenListTheUsersDevices() throws Exception {
		for (int h = 0; h < HELPERS.length; h++) {
			Object helper = HELPERS[h];
			// Domains match regardless of case: bob's front0 clashes with ann's Front0 and gives
			// 1. ann with another password gives 4. A domain with a space gives 3.
			assertEquals(0, register(helper, user("ann" + h, "pw", "Front" + h, "", 9001), QUICK));
			assertEquals(0, register(helper, user("ann" + h, "pw", "back" + h, "", 9002), QUICK));
			assertEquals(0, register(helper, user("bob" + h, "pw", "garage" + h, "", 9003), QUICK));
			assertEquals(1, register(helper, user("bob" + h, "pw", "front" + h, "", 9003), QUICK));
			assertEquals(4, register(helper, user("ann" + h, "other", "side" + h, "", 9003), QUICK));
			assertEquals(3, register(helper, user("bob" + h, "pw", "bad domain", "", 9003), QUICK));

			List<DDNSDevice> devices = new ArrayList<DDNSDevice>();
			// ann0's list holds her two domains, the first stored in lower case with the suffix.
			// Failing calls (2 for a wrong password, 1 for an unknown user, -1 for a null list)
			// are checked without clearing it.
			assertEquals(0, call(helper, "getDDNSDeviceList", "ann" + h, "pw", devices, QUICK));
			assertEquals(2, devices.size());
			assertEquals("front" + h + suffix(helper), devices.get(0).url);
			assertEquals(9002, devices.get(1).port);
			assertEquals(2, call(helper, "getDDNSDeviceList", "ann" + h, "wrong", devices, QUICK));
			assertEquals(1, call(helper, "getDDNSDeviceList", "nobody", "pw", devices, QUICK));
			assertEquals(-1, call(helper, "getDDNSDeviceList", "ann" + h, "pw", null, QUICK));

			// P2P entries list the bare domain as url, with no suffix.
			assertEquals(0, register(helper, user("cat" + h, "pw", "cam" + h, "LISTSN" + h, 9004), P2P));
			devices.clear();
			assertEquals(0, call(helper, "getDDNSDeviceList", "cat" + h, "pw", devices, P2P));
			assertEquals("cat" + h, devices.get(0).loginUserName);
			assertEquals("LISTSN" + h, devices.get(0).devSequence);
			assertEquals("cam" + h, devices.get(0).url);
		}
	}

	@Test
	public void passwordsChangeOnceAndAreForgotten() throws Exception {
		for (int h = 0; h < HELPERS.length; h++) {
			Object helper = HELPERS[h];
			// After a change from old to new, a second change from old fails with -3. Forgetting
			// gives 0 for a known user and -1 otherwise.
			assertEquals(0, register(helper, user("dan" + h, "old", "dan" + h, "", 1), VENDOR));
			assertEquals(0, call(helper, "updatePassword", "old", "dan" + h, "new", VENDOR));
			assertEquals(-3, call(helper, "updatePassword", "old", "dan" + h, "newer", VENDOR));
			assertEquals(0, call(helper, "forgetPassword", "dan" + h, "en", VENDOR));
			assertEquals(-1, call(helper, "forgetPassword", "nobody", "en", VENDOR));
		}
	}

	@Test
	public void devicesAreFoundByDomainAndBySerial() throws Exception {
		for (int h = 0; h < HELPERS.length; h++) {
			Object helper = HELPERS[h];
			assertEquals(0, register(helper, user("eve" + h, "pw", "lookup" + h, "", 9005), VENDOR));
			// Lookup ignores case and accepts the domain with or without the suffix. The url comes
			// back in lower case with the suffix, and an unknown domain gives null.
			assertEquals(9005, ((DDNSDevice) call(helper, "getDeviceByDomainName", "LookUp" + h + suffix(helper))).port);
			assertEquals("lookup" + h + suffix(helper), ((DDNSDevice) call(helper, "getDeviceByDomainName", "lookup" + h)).url);
			assertNull(call(helper, "getDeviceByDomainName", "nosuch" + h));

			// BOTH is registered under both P2P types, and each lookup returns its own entry: 1
			// for overseas and 2 for P2P. ONLY, registered just as P2P, is still found by an
			// overseas lookup.
			assertEquals(0, register(helper, user("fay" + h, "pw", "both" + h, "BOTH" + h, 9006), P2P));
			assertEquals(0, register(helper, user("fay" + h, "pw", "both" + h, "BOTH" + h, 9006), P2P_OVERSEAS));
			assertEquals(1, ((DDNSDevice) call(helper, "getDeviceBySequence", P2P_OVERSEAS, "BOTH" + h)).p2pType);
			assertEquals(2, ((DDNSDevice) call(helper, "getDeviceBySequence", P2P, "BOTH" + h)).p2pType);
			assertEquals(0, register(helper, user("fay" + h, "pw", "only" + h, "ONLY" + h, 9007), P2P));
			assertEquals(9007, ((DDNSDevice) call(helper, "getDeviceBySequence", P2P_OVERSEAS, "ONLY" + h)).port);
			assertNull(call(helper, "getDeviceBySequence", P2P, "NOSUCH"));
		}
	}
}
