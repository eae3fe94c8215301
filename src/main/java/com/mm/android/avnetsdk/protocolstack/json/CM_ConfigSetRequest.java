/*
 * Builds the frame for a configuration write. The table object, the config name and an optional
 * channel go into the params of a configManager.setConfig JSON call. The call is placed after a
 * header with a marker byte, the body length, the sequence ID and the session bytes. Serialize
 * returns null if building the JSON or encoding it as UTF-8 fails, and Deserialize always returns
 * false.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class CM_ConfigSetRequest implements IPDU{
	/**
	 * Channel number.
	 */
	public int mChannelID = -1;
	/**
	 * This value is sent as params.name, while the JSON method is always configManager.setConfig.
	 */
	public String mMethodName;
	/**
	 * Placed as-is under params.table. With org.json, a null value leaves the key out.
	 */
	public Object mTable;
	/**
	 * sequence ID for request
	 */
	public int m_nSequenceID;
	/**
	 * user session
	 */
	public byte[] m_session;
	
	public CM_ConfigSetRequest()
	{
		
	}
	
	public CM_ConfigSetRequest(int channelid, String name, Object table, int nSequenceID, byte[] session)
	{
		mChannelID = channelid;
		mMethodName = name;
		mTable = table;
		m_nSequenceID = nSequenceID;
		m_session = session;
	}
	@Override
	public byte[] Serialize() {
		JSONObject jPushMessge = null;
		try
		{
			JSONObject param = new JSONObject();
			
			param.put("table", mTable);
			param.put("name", mMethodName);
			// The channel is only sent when it is set. The -1 from the default constructor means
			// it is omitted.
			if (mChannelID != -1)
			{
				param.put("channel", mChannelID);
			}		
					
			ByteBuffer bbLoginID = ByteBuffer.wrap(m_session);
			bbLoginID.order(ByteOrder.LITTLE_ENDIAN);
			// The session ID is the first four session bytes read little-endian. The same bytes
			// are copied raw into the header at offset 24.
			int nSessionID = bbLoginID.getInt(0);
			
			jPushMessge = new JSONObject();
			jPushMessge.put("params", param);
			jPushMessge.put("method", "configManager.setConfig");
			jPushMessge.put("id", m_nSequenceID);
			jPushMessge.put("session", nSessionID);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	
		byte[] pDataBody = null;
		byte[] pData = null;
		try
		{
			pDataBody = jPushMessge.toString().getBytes("utf-8");
			int nDataBodyLength = pDataBody.length;
			int nDataLength = NativeProtocolHelper.HEADER_LEN + nDataBodyLength;
			pData = new byte[nDataLength];
			
			pData[0] = (byte) 0xF6;
			ExtByte.DWORD(pData, 4, nDataBodyLength);
			ExtByte.DWORD(pData, 8, m_nSequenceID);
			// The body length is written twice, at offsets 4 and 16, with the sequence ID at
			// offset 8 between them.
			ExtByte.DWORD(pData, 16, nDataBodyLength);
			System.arraycopy(m_session, 0, pData, 24, 4);
			System.arraycopy(pDataBody, 0, pData, NativeProtocolHelper.HEADER_LEN, nDataBodyLength);	
		}
		catch (UnsupportedEncodingException e)
		{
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
