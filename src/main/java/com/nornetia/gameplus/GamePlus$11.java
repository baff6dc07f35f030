/*
 * Handles the event raised when the payment activity exits, turning its code and order id into one
 * PayCallback report. A code of -1 is reported as cancelled and a missing order id as a failure.
 * Otherwise the order is checked with the server, and GamePlus$11$1 reports that result later.
 * Every path gives the callback the same map of order, area, product, extend and user values.
 */
package com.nornetia.gameplus;

import android.app.Activity;

import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.impl.PayActivity;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.nornetia.gameplus.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

final class GamePlus$11 implements PayActivity.ExitPayActivityEvent {
	final Activity _context;
	final String _orderid;
	final String _areaId;
	final String _productId;
	final String _extend;
	final PayCallback _callback;

	GamePlus$11(Activity context, String orderid,
			String areaId, String productId, String extend,
			PayCallback callback) {
		this._context = context;
		this._orderid = orderid;
		this._areaId = areaId;
		this._productId = productId;
		this._extend = extend;
		this._callback = callback;
	}

	@Override
	public void onEvent(int code, String orderId) {
		// The user id is looked up before the code is examined, so the lookup happens even when
		// the event is a cancel.
		String userid = GamePlus.getLoginInfo(this._context).getUserid();
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("orderid", this._orderid);
		retMap.put("areaid", this._areaId);
		retMap.put("productid", this._productId);
		retMap.put("extend", this._extend);
		retMap.put("userid", userid);

		// The code is tested before the order id, so a cancel is reported as a cancel even when an
		// order id came back.
		if (code == -1) {
			if (this._callback != null)
				this._callback.callback(Integer.valueOf("-10869609"),
						ErrorCodeUtil.getMessageByErrorCode("-10869609", "\u53d6\u6d88\u652f\u4ed8"),
						retMap);
		} else if (StringUtils.isNull(orderId)) {
			if (this._callback != null)
				this._callback.callback(Integer.valueOf("-10869604"),
						ErrorCodeUtil.getMessageByErrorCode("-10869604",
								"\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"), retMap);
		} else {

			// Nothing is reported here yet. GamePlus$11$1 keeps retMap, so the asynchronous check
			// result is delivered with the same map.
			GamePlus.checkOrderStatus(this._context, orderId,
					Assembly.isPortrait, new GamePlus$11$1(this, retMap));
		}
	}
}
