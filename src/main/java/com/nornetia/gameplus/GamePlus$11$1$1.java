/*
 * Runs a payment on a background thread, then routes the result text by its status. Status 9000
 * starts a server-side check of the order. Status 6001 opens the exit alert with the pending order
 * details. Any other status reports failure to the game's callback. All order data and the
 * callback come through parent and its outer object.
 */
package com.nornetia.gameplus;

import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.snda.gsk.PayResult;

import java.util.HashMap;

class GamePlus$11$1$1 extends AsyncTask<String, Integer, String> {
	final GamePlus$11$1 parent;

	GamePlus$11$1$1(GamePlus$11$1 parent) {
		this.parent = parent;
	}

	/**
	 * AsyncTask runs this method off the main thread, so the blocking pay call does not stall the
	 * UI.
	 */
	protected String doInBackground(String... params) {
		return new PayTask(parent.outer._context).pay(parent.orderInfo);
	}

	/**
	 * onPostExecute runs back on the main thread, so the check, the alert and the callback below
	 * are all started there.
	 */
	protected void onPostExecute(String resultText) {
		LogDebugger.println("Pay result order_id:" + parent.order_id + " result:" + resultText);
		PayResult payResult = new PayResult(resultText);
		if (payResult.getResultStatus().equals("9000")) {
			GamePlus.checkOrderStatus(parent.outer._context, parent.order_id,
					Assembly.isPortrait, new GamePlus$11$1$1$1(this));
		} else if (payResult.getResultStatus().equals("6001")) {
			GamePlus.showExitGameAlert(parent.outer._context,
					parent.outer._orderid, parent.outer._areaId,
					parent.outer._productId, parent.outer._extend, parent.outer._callback,
					parent);
		} else {
			parent.outer._callback.callback(Integer.valueOf("-10869604"),
					ErrorCodeUtil.getMessageByErrorCode("-10869604", "\u652f\u4ed8\u5931\u8d25"),
					new HashMap<String, String>());
		}
	}
}
