/*
 * Requests encoder capabilities for a list of encode configurations. EncodeManagerParser turns the
 * list into a JSON array, which is wrapped in an encode.getConfigCaps call with an optional
 * channel and stream. The call is then placed after a header carrying the body length, the
 * sequence ID and the session bytes. All steps sit in one block that catches every exception.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONObject;

public class EM_GetConfigCapsRequest implements IPDU {
	/**
	 * sequence ID for request
	 */
	public int m_nSequenceID;
	/**
	 * user session
	 */
	public byte[] m_session;
	/**
	 * Channel number.
	 */
	public int mChannelID = -1;
	/**
	 * Stream
	 */
	public String mStreamType = "Main";
	/**
	 * Config
	 */
	public List<Encode> mConfig = null;
	/**
	 * Passed together with mConfig to the array conversion. Its meaning there is decided by
	 * EncodeManagerParser.
	 */
	public int	mChannelCount = 0;	
	
	public EM_GetConfigCapsRequest()
	{
		super();
	}
	
	public EM_GetConfigCapsRequest(int nSequenceID, byte[] session, int channelid,
			String streamType, List<Encode> config, int channelCount)
	{
		super();
		m_nSequenceID = nSequenceID;
		m_session = session;
		mChannelID = channelid;
		mStreamType = streamType;
		mConfig = config;
		mChannelCount = channelCount;
	}
	
	@Override
	public byte[] Serialize() {
		
		byte[] pDataBody = null;
		byte[] pData = null;
		try
		{
			// mConfig defaults to null. How a null list converts depends on EncodeManagerParser,
			// and any exception it throws ends in a null result.
			Object jArray = EncodeManagerParser.encodeToJSONArray(mConfig, mChannelCount);
			JSONObject param = new JSONObject();
			param.put("config", jArray);
			
			// The stream type is only sent together with a channel. With channel -1 both are
			// omitted, so the "Main" default has no effect.
			if(mChannelID != -1)
			{
				param.put("channel", mChannelID);
				param.put("stream", mStreamType);	
			}
			
			ByteBuffer bbLoginID = ByteBuffer.wrap(m_session);
			bbLoginID.order(ByteOrder.LITTLE_ENDIAN);
			// These are the first four session bytes read little-endian; bytes 05 00 00 00 give 5.
			// A missing or short session throws and falls into the catch below.
			int nSessionID = bbLoginID.getInt(0);
			
			JSONObject jPushMessage = new JSONObject();
			jPushMessage.put("method", "encode.getConfigCaps");
			jPushMessage.put("params", param);
			jPushMessage.put("id", m_nSequenceID);
			jPushMessage.put("session", nSessionID);
						
			pDataBody = jPushMessage.toString().getBytes("utf-8");
			int nDataBodyLength = pDataBody.length;
			int nDataLength = NativeProtocolHelper.HEADER_LEN + nDataBodyLength;
			pData = new byte[nDataLength];
			
			pData[0] = (byte) 0xF6;
			ExtByte.DWORD(pData, 4, nDataBodyLength);
			ExtByte.DWORD(pData, 8, m_nSequenceID);
			ExtByte.DWORD(pData, 16, nDataBodyLength);
			System.arraycopy(m_session, 0, pData, 24, 4);
			System.arraycopy(pDataBody, 0, pData, NativeProtocolHelper.HEADER_LEN, nDataBodyLength);	
		}
		catch (Exception e)
		{
			// The failure is only printed. pData is assigned after the JSON is built and the
			// session is read, so a failure in either step returns null.
			e.printStackTrace();
		}
		return pData;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}


}
