package com.mm.android.ddns;

/**
 * A device record of a DDNS or P2P server.
 */
public class DDNSDevice {
	/** 0 VVP2P, 1 DHP2P on the overseas server, 2 DHP2P on the P2P server, -1 none */
	public int p2pType = -1;
	public String devSequence;
	public int port;
	public String url;
	public String devname;
	public int httpport;
	public String ip;
	public int rtspport;
	public long validdays;
	public String loginUserName;
	public String loginUserPassword;
}
