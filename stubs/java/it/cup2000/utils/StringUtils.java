/*
 * Stand-in for the maker's utility library, which no registry serves: only the member that this
 * project calls.
 */
package it.cup2000.utils;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * True when the string holds at least one non-blank character.
	 */
	public static boolean hasText(String str) {
		return str != null && !str.trim().isEmpty();
	}
}
