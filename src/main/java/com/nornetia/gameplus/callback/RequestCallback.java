/*
 * Gets the reply of GamePlus.request as one map of values.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface RequestCallback {
	void callback(Map<?, ?> result);
}
