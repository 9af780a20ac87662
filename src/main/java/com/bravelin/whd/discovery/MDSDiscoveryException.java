package com.bravelin.whd.discovery;

/**
 * This class represents an exception which occurred while attempting
 * to retrieve information from an external application using a
 * DiscoveryEngine.
 */
public class MDSDiscoveryException extends Exception {
	/**
	 * The serialVersionUID is fixed so that serialized instances stay compatible across rebuilds.
	 */
	static final long serialVersionUID = 1L;

	/** Creates a MDSDiscoveryException with the specified message. */
	public MDSDiscoveryException(String message) {
	super(message);
    }

	/**
	 * This keeps the underlying cause, such as a JDBC error, for the stack trace.
	 */
	public MDSDiscoveryException(String message, Throwable cause) {
	super(message, cause);
    }

}
