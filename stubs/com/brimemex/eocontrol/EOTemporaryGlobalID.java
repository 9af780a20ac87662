/* Stand-in for WebObjects' EOControl EOTemporaryGlobalID (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Global ID of an inserted object that is not saved yet; unique within this process. When the object is
 * saved the store gives it an EOKeyGlobalID (see EOObjectStoreCoordinator.globalIDsChanged).
 */
public class EOTemporaryGlobalID extends EOGlobalID {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong _counter = new AtomicLong();

	private final long _number;

	public EOTemporaryGlobalID() {
		_number = _counter.incrementAndGet();
	}

	@Override
	public boolean isTemporary() {
		return true;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EOTemporaryGlobalID && ((EOTemporaryGlobalID) other)._number == _number;
	}

	@Override
	public int hashCode() {
		return (int) (_number ^ (_number >>> 32));
	}

	@Override
	public String toString() {
		return "_EOTemporaryGlobalID:" + _number;
	}
}
