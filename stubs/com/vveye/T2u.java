/*
 * Plain stand-in for the VV P2P tunnel library, which is not rebuilt here: it is never online, so a
 * tunnel through it is never made. Nothing in the project calls it yet.
 */
package com.vveye;

public class T2u {
	/** @return 1 when online; never */
	public static int Status() {
		return 0;
	}

	public static int Query(String uuid) {
		return 0;
	}

	public static int AddPort(String uuid, char remotePort, char localPort) {
		return -1;
	}

	public static int PortStatus(char localPort) {
		return -1;
	}

	public static void DelPort(char localPort) {
	}
}
