/*
 * Receives a payment's outcome as a code, a message and data.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface PayCallback {
	void callback(int code, String message, Map<String, String> data);
}
