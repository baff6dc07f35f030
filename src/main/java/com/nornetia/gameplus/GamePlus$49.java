/*
 * Runs on the UI thread for GamePlus.request and sends the request to the platform server.
 */
package com.nornetia.gameplus;

import com.nornetia.gameplus.config.Assembly;

class GamePlus$49 implements Runnable {
	final String path;
	final String params;

	GamePlus$49(String path, String params) {
		this.path = path;
		this.params = params;
	}

	public void run() {
		new GamePlus$49$1(this, Assembly.serverUrl, path, params).execute();
	}
}
