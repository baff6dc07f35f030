/*
 * Stand-in for the Alipay SDK's pay task: no payment is made, so every pay answers "cancelled by
 * the user" (6001). Only a test may change resultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={" + resultStatus + "};memo={" + orderInfo + "};result={}";
	}
}
