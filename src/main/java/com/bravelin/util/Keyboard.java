package com.bravelin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Debugging aid for stepping through long start-up and update sequences from the console:
 * <code>Keyboard.in.pause("About to ...")</code> prints the message and waits for Enter.
 * <p>
 * Pausing is off unless the system property <code>whd.keyboard.pause</code> is "true"; otherwise
 * the message is only logged at debug level, so production code paths never block on the console.
 */
public class Keyboard {

	private static final Logger _logger = LoggerUtils.getLogger(Keyboard.class);

	/**
	 * Name of the system property that turns pausing on.
	 */
	public static final String PAUSE_ENABLED_PROPERTY = "whd.keyboard.pause";

	/**
	 * The shared console keyboard.
	 */
	public static final Keyboard in = new Keyboard();

	private BufferedReader _reader;

	private Keyboard() {
	}

	/**
	 * Whether <code>pause</code> waits for the console (system property <code>whd.keyboard.pause</code>).
	 */
	public boolean isPauseEnabled() {
		return Boolean.getBoolean(PAUSE_ENABLED_PROPERTY);
	}

	/**
	 * Shows the message and, when pausing is enabled, waits until a line is entered on the
	 * console (or the console is closed).
	 *
	 * @param message
	 *            what is about to happen
	 */
	public synchronized void pause(String message) {
		if (!isPauseEnabled()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Keyboard pause: " + message);
			}
			return;
		}
		System.out.println(message);
		System.out.print("Press Enter to continue...");
		System.out.flush();
		try {
			if (_reader == null) {
				_reader = new BufferedReader(new InputStreamReader(System.in));
			}
			_reader.readLine();
		} catch (IOException e) {
			_logger.warn("Unable to read from the console: " + e);
		}
	}
}
