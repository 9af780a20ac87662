/*
 * Checked exception for import failures, built with any combination of a message and a cause.
 */
package com.bravelin.util.importer;

public class ImporterException extends Exception {
	
	public ImporterException() {
		super();
	}

	public ImporterException(String msg) {
		super(msg);
	}
	
	public ImporterException(Throwable t) {
		super(t);
	}
	
	public ImporterException(String msg, Throwable t) {
		super(msg, t);
	}
}
