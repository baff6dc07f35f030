/*
 * Holds the user id that GamePlus.getLoginInfo reads from saved preferences.
 */
package com.nornetia.gameplus;

public class LoginInfo {
	private final String userid;

	LoginInfo(String userid) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}
}
