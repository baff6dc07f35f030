/*
 * Stand-in for the SNDA helper that parses a pay result text
 * "resultStatus={X};memo={Y};result={Z}".
 */
package com.snda.gsk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayResult {
	private final String resultStatus;

	public PayResult(String rawResult) {
		Matcher m = Pattern.compile("resultStatus=\\{([^}]*)\\}").matcher(rawResult);
		resultStatus = m.find() ? m.group(1) : "";
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
