package com.nornetia.gameplus.util;

public class StringUtils {
	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}
}
