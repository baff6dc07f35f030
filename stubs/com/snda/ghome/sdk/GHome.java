/*
 * Stand-in for the GHome sign-in SDK. The channel code comes from the system property
 * ghome.channel; initialize answers success (0); the lifecycle calls are only logged.
 */
package com.snda.ghome.sdk;

import android.app.Activity;
import android.util.Log;

import com.snda.ghome.sdk.common.IGHomeApi;

import java.util.HashMap;

public class GHome {
	private static final GHome instance = new GHome();

	public static GHome getInstance() {
		return instance;
	}

	public String getChannelCode() {
		return System.getProperty("ghome.channel");
	}

	public void initialize(Activity activity, String appId, IGHomeApi.Callback callback) {
		callback.callback(0, "initialized " + appId, new HashMap<String, String>());
	}

	public void create(Activity activity) {
		Log.d("GHome", "create");
	}

	public void start(Activity activity) {
		Log.d("GHome", "start");
	}

	public void resume(Activity activity) {
		Log.d("GHome", "resume");
	}

	public void pause(Activity activity) {
		Log.d("GHome", "pause");
	}

	public void stop(Activity activity) {
		Log.d("GHome", "stop");
	}
}
