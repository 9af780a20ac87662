package com.bravelin.util;

import com.bravelin.junit.ProgramRun;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MDSCryptStringTest {

	/** The self-test prints the encrypted text, then the same text decrypted again. */
	@Test public void testMain() throws Exception {
		List<String> lines = ProgramRun.capturingOut(() -> MDSCryptString.main(new String[0])).lines().toList();
		Assert.assertTrue(lines.toString(), lines.get(0).startsWith("Encrypted String:{DES}"));
		Assert.assertFalse(lines.get(0).contains("This is a test."));
		Assert.assertEquals("UnEncrypted String:This is a test.", lines.get(1));
	}
}
