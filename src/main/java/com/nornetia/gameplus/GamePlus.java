/*
 * The SDK's entry points that the game calls: pay, request, and what the pay classes need around
 * them (the signed-in user, the order-status check, the exit alert and the wait limit).
 */
package com.nornetia.gameplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.callback.CheckPayOrderStatusCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.callback.RequestCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GamePlus {
	/**
	 * Receives every reply of request(), success or failure alike.
	 */
	public static RequestCallback callback;

	/**
	 * The signed-in user as the sign-in saved it; the user id is empty when nobody signed in.
	 */
	public static LoginInfo getLoginInfo(Context ctx) {
		return new LoginInfo(ctx.getSharedPreferences("gameplus", Context.MODE_PRIVATE).getString("userid", ""));
	}

	public static int getLoadWaitTime() {
		return Assembly.loadWaitTime;
	}

	/**
	 * Creates the order on the platform, then pays it with the pay task; GamePlus$11 and its
	 * children report the outcome to callback.
	 */
	public static void pay(Activity context, String orderid, String areaId, String productId,
			String extend, PayCallback callback) {
		final GamePlus$11 event = new GamePlus$11(context, orderid, areaId, productId, extend, callback);
		final Map<String, String> retMap = new LinkedHashMap<String, String>();
		retMap.put("orderid", orderid);
		retMap.put("areaid", areaId);
		retMap.put("productid", productId);
		retMap.put("extend", extend);
		retMap.put("userid", getLoginInfo(context).getUserid());
		new GLPostRequest(Assembly.serverUrl, "/order/create", form(retMap)) {
			protected void onSuccess(Map<?, ?> map) {
				GamePlus$11$1 order = new GamePlus$11$1(event, retMap);
				order.order_id = (String) map.get("order_id");
				order.orderInfo = (String) map.get("orderInfo");
				if (StringUtils.isNull(order.order_id) || StringUtils.isNull(order.orderInfo))
					event.onEvent(0, null);
				else
					new GamePlus$11$1$1(order).execute();
			}

			protected void onFailure(Map<?, ?> map) {
				event.onEvent(0, null);
			}
		}.execute();
	}

	/**
	 * Sends params to the platform's path; the reply, or the failure, goes to callback.
	 */
	public static void request(Activity context, String path, String params, RequestCallback callback) {
		GamePlus.callback = callback;
		context.runOnUiThread(new GamePlus$49(path, params));
	}

	/**
	 * Asks the platform for the order's status: 0 is paid. A failed request reports its HTTP code,
	 * or -1 when no answer came.
	 */
	public static void checkOrderStatus(Context context, String orderId, boolean isPortrait,
			final CheckPayOrderStatusCallback callback) {
		new GLPostRequest(Assembly.serverUrl, "/order/status", form(Collections.singletonMap("order_id", orderId))) {
			protected void onSuccess(Map<?, ?> map) {
				callback.callback(Integer.parseInt((String) map.get("status")), (String) map.get("message"),
						(Map<String, String>) map);
			}

			protected void onFailure(Map<?, ?> map) {
				callback.callback(Integer.parseInt((String) map.get("code")), (String) map.get("message"),
						(Map<String, String>) map);
			}
		}.execute();
	}

	/**
	 * Asks the player how the unfinished payment ended: giving up reports a cancel, "paid" has
	 * the order's status checked.
	 */
	public static void showExitGameAlert(Activity context, String orderid, String areaId,
			String productId, String extend, PayCallback callback, final GamePlus$11$1 order) {
		final GamePlus$11 event = new GamePlus$11(context, orderid, areaId, productId, extend, callback);
		new AlertDialog.Builder(context).setMessage("The payment is not finished.").setCancelable(false)
				.setNegativeButton("Abandon", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						event.onEvent(-1, null);
					}
				}).setPositiveButton("Paid", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						event.onEvent(0, order.order_id);
					}
				}).show();
	}

	private static String form(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet())
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
