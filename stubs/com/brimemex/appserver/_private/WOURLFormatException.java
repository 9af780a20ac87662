/* Stand-in for WebObjects' WOURLFormatException (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

/** Thrown when a URL does not have the application URL form. */
public class WOURLFormatException extends Exception {
	public WOURLFormatException(String message) {
		super(message);
	}
}
