/*
 * Stand-in for the Yunva voice SDK's initialization: only logged.
 */
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {
	public static void initApplicationOnCreate(Application application, String appId) {
		Log.d("Yunva", "initApplicationOnCreate " + appId);
	}
}
