/*
 * Stand-in for the Unity engine's player: messages to the game's scripts are only logged.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("Unity", obj + "." + method + "(" + msg + ")");
	}
}
