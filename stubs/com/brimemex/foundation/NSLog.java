/* Stand-in for WebObjects' Foundation NSLog (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;

/**
 * The out, err and debug logs (written through log4j under the category "NSLog"), with debug logging
 * allowed per group bit and level.
 */
public class NSLog {
	/** Debug levels: 0 off, 1 critical, 2 informational, 3 detailed; messages up to critical are allowed. */
	private static final int DebugLevelOff = 0;
	private static final int DebugLevelCritical = 1;

	private static volatile long _allowedDebugGroups = 0L;
	private static volatile int _allowedDebugLevel = DebugLevelCritical;

	public static volatile Logger out = new Log4jLogger(Level.INFO);
	public static volatile Logger err = new Log4jLogger(Level.ERROR);
	public static volatile Logger debug = new Log4jLogger(Level.DEBUG);

	private NSLog() {
	}

	public static void allowDebugLoggingForGroups(long groups) {
		_allowedDebugGroups |= groups;
	}

	public static void refuseDebugLoggingForGroups(long groups) {
		_allowedDebugGroups &= ~groups;
	}

	private static boolean debugLoggingAllowedForGroups(long groups) {
		return (_allowedDebugGroups & groups) != 0L;
	}

	private static boolean debugLoggingAllowedForLevel(int level) {
		return level > DebugLevelOff && level <= _allowedDebugLevel;
	}

	public static boolean debugLoggingAllowedForLevelAndGroups(int level, long groups) {
		return debugLoggingAllowedForLevel(level) && debugLoggingAllowedForGroups(groups);
	}

	private static String throwableAsString(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** A log: lines of text, objects or throwables. */
	public static abstract class Logger {
		public abstract void appendln(Object object);

		public void appendln() {
			appendln("");
		}

		public void appendln(Throwable t) {
			appendln((Object) throwableAsString(t));
		}
	}

	private static final class Log4jLogger extends Logger {
		private final Level _level;

		Log4jLogger(Level level) {
			_level = level;
		}

		@Override
		public void appendln(Object object) {
			org.apache.log4j.Logger.getLogger("NSLog").log(_level, object);
		}
	}
}
