/*
 * hasValue is true only for a non-null string of at least one character.
 */
package com.evtetec.utils;

public class StringUtil {

	private StringUtil() {
	}

	public static boolean hasValue(String value) {
		return value != null && !value.isEmpty();
	}
}
