/*
 * Starts the finger server as a separate JVM and checks its TCP replies. The port is a free local
 * port written as WHDFingerPort into a temporary properties file, which is passed with
 * -DWHDconfig. The first request is retried until the process accepts connections. An arbitrary
 * user name must get the usage hint, and nm_notifyuser must get a non-empty answer without it.
 */
package com.bravelin.whd.daemon;

import com.bravelin.junit.ProgramRun;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class FingerServerTest {

	private static final String HINT = "Use 'finger nm_notifyuser' to trigger an e-mail check.";

	/** Sends one finger request line and returns the whole answer. */
	private static String finger(int port, String request) throws IOException {
		try (Socket socket = new Socket("localhost", port)) {
			OutputStream out = socket.getOutputStream();
			out.write((request + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// readAllBytes returns only when the server closes the connection, so the whole answer
			// arrives as one string.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	/** The program listens on WHDFingerPort of its properties file; only other requests get the usage hint. */
	@Test public void testMain() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port. The socket closes before the server starts, so the
		// port is only likely to still be free.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File config = File.createTempFile("finger", ".properties");
		config.deleteOnExit();
		Files.write(config.toPath(), ("WHDFingerPort=" + port + "\n").getBytes(StandardCharsets.UTF_8));
		Process server = new ProcessBuilder(ProgramRun.command(FingerServer.class,
				Arrays.asList("-DWHDconfig=" + config.getPath())))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			String answer = null;
			for (int i = 0; answer == null; i++) {
				try {
					answer = finger(port, "someone");
				}
				catch (IOException notYetListening) {
					// Gives up after 100 failed attempts 200 ms apart, about 20 seconds, or at
					// once if the server process has exited.
					Assert.assertTrue("finger server did not start", i < 100 && server.isAlive());
					Thread.sleep(200);
				}
			}
			Assert.assertTrue(answer, answer.contains(HINT));
			String valid = finger(port, "nm_notifyuser");
			Assert.assertTrue(valid, valid.length() > 0 && !valid.contains(HINT));
		}
		finally {
			server.destroy();
		}
	}
}
