/*
 * Zero-pads a time unit to at least two digits: 7 gives "07", 123 stays "123".
 */
package com.example.utils.CountDownTimer.Utils;

public class StringUtils {

	public static String padTimeUnit(long timeUnit) {
		return String.format("%02d", timeUnit);
	}

}
