/*
 * Runs a two-way voice talk with one device, using one of two paths chosen by the device's
 * protocol version. Below 6, startTalk asks for a talk and then for talk data on the main
 * connection. At 6 and above, it sets up a session, opens a sub TCP connection and sends a start
 * request whose reply must carry FaultCode "OK". Microphone audio comes in through onVoiceData and
 * is pushed to the device. Device audio comes back through onData, which passes it to the caller's
 * listener or plays it through an AVPlaySDK stream. m_playerState gates onData and makes stopTalk
 * do nothing unless a start succeeded.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataSend;
import com.mm.android.avnetsdk.protocolstack.AudioTalkF4Request;
import com.mm.android.avnetsdk.protocolstack.AudioTalkRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkResponse;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlaySDK.AUDIO_ENC_TYPE;
import com.mm.android.avplaysdk.AVPlaySDK.BIT_PERSAMPLE;
import com.mm.android.avplaysdk.AVPlaySDK.CHANNEL;
import com.mm.android.avplaysdk.AVPlaySDK.SAMPLE_PERSEC;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

public class CTalk implements AV_HANDLE,IVoiceIntercomListener,IPlayListener{
	private CDevice				  m_device = null;
	private AV_IN_Talk			  m_inParam = null;
	private IPlayHandle			  m_hPlayHandle = null;
	/**
	 * Stays Stop until the last step of a successful startTalk, so onData drops device audio while
	 * setup is still running.
	 */
	private PlayerState			  m_playerState = PlayerState.Stop;
	/**
	 * Stays -1 until a protocol 6+ sub connection is made; releaseTalk, stopTalk and onVoiceData
	 * use it to address that connection.
	 */
	private int                   m_nConnectID=-1;
	
	public CTalk(CDevice cdevice)
	{
		m_device = cdevice;
	}
	
	/**
	 * Returns true only once the device has accepted the talk, recording is open and, if there is
	 * no dataListener, playback is open. Failures after recording has opened go through
	 * releaseTalk, which also returns false.
	 */
	public boolean startTalk(AV_IN_Talk inParam, AV_OUT_Talk outParam)
	{
		// 填充AV_IN_Talk
		m_inParam = inParam;
		if (m_device.getDevInfo().protocol_version < 6)
		{
			// 发送对讲请求
			AudioTalkRequest atReq = new AudioTalkRequest();
			atReq.m_nTransfer = inParam.nTranfer;
			atReq.m_nChannelNum = inParam.nChannelNum;
			atReq.m_bStart = true;
			atReq.m_nEncodeType = inParam.nEncodeType;
			COperate talkOp = new COperate(OpType.REQ_AUDIO_TALK);
			talkOp.setSendPDU(atReq);
			talkOp.setRecvPDU(new AudioTalkResponse());
			// Waits up to the network wait time for the reply; a negative result means the device
			// gave no usable answer.
			int nRet = m_device.pushOperate(talkOp, CManager.instance().getNetWorkParam().nWaitTime);
			if (nRet < 0)
			{
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return false; //设备拒绝对讲
			}
			else if (nRet >= 0)
			{
				AudioTalkResponse atRsp = (AudioTalkResponse)talkOp.getRecvPDU();
				if (atRsp.m_success == false)
				{
					CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
					return false;
				}
			}
			
			// 开启采集音频数据
			if (!AVPlaySDK.openAudioRecord(this, getSamplePerSecondEnum(8000), getBitPerSampleEnum(16), CHANNEL.CHANNEL_MONO, getEncodeType(inParam.nEncodeType)))
			{
				return false;
			}
	        
	        // 发送声音数据命令
			AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
			atdReq.m_bStart = true;
			atdReq.m_nChannelID = inParam.nChannelID;
			atdReq.m_nEncodeType = inParam.nEncodeType;
			COperate talkDataOp = new COperate();
			talkDataOp.setSendPDU(atdReq);
			if (m_device.pushOperate(talkDataOp) < 0)
			{
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return releaseTalk();
			}
		}
		else
		{
			//发送创建子连接请求
			Afk_connect_param_t stuConnParam = new Afk_connect_param_t();
			stuConnParam.nConnType = 0; //connect to target host
			stuConnParam.nInterfaceType=1;
			if (!CManager.instance().getConfigMdl().SetupSession(m_device, inParam.nChannelID, stuConnParam))
			{
				return false;
			}
			//建立TCP连接
			if (!CManager.instance().getDeviceMdl().createOneSubConnect(m_device, stuConnParam, stuConnParam.nConnectID,true,null))
			{ //create connect fails
				return false;
			}
			// 开启采集音频数据
			if (!AVPlaySDK.openAudioRecord(this, getSamplePerSecondEnum(8000), getBitPerSampleEnum(16), CHANNEL.CHANNEL_MONO, getEncodeType(inParam.nEncodeType)))
			{
				// m_nConnectID is not set yet, so releaseTalk could not remove this socket; it is
				// removed here instead.
				m_device.removeSubTcpSocket(stuConnParam.nConnectID);
				return false;
			}
			// Set only after recording opened, so every later releaseTalk removes this socket.
			m_nConnectID=stuConnParam.nConnectID;
			//开始发送音频数据
			int nSequenceID = SequenceHelper.getNextID();
			AudioTalkF4Request sReq = new AudioTalkF4Request();
			sReq.m_bStart = true;
			sReq.m_nEncodeType=inParam.nEncodeType;
			sReq.mChannel = inParam.nChannelID;
			sReq.mConnectID = m_nConnectID;
			sReq.mTransactionID = nSequenceID;
			
			SessionResponse sRep = new SessionResponse();
			int nWaitTime=CManager.instance().getNetWorkParam().nWaitTime;
			// Any nonzero result counts as failure, and the reply is then not read.
			if(m_device.pushAsSequenceOperate(sReq, sRep, nSequenceID,nWaitTime)!=0){
				return releaseTalk();
			}
			String result = sRep.mMap.get("FaultCode");
			// Anything other than exactly "OK" counts as a refusal.
			if(!result.equals("OK"))
			{
				return releaseTalk();
			}
		}
		
		m_device.getOperateData().setTalk(this); // 将当前的Talk 传给操作命令管理，用于接收tcp数据的回调
		
		// 关联AVPlay 播放
        if (null == inParam.dataListener)
		{
			// Local playback is used only when the caller gave no dataListener to receive device
			// audio.
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, true, null);
			if (m_hPlayHandle == null)
			{
				return releaseTalk();
			}
	        if (false == AVPlaySDK.play(m_hPlayHandle, null, this))
	        {
	        	// releaseTalk does not touch the play handle, so the stream is closed here first.
	        	AVPlaySDK.closeStream(m_hPlayHandle);
	            return releaseTalk();
	        }
	        AVPlaySDK.openAudio(m_hPlayHandle);
		}
       
        synchronized (m_playerState) {
        	// Set last, so onData forwards audio only after every step above has succeeded.
        	m_playerState = PlayerState.Playing;
		}
       
		return true;
	}
	
	/**
	 * Undoes what a failed startTalk had set up: the recording, the talk sub-connection (protocol 6
	 * and above) and the registration for talk data. @return false, startTalk's result
	 */
	private boolean releaseTalk()
	{
		// Only called after a failed step, and never calls stopTalk. On the 6+ path it runs only
		// after m_nConnectID was set.
		AVPlaySDK.closeAudioRecord();
		if (m_device.getDevInfo().protocol_version >= 6)
		{
			m_device.removeSubTcpSocket(m_nConnectID);
		}
		m_device.getOperateData().removeTalk();
		return false;
	}

	public void stopTalk()
	{
		// 停止关联数据操作命令处理的回调
		synchronized (m_playerState) {
			// A second call, or a call after a failed start, returns here and sends nothing.
			if(PlayerState.Stop == m_playerState)return;
			// Setting Stop before closing the stream makes onData stop feeding the play handle
			// before it closes.
			m_playerState = PlayerState.Stop;
		}
		
		synchronized (m_playerState) {
			// 关闭采集音频数据
			AVPlaySDK.closeAudioRecord();
			// A play handle exists only when startTalk opened one, which happens only with no
			// dataListener.
			if (null == m_inParam.dataListener){
				synchronized (m_playerState) {
					m_playerState = PlayerState.Stop;
		            AVPlaySDK.closeAudio(m_hPlayHandle);
		            AVPlaySDK.stop(m_hPlayHandle);
		            AVPlaySDK.closeStream(m_hPlayHandle);
				}
			}
		}	
		
		if (m_device.getDevInfo().protocol_version < 6)
		{
			// 发送停止对讲请求
			AudioTalkRequest atReq = new AudioTalkRequest();
			atReq.m_bStart = false;
			atReq.m_nEncodeType = m_inParam.nEncodeType;
			COperate talkStopOp = new COperate();
			talkStopOp.setSendPDU(atReq);
			// The results of both stop requests are ignored, so teardown goes on even if the
			// device does not answer.
			m_device.pushOperate(talkStopOp);
			
			// 发送停止声音数据命令
			AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
			atdReq.m_bStart = false;
			atdReq.m_nChannelID = m_inParam.nChannelID;
			atdReq.m_nEncodeType = m_inParam.nEncodeType;
			COperate talkDataStopOp = new COperate();
			talkDataStopOp.setSendPDU(atdReq);
			m_device.pushOperate(talkDataStopOp);
		}
		else
		{
			//停止发送音频数据
			int nSequenceID = SequenceHelper.getNextID();
			AudioTalkF4Request sReq = new AudioTalkF4Request();
			sReq.m_bStart = false;
			sReq.m_nEncodeType=m_inParam.nEncodeType;
			sReq.mChannel = m_inParam.nChannelID;
			sReq.mConnectID = m_nConnectID;
			sReq.mTransactionID = nSequenceID;
			SessionResponse sRep = new SessionResponse();
			// Waits up to 2000 for the reply and ignores the result. The sub socket is removed
			// either way.
			m_device.pushAsSequenceOperate(sReq, sRep, nSequenceID,2000);
			
			//disconnect
			m_device.removeSubTcpSocket(m_nConnectID);
		}
		
		m_device.getOperateData().removeTalk(); // 从操作命令管理中移除当前的Talk，防止数据的回调时对象已经被销毁
	}

	/**
	 * Receives device audio; always returns 0. Data that arrives while the state is Stop is
	 * dropped.
	 */
	public int onData(byte[] buffer, int nOffset, int nBufLen) {
		synchronized (m_playerState) {
			if(m_playerState != PlayerState.Stop){
				if (null != m_inParam.dataListener)
				{
					m_inParam.dataListener.onData(this, buffer, nOffset, nBufLen, null, m_inParam.pUserParam);
				}
				else 
				{
					AVPlaySDK.inputData(m_hPlayHandle, buffer, nOffset, nBufLen);
				}
			}
		}
		return 0;
	}

	@Override
	public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength) {
		if (null!=m_device && null!=m_device.getDevInfo())
		{
			int nProtocalVer = m_device.getDevInfo().protocol_version;
			AudioTalkDataSend pdu = new AudioTalkDataSend();
			pdu.m_audioBuf = voiceData;
			pdu.m_nBufLen = nDataLength;
			pdu.m_nBufOffset = nOffset;
			pdu.m_nChannel = 0;
			pdu.m_nEncodeType = m_inParam.nEncodeType;
			COperate op = new COperate();
			op.setSendPDU(pdu);
			if (nProtocalVer < 6) {
				if (null != m_device) {
					m_device.pushOperate(op);
				}
			} else {
				if (null != m_device) {
					m_device.pushSubOperate(op, m_nConnectID);
					
				}
			}
		}
	}
	
	/**
	 * Only 8000, 16000 and 48000 map to their own value. Any other rate, for example 44100, falls
	 * back to 8000.
	 */
	private SAMPLE_PERSEC getSamplePerSecondEnum(int nSamplePerSecond)
	{
		SAMPLE_PERSEC sample = SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
		if (nSamplePerSecond == 8000)
		{
			sample = SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
		}
		else if (nSamplePerSecond == 16000) 
		{
			sample = SAMPLE_PERSEC.SAMPLE_PERSEC_16000;
		}
		else if (nSamplePerSecond == 48000) 
		{
			sample = SAMPLE_PERSEC.SAMPLE_PERSEC_48000;
		}
		return sample;
	}
	
	/**
	 * 8 and 16 map directly; any other value, for example 24, falls back to 16 bits.
	 */
	private BIT_PERSAMPLE getBitPerSampleEnum(int nBitPerSample)
	{
		BIT_PERSAMPLE bit = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
		switch (nBitPerSample) {
		case 8:
			bit = BIT_PERSAMPLE.BIT_PERSAMPLE_8;
			break;
		case 16:
			bit = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
			break;
		default:
			break;
		}
		
		return bit;
	}
	
	/**
	 * Maps 1 to PCM16, 2 to G711A and 4 to G711U. Any other value, for example 3, records as
	 * PCM16, while the device requests still carry the raw nEncodeType.
	 */
	private AUDIO_ENC_TYPE getEncodeType(int nType)
	{
		AUDIO_ENC_TYPE audioEnc = AUDIO_ENC_TYPE.AET_PCM16;
		switch (nType) {
		case 1:
			audioEnc = AUDIO_ENC_TYPE.AET_PCM16;
			break;
		case 2:
			audioEnc = AUDIO_ENC_TYPE.AET_G711A;
			break;
		case 4:
			audioEnc = AUDIO_ENC_TYPE.AET_G711U;
			break;
		default:
			break;
		}
		
		return audioEnc;
	}
	
	public void onDisConnect()
	{
		// m_inParam is null until startTalk runs, hence the check; the loss is reported as
		// connected == false.
		if (null != m_inParam && null != m_inParam.netWorkListener)
		{
			m_inParam.netWorkListener.onConnectStatus(this, false, m_device, null);
		}
	}

	public void onTalkStatusNotify(boolean isOnline)
	{
		// Passes the device's online flag through unchanged, with no user parameter.
		if (null != m_inParam && null != m_inParam.talkStatusListener)
		{
			m_inParam.talkStatusListener.onTalkStatusNotify(this, isOnline, m_device, null);
		}
	}
	
	/**
	 * This callback and the three below ignore their events and always return 0.
	 */
	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth,
			int nHeight) {
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime,
			int nEndTime, int nCurTime) {
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		return 0;
	}
	
	//  播放库不支持音频格式时，通过 playerEventListener 回调播放事件
	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		// Every other play event is ignored; the method always returns 0.
		if (playEvent.NotSupportAudioFormat) {
			// 不支持的音频格式 提示
			if (null != m_inParam && null != m_inParam.playerEventListener)
			{
				m_inParam.playerEventListener.onPlayEvent(this, playEvent);
			}
		}
		return 0;
	}
}
