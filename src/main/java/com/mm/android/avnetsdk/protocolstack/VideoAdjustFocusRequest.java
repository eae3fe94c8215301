/*
 * Turns a focus and zoom adjustment into a JSON call made of method, params, id and session. The
 * call is encoded as UTF-8 and placed after a header that repeats the body length, the sequence ID
 * and the raw session bytes. Nothing is parsed back: Deserialize always returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdjustFocusRequest implements IPDU {
	/**
	 * sequence ID for request
	 */
	public int m_nSequenceID;
	
	/**
	 * user session
	 */
	public byte[] m_session;
	
	public String mMethodName;
	
	/**
	 * The value -1 means no channel, and Serialize then leaves Channel out of the params.
	 */
	public int mChannelId = -1;
	
	public float mFocus = -1;
	
	public float mZoom = -1;
	
	public VideoAdjustFocusRequest()
	{
		
	}
	public VideoAdjustFocusRequest(String methodName, int nSequenceID, byte[] session, int channelId, float focus, float zoom)
	{
		mMethodName = methodName;
		m_nSequenceID = nSequenceID;
		m_session = session;
		mChannelId = channelId;
		mFocus = focus;
		mZoom = zoom;
	}
	@Override
	public byte[] Serialize() {
		JSONObject jPushMessage = null;
		try {
			// m_session must hold at least four bytes. The first four are read as a little-endian
			// int, so bytes 01 00 00 00 give session 1. A null or shorter array throws here, and
			// the JSONException handler does not catch it.
			ByteBuffer bb = ByteBuffer.wrap(m_session);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int nSessionID = bb.getInt(0);
			
			JSONObject param = new JSONObject();
			if (mChannelId != -1) {
				param.put("Channel", mChannelId);
			}
			// Zoom and Focus are always sent, including their -1 defaults when the no-argument
			// constructor was used.
			param.put("Zoom", mZoom);
			param.put("Focus", mFocus);
			
			jPushMessage = new JSONObject();
			jPushMessage.put("method", mMethodName);
			jPushMessage.put("params", param);
			jPushMessage.put("id", m_nSequenceID);
			jPushMessage.put("session", nSessionID);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		byte[] pDataBody = null;
		byte[] pData = null;
		try {
			pDataBody = jPushMessage.toString().getBytes("utf-8");
			int nDataBodyLength = pDataBody.length;
			int nDataLength = NativeProtocolHelper.HEADER_LEN + nDataBodyLength;
			pData = new byte[nDataLength];
			
			pData[0] = (byte) 0xF6;
			// Header layout: the body length goes at offsets 4 and 16, the sequence ID at 8, and
			// the first four session bytes are copied unchanged at 24. The device therefore sees
			// the same value as the JSON "session" number.
			ExtByte.DWORD(pData, 4, nDataBodyLength);
			ExtByte.DWORD(pData, 8, m_nSequenceID);
			ExtByte.DWORD(pData, 16, nDataBodyLength);
			System.arraycopy(m_session, 0, pData, 24, 4);
			System.arraycopy(pDataBody, 0, pData, NativeProtocolHelper.HEADER_LEN, nDataBodyLength);	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			pData = null;
		}
		return pData;
	}
	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

}
