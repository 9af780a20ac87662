package com.bravelin.whd.ui;

import com.bravelin.junit.ProgramRun;

import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class MDSCurrencyFieldTest {

	/** The program parses "$0.15" with the currency format of the default locale (en_US here). */
	@Test public void testMain() throws Exception {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			Assert.assertEquals("value = 0.15", ProgramRun.capturingOut(() -> MDSCurrencyField.main(new String[0])).trim());
		}
		finally {
			Locale.setDefault(saved);
		}
	}
}
