package com.bravelin.whd.ui;

import com.bravelin.junit.ProgramRun;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class LocaleSelectionTest {

	/** One line per locale: name, 123456.789 as currency, then the pattern (its no-break spaces shown as "_"). */
	@Test public void testMain() throws Exception {
		List<String> lines = ProgramRun.capturingOut(() -> LocaleSelection.main(new String[0])).lines().toList();
		Assert.assertTrue(lines.contains("en_US: $123,456.79 -- \u00a4#,##0.00"));
		Assert.assertTrue(lines.contains("de_DE: 123.456,79\u00a0\u20ac -- #.##0,00_\u00a4"));
	}
}
