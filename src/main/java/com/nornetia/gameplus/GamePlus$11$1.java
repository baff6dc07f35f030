/*
 * Receives the result of the order-status check and turns it into a single PayCallback report,
 * handing on the map that GamePlus$11 built.
 */
package com.nornetia.gameplus;

import com.nornetia.gameplus.callback.CheckPayOrderStatusCallback;
import com.nornetia.gameplus.util.ErrorCodeUtil;

import java.util.Map;

class GamePlus$11$1 implements CheckPayOrderStatusCallback {
	final GamePlus$11 outer;
	final Map<String, String> retMap;
	/**
	 * The platform's order and the text handed to the pay task, set by GamePlus.pay.
	 */
	String order_id;
	String orderInfo;

	GamePlus$11$1(GamePlus$11 outer, Map<String, String> retMap) {
		this.outer = outer;
		this.retMap = retMap;
	}

	public void callback(int status, String message,
			Map<String, String> data) {
		if (outer._callback != null) {
			// Only status 0 counts as paid. Any other value, including an unknown one, is reported
			// with the failure code. Nothing is reported when no callback is set.
			if (status == 0)
				outer._callback.callback(0, "\u652f\u4ed8\u6210\u529f\u3002",
						this.retMap);
			else
				outer._callback.callback(
						Integer.valueOf("-10869604"),
						ErrorCodeUtil.getMessageByErrorCode("-10869604",
								"\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"), this.retMap);
		}
	}
}
