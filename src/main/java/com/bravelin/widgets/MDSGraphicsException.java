/*
 * Checked exception that generateJpegImage declares, built with or without a message.
 */
package com.bravelin.widgets;

public class MDSGraphicsException extends Exception {
	public MDSGraphicsException() {
		super();
	}
	public MDSGraphicsException(String msg) {
		super(msg);
	}
}
