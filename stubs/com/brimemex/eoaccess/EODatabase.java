/* Stand-in for WebObjects' EOAccess EODatabase (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * The snapshots of one database (the last known row of each stored object, keyed by global ID,
 * and the destination global IDs of loaded to-many relationships) with its adaptor and models.
 */
public class EODatabase {
	private final EOAdaptor _adaptor;
	private final NSMutableArray<EOModel> _models = new NSMutableArray<EOModel>();
	// softly held: a snapshot the memory is needed for is read again from the database
	private final Map<EOGlobalID, SoftReference<NSDictionary>> _snapshots = new HashMap<EOGlobalID, SoftReference<NSDictionary>>();
	// invalidated snapshots, kept as the base that unsaved changes of the object are checked against
	private final Map<EOGlobalID, NSDictionary> _staleSnapshots = new HashMap<EOGlobalID, NSDictionary>();
	private final Map<EOGlobalID, String> _entityNames = new HashMap<EOGlobalID, String>();
	private final Map<EOGlobalID, Map<String, NSArray>> _toManySnapshots = new HashMap<EOGlobalID, Map<String, NSArray>>();

	public EODatabase(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EODatabase(EOModel model) {
		this(EOAdaptor.adaptorWithModel(model));
		addModel(model);
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	public NSArray<EOModel> models() {
		return _models;
	}

	public void addModel(EOModel model) {
		if (!_models.containsObject(model))
			_models.addObject(model);
	}

	public void removeModel(EOModel model) {
		_models.removeObject(model);
	}

	public boolean addModelIfCompatible(EOModel model) {
		addModel(model);
		return true;
	}

	public EOEntity entityNamed(String name) {
		for (EOModel m : _models) {
			EOEntity e = m.entityNamed(name);
			if (e != null)
				return e;
		}
		return null;
	}

	public synchronized NSDictionary snapshotForGlobalID(EOGlobalID gid) {
		SoftReference<NSDictionary> ref = _snapshots.get(gid);
		NSDictionary s = ref == null ? null : ref.get();
		if (ref != null && s == null)
			_snapshots.remove(gid);
		return s;
	}

	/** The snapshot of gid unless it was recorded before timestamp (milliseconds); else null. */
	public synchronized NSDictionary snapshotForGlobalID(EOGlobalID gid, long timestamp) {
		SoftReference<NSDictionary> ref = _snapshots.get(gid);
		return ref != null && ((_Snapshot) ref).time >= timestamp ? snapshotForGlobalID(gid) : null;
	}

	/** A softly held snapshot with the time it was recorded. */
	private static final class _Snapshot extends SoftReference<NSDictionary> {
		final long time = System.currentTimeMillis();

		_Snapshot(NSDictionary snapshot) {
			super(snapshot);
		}
	}

	private int _puts;

	private void _putSnapshot(EOGlobalID gid, NSDictionary snapshot) {
		_snapshots.put(gid, new _Snapshot(snapshot));
		// now and then drop the entries whose snapshots were collected
		if (++_puts % 10000 == 0)
			for (Iterator<SoftReference<NSDictionary>> i = _snapshots.values().iterator(); i.hasNext();)
				if (i.next().get() == null)
					i.remove();
	}

	public synchronized void recordSnapshotForGlobalID(NSDictionary snapshot, EOGlobalID gid) {
		if (snapshot == null)
			_snapshots.remove(gid);
		else
			_putSnapshot(gid, snapshot);
		_staleSnapshots.remove(gid);
	}

	/** Drops the snapshot for reading, keeping it as the base for checking the object's unsaved changes. */
	synchronized void _invalidateSnapshotForGlobalID(EOGlobalID gid) {
		SoftReference<NSDictionary> ref = _snapshots.remove(gid);
		NSDictionary s = ref == null ? null : ref.get();
		if (s != null)
			_staleSnapshots.put(gid, s);
		_toManySnapshots.remove(gid);
	}

	synchronized void _invalidateAllSnapshots() {
		for (Map.Entry<EOGlobalID, SoftReference<NSDictionary>> e : _snapshots.entrySet()) {
			NSDictionary s = e.getValue().get();
			if (s != null)
				_staleSnapshots.put(e.getKey(), s);
		}
		_snapshots.clear();
		_toManySnapshots.clear();
	}

	/** The snapshot that an update or delete of the object is checked against: the current one, else the invalidated one. */
	synchronized NSDictionary _lockingSnapshotForGlobalID(EOGlobalID gid) {
		NSDictionary s = snapshotForGlobalID(gid);
		return s != null ? s : _staleSnapshots.get(gid);
	}

	public synchronized void recordSnapshots(NSDictionary snapshots) {
		for (Object gid : snapshots.allKeys())
			_putSnapshot((EOGlobalID) gid, (NSDictionary) snapshots.objectForKey(gid));
	}

	public synchronized void forgetSnapshotForGlobalID(EOGlobalID gid) {
		_snapshots.remove(gid);
		_staleSnapshots.remove(gid);
		_toManySnapshots.remove(gid);
		_entityNames.remove(gid);
	}

	public synchronized void forgetSnapshotsForGlobalIDs(NSArray gids) {
		for (int i = 0; i < gids.count(); i++)
			forgetSnapshotForGlobalID((EOGlobalID) gids.objectAtIndex(i));
	}

	public synchronized void forgetAllSnapshots() {
		_snapshots.clear();
		_staleSnapshots.clear();
		_toManySnapshots.clear();
	}

	public void invalidateResultCache() {
	}

	/** The global IDs of the destinations of a loaded to-many relationship, or null. */
	public synchronized NSArray snapshotForSourceGlobalID(EOGlobalID gid, String relationshipName) {
		Map<String, NSArray> m = _toManySnapshots.get(gid);
		return m == null ? null : m.get(relationshipName);
	}

	/** Records (or with null forgets) the destination global IDs of a to-many relationship. */
	public synchronized void recordSnapshotForSourceGlobalID(NSArray gids, EOGlobalID gid, String relationshipName) {
		Map<String, NSArray> m = _toManySnapshots.get(gid);
		if (gids == null) {
			if (m != null)
				m.remove(relationshipName);
			return;
		}
		if (m == null) {
			m = new HashMap<String, NSArray>();
			_toManySnapshots.put(gid, m);
		}
		m.put(relationshipName, gids);
	}

	/** The entity (possibly a sub-entity of the global ID's root entity) of a stored row. */
	synchronized String _entityNameForGlobalID(EOGlobalID gid) {
		return _entityNames.get(gid);
	}

	/** Remembers the entity of a row when it is a sub-entity (the global ID names the root entity). */
	synchronized void _recordEntityNameForGlobalID(String entityName, EOGlobalID gid) {
		if (gid instanceof com.brimemex.eocontrol.EOKeyGlobalID && entityName.equals(((com.brimemex.eocontrol.EOKeyGlobalID) gid).entityName()))
			_entityNames.remove(gid);
		else
			_entityNames.put(gid, entityName);
	}

	public String toString() {
		return "<EODatabase " + _models + " snapshots=" + _snapshots.size() + ">";
	}
}
