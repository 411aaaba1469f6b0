/*
 * Returns true for null, empty or whitespace-only text, so "  " counts as empty.
 */
package com.dormezo.app.utils;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
