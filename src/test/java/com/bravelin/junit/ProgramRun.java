package com.bravelin.junit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command-line program of the project for a test: in this JVM with System.out captured, or
 * in a child JVM on the test class path (for programs that call System.exit).
 */
public class ProgramRun {

	/** Exit code and standard output of a finished child JVM (its standard error goes to this one's). */
	public final int exitCode;
	public final String output;

	private ProgramRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** The command that starts a Java class in a child JVM: JVM options first, then the class. */
	public static List<String> command(Class<?> main, List<String> jvmOptions, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(jvmOptions);
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Runs main of the class in a child JVM and waits (at most a minute) for it to end. */
	public static ProgramRun inChildJvm(Class<?> main, List<String> jvmOptions, String... args) throws Exception {
		Process process = new ProcessBuilder(command(main, jvmOptions, args)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		process.getOutputStream().close();
		byte[] out = process.getInputStream().readAllBytes();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("program did not end: " + main.getName());
		}
		return new ProgramRun(process.exitValue(), new String(out, StandardCharsets.UTF_8));
	}

	/** A main method that may throw. */
	public interface Main {
		void run() throws Exception;
	}

	/** Runs the code in this JVM and returns what it printed to System.out. */
	public static String capturingOut(Main main) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run();
		}
		finally {
			System.setOut(saved);
		}
		return bytes.toString("UTF-8");
	}
}
