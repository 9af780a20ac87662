/* Stand-in for WebObjects' Foundation _NSStringUtilities (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * String helpers.
 */
public class _NSStringUtilities {

	private _NSStringUtilities() {
	}

	/** The strings joined (a null part as "null", like string concatenation). */
	public static String concat(String... parts) {
		StringBuilder b = new StringBuilder();
		for (String s : parts) {
			b.append(s);
		}
		return b.toString();
	}

	/** The text after the last separator (the whole string when there is none). */
	public static String lastComponentInString(String string, char separator) {
		if (string == null) {
			return null;
		}
		int at = string.lastIndexOf(separator);
		return at < 0 ? string : string.substring(at + 1);
	}

	public static String stringFromBuffer(StringBuffer buffer) {
		return buffer == null ? null : buffer.toString();
	}

	/**
	 * Whether the string matches a pattern where '*' stands for any run of characters and '?' for one character;
	 * caseInsensitive lowers the string before matching (the pattern is taken as given).
	 */
	public static boolean stringMatchesPattern(String string, String pattern, boolean caseInsensitive) {
		if (string == null || pattern == null) {
			return false;
		}
		String s = caseInsensitive ? string.toLowerCase() : string;
		String p = pattern;
		int si = 0, pi = 0, star = -1, mark = 0;
		while (si < s.length()) {
			if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si))) {
				si++;
				pi++;
			} else if (pi < p.length() && p.charAt(pi) == '*') {
				star = pi++;
				mark = si;
			} else if (star >= 0) {
				pi = star + 1;
				si = ++mark;
			} else {
				return false;
			}
		}
		while (pi < p.length() && p.charAt(pi) == '*') {
			pi++;
		}
		return pi == p.length();
	}
}
