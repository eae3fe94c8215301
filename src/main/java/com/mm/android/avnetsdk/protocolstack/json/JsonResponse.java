/*
 * Parses a 0xF6 answer body as JSON and keeps its boolean result and its params object.
 * getStringList then reads array parameters out of params.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A 0xF6 answer {id, result, params}.
 */
public class JsonResponse implements IPDU {
	public boolean mResult;
	public JSONObject mParams = new JSONObject();

	/** @return the strings of the array parameter, null when there is none */
	public List<String> getStringList(String name) {
		JSONArray array = mParams.optJSONArray(name);
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			// optString also turns number and boolean entries into their text, so the list has one
			// item per array element.
			list.add(array.optString(i));
		}
		return list;
	}

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		try {
			JSONObject answer = new JSONObject(NativeProtocolHelper.getBodyString(serialize));
			// A missing result reads as false. A missing params object becomes an empty one, so
			// mParams is never null after a successful parse.
			mResult = answer.optBoolean("result");
			JSONObject params = answer.optJSONObject("params");
			mParams = params != null ? params : new JSONObject();
			return true;
		} catch (JSONException e) {
			// A body that is not a JSON object marks the answer as failed and leaves mParams as it
			// was.
			mResult = false;
			return false;
		}
	}
}
