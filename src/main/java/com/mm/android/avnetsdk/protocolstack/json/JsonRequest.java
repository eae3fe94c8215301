/*
 * Builds a 0xF6 JSON call. The constructor stores the method, sequence id and session, the caller
 * fills mParams, and Serialize writes {method, params, id, session} as the UTF-8 body of a frame
 * whose header repeats the sequence at 8 and the session bytes at 24.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 0xF6 request {method, params, id, session}; the device answers with a JsonResponse of the same id.
 */
public class JsonRequest implements IPDU {
	public int m_nSequenceID;
	public byte[] m_session;
	public String mMethodName;
	public JSONObject mParams = new JSONObject();

	public JsonRequest(String methodName, int nSequenceID, byte[] session) {
		mMethodName = methodName;
		m_nSequenceID = nSequenceID;
		m_session = session;
	}

	@Override
	public byte[] Serialize() {
		byte[] pDataBody;
		try {
			JSONObject jPushMessage = new JSONObject();
			jPushMessage.put("method", mMethodName);
			jPushMessage.put("params", mParams);
			jPushMessage.put("id", m_nSequenceID);
			// The session also goes into the JSON as a number read little-endian, so bytes
			// {5,1,0,0} give 5 + 1*256 = 261.
			jPushMessage.put("session", ExtByte.getDWORD(m_session, 0));
			pDataBody = jPushMessage.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null instead of a frame when the JSON cannot be built, so callers must check
			// the result before sending it.
			return null;
		}
		byte[] pData = NativeProtocolHelper.makeFrame(0xF6, pDataBody);
		// The header sequence carries the same id as the JSON, which is how the answer is matched
		// to this request.
		ExtByte.DWORD(pData, 8, m_nSequenceID);
		System.arraycopy(m_session, 0, pData, 24, 4);
		return pData;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
