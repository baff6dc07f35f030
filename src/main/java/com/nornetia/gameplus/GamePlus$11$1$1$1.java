/*
 * Hands the order-status check that follows a finished payment to the task's parent, which
 * reports paid or failed.
 */
package com.nornetia.gameplus;

import com.nornetia.gameplus.callback.CheckPayOrderStatusCallback;

import java.util.Map;

class GamePlus$11$1$1$1 implements CheckPayOrderStatusCallback {
	final GamePlus$11$1$1 task;

	GamePlus$11$1$1$1(GamePlus$11$1$1 task) {
		this.task = task;
	}

	public void callback(int status, String message, Map<String, String> data) {
		task.parent.callback(status, message, data);
	}
}
