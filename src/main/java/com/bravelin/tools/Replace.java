package com.bravelin.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class replaces all matches (with regular expressions support) in
 * a file or standard input with another string.
 *
 * <p><i><tt>Note:</tt></i> Does not work with patterns occupying
 * multiple lines at once, just line by line.
 */
public final class Replace {

	/**
	 * Escapes backslashes in the argument string for further pattern
	 * matching.
	 *
	 * @param  s  A String to escape.
	 * @return    The escaped String.
	 */
	public static String escapeBackslashes(String s) {
		// Null passes through unchanged.
		if (s == null) return null;
		StringBuffer sb   = new StringBuffer();
		int          n    = s.length();
		for (int i=0; i<n; i++) {
			char c = s.charAt(i);
			switch (c) {
				// Each backslash is doubled, e.g. a\b becomes a\\b, which a regex reads as one
				// literal backslash.
				case '\\':	sb.append("\\\\");
							break;
				default:	sb.append(c);
							break;
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the parts of a String that matches the specified regular
	 * expression over the specified String with the new String.
	 *
	 * @param  str           String to work on.
	 * @param  find          The regular expression to match.
	 * @param  replacement   The String to replace the matched parts with.
	 * @return               The String with the replacements applied.
	 */
	public static String replace(String str, String find, String replacement) {
		// An invalid find throws PatternSyntaxException; in replacement, replaceAll reads
		// backslash as an escape and $ as a group reference.
		return str.replaceAll(find, replacement);
	}

	/**
	 * Usage: Replace [file] &lt;search&gt; &lt;replace&gt;; reads standard
	 * input when no file is given and prints the replaced lines.
	 */
	public static void main(String[] argv) throws IOException {
		InputStream fis       = null;
		String      searchStr = "";
		String      replStr   = "";
		String      str       = "";

		// Check arguments:
		if (argv.length < 2 || argv.length > 3) {
			System.out.println("Usage: Replace [file] <search> <replace>");
			System.exit(1);
		}
		// File or stdin ?
		if (argv.length == 2) {
			fis         = System.in;
			searchStr   = argv[0];
			replStr     = argv[1];
		} else {
			fis         = new FileInputStream(argv[0]);
			searchStr   = argv[1];
			replStr     = argv[2];
		}
		// Open stream for reading:
		BufferedReader r = new BufferedReader( new InputStreamReader(fis) );
		// Read in line by line, replace, and output:
		while( (str = r.readLine()) != null) {
			// readLine strips line ends and println adds the platform separator, so a match never
			// spans lines.
			System.out.println( replace(str, escapeBackslashes(searchStr),
					escapeBackslashes(replStr)) );
		}
	}	// END main(String[])
}
