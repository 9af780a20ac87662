package com.bravelin.util;

import com.bravelin.junit.ProgramRun;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class HostAddressFinderTest {

	/** Run as the first class of a fresh JVM, the program logs the host name it detected. */
	@Test public void testMain() throws Exception {
		ProgramRun run = ProgramRun.inChildJvm(HostAddressFinder.class, Collections.<String>emptyList());
		Assert.assertEquals(run.output, 0, run.exitCode);
		Assert.assertTrue(run.output, run.output.contains("Detected address = "));
	}
}
