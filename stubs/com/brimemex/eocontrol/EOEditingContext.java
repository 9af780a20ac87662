/* Stand-in for WebObjects' EOControl EOEditingContext (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A graph of enterprise objects being worked on: each object registered once under its global ID, with
 * the inserted, updated and deleted objects tracked until saveChanges writes them through the parent
 * object store (the EOObjectStoreCoordinator, or another editing context for a nested one) or revert
 * throws them away. lock() / unlock() are reentrant.
 * <p>
 * Updated objects are found through willChange: the first change of a stored object records its snapshot
 * (committedSnapshotForObject); the object counts as updated while its current snapshot differs.
 * Deleted objects have their delete rules applied (propagateDeleteWithEditingContext) when the changes are
 * processed (processRecentChanges, at the latest in saveChanges), then validateForDelete runs; inserted
 * objects get validateForInsert and updated ones validateForUpdate before anything is written.
 */
public class EOEditingContext extends EOObjectStore {

	public static final String ObjectsChangedInEditingContextNotification = "EOObjectsChangedInEditingContextNotification";
	public static final String EditingContextDidSaveChangesNotification = "EOEditingContextDidSaveChangesNotification";

	private static volatile EOObjectStore _defaultParentObjectStore;

	public static EOObjectStore defaultParentObjectStore() {
		EOObjectStore s = _defaultParentObjectStore;
		return s != null ? s : EOObjectStoreCoordinator.defaultCoordinator();
	}

	public static void setDefaultParentObjectStore(EOObjectStore store) {
		_defaultParentObjectStore = store;
	}

	private static volatile long _defaultFetchTimestampLag = 3600000L;

	/** How long before its creation an editing context takes cached snapshots as current (one hour by default). */
	public static long defaultFetchTimestampLag() {
		return _defaultFetchTimestampLag;
	}

	public static void setDefaultFetchTimestampLag(long millis) {
		_defaultFetchTimestampLag = millis;
	}

	/** Objects compared by identity, in insertion order. */
	private static final class _IdentitySet<E> implements Iterable<E> {
		private static final class Key {
			final Object o;

			Key(Object o) {
				this.o = o;
			}

			@Override
			public int hashCode() {
				return System.identityHashCode(o);
			}

			@Override
			public boolean equals(Object other) {
				return other instanceof Key && ((Key) other).o == o;
			}
		}

		private final LinkedHashMap<Key, E> _map = new LinkedHashMap<Key, E>();

		boolean add(E e) {
			return _map.put(new Key(e), e) == null;
		}

		boolean remove(Object e) {
			return _map.remove(new Key(e)) != null;
		}

		boolean contains(Object e) {
			return _map.containsKey(new Key(e));
		}

		boolean isEmpty() {
			return _map.isEmpty();
		}

		int size() {
			return _map.size();
		}

		void clear() {
			_map.clear();
		}

		List<E> list() {
			return new ArrayList<E>(_map.values());
		}

		public Iterator<E> iterator() {
			return list().iterator();
		}
	}

	private final EOObjectStore _parent;
	private final Map<EOGlobalID, EOEnterpriseObject> _objectsByGID = new HashMap<EOGlobalID, EOEnterpriseObject>();
	private final IdentityHashMap<EOEnterpriseObject, EOGlobalID> _gidsByObject = new IdentityHashMap<EOEnterpriseObject, EOGlobalID>();
	private final _IdentitySet<EOEnterpriseObject> _inserted = new _IdentitySet<EOEnterpriseObject>();
	private final _IdentitySet<EOEnterpriseObject> _deleted = new _IdentitySet<EOEnterpriseObject>();
	private final _IdentitySet<EOEnterpriseObject> _propagatedDeletes = new _IdentitySet<EOEnterpriseObject>();
	private final _IdentitySet<EOEnterpriseObject> _changed = new _IdentitySet<EOEnterpriseObject>();
	private final IdentityHashMap<EOEnterpriseObject, NSDictionary<String, Object>> _committedSnapshots = new IdentityHashMap<EOEnterpriseObject, NSDictionary<String, Object>>();
	private final Set<EOGlobalID> _pendingRefaults = ConcurrentHashMap.newKeySet();
	private final Set<EOGlobalID> _pendingForgets = ConcurrentHashMap.newKeySet();
	private volatile boolean _pendingRefaultAll;
	private final ConcurrentLinkedQueue<Map<EOGlobalID, EOGlobalID>> _pendingGlobalIDChanges = new ConcurrentLinkedQueue<Map<EOGlobalID, EOGlobalID>>();
	private int _ignoreChanges;
	private Object _undoManager;
	private boolean _disposed;
	private boolean _processing;
	private long _fetchTimestamp = System.currentTimeMillis() - _defaultFetchTimestampLag;

	public EOEditingContext() {
		this(defaultParentObjectStore());
	}

	public EOEditingContext(EOObjectStore parentObjectStore) {
		_parent = parentObjectStore == null ? defaultParentObjectStore() : parentObjectStore;
		EOObjectStore root = rootObjectStore();
		if (root instanceof EOObjectStoreCoordinator) {
			((EOObjectStoreCoordinator) root)._registerEditingContext(this);
		}
	}

	// ---- stores

	public EOObjectStore parentObjectStore() {
		return _parent;
	}

	public EOObjectStore rootObjectStore() {
		EOObjectStore s = _parent;
		while (s instanceof EOEditingContext) {
			s = ((EOEditingContext) s)._parent;
		}
		return s;
	}

	/** A cached snapshot older than this (milliseconds) is replaced by the row when this context fetches or fills a fault. */
	public long fetchTimestamp() {
		return _fetchTimestamp;
	}

	public void setFetchTimestamp(long timestamp) {
		_fetchTimestamp = timestamp;
	}

	// ---- locking

	/** Locks (reentrant) and applies what other contexts saved meanwhile; a failure there is logged, the lock is still held. */
	@Override
	public void lock() {
		super.lock();
		try {
			_processPendingStoreChanges();
		} catch (RuntimeException e) {
			org.apache.log4j.Logger.getLogger(EOEditingContext.class).error("Applying changes saved by other editing contexts to " + this + " failed: " + e, e);
		}
	}

	@Override
	public void unlock() {
		super.unlock();
	}

	/** Shared (read-only) editing contexts are not used: always null. */
	public EOEditingContext sharedEditingContext() {
		return null;
	}

	// ---- undo

	/** Undo is not kept; the manager given is only remembered. */
	public void setUndoManager(Object undoManager) {
		_undoManager = undoManager;
	}

	// ---- registration

	public EOGlobalID globalIDForObject(EOEnterpriseObject eo) {
		_processPendingGlobalIDChanges();
		return eo == null ? null : _gidsByObject.get(eo);
	}

	public EOEnterpriseObject objectForGlobalID(EOGlobalID gid) {
		_processPendingGlobalIDChanges();
		return gid == null ? null : _objectsByGID.get(gid);
	}

	public NSArray<EOEnterpriseObject> registeredObjects() {
		return new NSArray<EOEnterpriseObject>(new ArrayList<EOEnterpriseObject>(_gidsByObject.keySet()));
	}

	/** Registers eo under gid in this context (done by the context itself for inserts and faults). */
	public void recordObject(EOEnterpriseObject eo, EOGlobalID gid) {
		EOEnterpriseObject existing = _objectsByGID.get(gid);
		if (existing != null && existing != eo) {
			throw new IllegalStateException("Another object is already registered for " + gid + " in " + this);
		}
		EOGlobalID old = _gidsByObject.get(eo);
		if (old != null && !old.equals(gid)) {
			_objectsByGID.remove(old);
		}
		_objectsByGID.put(gid, eo);
		_gidsByObject.put(eo, gid);
		if (eo instanceof EOCustomObject) {
			((EOCustomObject) eo)._setEditingContext(this);
		}
	}

	/** Unregisters eo (it no longer belongs to this context). */
	public void forgetObject(EOEnterpriseObject eo) {
		EOGlobalID gid = _gidsByObject.remove(eo);
		if (gid != null) {
			_objectsByGID.remove(gid);
		}
		_inserted.remove(eo);
		_deleted.remove(eo);
		_propagatedDeletes.remove(eo);
		_changed.remove(eo);
		_committedSnapshots.remove(eo);
		if (eo instanceof EOCustomObject && eo.editingContext() == this) {
			((EOCustomObject) eo)._setEditingContext(null);
		}
		if (gid != null && !gid.isTemporary()) {
			_parent.editingContextDidForgetObjectWithGlobalID(this, gid);
		}
	}

	boolean _isInsertedObject(EOEnterpriseObject eo) {
		return _inserted.contains(eo);
	}

	// ---- insert and delete

	public void insertObject(EOEnterpriseObject eo) {
		EOGlobalID gid = _gidsByObject.get(eo);
		insertObjectWithGlobalID(eo, gid != null ? gid : new EOTemporaryGlobalID());
	}

	public void insertObjectWithGlobalID(EOEnterpriseObject eo, EOGlobalID gid) {
		if (eo == null) {
			throw new IllegalArgumentException("Cannot insert null into an editing context");
		}
		_processPendingGlobalIDChanges();
		if (_gidsByObject.containsKey(eo)) {
			if (_deleted.remove(eo)) {
				_propagatedDeletes.remove(eo);
				return;
			}
			// already inserted or a stored object of this context: nothing to do
			return;
		}
		EOEditingContext other = eo.editingContext();
		if (other != null && other != this) {
			throw new IllegalStateException("Object " + eo + " is already in editing context " + other + "; use a local instance");
		}
		recordObject(eo, gid);
		_inserted.add(eo);
		eo.awakeFromInsertion(this);
		_postObjectsChanged();
	}

	/** Marks eo deleted (an inserted object is simply dropped); the delete rules run when changes are processed. */
	public void deleteObject(EOEnterpriseObject eo) {
		if (eo == null) {
			return;
		}
		_processPendingGlobalIDChanges();
		if (!_gidsByObject.containsKey(eo)) {
			throw new IllegalStateException("Cannot delete " + eo + ": it is not in editing context " + this);
		}
		if (_deleted.contains(eo)) {
			return;
		}
		if (_inserted.contains(eo)) {
			eo.propagateDeleteWithEditingContext(this);
			// never stored: it leaves every inverse to-many, whatever the delete rule
			for (String key : eo.toOneRelationshipKeys()) {
				Object destination = eo.storedValueForKey(key);
				String inverse = eo.inverseForRelationshipKey(key);
				if (destination instanceof EOEnterpriseObject && inverse != null && ((EOEnterpriseObject) destination).isToManyKey(inverse)) {
					((EOEnterpriseObject) destination).excludeObjectFromPropertyWithKey(eo, inverse);
				}
			}
			forgetObject(eo);
			_postObjectsChanged();
			return;
		}
		_recordSnapshot(eo);
		_deleted.add(eo);
		_postObjectsChanged();
	}

	public NSArray<EOEnterpriseObject> insertedObjects() {
		_processPendingGlobalIDChanges();
		return new NSArray<EOEnterpriseObject>(_inserted.list());
	}

	public NSArray<EOEnterpriseObject> deletedObjects() {
		_processPendingGlobalIDChanges();
		return new NSArray<EOEnterpriseObject>(_deleted.list());
	}

	/** Registered objects (neither inserted nor deleted) whose values differ from their last saved or fetched state. */
	public NSArray<EOEnterpriseObject> updatedObjects() {
		_processPendingGlobalIDChanges();
		NSMutableArray<EOEnterpriseObject> updated = new NSMutableArray<EOEnterpriseObject>();
		for (EOEnterpriseObject eo : _changed) {
			if (_inserted.contains(eo) || _deleted.contains(eo) || !_gidsByObject.containsKey(eo) || eo.isFault()) {
				continue;
			}
			NSDictionary<String, Object> committed = _committedSnapshots.get(eo);
			if (committed == null || _differs(eo, committed)) {
				updated.addObject(eo);
			}
		}
		return updated;
	}

	private boolean _differs(EOEnterpriseObject eo, NSDictionary<String, Object> committed) {
		_ignoreChanges++;
		try {
			NSDictionary<String, Object> now = eo.snapshot();
			for (Map.Entry<String, Object> e : now.entrySet()) {
				if (!EOCustomObject._snapshotValuesEqual(committed.objectForKey(e.getKey()), e.getValue())) {
					return true;
				}
			}
			return false;
		} finally {
			_ignoreChanges--;
		}
	}

	public boolean hasChanges() {
		_processPendingStoreChanges();
		return !_inserted.isEmpty() || !_deleted.isEmpty() || updatedObjects().count() > 0;
	}

	// ---- change tracking

	/** Called by an object before it changes (EOEnterpriseObject.willChange). */
	public void objectWillChange(Object object) {
		if (_ignoreChanges > 0 || !(object instanceof EOEnterpriseObject)) {
			return;
		}
		EOEnterpriseObject eo = (EOEnterpriseObject) object;
		if (!_gidsByObject.containsKey(eo) || _inserted.contains(eo)) {
			return;
		}
		_recordSnapshot(eo);
		_changed.add(eo);
	}

	private void _recordSnapshot(EOEnterpriseObject eo) {
		if (_committedSnapshots.containsKey(eo) || _inserted.contains(eo)) {
			return;
		}
		_ignoreChanges++;
		try {
			NSDictionary<String, Object> snapshot = (eo instanceof EOCustomObject) ? ((EOCustomObject) eo)._snapshotBeforeChange() : eo.snapshot();
			_committedSnapshots.put(eo, snapshot);
		} finally {
			_ignoreChanges--;
		}
	}

	/** The values eo had when last fetched or saved (its current values when unchanged). */
	public NSDictionary<String, Object> committedSnapshotForObject(EOEnterpriseObject eo) {
		NSDictionary<String, Object> snapshot = _committedSnapshots.get(eo);
		if (snapshot != null) {
			return snapshot;
		}
		if (_inserted.contains(eo)) {
			return null;
		}
		_ignoreChanges++;
		try {
			return eo.snapshot();
		} finally {
			_ignoreChanges--;
		}
	}

	/** Applies the delete rules of the deleted objects (cascades may delete more objects). */
	public void processRecentChanges() {
		if (_processing) {
			return;
		}
		_processing = true;
		try {
			boolean more = true;
			while (more) {
				more = false;
				for (EOEnterpriseObject eo : _deleted) {
					if (_propagatedDeletes.add(eo)) {
						eo.propagateDeleteWithEditingContext(this);
						more = true;
					}
				}
			}
		} finally {
			_processing = false;
		}
	}

	// ---- faults

	/**
	 * Makes a fault of the class description's class for gid, registered here; filled through the parent
	 * store's initializeObject on first access. For the object stores' faultForGlobalID.
	 */
	public EOEnterpriseObject _createFault(EOGlobalID gid, EOClassDescription cd) {
		EOEnterpriseObject existing = _objectsByGID.get(gid);
		if (existing != null) {
			return existing;
		}
		final EOEnterpriseObject eo = cd.createInstanceWithEditingContext(this, gid);
		recordObject(eo, gid);
		eo.turnIntoFault(_faultHandlerFor());
		return eo;
	}

	private EOFaultHandler _faultHandlerFor() {
		return new EOFaultHandler() {
			@Override
			public void completeInitializationOfObject(EOFaulting fault) {
				_initializeFault((EOEnterpriseObject) fault);
			}
		};
	}

	private void _initializeFault(EOEnterpriseObject eo) {
		_processPendingGlobalIDChanges();
		EOGlobalID gid = _gidsByObject.get(eo);
		if (gid == null) {
			throw new IllegalStateException("Fault " + eo.getClass().getName() + " is no longer registered in " + this);
		}
		_ignoreChanges++;
		try {
			_parent.initializeObject(eo, gid, this);
			eo.awakeFromFetch(this);
		} finally {
			_ignoreChanges--;
		}
	}

	/** Turns a registered object back into a fault, dropping its recorded changes. */
	void _refault(EOEnterpriseObject eo, EOGlobalID gid) {
		if (!_gidsByObject.containsKey(eo) || _inserted.contains(eo)) {
			return;
		}
		_changed.remove(eo);
		_committedSnapshots.remove(eo);
		_deleted.remove(eo);
		_propagatedDeletes.remove(eo);
		eo.turnIntoFault(_faultHandlerFor());
	}

	private boolean _hasLocalChanges(EOEnterpriseObject eo) {
		if (_inserted.contains(eo) || _deleted.contains(eo)) {
			return true;
		}
		if (!_changed.contains(eo) || eo.isFault()) {
			return false;
		}
		NSDictionary<String, Object> committed = _committedSnapshots.get(eo);
		return committed == null || _differs(eo, committed);
	}

	/**
	 * Merges what another context saved into eo, which has unsaved changes here: eo takes the saved
	 * values and keeps its own changes on top (for a to-many, the objects it added and removed; one
	 * not yet read when the changes began is taken as saved).
	 */
	private void _mergeChangesIntoRefault(EOEnterpriseObject eo, EOGlobalID gid) {
		NSDictionary<String, Object> committed = _committedSnapshots.get(eo);
		NSDictionary<String, Object> current = eo.snapshot();
		_refault(eo, gid);
		objectWillChange(eo);
		for (String key : current.allKeys()) {
			Object then = committed.objectForKey(key), now = current.objectForKey(key);
			if ((then instanceof EOFaulting && ((EOFaulting) then).isFault()) || EOCustomObject._snapshotValuesEqual(then, now)) {
				continue;
			}
			if (!eo.isToManyKey(key)) {
				eo.takeStoredValueForKey(now, key);
				continue;
			}
			for (Object o : (NSArray<?>) now) {
				if (((NSArray<?>) then).indexOfIdenticalObject(o) < 0) {
					eo.includeObjectIntoPropertyWithKey(o, key);
				}
			}
			for (Object o : (NSArray<?>) then) {
				if (((NSArray<?>) now).indexOfIdenticalObject(o) < 0) {
					eo.excludeObjectFromPropertyWithKey(o, key);
				}
			}
		}
	}

	@Override
	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		if (gid == null) {
			return null;
		}
		if (ec == this || ec == null) {
			_processPendingGlobalIDChanges();
			EOEnterpriseObject eo = _objectsByGID.get(gid);
			if (eo != null) {
				return eo;
			}
			return _parent.faultForGlobalID(gid, this);
		}
		// a nested context asks for its own copy of one of our objects
		EOEnterpriseObject existing = ec.objectForGlobalID(gid);
		if (existing != null) {
			return existing;
		}
		EOEnterpriseObject mine = faultForGlobalID(gid, this);
		EOClassDescription cd = mine.classDescription();
		if (cd == null) {
			throw new IllegalStateException("No class description for " + mine.getClass().getName());
		}
		return ec._createFault(gid, cd);
	}

	/** The object of gid in this context. */
	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid) {
		return faultForGlobalID(gid, this);
	}

	@Override
	public NSArray arrayFaultWithSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		return super.arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
	}

	@Override
	public NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		if (ec == this || ec == null) {
			_processPendingGlobalIDChanges();
			NSArray result = _parent.objectsForSourceGlobalID(gid, relationshipName, this);
			return result == null ? NSArray.EmptyArray : result;
		}
		EOEnterpriseObject mine = faultForGlobalID(gid, this);
		Object value = mine.storedValueForKey(relationshipName);
		NSMutableArray<Object> result = new NSMutableArray<Object>();
		if (value instanceof NSArray) {
			for (Object o : (NSArray<?>) value) {
				result.addObject(_localObjectInContext(o, ec));
			}
		}
		return result;
	}

	/** Copies our object's stored values (to-one destinations as ec's own objects) into eo of a nested context. */
	@Override
	public void initializeObject(EOEnterpriseObject eo, EOGlobalID gid, EOEditingContext ec) {
		if (ec == this || ec == null) {
			_ignoreChanges++;
			try {
				_parent.initializeObject(eo, gid, this);
			} finally {
				_ignoreChanges--;
			}
			return;
		}
		EOEnterpriseObject mine = faultForGlobalID(gid, this);
		mine.willRead();
		NSMutableArray<String> keys = new NSMutableArray<String>();
		keys.addObjectsFromArray(mine.attributeKeys());
		keys.addObjectsFromArray(mine.toOneRelationshipKeys());
		for (String key : keys) {
			Object value = mine.storedValueForKey(key);
			eo.takeStoredValueForKey(_localObjectInContext(value, ec), key);
		}
		for (String key : mine.toManyRelationshipKeys()) {
			Object value = mine.storedValueForKey(key);
			if (value instanceof EOFaulting && ((EOFaulting) value).isFault()) {
				continue;
			}
			if (value instanceof NSArray) {
				_EOCheapCopyMutableArray<Object> copy = new _EOCheapCopyMutableArray<Object>();
				for (Object o : (NSArray<?>) value) {
					copy.addObject(_localObjectInContext(o, ec));
				}
				eo.takeStoredValueForKey(copy, key);
			}
		}
	}

	/** An object of ours as the object of another context (by global ID); other values as they are. */
	private Object _localObjectInContext(Object value, EOEditingContext ec) {
		if (value instanceof EOEnterpriseObject) {
			EOGlobalID g = _gidsByObject.get(value);
			if (g != null) {
				return ec.faultForGlobalID(g, ec);
			}
		}
		return value;
	}

	// ---- fetching

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
		return objectsWithFetchSpecification(fetchSpecification, this);
	}

	@Override
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec) {
		if (fetchSpecification == null) {
			throw new IllegalArgumentException("objectsWithFetchSpecification: no fetch specification");
		}
		if (ec == this || ec == null) {
			lock();
			try {
				NSArray results = _parent.objectsWithFetchSpecification(fetchSpecification, this);
				if (results == null) {
					return NSArray.EmptyArray;
				}
				if (fetchSpecification.fetchesRawRows()) {
					return results;
				}
				if (fetchSpecification.refreshesRefetchedObjects()) {
					for (Object o : (NSArray<?>) results) {
						if (o instanceof EOEnterpriseObject && !((EOEnterpriseObject) o).isFault() && !_hasLocalChanges((EOEnterpriseObject) o)) {
							_refault((EOEnterpriseObject) o, _gidsByObject.get(o));
						}
					}
				}
				if (_deleted.isEmpty()) {
					return results;
				}
				NSMutableArray<Object> kept = new NSMutableArray<Object>();
				for (Object o : (NSArray<?>) results) {
					if (!_deleted.contains(o)) {
						kept.addObject(o);
					}
				}
				return kept;
			} finally {
				unlock();
			}
		}
		NSArray results = objectsWithFetchSpecification(fetchSpecification, this);
		if (fetchSpecification.fetchesRawRows()) {
			return results;
		}
		NSMutableArray<Object> local = new NSMutableArray<Object>();
		for (Object o : (NSArray<?>) results) {
			local.addObject(_localObjectInContext(o, ec));
		}
		return local;
	}

	/**
	 * For the object stores: a fetched object whose row was read again (refreshesRefetchedObjects) and
	 * that has no unsaved change here is turned back into a fault, so it shows the new values.
	 */
	public void _refreshFetchedObject(EOEnterpriseObject eo) {
		if (eo != null && !eo.isFault() && !_hasLocalChanges(eo)) {
			_refault(eo, _gidsByObject.get(eo));
		}
	}

	// ---- saving

	/** Validates and writes every change through the parent store (one transaction for the database). */
	public void saveChanges() {
		lock();
		try {
			_processPendingStoreChanges();
			processRecentChanges();
			_validateChanges();
			if (_inserted.isEmpty() && _deleted.isEmpty() && updatedObjects().count() == 0) {
				_changed.clear();
				_committedSnapshots.clear();
				return;
			}
			NSMutableDictionary<String, Object> saved = new NSMutableDictionary<String, Object>();
			saved.setObjectForKey(insertedObjects(), InsertedKey);
			saved.setObjectForKey(updatedObjects(), UpdatedKey);
			saved.setObjectForKey(deletedObjects(), DeletedKey);
			_parent.saveChangesInEditingContext(this);
			_didSaveChanges(saved);
		} finally {
			unlock();
		}
	}

	private void _validateChanges() {
		_IdentitySet<EOEnterpriseObject> validated = new _IdentitySet<EOEnterpriseObject>();
		for (int round = 0; round < 5; round++) {
			boolean any = false;
			for (EOEnterpriseObject eo : _deleted) {
				if (validated.add(eo)) {
					eo.validateForDelete();
					any = true;
				}
			}
			for (EOEnterpriseObject eo : _inserted) {
				if (validated.add(eo)) {
					eo.validateForInsert();
					any = true;
				}
			}
			// Every object sent willChange is validated, as WebObjects does, also when its values
			// are unchanged so far: validation may bring an attribute up to date (a data attribute
			// that holds a dictionary).
			for (EOEnterpriseObject eo : new NSArray<EOEnterpriseObject>(_changed.list())) {
				if (!_inserted.contains(eo) && !_deleted.contains(eo) && _gidsByObject.containsKey(eo) && !eo.isFault() && validated.add(eo)) {
					eo.validateForUpdate();
					any = true;
				}
			}
			processRecentChanges();
			if (!any) {
				break;
			}
		}
	}

	private void _didSaveChanges(NSDictionary<String, Object> saved) {
		NSArray<EOEnterpriseObject> deleted = new NSArray<EOEnterpriseObject>(_deleted.list());
		for (EOEnterpriseObject eo : deleted) {
			forgetObject(eo);
		}
		_inserted.clear();
		_deleted.clear();
		_propagatedDeletes.clear();
		_changed.clear();
		_committedSnapshots.clear();
		NSNotificationCenter.defaultCenter().postNotification(EditingContextDidSaveChangesNotification, this, saved);
	}

	/**
	 * As the parent store of a nested context: copies its inserts, updates and deletes into this context
	 * (they are written to the database when this context saves).
	 */
	@Override
	public void saveChangesInEditingContext(EOEditingContext child) {
		if (child == this) {
			saveChanges();
			return;
		}
		lock();
		try {
			NSArray<EOEnterpriseObject> inserted = child.insertedObjects();
			NSArray<EOEnterpriseObject> updated = child.updatedObjects();
			NSArray<EOEnterpriseObject> deleted = child.deletedObjects();
			for (EOEnterpriseObject eo : inserted) {
				EOGlobalID gid = child.globalIDForObject(eo);
				if (_objectsByGID.get(gid) == null) {
					EOClassDescription cd = eo.classDescription();
					EOEnterpriseObject mine = cd != null ? cd.createInstanceWithEditingContext(this, gid) : _newInstanceLike(eo);
					recordObject(mine, gid);
					_inserted.add(mine);
				}
			}
			NSMutableArray<EOEnterpriseObject> copied = new NSMutableArray<EOEnterpriseObject>();
			copied.addObjectsFromArray(inserted);
			copied.addObjectsFromArray(updated);
			for (EOEnterpriseObject eo : copied) {
				EOEnterpriseObject mine = faultForGlobalID(child.globalIDForObject(eo), this);
				_copyValuesFromChild(eo, mine, child);
			}
			for (EOEnterpriseObject eo : deleted) {
				EOGlobalID gid = child.globalIDForObject(eo);
				EOEnterpriseObject mine = gid == null ? null : faultForGlobalID(gid, this);
				if (mine != null) {
					deleteObject(mine);
				}
			}
			_postObjectsChanged();
		} finally {
			unlock();
		}
	}

	private EOEnterpriseObject _newInstanceLike(EOEnterpriseObject eo) {
		try {
			java.lang.reflect.Constructor<?> c = eo.getClass().getDeclaredConstructor();
			c.setAccessible(true);
			return (EOEnterpriseObject) c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy " + eo + " into the parent editing context: " + e, e);
		}
	}

	private void _copyValuesFromChild(EOEnterpriseObject from, EOEnterpriseObject to, EOEditingContext child) {
		NSMutableArray<String> keys = new NSMutableArray<String>();
		keys.addObjectsFromArray(from.attributeKeys());
		keys.addObjectsFromArray(from.toOneRelationshipKeys());
		for (String key : keys) {
			to.takeStoredValueForKey(_objectFromChild(from.storedValueForKey(key), child), key);
		}
		for (String key : from.toManyRelationshipKeys()) {
			Object value = from.storedValueForKey(key);
			if (value instanceof EOFaulting && ((EOFaulting) value).isFault()) {
				continue;
			}
			if (value instanceof NSArray) {
				_EOCheapCopyMutableArray<Object> copy = new _EOCheapCopyMutableArray<Object>();
				for (Object o : (NSArray<?>) value) {
					copy.addObject(_objectFromChild(o, child));
				}
				Object current = to.storedValueForKey(key);
				if (!(current instanceof NSArray) || !EOCustomObject._snapshotValuesEqual(current, copy)) {
					to.takeStoredValueForKey(copy, key);
				}
			}
		}
	}

	private Object _objectFromChild(Object value, EOEditingContext child) {
		if (value instanceof EOEnterpriseObject) {
			EOGlobalID gid = child.globalIDForObject((EOEnterpriseObject) value);
			if (gid != null) {
				return faultForGlobalID(gid, this);
			}
		}
		return value;
	}

	// ---- revert, refault, invalidate

	/** Throws away every unsaved change: inserted objects are dropped, changed and deleted ones get their saved values back. */
	public void revert() {
		lock();
		try {
			for (EOEnterpriseObject eo : _inserted) {
				forgetObject(eo);
			}
			_ignoreChanges++;
			try {
				for (Map.Entry<EOEnterpriseObject, NSDictionary<String, Object>> e : new ArrayList<Map.Entry<EOEnterpriseObject, NSDictionary<String, Object>>>(_committedSnapshots.entrySet())) {
					EOEnterpriseObject eo = e.getKey();
					if (_gidsByObject.containsKey(eo) && !eo.isFault()) {
						eo.updateFromSnapshot(e.getValue());
					}
				}
			} finally {
				_ignoreChanges--;
			}
			_inserted.clear();
			_deleted.clear();
			_propagatedDeletes.clear();
			_changed.clear();
			_committedSnapshots.clear();
			_postObjectsChanged();
		} finally {
			unlock();
		}
	}

	@Override
	public void refaultObject(EOEnterpriseObject eo, EOGlobalID gid, EOEditingContext ec) {
		if (ec == this || ec == null) {
			_refault(eo, gid != null ? gid : _gidsByObject.get(eo));
		} else {
			ec._refault(eo, gid);
		}
	}

	/** Turns every unchanged object into a fault (changed, inserted and deleted objects keep their state). */
	public void refaultObjects() {
		lock();
		try {
			for (EOEnterpriseObject eo : new ArrayList<EOEnterpriseObject>(_gidsByObject.keySet())) {
				if (!eo.isFault() && !_hasLocalChanges(eo)) {
					_refault(eo, _gidsByObject.get(eo));
				}
			}
		} finally {
			unlock();
		}
	}

	public void refaultAllObjects() {
		refaultObjects();
	}

	/** Reloads eo from the store's values unless it has unsaved changes here. */
	public void refreshObject(EOEnterpriseObject eo) {
		lock();
		try {
			if (eo != null && _gidsByObject.containsKey(eo) && !_hasLocalChanges(eo)) {
				_refault(eo, _gidsByObject.get(eo));
			}
		} finally {
			unlock();
		}
	}

	/** Drops every cached value in the stores and turns every object of this context into a fault, discarding its changes. */
	@Override
	public void invalidateAllObjects() {
		lock();
		try {
			rootObjectStore().invalidateAllObjects();
			for (EOEnterpriseObject eo : new ArrayList<EOEnterpriseObject>(_gidsByObject.keySet())) {
				_refault(eo, _gidsByObject.get(eo));
			}
		} finally {
			unlock();
		}
	}

	/** Drops the cached values of these objects everywhere; here they become faults, discarding their changes. */
	@Override
	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		if (gids == null || gids.count() == 0) {
			return;
		}
		lock();
		try {
			rootObjectStore().invalidateObjectsWithGlobalIDs(gids);
			for (Object o : (NSArray<?>) gids) {
				EOEnterpriseObject eo = _objectsByGID.get(o);
				if (eo != null) {
					_refault(eo, (EOGlobalID) o);
				}
			}
		} finally {
			unlock();
		}
	}

	@Override
	public void editingContextDidForgetObjectWithGlobalID(EOEditingContext ec, EOGlobalID gid) {
	}

	@Override
	public boolean isObjectLockedWithGlobalID(EOGlobalID gid, EOEditingContext ec) {
		return _parent.isObjectLockedWithGlobalID(gid, ec == null ? this : ec);
	}

	@Override
	public void lockObjectWithGlobalID(EOGlobalID gid, EOEditingContext ec) {
		_parent.lockObjectWithGlobalID(gid, ec == null ? this : ec);
	}

	/** Forgets every object and stops listening to the store. */
	@Override
	public void dispose() {
		if (_disposed) {
			return;
		}
		_disposed = true;
		EOObjectStore root = rootObjectStore();
		if (root instanceof EOObjectStoreCoordinator) {
			((EOObjectStoreCoordinator) root)._unregisterEditingContext(this);
		}
		for (EOEnterpriseObject eo : new ArrayList<EOEnterpriseObject>(_gidsByObject.keySet())) {
			if (eo instanceof EOCustomObject && eo.editingContext() == this) {
				((EOCustomObject) eo)._setEditingContext(null);
			}
		}
		_objectsByGID.clear();
		_gidsByObject.clear();
		_inserted.clear();
		_deleted.clear();
		_propagatedDeletes.clear();
		_changed.clear();
		_committedSnapshots.clear();
		_pendingRefaults.clear();
		_pendingForgets.clear();
		_pendingGlobalIDChanges.clear();
	}

	// ---- changes made elsewhere (queued by the coordinator, applied by the thread using this context)

	void _globalIDsChanged(Map<EOGlobalID, EOGlobalID> changes) {
		for (Map.Entry<EOGlobalID, EOGlobalID> e : changes.entrySet()) {
			EOEnterpriseObject eo = _objectsByGID.remove(e.getKey());
			if (eo != null) {
				_objectsByGID.put(e.getValue(), eo);
				_gidsByObject.put(eo, e.getValue());
			}
		}
	}

	void _enqueueGlobalIDChanges(final Map<EOGlobalID, EOGlobalID> changes) {
		_pendingGlobalIDChanges.add(changes);
	}

	/** Objects another context saved (updated: refault, merged with changes made here; deleted: forget unless changed here); all = every object. */
	/**
	 * Records what another context saved, to be applied by the thread using this context: updated
	 * objects are refaulted (keeping the changes made here on top), deleted ones forgotten unless changed here; all means
	 * every object. Kept as sets, so an idle context holds each global ID once.
	 */
	void _enqueueStoreChanges(NSArray updatedGIDs, NSArray deletedGIDs, boolean all) {
		if (all) {
			_pendingRefaultAll = true;
		}
		if (updatedGIDs != null) {
			for (Object g : (NSArray<?>) updatedGIDs) {
				_pendingRefaults.add((EOGlobalID) g);
			}
		}
		if (deletedGIDs != null) {
			for (Object g : (NSArray<?>) deletedGIDs) {
				_pendingForgets.add((EOGlobalID) g);
			}
		}
	}

	/** Re-keys objects whose temporary global IDs became permanent (a parent or another context saved them). */
	private void _processPendingGlobalIDChanges() {
		Map<EOGlobalID, EOGlobalID> changes;
		while ((changes = _pendingGlobalIDChanges.poll()) != null) {
			_globalIDsChanged(changes);
		}
	}

	/**
	 * A context on the coordinator that no thread holds takes in at once what another context saved
	 * and the new keys of inserted objects (its objects are refaulted, changed ones merged); deleted objects are
	 * forgotten, as every change of a held or nested context is applied, when its thread next locks,
	 * fetches or saves.
	 */
	void _processStoreChangesIfUnlocked() {
		if (!(_parent instanceof EOEditingContext) && _tryLock()) {
			try {
				_processPendingStoreChanges(false);
			} catch (RuntimeException e) {
				org.apache.log4j.Logger.getLogger(EOEditingContext.class).error("Applying changes saved by other editing contexts to " + this + " failed: " + e, e);
			} finally {
				_unlockTaken();
			}
		}
	}

	/** Applies what other contexts saved (refaults, forgotten objects); done at lock, fetch, save and hasChanges. */
	private void _processPendingStoreChanges() {
		_processPendingStoreChanges(true);
	}

	private void _processPendingStoreChanges(boolean forgetDeleted) {
		_processPendingGlobalIDChanges();
		if (_pendingRefaultAll) {
			_pendingRefaultAll = false;
			for (EOEnterpriseObject eo : new ArrayList<EOEnterpriseObject>(_gidsByObject.keySet())) {
				if (!eo.isFault() && !_hasLocalChanges(eo)) {
					_refault(eo, _gidsByObject.get(eo));
				}
			}
		}
		if (!_pendingRefaults.isEmpty()) {
			for (Iterator<EOGlobalID> i = _pendingRefaults.iterator(); i.hasNext();) {
				EOGlobalID g = i.next();
				i.remove();
				EOEnterpriseObject eo = _objectsByGID.get(g);
				if (eo != null && !eo.isFault() && !_hasLocalChanges(eo)) {
					_refault(eo, g);
				} else if (eo != null && !eo.isFault() && !_inserted.contains(eo) && !_deleted.contains(eo)) {
					_mergeChangesIntoRefault(eo, g);
				}
			}
		}
		if (forgetDeleted && !_pendingForgets.isEmpty()) {
			for (Iterator<EOGlobalID> i = _pendingForgets.iterator(); i.hasNext();) {
				EOGlobalID g = i.next();
				i.remove();
				EOEnterpriseObject eo = _objectsByGID.get(g);
				if (eo != null && !_hasLocalChanges(eo)) {
					forgetObject(eo);
				}
			}
		}
	}

	// ---- notifications

	private void _postObjectsChanged() {
		_post(ObjectsChangedInEditingContextNotification);
	}

	private void _post(String name) {
		NSNotificationCenter.defaultCenter().postNotification(name, this, new NSMutableDictionary<String, Object>());
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " " + Integer.toHexString(System.identityHashCode(this)) + " objects=" + _gidsByObject.size() + " inserted=" + _inserted.size() + " deleted=" + _deleted.size() + ">";
	}
}
