/*
 * Sends the upgrade module's reports to the game object named in Init, one Unity method per kind
 * of report.
 */
package com.nornetia.gameplus.upgrade;

import com.unity3d.player.UnityPlayer;

public class sdgUpgradeU3dCallback {
	private String m_dstObj;

	public void Init(String dstObj) {
		m_dstObj = dstObj;
	}

	/**
	 * The code of InitUpgradeAsync, as UpgradeUtility.InitUpgrade returns it.
	 */
	public void onInitResult(int code) {
		UnityPlayer.UnitySendMessage(m_dstObj, "OnInitUpgrade", String.valueOf(code));
	}

	/**
	 * The downloaded share of the package, in percent.
	 */
	public void onProgress(int percent) {
		UnityPlayer.UnitySendMessage(m_dstObj, "OnUpdateProgress", String.valueOf(percent));
	}

	public void onFinished(String file) {
		UnityPlayer.UnitySendMessage(m_dstObj, "OnUpdateFinished", file);
	}

	public void onFailed(String reason) {
		UnityPlayer.UnitySendMessage(m_dstObj, "OnUpdateFailed", reason);
	}
}
