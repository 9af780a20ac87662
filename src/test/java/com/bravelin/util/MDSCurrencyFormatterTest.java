/*
 * Runs the currency formatter's self-test in this JVM under the US default locale and checks
 * chosen lines of its output by their exact text.
 */
package com.bravelin.util;

import com.bravelin.junit.ProgramRun;

import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class MDSCurrencyFormatterTest {

	/** In en_US, "$1234.23" parses to 1234.23 and a bare number does not; yen amounts have no decimals. */
	@Test public void testMain() throws Exception {
		Locale saved = Locale.getDefault();
		// The self-test reads the default locale, so it is set first and restored in finally even
		// when the run throws.
		Locale.setDefault(Locale.US);
		List<String> lines;
		try {
			lines = ProgramRun.capturingOut(() -> MDSCurrencyFormatter.main(new String[0])).lines().toList();
		}
		finally {
			Locale.setDefault(saved);
		}
		Assert.assertEquals("Default locale: en_US", lines.get(0));
		// Each parse result is printed on the line after its header, found here by exact match.
		int dollars = lines.indexOf("Result of parsing $1234.23 -- [36 49 50 51 52 46 50 51]:");
		Assert.assertEquals(lines.toString(), "1234.23", lines.get(dollars + 1));
		int bare = lines.indexOf("Result of parsing 123 -- [49 50 51]:");
		Assert.assertTrue(lines.get(bare + 1), lines.get(bare + 1).startsWith("ERROR: java.text.ParseException"));
		String last = lines.get(lines.size() - 1);
		// The amount must end in 123, with its .23 gone.
		Assert.assertTrue(last, last.startsWith("Formatting of 123.23 = ") && last.endsWith("123"));
	}
}
