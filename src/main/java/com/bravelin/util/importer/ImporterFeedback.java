/*
 * Public error flag, starting false, and error message text, starting empty.
 */
package com.bravelin.util.importer;

public class ImporterFeedback {

	public boolean	foundErrors  = false;
	public String	errorMessages = "";
}
