/* Stand-in for WebObjects' WOPageNotFoundException (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

/** Thrown when pageWithName finds no component of that name. */
public class WOPageNotFoundException extends RuntimeException {
	public WOPageNotFoundException(String message) {
		super(message);
	}

	public WOPageNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
