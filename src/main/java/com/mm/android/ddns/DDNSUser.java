package com.mm.android.ddns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account of a DDNS server and the device it registers.
 */
public class DDNSUser {
	public String userName;
	public String password;
	public String domainName;
	public String devSequence;
	public String devName;
	public int port;

	/**
	 * @return the JSON that DDNSHelper.userRegister sends
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("userName", userName);
			json.put("password", password);
			json.put("domainName", domainName);
			json.put("devSequence", devSequence);
			json.put("devName", devName);
			json.put("port", port);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
