/*
 * Runs the converter's main with no arguments, captures standard output, and expects exactly three
 * lines, each a strftime pattern, " = ", then its SimpleDateFormat pattern.
 */
package com.bravelin.util;

import com.bravelin.junit.ProgramRun;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class SimpleDateFormatToStrftimeConverterTest {

	@Test public void testMain() throws Exception {
		String out = ProgramRun.capturingOut(() -> SimpleDateFormatToStrftimeConverter.main(new String[0]));
		Assert.assertEquals(Arrays.asList("%m/%d/%y = MM/dd/yy", "%m/%d/%Y = MM/dd/yyyy", "%Y-%m-%d = yyyy-MM-dd"),
				out.lines().toList());
	}
}
