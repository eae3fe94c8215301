/*
 * Sends PTZ and focus-adjust commands to a logged-in device. Each method checks its arguments,
 * treats the login handle as a CDevice, and stops with a last-error code if the device is
 * disconnected. It then copies the input fields into a request PDU, wraps it in a COperate and
 * hands it to device.pushOperate. True means pushOperate returned 0; no device reply is waited for
 * here.
 */
package com.mm.android.avnetsdk.module.control;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_VideoAdjustFocus;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_VideoAdjustFocus;
import com.mm.android.avnetsdk.protocolstack.PTZControlRequest;
import com.mm.android.avnetsdk.protocolstack.VideoAdjustFocusRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CControlFuncMdl extends CFuncMdl{
	public boolean ControlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ inParam, AV_OUT_PTZ outParam){
		boolean bResult = false;
		// A null handle or input sets AV_Illegal_Param and returns false before the device is
		// touched.
		if(null == hLoginID||null == inParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return bResult;
		}
		// The handle must be the CDevice object that login returned; any other AV_HANDLE type
		// throws ClassCastException here.
		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect()){
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return bResult;
		}
		
		// Unlike AdjustFocus, no sequence ID or session is set on this PDU, and it is sent under
		// OpType.NULL.
		PTZControlRequest ptzCtrlPDU = new PTZControlRequest();
		ptzCtrlPDU.m_bStop =inParam.bStop;
		ptzCtrlPDU.m_nChannelId = inParam.nChannelID;
		ptzCtrlPDU.m_nType = inParam.nType;
		ptzCtrlPDU.m_nParm1 =inParam.nParam1;
		ptzCtrlPDU.m_nParm2 =inParam.nParam2;
		ptzCtrlPDU.m_nParm3 =inParam.nParam3;
		
		COperate op = new COperate(OpType.NULL);
		op.setSendPDU(ptzCtrlPDU);
		
		int nRet = device.pushOperate(op);
		// Only a zero return counts as success; any other value returns false without setting a
		// last error here.
		if (0 == nRet){
			bResult = true;
		}
		return bResult;
	}

	public boolean AdjustFocus(AV_HANDLE hLoginId,
			AV_IN_VideoAdjustFocus inParam, AV_OUT_VideoAdjustFocus outParam) {

		boolean bResult = false;
		if (null == hLoginId||null == inParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return bResult;
		}

		CDevice device = (CDevice) hLoginId;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return bResult;
		}

		VideoAdjustFocusRequest adjustPDU = new VideoAdjustFocusRequest();
		// Each focus request takes a new sequence ID and the session stored in the device info at
		// login.
		adjustPDU.m_nSequenceID = SequenceHelper.getNextID();
		adjustPDU.m_session = device.getDevInfo().sessionId;
		adjustPDU.mMethodName = inParam.nMethodName;
		adjustPDU.mChannelId = inParam.nChannelId;
		adjustPDU.mFocus = inParam.nFocus;
		adjustPDU.mZoom = inParam.nZoom;

		COperate operate = new COperate();
		operate.setSendPDU(adjustPDU);

		int nRet = device.pushOperate(operate);
		if (0 == nRet) {
			bResult = true;
		}

		return bResult;
	}
}
