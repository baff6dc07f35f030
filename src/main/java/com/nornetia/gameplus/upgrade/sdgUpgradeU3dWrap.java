/*
 * Acts as a static bridge that lets Unity code drive one shared UpgradeUtility. The async calls
 * post work to UnityPlayer.currentActivity's UI thread and report through a single
 * sdgUpgradeU3dCallback. InitUpgradeEx and checkNetworkStatus run and return on the caller's
 * thread. The callback is given its target object name only once, so later dstObj values are
 * ignored.
 */
package com.nornetia.gameplus.upgrade;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class sdgUpgradeU3dWrap {

	private static String TAG = "U3DWRAP";
	private static UpgradeUtility s_updateUtil = new UpgradeUtility();
	private static sdgUpgradeU3dCallback s_callback = new sdgUpgradeU3dCallback();
	/**
	 * Set by whichever of InitUpgradeAsync or startUpdate runs first, which keeps s_callback bound
	 * to that first dstObj.
	 */
	private static boolean bCallbackInit = false;
	
	public static int InitUpgrade() {
		// Passes a fixed timeout of 2000 to UpgradeUtility.InitUpgrade.
		return InitUpgradeEx(2000);
	}

	public static void InitUpgradeAsync(String dstObj)	{		
		Log.v(TAG, "call InitUpgradeAsync");
		if (!bCallbackInit) {
			s_callback.Init(dstObj);
			bCallbackInit = true;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				s_updateUtil.InitUpgradeAsync(UnityPlayer.currentActivity,s_callback);
			}
		});
		Log.v(TAG, "end call InitUpgradeAsync");
	}
	
	
	public static int InitUpgradeEx(int timeout) {
		Log.v(TAG, "call InitUpgrade");
		Integer nRet = s_updateUtil.InitUpgrade(UnityPlayer.currentActivity,timeout);
		Log.v(TAG, "end call InitUpgrade,Result[" + nRet + "]");
		return nRet;
	}
	
	
	public static int checkNetworkStatus() {
		Log.v(TAG, "call checkNetworkStatus,in["+ UnityPlayer.currentActivity + "]" );
		// Runs on the calling thread and returns the utility's result directly.
		Integer nRet = s_updateUtil.checkNetworkStatus(UnityPlayer.currentActivity,false);
		Log.v(TAG, "end call checkNetworkStatus,Result[" + nRet + "]");
		return nRet;
	}

	public static void startUpdate(String dstObj) {
		Log.v(TAG, "call startUpdate,in[" + dstObj +"]");
		if (!bCallbackInit) {
			Log.v(TAG, "call startUpdate,not init,start init[" + dstObj +"]");
			s_callback.Init(dstObj);
			bCallbackInit = true;
			Log.v(TAG, "init[" + dstObj +"] OK");
		}
		// The callback is initialised on the calling thread before this post, so the UI-thread
		// task always finds it ready.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "call s_updateUtil.startUpdate");
				s_updateUtil.startUpdate(s_callback);
				Log.v(TAG, "end call s_updateUtil.startUpdate");
			}
		});
		Log.v(TAG, "end call startUpdate");
	}

	
	public static void stopUpdate()	{
		Log.v(TAG, "call stopUpdate");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				s_updateUtil.stopUpdate();
			}
		});
		Log.v(TAG, "end call stopUpdate");
	}
}
