package com.bravelin.util;

import com.bravelin.junit.ProgramRun;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class PortCheckTest {

	private static ProgramRun portCheck(String... args) throws Exception {
		return ProgramRun.inChildJvm(PortCheck.class, Collections.<String>emptyList(), args);
	}

	@Test public void testUsage() throws Exception {
		ProgramRun run = portCheck();
		Assert.assertEquals(3, run.exitCode);
		Assert.assertTrue(run.output, run.output.startsWith("Usage: PortCheck <port> [ip_address]"));
	}

	/** A port something listens on gives 1; once it is closed the same port gives 0. */
	@Test public void testInUseThenFree() throws Exception {
		ServerSocket listener = new ServerSocket(0);
		int port = listener.getLocalPort();
		ProgramRun run;
		try {
			run = portCheck(String.valueOf(port));
		}
		finally {
			listener.close();
		}
		Assert.assertEquals(run.output, 1, run.exitCode);
		Assert.assertEquals("Port " + port + " is in use.", run.output.trim());

		run = portCheck(String.valueOf(port));
		Assert.assertEquals(run.output, 0, run.exitCode);
		Assert.assertEquals("Port " + port + " is available.", run.output.trim());
	}

	/** A port outside 0..65535 can be neither connected to nor bound: 2. */
	@Test public void testOutOfRange() throws Exception {
		Assert.assertEquals(2, portCheck("70000").exitCode);
	}

	/** A port that is not a number is invalid usage: 3. */
	@Test public void testNotANumber() throws Exception {
		Assert.assertEquals(3, portCheck("http").exitCode);
	}
}
