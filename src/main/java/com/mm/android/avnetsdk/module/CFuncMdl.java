package com.mm.android.avnetsdk.module;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.protocolstack.json.JsonRequest;
import com.mm.android.avnetsdk.protocolstack.json.JsonResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import org.json.JSONException;

/**
 * Base of the SDK's function modules.
 */
public class CFuncMdl {
	/**
	 * Sends the operate and waits for its answer.
	 * @return 0 when the answer came, negative when it was not sent or did not come in time
	 */
	public int pushOperate(CDevice device, COperate op, int waitMs) {
		return device.pushOperate(op, waitMs);
	}

	/**
	 * Sends a JSON request with the given name/value parameters and waits for its answer.
	 * @return the answer, null when none came (last error AV_NET_WAIT_TIMEOUT)
	 */
	protected JsonResponse pushJsonOperate(CDevice device, String method, Object... params) {
		int nSequenceID = SequenceHelper.getNextID();
		JsonRequest req = new JsonRequest(method, nSequenceID, device.getDevInfo().sessionId);
		try {
			for (int i = 0; i + 1 < params.length; i += 2) {
				req.mParams.put((String) params[i], params[i + 1]);
			}
		} catch (JSONException e) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		JsonResponse rsp = new JsonResponse();
		if (device.pushAsSequenceOperate(req, rsp, nSequenceID, CManager.instance().getNetWorkParam().nWaitTime) != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return null;
		}
		return rsp;
	}
}
