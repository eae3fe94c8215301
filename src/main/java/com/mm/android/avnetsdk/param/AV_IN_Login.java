package com.mm.android.avnetsdk.param;

public class AV_IN_Login {
	public String strDevIP;
	public int nDevPort;
	/** 0 P2P overseas, 1 quick DDNS, 2 vendor DDNS, 3 IP address, 4 P2P */
	public int deviceType = 3;
	public String strUsername;
	public String strPassword;
	public boolean bCloudLogin;
	public ConnectStatusListener connStatusListener;
	public int nSpecCap;
}
