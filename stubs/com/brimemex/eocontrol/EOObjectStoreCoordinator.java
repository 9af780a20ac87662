/* Stand-in for WebObjects' EOControl EOObjectStoreCoordinator (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSNotification;
import com.brimemex.foundation.NSNotificationCenter;
import com.brimemex.foundation.NSSelector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root object store of editing contexts: routes each fetch, fault and save to the cooperating
 * stores (eoaccess's EODatabaseContexts) that own the entities, and keeps the editing contexts under it
 * informed of what other contexts saved.
 * <p>
 * <b>For eoaccess:</b> a store is found by asking each registered store (ownsGlobalID,
 * handlesFetchSpecification, ownsObject, ownsEntityNamed). When none answers, the coordinator loads
 * com.brimemex.eoaccess.EODatabaseContext once (its static initializer may register an observer), posts
 * {@link #CooperatingObjectStoreNeeded} (object: the coordinator; userInfo "globalID", "fetchSpecification",
 * "object" or "entityName") so that a store can be added with addCooperatingObjectStore, and asks again.
 * A {@link CooperatingObjectStoreFactory} registered with {@link #setCooperatingObjectStoreFactory} is asked
 * first for an entity no store owns. The permanent global IDs of inserted objects are reported with the notification
 * EOGlobalID.GlobalIDChangedNotification (userInfo {temporary = permanent}) or with
 * {@link #globalIDsChanged(NSDictionary)}; during a save they are applied to the editing contexts once
 * every store has committed (until then ec.globalIDForObject answers the temporary ID).
 */
public class EOObjectStoreCoordinator extends EOObjectStore {

	public static final String CooperatingObjectStoreNeeded = "EOCooperatingObjectStoreNeeded";
	public static final String CooperatingObjectStoreWasAdded = "EOCooperatingObjectStoreWasAdded";
	public static final String CooperatingObjectStoreWasRemoved = "EOCooperatingObjectStoreWasRemoved";

	private static volatile EOObjectStoreCoordinator _defaultCoordinator;
	private static volatile CooperatingObjectStoreFactory _factory;

	/** Makes the cooperating store for an entity that no registered store owns (registered by eoaccess; asked before the notification). */
	public static interface CooperatingObjectStoreFactory {
		public EOCooperatingObjectStore cooperatingObjectStoreForEntityNamed(EOObjectStoreCoordinator coordinator, String entityName);
	}

	public static void setCooperatingObjectStoreFactory(CooperatingObjectStoreFactory factory) {
		_factory = factory;
	}
	private static volatile boolean _accessLayerLoaded;
	private static final List<WeakReference<EOObjectStoreCoordinator>> _coordinators = new ArrayList<WeakReference<EOObjectStoreCoordinator>>();

	/** Receives EOGlobalID.GlobalIDChangedNotification for every coordinator. */
	public static final class _GlobalIDObserver {
		public void globalIDsChanged(NSNotification notification) {
			NSDictionary info = notification.userInfo();
			if (info == null || info.count() == 0) {
				return;
			}
			Map<EOGlobalID, EOGlobalID> changes = new HashMap<EOGlobalID, EOGlobalID>();
			for (Object entryObject : info.entrySet()) {
				Map.Entry entry = (Map.Entry) entryObject;
				if (entry.getKey() instanceof EOGlobalID && entry.getValue() instanceof EOGlobalID) {
					changes.put((EOGlobalID) entry.getKey(), (EOGlobalID) entry.getValue());
				}
			}
			for (EOObjectStoreCoordinator c : _liveCoordinators()) {
				c._globalIDsChanged(changes);
			}
		}
	}

	private static final _GlobalIDObserver _globalIDObserver = new _GlobalIDObserver();

	static {
		NSNotificationCenter.defaultCenter().addObserver(_globalIDObserver, new NSSelector<Object>("globalIDsChanged", new Class<?>[] { NSNotification.class }), EOGlobalID.GlobalIDChangedNotification, null);
	}

	public static EOObjectStoreCoordinator defaultCoordinator() {
		EOObjectStoreCoordinator c = _defaultCoordinator;
		if (c == null) {
			synchronized (EOObjectStoreCoordinator.class) {
				c = _defaultCoordinator;
				if (c == null) {
					c = new EOObjectStoreCoordinator();
					_defaultCoordinator = c;
				}
			}
		}
		return c;
	}

	public static void setDefaultCoordinator(EOObjectStoreCoordinator coordinator) {
		_defaultCoordinator = coordinator;
	}

	private final CopyOnWriteArrayList<EOCooperatingObjectStore> _stores = new CopyOnWriteArrayList<EOCooperatingObjectStore>();
	private final List<WeakReference<EOEditingContext>> _editingContexts = new ArrayList<WeakReference<EOEditingContext>>();
	private EOEditingContext _savingEditingContext;
	private final java.util.Set<EOGlobalID> _externalInvalidations = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private boolean _invalidatingExternalChanges;
	private Map<EOGlobalID, EOGlobalID> _pendingGlobalIDChanges;

	public EOObjectStoreCoordinator() {
		synchronized (_coordinators) {
			_coordinators.add(new WeakReference<EOObjectStoreCoordinator>(this));
		}
	}

	// ---- stores

	public NSArray<EOCooperatingObjectStore> cooperatingObjectStores() {
		return new NSArray<EOCooperatingObjectStore>(_stores);
	}

	public void addCooperatingObjectStore(EOCooperatingObjectStore store) {
		if (store != null && _stores.addIfAbsent(store)) {
			NSNotificationCenter.defaultCenter().postNotification(CooperatingObjectStoreWasAdded, this, new NSDictionary<String, Object>(store, "store"));
		}
	}

	public void removeCooperatingObjectStore(EOCooperatingObjectStore store) {
		if (_stores.remove(store)) {
			NSNotificationCenter.defaultCenter().postNotification(CooperatingObjectStoreWasRemoved, this, new NSDictionary<String, Object>(store, "store"));
		}
	}

	/** Loads the access layer once, posts CooperatingObjectStoreNeeded with the key and value given. */
	private void _storeNeeded(String key, Object value) {
		if (!_accessLayerLoaded) {
			_accessLayerLoaded = true;
			try {
				Class.forName("com.brimemex.eoaccess.EODatabaseContext");
			} catch (ClassNotFoundException e) {
				// no access layer: only registered stores are known
			}
		}
		lock();
		try {
			NSNotificationCenter.defaultCenter().postNotification(CooperatingObjectStoreNeeded, this, new NSDictionary<String, Object>(value, key));
		} finally {
			unlock();
		}
	}

	public EOCooperatingObjectStore objectStoreForGlobalID(EOGlobalID gid) {
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore s : _stores) {
				if (s.ownsGlobalID(gid)) {
					return s;
				}
			}
			if (attempt == 0) {
				_storeNeeded("globalID", gid);
			}
		}
		if (gid instanceof EOKeyGlobalID) {
			return _storeForEntityNamed(((EOKeyGlobalID) gid).entityName());
		}
		return null;
	}

	public EOCooperatingObjectStore objectStoreForFetchSpecification(EOFetchSpecification fetchSpecification) {
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore s : _stores) {
				if (s.handlesFetchSpecification(fetchSpecification)) {
					return s;
				}
			}
			if (attempt == 0) {
				_storeNeeded("fetchSpecification", fetchSpecification);
			}
		}
		return _storeForEntityNamed(fetchSpecification.entityName());
	}

	public EOCooperatingObjectStore objectStoreForObject(EOEnterpriseObject eo) {
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore s : _stores) {
				if (s.ownsObject(eo)) {
					return s;
				}
			}
			if (attempt == 0) {
				_storeNeeded("object", eo);
			}
		}
		return _storeForEntityNamed(eo.entityName());
	}

	private EOCooperatingObjectStore _storeForEntityNamed(String entityName) {
		if (entityName == null) {
			return null;
		}
		for (int attempt = 0; attempt < 2; attempt++) {
			for (EOCooperatingObjectStore s : _stores) {
				if (s.ownsEntityNamed(entityName)) {
					return s;
				}
			}
			if (attempt == 0) {
				if (_factory == null) {
					EOClassDescription._loadAccessLayer();
				}
				CooperatingObjectStoreFactory factory = _factory;
				if (factory != null) {
					lock();
					try {
						for (EOCooperatingObjectStore s : _stores) {
							if (s.ownsEntityNamed(entityName)) {
								return s;
							}
						}
						EOCooperatingObjectStore s = factory.cooperatingObjectStoreForEntityNamed(this, entityName);
						if (s != null) {
							addCooperatingObjectStore(s);
							return s;
						}
					} finally {
						unlock();
					}
				}
				_storeNeeded("entityName", entityName);
			}
		}
		return null;
	}

	private EOCooperatingObjectStore _requiredStore(EOCooperatingObjectStore s, Object what) {
		if (s == null) {
			throw new IllegalStateException("No cooperating object store (database context) for " + what + "; is the model loaded?");
		}
		return s;
	}

	// ---- fetching

	@Override
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification, EOEditingContext ec) {
		lock();
		try {
			return _requiredStore(objectStoreForFetchSpecification(fetchSpecification), "entity " + fetchSpecification.entityName()).objectsWithFetchSpecification(fetchSpecification, ec);
		} finally {
			unlock();
		}
	}

	@Override
	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		EOEnterpriseObject eo = ec.objectForGlobalID(gid);
		if (eo != null) {
			return eo;
		}
		lock();
		try {
			return _requiredStore(objectStoreForGlobalID(gid), gid).faultForGlobalID(gid, ec);
		} finally {
			unlock();
		}
	}

	@Override
	public NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		lock();
		try {
			return _requiredStore(objectStoreForGlobalID(gid), gid).objectsForSourceGlobalID(gid, relationshipName, ec);
		} finally {
			unlock();
		}
	}

	@Override
	public void initializeObject(EOEnterpriseObject eo, EOGlobalID gid, EOEditingContext ec) {
		lock();
		try {
			_requiredStore(objectStoreForGlobalID(gid), gid).initializeObject(eo, gid, ec);
		} finally {
			unlock();
		}
	}

	@Override
	public EOEnterpriseObject faultForRawRow(NSDictionary row, String entityName, EOEditingContext ec) {
		lock();
		try {
			return _requiredStore(_storeForEntityNamed(entityName), "entity " + entityName).faultForRawRow(row, entityName, ec);
		} finally {
			unlock();
		}
	}

	@Override
	public boolean isObjectLockedWithGlobalID(EOGlobalID gid, EOEditingContext ec) {
		EOCooperatingObjectStore s = objectStoreForGlobalID(gid);
		return s != null && s.isObjectLockedWithGlobalID(gid, ec);
	}

	@Override
	public void lockObjectWithGlobalID(EOGlobalID gid, EOEditingContext ec) {
		lock();
		try {
			_requiredStore(objectStoreForGlobalID(gid), gid).lockObjectWithGlobalID(gid, ec);
		} finally {
			unlock();
		}
	}

	@Override
	public void editingContextDidForgetObjectWithGlobalID(EOEditingContext ec, EOGlobalID gid) {
		for (EOCooperatingObjectStore s : _stores) {
			if (s.ownsGlobalID(gid)) {
				s.editingContextDidForgetObjectWithGlobalID(ec, gid);
			}
		}
	}

	// ---- saving

	/**
	 * Saves the changes of ec through every store in one pass of prepare, record, perform and commit;
	 * when any step throws, every store rolls back and the exception goes to the caller.
	 */
	@Override
	public void saveChangesInEditingContext(EOEditingContext ec) {
		lock();
		try {
			// make sure a store exists for every changed object
			for (NSArray<EOEnterpriseObject> objects : _changedObjectLists(ec)) {
				for (EOEnterpriseObject eo : objects) {
					_requiredStore(objectStoreForObject(eo), "entity " + eo.entityName());
				}
			}
			NSMutableArray<EOGlobalID> updated = new NSMutableArray<EOGlobalID>();
			for (EOEnterpriseObject eo : ec.updatedObjects()) {
				EOGlobalID gid = ec.globalIDForObject(eo);
				if (gid != null) {
					updated.addObject(gid);
				}
			}
			NSMutableArray<EOGlobalID> deleted = new NSMutableArray<EOGlobalID>();
			for (EOEnterpriseObject eo : ec.deletedObjects()) {
				EOGlobalID gid = ec.globalIDForObject(eo);
				if (gid != null) {
					deleted.addObject(gid);
				}
			}
			List<EOCooperatingObjectStore> stores = new ArrayList<EOCooperatingObjectStore>(_stores);
			_savingEditingContext = ec;
			_pendingGlobalIDChanges = new HashMap<EOGlobalID, EOGlobalID>();
			try {
				for (EOCooperatingObjectStore s : stores) {
					s.prepareForSaveWithCoordinator(this, ec);
				}
				for (EOCooperatingObjectStore s : stores) {
					s.recordChangesInEditingContext();
				}
				for (EOCooperatingObjectStore s : stores) {
					s.performChanges();
				}
				for (EOCooperatingObjectStore s : stores) {
					s.commitChanges();
				}
			} catch (RuntimeException e) {
				for (EOCooperatingObjectStore s : stores) {
					try {
						s.rollbackChanges();
					} catch (RuntimeException e2) {
						// keep the first failure
					}
				}
				_pendingGlobalIDChanges = null;
				throw e;
			} finally {
				_savingEditingContext = null;
			}
			Map<EOGlobalID, EOGlobalID> changes = _pendingGlobalIDChanges;
			_pendingGlobalIDChanges = null;
			if (changes != null && !changes.isEmpty()) {
				ec._globalIDsChanged(changes);
				for (EOEditingContext other : _liveEditingContexts()) {
					if (other != ec) {
						other._enqueueGlobalIDChanges(changes);
					}
				}
			}
			for (EOEditingContext other : _liveEditingContexts()) {
				if (other != ec) {
					other._enqueueStoreChanges(updated, deleted, false);
					other._processStoreChangesIfUnlocked();
				}
			}
			if (updated.count() > 0 || deleted.count() > 0) {
				for (EOObjectStoreCoordinator other : _liveCoordinators()) {
					if (other != this) {
						other._changesSavedElsewhere(updated, deleted);
					}
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Another coordinator saved updates or deletes of these objects: the cached values of this
	 * coordinator's stores are dropped at its next lock, and its editing contexts refault (or forget)
	 * their unchanged copies. Touches only thread-safe sets, so it never waits for this coordinator.
	 */
	void _changesSavedElsewhere(NSArray<EOGlobalID> updated, NSArray<EOGlobalID> deleted) {
		_externalInvalidations.addAll(updated);
		_externalInvalidations.addAll(deleted);
		for (EOEditingContext ec : _liveEditingContexts()) {
			ec._enqueueStoreChanges(updated, deleted, false);
		}
	}

	/** Locks (reentrant); the outermost lock first drops the cached values that other coordinators' saves made stale. */
	@Override
	public void lock() {
		super.lock();
		if (!_externalInvalidations.isEmpty() && !_invalidatingExternalChanges) {
			_invalidatingExternalChanges = true;
			try {
				NSMutableArray<EOGlobalID> gids = new NSMutableArray<EOGlobalID>();
				for (Iterator<EOGlobalID> i = _externalInvalidations.iterator(); i.hasNext();) {
					gids.addObject(i.next());
					i.remove();
				}
				for (EOCooperatingObjectStore store : _stores) {
					NSMutableArray<EOGlobalID> owned = new NSMutableArray<EOGlobalID>();
					for (EOGlobalID gid : gids) {
						if (store.ownsGlobalID(gid)) {
							owned.addObject(gid);
						}
					}
					if (owned.count() > 0) {
						store.invalidateObjectsWithGlobalIDs(owned);
					}
				}
			} catch (RuntimeException e) {
				org.apache.log4j.Logger.getLogger(EOObjectStoreCoordinator.class).error("Dropping values saved through another coordinator failed: " + e, e);
			} finally {
				_invalidatingExternalChanges = false;
			}
		}
	}

	private static List<EOObjectStoreCoordinator> _liveCoordinators() {
		List<EOObjectStoreCoordinator> live = new ArrayList<EOObjectStoreCoordinator>();
		synchronized (_coordinators) {
			for (Iterator<WeakReference<EOObjectStoreCoordinator>> i = _coordinators.iterator(); i.hasNext();) {
				EOObjectStoreCoordinator c = i.next().get();
				if (c == null) {
					i.remove();
				} else {
					live.add(c);
				}
			}
		}
		return live;
	}

	private List<NSArray<EOEnterpriseObject>> _changedObjectLists(EOEditingContext ec) {
		List<NSArray<EOEnterpriseObject>> lists = new ArrayList<NSArray<EOEnterpriseObject>>();
		lists.add(ec.insertedObjects());
		lists.add(ec.updatedObjects());
		lists.add(ec.deletedObjects());
		return lists;
	}

	/** The editing context being saved (for the cooperating stores), or null. */
	public EOEditingContext _savingEditingContext() {
		return _savingEditingContext;
	}

	/**
	 * Called by a cooperating store while saving: the temporary global IDs of inserted objects and their
	 * permanent IDs. Applied to every editing context when the save commits.
	 */
	public void globalIDsChanged(NSDictionary<EOGlobalID, EOGlobalID> temporaryToPermanent) {
		if (temporaryToPermanent != null) {
			_globalIDsChanged(new HashMap<EOGlobalID, EOGlobalID>(temporaryToPermanent));
		}
	}

	void _globalIDsChanged(Map<EOGlobalID, EOGlobalID> changes) {
		Map<EOGlobalID, EOGlobalID> pending = _pendingGlobalIDChanges;
		if (pending != null && isLockedByCurrentThreadForSave()) {
			pending.putAll(changes);
		} else {
			for (EOEditingContext ec : _liveEditingContexts()) {
				ec._enqueueGlobalIDChanges(changes);
			}
		}
	}

	private boolean isLockedByCurrentThreadForSave() {
		return _savingEditingContext != null && _isLockedByCurrentThread();
	}

	// ---- invalidation

	@Override
	public void invalidateAllObjects() {
		lock();
		try {
			for (EOCooperatingObjectStore s : _stores) {
				s.invalidateAllObjects();
			}
		} finally {
			unlock();
		}
		for (EOEditingContext ec : _liveEditingContexts()) {
			ec._enqueueStoreChanges(null, null, true);
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		if (gids == null || gids.count() == 0) {
			return;
		}
		lock();
		try {
			Map<EOCooperatingObjectStore, NSMutableArray<EOGlobalID>> byStore = new HashMap<EOCooperatingObjectStore, NSMutableArray<EOGlobalID>>();
			for (Object o : (NSArray<Object>) gids) {
				EOGlobalID gid = (EOGlobalID) o;
				EOCooperatingObjectStore s = objectStoreForGlobalID(gid);
				if (s != null) {
					NSMutableArray<EOGlobalID> list = byStore.get(s);
					if (list == null) {
						list = new NSMutableArray<EOGlobalID>();
						byStore.put(s, list);
					}
					list.addObject(gid);
				}
			}
			for (Map.Entry<EOCooperatingObjectStore, NSMutableArray<EOGlobalID>> e : byStore.entrySet()) {
				e.getKey().invalidateObjectsWithGlobalIDs(e.getValue());
			}
		} finally {
			unlock();
		}
		for (EOEditingContext ec : _liveEditingContexts()) {
			ec._enqueueStoreChanges(gids, null, false);
		}
	}

	/** Disposes of every cooperating store and forgets them. */
	@Override
	public void dispose() {
		lock();
		try {
			for (EOCooperatingObjectStore s : _stores) {
				s.dispose();
			}
			_stores.clear();
		} finally {
			unlock();
		}
		if (_defaultCoordinator == this) {
			_defaultCoordinator = null;
		}
		synchronized (_coordinators) {
			for (Iterator<WeakReference<EOObjectStoreCoordinator>> i = _coordinators.iterator(); i.hasNext();) {
				EOObjectStoreCoordinator c = i.next().get();
				if (c == null || c == this) {
					i.remove();
				}
			}
		}
	}

	// ---- editing contexts

	void _registerEditingContext(EOEditingContext ec) {
		synchronized (_editingContexts) {
			_editingContexts.add(new WeakReference<EOEditingContext>(ec));
		}
	}

	void _unregisterEditingContext(EOEditingContext ec) {
		synchronized (_editingContexts) {
			for (Iterator<WeakReference<EOEditingContext>> i = _editingContexts.iterator(); i.hasNext();) {
				EOEditingContext e = i.next().get();
				if (e == null || e == ec) {
					i.remove();
				}
			}
		}
	}

	List<EOEditingContext> _liveEditingContexts() {
		List<EOEditingContext> live = new ArrayList<EOEditingContext>();
		synchronized (_editingContexts) {
			for (Iterator<WeakReference<EOEditingContext>> i = _editingContexts.iterator(); i.hasNext();) {
				EOEditingContext e = i.next().get();
				if (e == null) {
					i.remove();
				} else {
					live.add(e);
				}
			}
		}
		return live;
	}
}
