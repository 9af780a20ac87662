package com.bravelin.whd;

import com.bravelin.junit.ProgramRun;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AppValidatorTest {

	/** The program prints the statements to paste into AppProperties, the time in ms last. */
	@Test public void testMain() throws Exception {
		List<String> lines = ProgramRun.capturingOut(() -> AppValidator.main(new String[0])).lines().toList();
		Assert.assertTrue(lines.toString(), lines.contains("\tprivate static String VERSION = \"10.0.18.3\";"));
		Assert.assertTrue(lines.toString(), lines.get(lines.size() - 1).matches("\tprivate static long _ms = \\d+L;"));
	}
}
