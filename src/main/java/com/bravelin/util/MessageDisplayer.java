package com.bravelin.util;

public interface MessageDisplayer {
	/**
	 * messageType values, numbered in rising order of severity.
	 */
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;
	
	/**
	 * @param message The string message to display
	 * @param messageType One of INFO, WARNING, or ERROR (will determine the look and feel)
	 * @param shouldKeepAcrossRequestTransactions Whether the message should remain displayed for the user across request-response cycles
	 */
	public void displayMessage(String message, int messageType, boolean shouldKeepAcrossRequestTransactions);
	
	/**
	 * After clearing the message label's contents, the component should not be re-displayed
	 */
	public void clearMessage();
}
