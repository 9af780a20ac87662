package com.bravelin.util;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;

/**
 * Creates the editing contexts the application works in: each one resolves optimistic-locking
 * conflicts on save (see MDSConflictResolvingEditingContext) and reports use without a lock.
 * The name identifies the context in log messages.
 */
public class MDSEditingContext {

	private MDSEditingContext() {
	}

	/** A new editing context on the default object store coordinator. */
	public static EOEditingContext newEditingContext() {
		return newEditingContext(EOObjectStoreCoordinator.defaultCoordinator(), null);
	}

	/** A new named editing context on the default object store coordinator. */
	public static EOEditingContext newEditingContext(String name) {
		return newEditingContext(EOObjectStoreCoordinator.defaultCoordinator(), name);
	}

	/**
	 * A new editing context on the given parent store: an object store coordinator, or another
	 * editing context (the new one is then nested in it and saves into it).
	 */
	public static EOEditingContext newEditingContext(EOObjectStore parentStore) {
		return newEditingContext(parentStore, null);
	}

	/** A new named editing context on the given parent store (see newEditingContext(EOObjectStore)). */
	public static EOEditingContext newEditingContext(EOObjectStore parentStore, String name) {
		if (parentStore == null) {
			parentStore = EOObjectStoreCoordinator.defaultCoordinator();
		}
		return new MDSConflictResolvingEditingContext(parentStore, name);
	}
}
