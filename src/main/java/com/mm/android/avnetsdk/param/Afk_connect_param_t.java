/*
 * Sub-connection request; SetupSession fills the connect id, channel, server address and port.
 */
package com.mm.android.avnetsdk.param;

public class Afk_connect_param_t {
	public String strSevIp;
	public int nSevPort;
	public int nChannel;
	public int nConnType;
	public int nInterfaceType;
	public int nConnectID;
}
