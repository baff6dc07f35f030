/*
 * Gives the message for the SDK's own error codes; any other code keeps the caller's default.
 */
package com.nornetia.gameplus.util;

public class ErrorCodeUtil {
	public static String getMessageByErrorCode(String code, String defaultMessage) {
		if ("-10869604".equals(code))
			return "\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
		if ("-10869609".equals(code))
			return "\u53d6\u6d88\u652f\u4ed8";
		if ("-10869629".equals(code))
			return "\u53d6\u6d88\u7b49\u5f85";
		if ("-10869630".equals(code))
			return "\u7b49\u5f85\u8d85\u65f6";
		return defaultMessage;
	}
}
