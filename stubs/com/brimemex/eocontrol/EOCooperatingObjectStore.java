/* Stand-in for WebObjects' EOControl EOCooperatingObjectStore (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSDictionary;

/**
 * A store under an EOObjectStoreCoordinator that owns some entities (eoaccess's EODatabaseContext: the
 * entities of one model). The coordinator saves an editing context in these steps, each over all stores:
 * prepareForSaveWithCoordinator (find the changes this store owns, assign primary keys and call
 * coordinator.globalIDsChanged for the new permanent IDs), recordChangesInEditingContext (build the
 * operations), performChanges (run them in a transaction), then commitChanges, or rollbackChanges when
 * any step of any store threw.
 */
public abstract class EOCooperatingObjectStore extends EOObjectStore {

	public EOCooperatingObjectStore() {
	}

	public abstract boolean ownsGlobalID(EOGlobalID gid);

	public abstract boolean ownsObject(EOEnterpriseObject eo);

	public abstract boolean ownsEntityNamed(String entityName);

	public abstract boolean handlesFetchSpecification(EOFetchSpecification fetchSpecification);

	public abstract void prepareForSaveWithCoordinator(EOObjectStoreCoordinator coordinator, EOEditingContext ec);

	public abstract void recordChangesInEditingContext();

	/** Another store changed values of an object this store owns (e.g. a foreign key). */
	public void recordUpdateForObject(EOEnterpriseObject eo, NSDictionary changes) {
	}

	public abstract void performChanges();

	public abstract void commitChanges();

	public abstract void rollbackChanges();

	/**
	 * EOObjectStore's save entry point for a single store: the coordinator is the one that saves, so a
	 * cooperating store is never asked directly.
	 */
	@Override
	public void saveChangesInEditingContext(EOEditingContext ec) {
		throw new UnsupportedOperationException("A cooperating object store saves through its EOObjectStoreCoordinator");
	}
}
