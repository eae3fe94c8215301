package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_IN_SystemInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.SysInfoRequest;
import com.mm.android.avnetsdk.protocolstack.SysInfoResponse;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.protocolstack.json.JsonResponse;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.StandardCharsets;

public class CSysInfoFuncMdl extends CFuncMdl {
	/**
	 * Queries system information: nType 1 gives a ClassDevATTR, 8 the software version String, 26 a
	 * Boolean (the device speaks the v5 config protocol), 26 with value "deviceFun" a
	 * HashMap&lt;String, String&gt; of the device's functions.
	 * @return false when no answer came
	 */
	public boolean getSystemInfo(AV_HANDLE hLoginID, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		if (null == hLoginID || null == inParam || null == outParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		String value = inParam.value == null ? "" : inParam.value.toString();
		SysInfoResponse rsp = query((CDevice) hLoginID, inParam.nType, 0, value);
		if (rsp == null) {
			return false;
		}
		outParam.success = rsp.m_bSuccess;
		byte[] body = rsp.m_body;
		if (inParam.nType == 1 && body.length >= 8) {
			ClassDevATTR attr = new ClassDevATTR();
			attr.iAlarmInCaps = ExtByte.getDWORD(body, 0);
			attr.iAlarmOutCaps = ExtByte.getDWORD(body, 4);
			outParam.val = attr;
		} else if (inParam.nType == 8) {
			outParam.val = new String(body, StandardCharsets.UTF_8);
		} else if (inParam.nType == 26 && "deviceFun".equals(value)) {
			outParam.val = NativeProtocolHelper.parseKeyValues(new String(body, StandardCharsets.UTF_8));
		} else if (inParam.nType == 26) {
			outParam.val = Boolean.valueOf(body.length > 0 && body[0] == 1);
		} else {
			outParam.val = body;
		}
		return true;
	}

	/**
	 * Queries a JSON system call; for "system.listMethod" the answer is the List&lt;String&gt; of the
	 * device's methods.
	 * @return false when no answer came
	 */
	public boolean AV_GetSystemInfo(CDevice device, AV_IN_SystemInfo inParam, AV_OUT_SysInfo outParam) {
		JsonResponse rsp = pushJsonOperate(device, inParam.strCfgName);
		if (rsp == null) {
			return false;
		}
		outParam.success = rsp.mResult;
		outParam.val = rsp.getStringList("method");
		return true;
	}

	/** @return the answer of a binary query, null when none came (last error AV_NET_WAIT_TIMEOUT) */
	public SysInfoResponse query(CDevice device, int nType, int nChannel, String value) {
		SysInfoRequest req = new SysInfoRequest();
		req.m_nType = nType;
		req.m_nChannel = nChannel;
		req.m_value = value;
		COperate op = new COperate(OpType.REQ_SYSINFO);
		op.setSendPDU(req);
		op.setRecvPDU(new SysInfoResponse());
		if (pushOperate(device, op, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return null;
		}
		return (SysInfoResponse) op.getRecvPDU();
	}
}
