/* Stand-in for WebObjects' EOControl EOObjectStore (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A source of enterprise objects for editing contexts: an EOEditingContext (for nested contexts), the
 * EOObjectStoreCoordinator, and the cooperating stores under it (eoaccess's EODatabaseContext).
 * <p>
 * <b>The contract between an editing context and its store.</b> Objects are made and registered only by
 * editing contexts: a store that needs an object for a global ID calls ec.faultForGlobalID(gid, ec). When
 * a fault is first touched the editing context calls its parent store's
 * {@link #initializeObject(EOEnterpriseObject, EOGlobalID, EOEditingContext)}, which fills the object's
 * properties with takeStoredValueForKey (attribute values; to-one destinations as
 * ec.faultForGlobalID(destinationGID, ec) or null; to-many relationships may be left out, the object asks
 * {@link #arrayFaultWithSourceGlobalID} for them on first access). The editing context suppresses change
 * tracking during that call and calls awakeFromFetch afterwards.
 */
public abstract class EOObjectStore {

	public static final String ObjectsChangedInStoreNotification = "EOObjectsChangedInStoreNotification";
	public static final String InvalidatedAllObjectsInStoreNotification = "EOInvalidatedAllObjectsInStoreNotification";
	public static final String DeletedKey = "deleted";
	public static final String InsertedKey = "inserted";
	public static final String UpdatedKey = "updated";
	public static final String InvalidatedKey = "invalidated";

	private final ReentrantLock _lock = new ReentrantLock();

	public EOObjectStore() {
	}

	// ---- fetching

	/** The objects (registered in ec) or raw rows the fetch specification describes. */
	public abstract NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec);

	/**
	 * The object of the global ID in ec, registered there (a fault when not loaded yet). The default
	 * makes a fault of the class the class description of the ID's entity names; stores may override it
	 * to pick a sub-entity.
	 */
	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		EOEnterpriseObject eo = ec.objectForGlobalID(gid);
		if (eo != null) {
			return eo;
		}
		if (!(gid instanceof EOKeyGlobalID)) {
			throw new IllegalArgumentException("No object for global ID " + gid);
		}
		EOClassDescription cd = EOClassDescription.classDescriptionForEntityName(((EOKeyGlobalID) gid).entityName());
		if (cd == null) {
			throw new IllegalStateException("No class description for entity " + ((EOKeyGlobalID) gid).entityName());
		}
		return ec._createFault(gid, cd);
	}

	/** A to-many array fault: filled on first access with objectsForSourceGlobalID(gid, relationshipName, ec). */
	public NSArray arrayFaultWithSourceGlobalID(final EOGlobalID gid, final String relationshipName, final EOEditingContext ec) {
		return new _EOCheapCopyMutableArray<Object>(new EOFaultHandler() {
			@Override
			@SuppressWarnings("unchecked")
			public void completeInitializationOfObject(EOFaulting fault) {
				NSArray<Object> objects = ec.objectsForSourceGlobalID(gid, relationshipName, ec);
				((_EOCheapCopyMutableArray<Object>) fault)._setArrayFromFault(objects);
			}

			@Override
			public String toString() {
				return "to-many fault " + gid + "." + relationshipName;
			}
		});
	}

	/** The destination objects (registered in ec) of a to-many relationship of the object with gid. */
	public abstract NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec);

	/** Fills the properties of eo (see the class comment). */
	public abstract void initializeObject(EOEnterpriseObject eo, EOGlobalID gid, EOEditingContext ec);

	/** An object for a raw row of an entity (its primary key is taken from the row). */
	public EOEnterpriseObject faultForRawRow(NSDictionary row, String entityName, EOEditingContext ec) {
		throw new UnsupportedOperationException(getClass().getName() + " cannot make objects from raw rows");
	}

	/** Turns eo back into a fault so that it is filled again on next access. */
	public void refaultObject(EOEnterpriseObject eo, EOGlobalID gid, EOEditingContext ec) {
		ec._refault(eo, gid);
	}

	// ---- saving

	/** Writes the inserts, updates and deletes of ec. */
	public abstract void saveChangesInEditingContext(EOEditingContext ec);

	// ---- invalidation and locks

	/** Drops every cached value (snapshots), so objects are fetched again. */
	public abstract void invalidateAllObjects();

	/** Drops the cached values of the objects with these global IDs. */
	public abstract void invalidateObjectsWithGlobalIDs(NSArray gids);

	public boolean isObjectLockedWithGlobalID(EOGlobalID gid, EOEditingContext ec) {
		return false;
	}

	public void lockObjectWithGlobalID(EOGlobalID gid, EOEditingContext ec) {
	}

	/** An editing context no longer holds the object with gid. */
	public void editingContextDidForgetObjectWithGlobalID(EOEditingContext ec, EOGlobalID gid) {
	}

	/** Releases what the store holds (connections, cached values); it is not used afterwards. */
	public void dispose() {
	}

	public void lock() {
		_lock.lock();
	}

	/** Releases one lock() of the current thread; an unlock by a thread that holds no lock is logged and ignored. */
	public void unlock() {
		if (_lock.isHeldByCurrentThread()) {
			_lock.unlock();
		} else {
			org.apache.log4j.Logger.getLogger(EOObjectStore.class).warn("unlock() of " + this + " by thread '" + Thread.currentThread().getName() + "', which does not hold its lock", new IllegalStateException("unbalanced unlock"));
		}
	}

	/** Takes the lock when no other thread holds it (no wait); released with _unlockTaken(). */
	boolean _tryLock() {
		return _lock.tryLock();
	}

	void _unlockTaken() {
		_lock.unlock();
	}

	/** True when the current thread holds the lock. */
	public boolean _isLockedByCurrentThread() {
		return _lock.isHeldByCurrentThread();
	}
}
