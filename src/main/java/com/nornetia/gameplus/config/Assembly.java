/*
 * The SDK's settings, set by the game before it calls the SDK.
 */
package com.nornetia.gameplus.config;

public class Assembly {
	public static boolean isPortrait = false;
	/**
	 * How long the waiting dialog waits before it reports a timeout, in milliseconds.
	 */
	public static int loadWaitTime = 150000;
	/**
	 * The pay platform's address; the request paths are appended to it.
	 */
	public static String serverUrl = "http://pay-platform.example";
}
