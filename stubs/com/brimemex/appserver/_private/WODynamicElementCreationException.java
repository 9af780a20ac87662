/* Stand-in for WebObjects' WODynamicElementCreationException (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

/** Thrown when an element is declared with bindings it cannot work with. */
public class WODynamicElementCreationException extends RuntimeException {
	public WODynamicElementCreationException(String message) {
		super(message);
	}
}
