package com.e1c.langtool.common;

/**
 * Stand-in for the Language Tool's string utilities: only what this plug-in calls.
 */
public final class StringUtils {

	/**
	 * @param value the string to check
	 * @return whether the string is neither {@code null} nor empty
	 */
	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	private StringUtils() {
	}

}
