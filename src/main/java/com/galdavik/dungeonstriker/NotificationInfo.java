/*
 * One scheduled local notification: when to post it (wall-clock milliseconds), its title and text.
 */
package com.galdavik.dungeonstriker;

public class NotificationInfo {
	public long time;
	public String title;
	public String content;
}
