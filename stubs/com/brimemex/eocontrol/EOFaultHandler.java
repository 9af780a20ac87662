/* Stand-in for WebObjects' EOControl EOFaultHandler (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

/**
 * Fills a fault (an enterprise object or a to-many array) when it is first accessed. The fault clears
 * its handler before calling it (calling clearFault() again is harmless); the handler then fills the
 * object. When the handler throws, the object stays a fault.
 */
public abstract class EOFaultHandler {

	public EOFaultHandler() {
	}

	public abstract void completeInitializationOfObject(EOFaulting fault);
}
