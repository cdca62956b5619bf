/*
 * Static string checks. The pattern checks return false rather than throwing when the text is null
 * or matching fails.
 */
package com.gizwits.gizdataaccess;

import java.util.regex.Pattern;

class Validator {
	private static boolean matchesPattern(String text, String pattern) {
		boolean result = false;
		try {
			if (text != null) {
				result = Pattern.compile(pattern).matcher(text).matches();
			}
		} catch (Exception ignored) {
		}

		return result;
	}

	public static boolean isEmpty(String text) {
		return (text == null) || (text == "") || text.trim().equals("");
	}

	public static boolean isPhoneNumber(String text) {
		// Exactly 11 digits with a leading 1: 12345678901 matches, and 1234567890 (10 digits) does
		// not.
		String reg = "^1[0-9]{10}$";
		return matchesPattern(text, reg);
	}

	public static boolean isPrintable(String text) {
		// One or more characters from space through tilde; an empty string fails.
		String reg = "^[\\x20-\\x7e]+$";
		return matchesPattern(text, reg);
	}

	public static boolean isEmail(String text) {
		String reg = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		return matchesPattern(text, reg);
	}
}
