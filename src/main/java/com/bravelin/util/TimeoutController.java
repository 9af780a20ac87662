package com.bravelin.util;

import org.apache.log4j.Logger;

/**
 * Runs a task on its own thread and waits for it a limited time. Used for calls that can hang,
 * such as reading an LDAP schema from a slow server.
 */
public class TimeoutController {

	private static final Logger _logger = LoggerUtils.getLogger(TimeoutController.class);

	/**
	 * Thrown when the task did not finish within the time allowed.
	 */
	public static class TimeoutException extends Exception {
		private static final long serialVersionUID = 1L;

		public TimeoutException() {
			super("The task did not complete in the time allowed.");
		}

		public TimeoutException(String message) {
			super(message);
		}
	}

	private TimeoutController() {
	}

	/**
	 * Runs the task on a new daemon thread and waits for it to finish.
	 *
	 * @param task
	 *            the work to run
	 * @param timeout
	 *            milliseconds to wait; 0 or less waits without limit
	 * @throws TimeoutException
	 *             when the task is still running after <code>timeout</code> ms. The thread is
	 *             interrupted and left to end on its own.
	 */
	public static void execute(Runnable task, long timeout) throws TimeoutException {
		Thread thread = new Thread(task, "TimeoutController-" + task.getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		try {
			if (timeout > 0) {
				thread.join(timeout);
			} else {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			thread.interrupt();
			throw new TimeoutException("Interrupted while waiting for " + thread.getName());
		}
		if (thread.isAlive()) {
			_logger.debug("Thread " + thread.getName() + " still running after " + timeout + " ms; interrupting it.");
			thread.interrupt();
			throw new TimeoutException("Timed out after " + timeout + " ms.");
		}
	}
}
