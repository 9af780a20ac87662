/* Stand-in for WebObjects' EOAccess EOObjectNotAvailableException (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

/** Thrown when an object that the code asks for is not in the database (no row, or no row any more). */
public class EOObjectNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EOObjectNotAvailableException(String message) {
		super(message);
	}
}
