package com.example.utils.CountDownTimer.Utils;

public class StringUtils {

	public static String padTimeUnit(long timeUnit) {
		// Pads to at least two digits: 5 gives "05", 123 stays "123".
		final String s = "%02d";
		return String.format(s, timeUnit);
	}

}
