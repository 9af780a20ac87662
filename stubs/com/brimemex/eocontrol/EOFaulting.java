/* Stand-in for WebObjects' EOControl EOFaulting (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

/**
 * An object whose contents may not be loaded yet (a fault). On first access (willRead) its fault handler
 * fills it in and the object stops being a fault.
 */
public interface EOFaulting {

	/** True while the contents are not loaded. */
	public boolean isFault();

	/** Drops the contents; the handler fills them again on next access. */
	public void turnIntoFault(EOFaultHandler handler);

	/** The handler that will fill this fault, or null when it is not a fault. */
	public EOFaultHandler faultHandler();

	/** Forgets the handler without filling (the caller fills the object itself). */
	public void clearFault();

	/** Fills the fault now if it is one. */
	public void willRead();
}
