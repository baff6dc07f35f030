package com.nornetia.gameplus.impl;

public class PayActivity {
	/**
	 * Told how a payment ended: code -1 is a cancel, orderId the platform's order, if any.
	 */
	public interface ExitPayActivityEvent {
		void onEvent(int code, String orderId);
	}
}
