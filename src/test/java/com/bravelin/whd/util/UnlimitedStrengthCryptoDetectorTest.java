package com.bravelin.whd.util;

import com.bravelin.junit.ProgramRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class UnlimitedStrengthCryptoDetectorTest {

	/** The JVM of this build allows 256-bit AES: exit code 0 and no help text. */
	@Test public void testAvailable() throws Exception {
		ProgramRun run = ProgramRun.inChildJvm(UnlimitedStrengthCryptoDetector.class, Collections.<String>emptyList());
		Assert.assertEquals(run.output, 0, run.exitCode);
		Assert.assertEquals("Unlimited strength cryptography is available.", run.output.trim());
	}

	/** Under the limited JCE policy: exit code 1 and the help text naming the policy files. */
	@Test public void testLimitedPolicy() throws Exception {
		File security = File.createTempFile("limited", ".security");
		security.deleteOnExit();
		Files.write(security.toPath(), "crypto.policy=limited\n".getBytes(StandardCharsets.UTF_8));
		ProgramRun run = ProgramRun.inChildJvm(UnlimitedStrengthCryptoDetector.class,
				Arrays.asList("-Djava.security.properties=" + security.getPath()));
		Assert.assertEquals(run.output, 1, run.exitCode);
		Assert.assertTrue(run.output, run.output.contains("Unlimited strength cryptography is NOT available."));
		Assert.assertTrue(run.output, run.output.contains(UnlimitedStrengthCryptoDetector.unlimitedCryptoInstallationHelpMessage(false)));
	}
}
