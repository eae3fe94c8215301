/*
 * Config name and channel sent in CConfigFuncMdl's configManager requests.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_NewConfig {
	public String strCfgName;
	public int nChannelID;
}
