/*
 * Stand-in for the GHome SDK's API interface: only the callback type that the game uses.
 */
package com.snda.ghome.sdk.common;

import java.util.Map;

public interface IGHomeApi {
	interface Callback {
		void callback(int result, String message, Map<String, String> extra);
	}
}
