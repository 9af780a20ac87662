/*
 * Checked exception for export failures, carrying a message and optionally the underlying cause.
 */
package com.bravelin.util.importer;

public class ExporterException extends Exception {

	/** Serialization UID. */
	private static final long serialVersionUID = 1L;

	public ExporterException(String msg) {
		super(msg);
	}

	public ExporterException(String msg, Throwable t) {
		super(msg, t);
	}
}
