package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 0xF6 answer {id, result, params}.
 */
public class JsonResponse implements IPDU {
	public boolean mResult;
	public JSONObject mParams = new JSONObject();

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		try {
			JSONObject answer = new JSONObject(NativeProtocolHelper.getBodyString(serialize));
			mResult = answer.optBoolean("result");
			JSONObject params = answer.optJSONObject("params");
			mParams = params != null ? params : new JSONObject();
			return true;
		} catch (JSONException e) {
			mResult = false;
			return false;
		}
	}
}
