package com.bravelin.whd;

/** Implemented by objects that respond to database change notifications
 * from other application instances.
 *
 */
public interface RefreshFlagListener {
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Instructs the listener that data changes have been detected; the listener
	 * should update its state so that it reflects the state of the database.
	 * Note that the actual update may be done asynchronously; this method
	 * returns as soon as possible.<p>
	 * SYNCHRONIZATION: This method may be called from outside a synchronized block;
	 * be sure to set up synchronization when accessing data being protected by
	 * this object's monitor.
	 */
	public void performRefresh();


}
