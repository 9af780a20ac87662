/* Stand-in for WebObjects' EOAccess EODatabaseContext (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOCooperatingObjectStore;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFaulting;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * The object store of one database under an EOObjectStoreCoordinator: fetches rows into objects
 * (keeping the rows as snapshots in its EODatabase), fills faults, and saves the inserts, updates
 * and deletes of an editing context in one transaction, with optimistic locking on the
 * attributes used for locking.
 */
public class EODatabaseContext extends EOCooperatingObjectStore {
	private static final Logger _logger = Logger.getLogger(EODatabaseContext.class);
	private static Object _defaultDelegate;
	private static final List<WeakReference<EODatabaseContext>> _contexts = new ArrayList<WeakReference<EODatabaseContext>>();

	private final EODatabase _database;
	private final EOAdaptorContext _adaptorContext;
	private final List<EODatabaseChannel> _channels = new ArrayList<EODatabaseChannel>();
	private EOAdaptorContext _pkAdaptorContext;
	private EOAdaptorChannel _pkChannel;
	private Object _delegate;
	private EOObjectStoreCoordinator _coordinator;

	// save state
	private EOEditingContext _saveEc;
	private Map<EOGlobalID, EODatabaseOperation> _dbOps = new LinkedHashMap<EOGlobalID, EODatabaseOperation>();
	private Map<EOGlobalID, EOGlobalID> _newGIDs = new HashMap<EOGlobalID, EOGlobalID>();
	private List<EOAdaptorOperation> _orderedOps = new ArrayList<EOAdaptorOperation>();
	private Map<EOAdaptorOperation, EODatabaseOperation> _dbOpForAdaptorOp = new IdentityHashMap<EOAdaptorOperation, EODatabaseOperation>();
	private Set<EOAdaptorOperation> _multiRowOps = new HashSet<EOAdaptorOperation>();
	private List<Object[]> _toManySnapshotsToRecord = new ArrayList<Object[]>();

	public EODatabaseContext(EODatabase database) {
		_database = database;
		_adaptorContext = database.adaptor().createAdaptorContext();
		_delegate = _defaultDelegate;
		synchronized (_contexts) {
			_contexts.add(new WeakReference<EODatabaseContext>(this));
		}
	}

	// ---- registry

	/** Makes the database context for the model of an entity that no store of the coordinator owns. */
	static final class _Factory implements EOObjectStoreCoordinator.CooperatingObjectStoreFactory {
		public EOCooperatingObjectStore cooperatingObjectStoreForEntityNamed(EOObjectStoreCoordinator coordinator, String entityName) {
			EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
			if (entity == null)
				return null;
			EODatabaseContext c = new EODatabaseContext(new EODatabase(entity.model()));
			c._coordinator = coordinator;
			return c;
		}
	}

	/** The database context of the model under the coordinator, made when there is none yet. */
	public static EODatabaseContext registeredDatabaseContextForModel(EOModel model, EOObjectStoreCoordinator coordinator) {
		if (model == null || coordinator == null)
			return null;
		coordinator.lock();
		try {
			for (EOCooperatingObjectStore s : coordinator.cooperatingObjectStores())
				if (s instanceof EODatabaseContext && ((EODatabaseContext) s)._database.models().containsObject(model))
					return (EODatabaseContext) s;
			EODatabaseContext c = new EODatabaseContext(new EODatabase(model));
			c._coordinator = coordinator;
			coordinator.addCooperatingObjectStore(c);
			return c;
		} finally {
			coordinator.unlock();
		}
	}

	public static EODatabaseContext registeredDatabaseContextForModel(EOModel model, EOEditingContext ec) {
		return registeredDatabaseContextForModel(model, (EOObjectStoreCoordinator) ec.rootObjectStore());
	}

	public static EODatabaseContext forceConnectionWithModel(EOModel model, NSDictionary connectionDictionary, EOEditingContext ec) {
		EODatabaseContext c = registeredDatabaseContextForModel(model, ec);
		c.adaptorContext().adaptor().setConnectionDictionary(connectionDictionary);
		c._disconnect();
		return c;
	}

	/** A model's connection dictionary changed: the contexts of the model use it from now on. */
	static void _connectionDictionaryChangedForModel(EOModel model) {
		List<EODatabaseContext> live = new ArrayList<EODatabaseContext>();
		synchronized (_contexts) {
			for (Iterator<WeakReference<EODatabaseContext>> i = _contexts.iterator(); i.hasNext();) {
				EODatabaseContext c = i.next().get();
				if (c == null)
					i.remove();
				else
					live.add(c);
			}
		}
		for (EODatabaseContext c : live) {
			if (c._database.models().containsObject(model)) {
				c._database.adaptor().setConnectionDictionary(model.connectionDictionary());
				c._disconnect();
			}
		}
	}

	void _disconnect() {
		if (_adaptorContext instanceof com.brimemex.jdbcadaptor.JDBCContext)
			((com.brimemex.jdbcadaptor.JDBCContext) _adaptorContext).disconnect();
		if (_pkAdaptorContext instanceof com.brimemex.jdbcadaptor.JDBCContext)
			((com.brimemex.jdbcadaptor.JDBCContext) _pkAdaptorContext).disconnect();
		_database.forgetAllSnapshots();
	}

	public static void setDefaultDelegate(Object delegate) {
		_defaultDelegate = delegate;
	}

	public static Object defaultDelegate() {
		return _defaultDelegate;
	}

	public Object delegate() {
		return _delegate;
	}

	public void setDelegate(Object delegate) {
		_delegate = delegate;
	}

	public EODatabase database() {
		return _database;
	}

	public EOAdaptorContext adaptorContext() {
		return _adaptorContext;
	}

	public EOObjectStoreCoordinator coordinator() {
		return _coordinator;
	}

	/** A channel with no fetch in progress (a new one when all are busy). */
	public synchronized EODatabaseChannel availableChannel() {
		for (EODatabaseChannel c : _channels)
			if (!c.isFetchInProgress())
				return c;
		EODatabaseChannel c = new EODatabaseChannel(this);
		_channels.add(c);
		return c;
	}

	public synchronized NSArray<EODatabaseChannel> registeredChannels() {
		return new NSArray<EODatabaseChannel>(_channels.toArray(new EODatabaseChannel[0]));
	}

	private EOAdaptorChannel _adaptorChannel() {
		return availableChannel().adaptorChannel();
	}

	public void dispose() {
		_disconnect();
	}

	// ---- ownership

	EOEntity _entityNamed(String name) {
		return name == null ? null : _database.entityNamed(name);
	}

	public boolean ownsEntityNamed(String entityName) {
		return _entityNamed(entityName) != null;
	}

	public boolean ownsGlobalID(EOGlobalID gid) {
		return gid instanceof EOKeyGlobalID && ownsEntityNamed(((EOKeyGlobalID) gid).entityName());
	}

	public boolean ownsObject(EOEnterpriseObject eo) {
		return eo != null && ownsEntityNamed(eo.entityName());
	}

	public boolean handlesFetchSpecification(EOFetchSpecification fs) {
		return fs != null && ownsEntityNamed(fs.entityName());
	}

	// ---- rows

	/** A fetched row: the entity it belongs to (possibly a sub-entity) and its snapshot. */
	static final class _Row {
		final EOEntity entity;
		final NSDictionary snapshot;

		_Row(EOEntity entity, NSDictionary snapshot) {
			this.entity = entity;
			this.snapshot = snapshot;
		}
	}

	/** Entity and descendants stored in the same table. */
	private static void _collectSharingTable(EOEntity entity, String table, List<EOEntity> out) {
		out.add(entity);
		for (EOEntity sub : entity.subEntities())
			if (sub.externalName() != null && sub.externalName().equalsIgnoreCase(table))
				_collectSharingTable(sub, table, out);
	}

	/** Fetches the rows of the entity (and, when deep, of its sub-entities) with a qualifier and order. */
	List<_Row> _fetchRows(EOEntity entity, EOQualifier qualifier, NSArray sortOrderings, int limit, boolean deep, boolean lock, boolean distinct) {
		List<_Row> out = new ArrayList<_Row>();
		_fetchTree(entity, qualifier, sortOrderings, limit, deep, lock, distinct, out);
		return out;
	}

	private void _fetchTree(EOEntity entity, EOQualifier qualifier, NSArray sortOrderings, int limit, boolean deep, boolean lock, boolean distinct, List<_Row> out) {
		if (entity.externalName() != null && entity.externalName().length() > 0) {
			_fetchTable(entity, qualifier, sortOrderings, limit, deep, lock, distinct, out);
			if (deep)
				for (EOEntity sub : entity.subEntities())
					_fetchSubTables(sub, entity.externalName(), qualifier, sortOrderings, limit, lock, distinct, out);
		} else if (deep) {
			for (EOEntity sub : entity.subEntities())
				_fetchTree(sub, qualifier, sortOrderings, limit, true, lock, distinct, out);
		}
	}

	private void _fetchSubTables(EOEntity entity, String parentTable, EOQualifier qualifier, NSArray sortOrderings, int limit, boolean lock, boolean distinct, List<_Row> out) {
		if (entity.externalName() != null && entity.externalName().equalsIgnoreCase(parentTable)) {
			for (EOEntity sub : entity.subEntities())
				_fetchSubTables(sub, parentTable, qualifier, sortOrderings, limit, lock, distinct, out);
		} else {
			_fetchTree(entity, qualifier, sortOrderings, limit, true, lock, distinct, out);
		}
	}

	private void _fetchTable(EOEntity entity, EOQualifier qualifier, NSArray sortOrderings, int limit, boolean deep, boolean lock, boolean distinct, List<_Row> out) {
		List<EOEntity> sharing = new ArrayList<EOEntity>();
		if (deep)
			_collectSharingTable(entity, entity.externalName(), sharing);
		else
			sharing.add(entity);
		NSMutableArray<EOAttribute> attributes = new NSMutableArray<EOAttribute>();
		Set<String> columns = new HashSet<String>();
		for (EOEntity e : sharing)
			for (EOAttribute a : e.attributesToFetch()) {
				String key = a.isDerived() ? "=" + a.name() : a.columnName().toUpperCase();
				if (columns.add(key))
					attributes.addObject(a);
			}
		EOFetchSpecification fs = new EOFetchSpecification(entity.name(), qualifier, sortOrderings, distinct, deep, null);
		EOSQLExpression expr = _database.adaptor().expressionFactory().selectStatementForAttributes(attributes, lock, fs, entity);
		EOAdaptorChannel channel = _adaptorChannel();
		if (limit > 0 && !expr._hasToManyJoin() && channel instanceof com.brimemex.jdbcadaptor.JDBCChannel)
			((com.brimemex.jdbcadaptor.JDBCChannel) channel)._setFetchLimit(limit);
		channel.evaluateExpression(expr);
		channel.setAttributesToFetch(attributes);
		try {
			NSDictionary row;
			while ((row = channel.fetchRow()) != null) {
				Map<String, Object> byColumn = new HashMap<String, Object>();
				for (EOAttribute a : attributes)
					byColumn.put(a.isDerived() ? "=" + a.name() : a.columnName().toUpperCase(), row.objectForKey(a.name()));
				EOEntity actual = _classify(sharing, entity, byColumn);
				if (actual == null)
					continue;
				out.add(new _Row(actual, _snapshotForEntity(actual, byColumn)));
			}
		} finally {
			channel.cancelFetch();
		}
	}

	private static NSDictionary _snapshotForEntity(EOEntity entity, Map<String, Object> byColumn) {
		NSMutableDictionary snapshot = new NSMutableDictionary();
		for (EOAttribute a : entity.attributesToFetch()) {
			Object v = byColumn.get(a.isDerived() ? "=" + a.name() : a.columnName().toUpperCase());
			snapshot.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : v, a.name());
		}
		return snapshot;
	}

	/** The most specific entity sharing the table whose restricting qualifier the row meets. */
	private static EOEntity _classify(List<EOEntity> sharing, EOEntity queried, Map<String, Object> byColumn) {
		if (sharing.size() == 1)
			return queried.isAbstractEntity() && queried.restrictingQualifier() == null && !queried.subEntities().isEmpty() ? null : queried;
		EOEntity best = null;
		int bestDepth = -1;
		for (EOEntity e : sharing) {
			EOQualifier rq = e.restrictingQualifier();
			if (rq != null && !rq.evaluateWithObject(_snapshotForEntity(e, byColumn)))
				continue;
			if (rq == null && e != queried)
				continue;
			int depth = 0;
			for (EOEntity p = e; p != null && p != queried; p = p.parentEntity())
				depth++;
			if (depth > bestDepth) {
				best = e;
				bestDepth = depth;
			}
		}
		if (best != null && best.isAbstractEntity() && best == queried && !queried.subEntities().isEmpty())
			return null;
		return best;
	}

	NSDictionary _snapshotForGlobalID(EOGlobalID gid) {
		return _snapshotForGlobalID(gid, Long.MIN_VALUE);
	}

	/** The snapshot of a global ID, fetched by primary key when not known or recorded before timestamp; null when there is no row. */
	NSDictionary _snapshotForGlobalID(EOGlobalID gid, long timestamp) {
		NSDictionary snapshot = _database.snapshotForGlobalID(gid, timestamp);
		if (snapshot != null)
			return snapshot;
		if (!(gid instanceof EOKeyGlobalID))
			return null;
		EOEntity root = _entityNamed(((EOKeyGlobalID) gid).entityName());
		if (root == null)
			return null;
		String known = _database._entityNameForGlobalID(gid);
		EOEntity entity = known != null ? _entityNamed(known) : root;
		EOQualifier q = entity.qualifierForPrimaryKey(entity.primaryKeyForGlobalID(gid));
		List<_Row> rows = _fetchRows(entity, q, null, 0, true, false, false);
		for (_Row r : rows) {
			EOGlobalID g = r.entity.globalIDForRow(r.snapshot);
			if (gid.equals(g)) {
				_database.recordSnapshotForGlobalID(r.snapshot, gid);
				_database._recordEntityNameForGlobalID(r.entity.name(), gid);
				return r.snapshot;
			}
		}
		return null;
	}

	/** The entity of the stored object with the global ID (a sub-entity where the row says so). */
	EOEntity _entityForGlobalID(EOGlobalID gid) {
		String name = _database._entityNameForGlobalID(gid);
		if (name == null && gid instanceof EOKeyGlobalID) {
			EOEntity root = _entityNamed(((EOKeyGlobalID) gid).entityName());
			if (root != null && (root.subEntities().count() > 0) && _snapshotForGlobalID(gid) != null)
				name = _database._entityNameForGlobalID(gid);
			if (name == null)
				return root;
		}
		return _entityNamed(name);
	}

	// ---- EOObjectStore: fetching and faults

	public NSArray objectsWithFetchSpecification(EOFetchSpecification fs, EOEditingContext ec) {
		Object delegate = _delegate;
		if (delegate != null) {
			try {
				// Only databaseContextShouldFetchObjects is looked up on the delegate, and only
				// here. The library's EODatabaseContext also consults other delegate methods
				// during a save, such as databaseContextWillOrderAdaptorOperations. This stub
				// never calls them, so a delegate that relies on them has no effect.
				Method m = delegate.getClass().getMethod("databaseContextShouldFetchObjects", EODatabaseContext.class, EOFetchSpecification.class, EOEditingContext.class);
				Object r = m.invoke(delegate, this, fs, ec);
				if (r instanceof NSArray)
					return (NSArray) r;
			} catch (NoSuchMethodException e) {
				// the delegate does not take part in fetches
			} catch (Exception e) {
				throw new IllegalStateException("Database context delegate failed: " + e, e);
			}
		}
		EOEntity entity = _entityNamed(fs.entityName());
		if (entity == null)
			throw new IllegalArgumentException("No entity named " + fs.entityName() + " in " + _database.models());
		NSDictionary hints = fs.hints();
		Object custom = hints == null ? null : hints.objectForKey(EOFetchSpecification.CustomQueryExpressionHintKey);
		if (custom != null)
			return _objectsForCustomQuery(custom, entity, fs, ec);
		if (fs.fetchesRawRows())
			return _rawRows(entity, fs);
		boolean inMemorySort = _needsInMemorySort(entity, fs.sortOrderings());
		boolean multiTable = fs.isDeep() && _hasSubTables(entity);
		List<_Row> rows = _fetchRows(entity, fs.qualifier(), fs.sortOrderings(), multiTable ? 0 : fs.fetchLimit(), fs.isDeep(), fs.locksObjects(), fs.usesDistinct());
		NSMutableArray<EOEnterpriseObject> result = _objectsForRows(rows, ec, fs.refreshesRefetchedObjects());
		NSArray<String> prefetch = fs.prefetchingRelationshipKeyPaths();
		if (prefetch != null)
			for (String path : prefetch)
				_prefetchToOnes(rows, path, ec);
		if ((inMemorySort || multiTable) && fs.sortOrderings() != null && fs.sortOrderings().count() > 0)
			result = new NSMutableArray<EOEnterpriseObject>(EOSortOrdering.sortedArrayUsingKeyOrderArray(result, fs.sortOrderings()));
		if (fs.fetchLimit() > 0 && result.count() > fs.fetchLimit()) {
			NSMutableArray<EOEnterpriseObject> limited = new NSMutableArray<EOEnterpriseObject>();
			for (int i = 0; i < fs.fetchLimit(); i++)
				limited.addObject(result.objectAtIndex(i));
			result = limited;
		}
		return result;
	}

	/**
	 * Reads the rows of the to-one relationships along a prefetching key path for all fetched rows
	 * at once (one IN query per 500 keys), so that their faults fill without a query each.
	 * To-many paths are left to their faults.
	 */
	private void _prefetchToOnes(List<_Row> rows, String path, EOEditingContext ec) {
		List<_Row> current = rows;
		for (String key : path.split("\\.")) {
			if (current.isEmpty())
				return;
			EOEntity entity = current.get(0).entity;
			EORelationship r = entity.relationshipNamed(key);
			// Unlike the library's EODatabaseContext, which also fetches to-many prefetching paths
			// in batches, this stub stops at the first to-many, flattened or multi-join key.
			// Everything from that key onward is filled later, one fault at a time.
			if (r == null || r.isToMany() || !r._isToOneToPrimaryKey() || r.joins().count() != 1)
				return;
			EOJoin join = r.joins().objectAtIndex(0);
			EOEntity dest = r.destinationEntity();
			java.util.LinkedHashSet<Object> keys = new java.util.LinkedHashSet<Object>();
			for (_Row row : current) {
				EORelationship rr = row.entity == entity ? r : row.entity.relationshipNamed(key);
				if (rr == null)
					continue;
				Object v = row.snapshot.objectForKey(join.sourceAttribute().name());
				if (v == null || v == NSKeyValueCoding.NullValue)
					continue;
				EOGlobalID g = EOKeyGlobalID.globalIDWithEntityName(dest.rootEntity().name(), new Object[] { EOEntity._normalizeKeyValue(v) });
				if (_database.snapshotForGlobalID(g) == null)
					keys.add(EOEntity._normalizeKeyValue(v));
			}
			List<_Row> next = new ArrayList<_Row>();
			List<Object> all = new ArrayList<Object>(keys);
			for (int i = 0; i < all.size(); i += 500) {
				NSArray<Object> chunk = new NSArray<Object>(all.subList(i, Math.min(all.size(), i + 500)).toArray());
				EOQualifier q = new EOKeyValueQualifier(join.destinationAttribute().name(), EOQualifier.QualifierOperatorEqual, chunk);
				List<_Row> fetched = _fetchRows(dest, q, null, 0, true, false, false);
				_objectsForRows(fetched, ec, false);
				next.addAll(fetched);
			}
			current = next;
		}
	}

	private static boolean _hasSubTables(EOEntity entity) {
		for (EOEntity sub : entity.subEntities())
			if (sub.externalName() == null || entity.externalName() == null || !sub.externalName().equalsIgnoreCase(entity.externalName()) || _hasSubTables(sub))
				return true;
		return false;
	}

	private static boolean _needsInMemorySort(EOEntity entity, NSArray sortOrderings) {
		if (sortOrderings == null)
			return false;
		for (int i = 0; i < sortOrderings.count(); i++) {
			String key = ((EOSortOrdering) sortOrderings.objectAtIndex(i)).key();
			if (!_isModelAttributePath(entity, key))
				return true;
		}
		return false;
	}

	private static boolean _isModelAttributePath(EOEntity entity, String key) {
		if (key == null)
			return false;
		String[] parts = key.split("\\.");
		EOEntity e = entity;
		for (int i = 0; i < parts.length - 1; i++) {
			EORelationship r = e.relationshipNamed(parts[i]);
			if (r == null)
				return false;
			e = r.destinationEntity();
		}
		return e.attributeNamed(parts[parts.length - 1]) != null;
	}

	/** Registers the rows' snapshots and answers the editing context's objects for them, in order, once each. */
	NSMutableArray<EOEnterpriseObject> _objectsForRows(List<_Row> rows, EOEditingContext ec, boolean refresh) {
		NSMutableArray<EOEnterpriseObject> result = new NSMutableArray<EOEnterpriseObject>();
		Set<EOGlobalID> seen = new HashSet<EOGlobalID>();
		for (_Row r : rows) {
			EOGlobalID gid = r.entity.globalIDForRow(r.snapshot);
			if (gid == null || !seen.add(gid))
				continue;
			NSDictionary old = _database.snapshotForGlobalID(gid);
			_database.recordSnapshotForGlobalID(r.snapshot, gid);
			_database._recordEntityNameForGlobalID(r.entity.name(), gid);
			EOEnterpriseObject eo = ec.objectForGlobalID(gid);
			if (eo == null) {
				eo = ec.faultForGlobalID(gid, ec);
			} else if (refresh || (old != null && !old.equals(r.snapshot))) {
				ec._refreshFetchedObject(eo);
			}
			result.addObject(eo);
		}
		return result;
	}

	private NSArray _rawRows(EOEntity entity, EOFetchSpecification fs) {
		NSArray<String> keyPaths = fs.rawRowKeyPaths();
		NSMutableArray<EOAttribute> attributes = new NSMutableArray<EOAttribute>();
		NSMutableArray<String> keys = new NSMutableArray<String>();
		EOSQLExpression expr = _database.adaptor().expressionFactory().createExpressionWithEntity(entity);
		if (keyPaths == null || keyPaths.count() == 0) {
			for (EOAttribute a : entity.attributesToFetch()) {
				attributes.addObject(a);
				keys.addObject(a.name());
			}
			expr.prepareSelectExpressionWithAttributes(attributes, fs.locksObjects(), fs);
		} else {
			// one select-list item per key path (joins added for paths across relationships)
			expr.setUseAliases(true);
			for (String path : keyPaths) {
				EOSQLExpression._KeyPathTarget t = expr._targetForKeyPath(path);
				if (t.attribute == null)
					throw new IllegalArgumentException("Raw row key path " + path + " of " + entity.name() + " is not an attribute");
				expr.appendItemToListString(expr._columnSQL(t.relationshipPath, t.attribute), expr._listString);
				attributes.addObject(t.attribute);
				keys.addObject(path);
			}
			EOQualifier q = expr._qualifierWithRestriction(fs.qualifier());
			String where = q == null ? "" : expr.sqlStringForQualifier(q);
			NSArray orderings = fs.sortOrderings();
			if (orderings != null)
				for (int i = 0; i < orderings.count(); i++)
					expr.addOrderByAttributeOrdering((EOSortOrdering) orderings.objectAtIndex(i));
			String tables = expr.tableListWithRootEntity(entity);
			expr.setStatement(expr.assembleSelectStatementWithAttributes(attributes, false, q, orderings, fs.usesDistinct() ? "SELECT DISTINCT " : "SELECT ", expr.listString(), tables, where, expr.joinClauseString(), expr.orderByString(), null));
		}
		EOAdaptorChannel channel = _adaptorChannel();
		if (fs.fetchLimit() > 0 && channel instanceof com.brimemex.jdbcadaptor.JDBCChannel)
			((com.brimemex.jdbcadaptor.JDBCChannel) channel)._setFetchLimit(fs.fetchLimit());
		channel.evaluateExpression(expr);
		channel.setAttributesToFetch(attributes);
		NSMutableArray<NSDictionary> rows = new NSMutableArray<NSDictionary>();
		try {
			NSDictionary row;
			while ((row = channel.fetchRow()) != null) {
				NSMutableDictionary out = new NSMutableDictionary();
				for (int i = 0; i < attributes.count(); i++)
					out.setObjectForKey(row.objectForKey(attributes.objectAtIndex(i).name()), keys.objectAtIndex(i));
				rows.addObject(out);
			}
		} finally {
			channel.cancelFetch();
		}
		return rows;
	}

	private NSArray _objectsForCustomQuery(Object custom, EOEntity entity, EOFetchSpecification fs, EOEditingContext ec) {
		EOSQLExpression expr = custom instanceof EOSQLExpression ? (EOSQLExpression) custom : _database.adaptor().expressionFactory().expressionForString(custom.toString());
		EOAdaptorChannel channel = _adaptorChannel();
		channel.evaluateExpression(expr);
		NSMutableArray<NSDictionary> raw = new NSMutableArray<NSDictionary>();
		try {
			NSDictionary row;
			while ((row = channel.fetchRow()) != null)
				raw.addObject(row);
		} finally {
			channel.cancelFetch();
		}
		if (fs.fetchesRawRows())
			return raw;
		List<_Row> rows = new ArrayList<_Row>();
		for (NSDictionary row : raw) {
			Map<String, Object> byColumn = new HashMap<String, Object>();
			for (Object k : row.allKeys())
				byColumn.put(k.toString().toUpperCase(), row.objectForKey(k));
			rows.add(new _Row(entity, _snapshotForEntity(entity, byColumn)));
		}
		return _objectsForRows(rows, ec, fs.refreshesRefetchedObjects());
	}

	public EOEnterpriseObject faultForGlobalID(EOGlobalID gid, EOEditingContext ec) {
		EOEnterpriseObject eo = ec.objectForGlobalID(gid);
		if (eo != null)
			return eo;
		EOEntity entity = _entityForGlobalID(gid);
		if (entity == null)
			throw new IllegalArgumentException("No entity for global ID " + gid);
		return ec._createFault(gid, entity.classDescriptionForInstances());
	}

	public EOEnterpriseObject faultForRawRow(NSDictionary row, String entityName, EOEditingContext ec) {
		EOEntity entity = _entityNamed(entityName);
		if (entity == null)
			throw new IllegalArgumentException("No entity named " + entityName);
		EOGlobalID gid = entity.globalIDForRow(row);
		if (gid == null)
			throw new IllegalArgumentException("Raw row " + row + " has no primary key of " + entityName);
		if (_database._entityNameForGlobalID(gid) == null && entity.subEntities().count() == 0)
			_database._recordEntityNameForGlobalID(entity.name(), gid);
		return ec.faultForGlobalID(gid, ec);
	}

	/** Fills the object's attributes and to-one relationships from its snapshot, read again when older than ec's fetch timestamp (see EOObjectStore). */
	public void initializeObject(EOEnterpriseObject eo, EOGlobalID gid, EOEditingContext ec) {
		NSDictionary snapshot = _snapshotForGlobalID(gid, ec.fetchTimestamp());
		if (snapshot == null)
			throw new EOObjectNotAvailableException("No row for " + gid + " (" + eo.getClass().getName() + ") in the database");
		EOEntity entity = _entityForGlobalID(gid);
		List<EOAttribute> flattened = null;
		for (Object p : entity.classProperties()) {
			if (p instanceof EOAttribute) {
				EOAttribute a = (EOAttribute) p;
				if (a.isFlattened()) {
					if (flattened == null)
						flattened = new ArrayList<EOAttribute>();
					flattened.add(a);
					continue;
				}
				Object v = snapshot.objectForKey(a.name());
				eo.takeStoredValueForKey(v == NSKeyValueCoding.NullValue ? null : v, a.name());
			} else {
				EORelationship r = (EORelationship) p;
				// To-many relationships are not touched here, so they keep whatever the object
				// held. The library's initializeObject puts a to-many array fault in each
				// class-property to-many relationship.
				if (!r.isToMany())
					eo.takeStoredValueForKey(_destinationForToOne(r, snapshot, ec), r.name());
			}
		}
		// attributes of related rows ("location.name"), read through the relationships
		if (flattened != null)
			for (EOAttribute a : flattened) {
				Object v = null;
				try {
					v = com.brimemex.foundation.NSKeyValueCodingAdditions.Utility.valueForKeyPath(eo, a.definition());
				} catch (RuntimeException e) {
					_logger.warn("Cannot read flattened attribute " + entity.name() + "." + a.name() + " (" + a.definition() + "): " + e);
				}
				eo.takeStoredValueForKey(v == NSKeyValueCoding.NullValue ? null : v, a.name());
			}
	}

	/** The destination object of a to-one relationship for a source snapshot (a fault), or null. */
	EOEnterpriseObject _destinationForToOne(EORelationship r, NSDictionary snapshot, EOEditingContext ec) {
		if (r._isToOneToPrimaryKey()) {
			EOEntity dest = r.destinationEntity();
			NSArray<EOAttribute> pks = dest.primaryKeyAttributes();
			Object[] values = new Object[pks.count()];
			for (EOJoin j : r.joins()) {
				int idx = pks.indexOfObject(j.destinationAttribute());
				Object v = snapshot.objectForKey(j.sourceAttribute().name());
				if (v == null || v == NSKeyValueCoding.NullValue)
					return null;
				values[idx] = EOEntity._normalizeKeyValue(v);
			}
			EOGlobalID destGid = EOKeyGlobalID.globalIDWithEntityName(dest.rootEntity().name(), values);
			return ec.faultForGlobalID(destGid, ec);
		}
		NSArray objects = _objectsForRelationship(r, snapshot, ec);
		return objects.count() == 0 ? null : (EOEnterpriseObject) objects.objectAtIndex(0);
	}

	NSMutableArray<EOEnterpriseObject> _objectsForRelationship(EORelationship r, NSDictionary sourceSnapshot, EOEditingContext ec) {
		EOEntity dest = r.destinationEntity();
		EOQualifier q = new _EORelatedRowsQualifier(r, sourceSnapshot);
		List<_Row> rows = _fetchRows(dest, q, null, 0, true, false, false);
		return _objectsForRows(rows, ec, false);
	}

	public NSArray objectsForSourceGlobalID(EOGlobalID gid, String relationshipName, EOEditingContext ec) {
		EOEntity entity = _entityForGlobalID(gid);
		EORelationship r = entity == null ? null : entity.relationshipNamed(relationshipName);
		if (r == null)
			throw new IllegalArgumentException("No relationship " + relationshipName + " for " + gid);
		NSDictionary snapshot = _lockingSnapshotForGlobalID(gid);
		if (snapshot == null)
			throw new EOObjectNotAvailableException("No row for " + gid + " in the database");
		NSMutableArray<EOEnterpriseObject> objects = _objectsForRelationship(r, snapshot, ec);
		NSMutableArray<EOGlobalID> gids = new NSMutableArray<EOGlobalID>();
		for (EOEnterpriseObject o : objects)
			gids.addObject(ec.globalIDForObject(o));
		_database.recordSnapshotForSourceGlobalID(gids, gid, relationshipName);
		return objects;
	}

	// ---- invalidation

	public void invalidateAllObjects() {
		// The stub moves the snapshots aside as locking bases and notifies no one. The library's
		// EODatabaseContext also posts InvalidatedAllObjectsInStoreNotification, so editing
		// contexts refault their objects. Here, objects are read again only when a fault fetches
		// them.
		_database._invalidateAllSnapshots();
	}

	public void invalidateObjectsWithGlobalIDs(NSArray gids) {
		for (int i = 0; i < gids.count(); i++)
			_database._invalidateSnapshotForGlobalID((EOGlobalID) gids.objectAtIndex(i));
	}

	/** The snapshot an update or delete is checked against (fetched when there is none). */
	NSDictionary _lockingSnapshotForGlobalID(EOGlobalID gid) {
		NSDictionary s = _database._lockingSnapshotForGlobalID(gid);
		return s != null ? s : _snapshotForGlobalID(gid);
	}

	// ---- saving

	public void prepareForSaveWithCoordinator(EOObjectStoreCoordinator coordinator, EOEditingContext ec) {
		_coordinator = coordinator;
		_saveEc = ec;
		_dbOps = new LinkedHashMap<EOGlobalID, EODatabaseOperation>();
		_newGIDs = new HashMap<EOGlobalID, EOGlobalID>();
		_orderedOps = new ArrayList<EOAdaptorOperation>();
		_dbOpForAdaptorOp = new IdentityHashMap<EOAdaptorOperation, EODatabaseOperation>();
		_multiRowOps = new HashSet<EOAdaptorOperation>();
		_toManySnapshotsToRecord = new ArrayList<Object[]>();

		NSMutableArray<EOEnterpriseObject> inserted = new NSMutableArray<EOEnterpriseObject>();
		for (EOEnterpriseObject eo : ec.insertedObjects())
			if (ownsObject(eo))
				inserted.addObject(eo);
		if (inserted.count() == 0)
			return;
		// keys given by the objects themselves, then generated ones per root entity
		Map<EOEntity, List<EOEnterpriseObject>> needKeys = new LinkedHashMap<EOEntity, List<EOEnterpriseObject>>();
		List<EOEnterpriseObject> propagated = new ArrayList<EOEnterpriseObject>();
		for (EOEnterpriseObject eo : inserted) {
			EOEntity entity = _entityForObject(eo);
			NSDictionary pk = _givenPrimaryKey(eo, entity);
			if (pk != null) {
				_assignGlobalID(eo, entity, pk);
			} else if (_propagatingRelationship(entity) != null) {
				propagated.add(eo);
			} else {
				EOEntity root = entity.rootEntity();
				List<EOEnterpriseObject> list = needKeys.get(root);
				if (list == null) {
					list = new ArrayList<EOEnterpriseObject>();
					needKeys.put(root, list);
				}
				list.add(eo);
			}
		}
		for (Map.Entry<EOEntity, List<EOEnterpriseObject>> e : needKeys.entrySet()) {
			NSArray keys = _newPrimaryKeys(e.getKey(), e.getValue().size());
			for (int i = 0; i < e.getValue().size(); i++) {
				EOEnterpriseObject eo = e.getValue().get(i);
				_assignGlobalID(eo, _entityForObject(eo), (NSDictionary) keys.objectAtIndex(i));
			}
		}
		for (int pass = 0; pass < 5 && !propagated.isEmpty(); pass++) {
			for (Iterator<EOEnterpriseObject> i = propagated.iterator(); i.hasNext();) {
				EOEnterpriseObject eo = i.next();
				EOEntity entity = _entityForObject(eo);
				EORelationship r = _propagatingRelationship(entity);
				Object dest = eo.storedValueForKey(r.name());
				EOGlobalID destGid = dest instanceof EOEnterpriseObject ? _permanentGlobalID((EOEnterpriseObject) dest) : null;
				if (destGid instanceof EOKeyGlobalID) {
					NSDictionary destPk = r.destinationEntity().primaryKeyForGlobalID(destGid);
					NSMutableDictionary pk = new NSMutableDictionary();
					for (EOJoin j : r.joins())
						pk.setObjectForKey(destPk.objectForKey(j.destinationAttribute().name()), j.sourceAttribute().name());
					_assignGlobalID(eo, entity, pk);
					i.remove();
				}
			}
		}
		for (EOEnterpriseObject eo : propagated) {
			EOEntity entity = _entityForObject(eo);
			NSArray keys = _newPrimaryKeys(entity.rootEntity(), 1);
			_assignGlobalID(eo, entity, (NSDictionary) keys.objectAtIndex(0));
		}
		NSMutableDictionary<EOGlobalID, EOGlobalID> changes = new NSMutableDictionary<EOGlobalID, EOGlobalID>();
		for (Map.Entry<EOGlobalID, EOGlobalID> e : _newGIDs.entrySet())
			changes.setObjectForKey(e.getValue(), e.getKey());
		coordinator.globalIDsChanged(changes);
	}

	EOEntity _entityForObject(EOEnterpriseObject eo) {
		EOEntity e = _entityNamed(eo.entityName());
		if (e == null)
			throw new IllegalArgumentException("No entity " + eo.entityName() + " for " + eo.getClass().getName());
		return e;
	}

	private EORelationship _propagatingRelationship(EOEntity entity) {
		for (EORelationship r : entity.relationships())
			if (!r.isToMany() && !r.isFlattened() && entity._isClassProperty(r)) {
				boolean allPk = r.joins().count() > 0;
				for (EOJoin j : r.joins())
					if (!entity.primaryKeyAttributes().containsObject(j.sourceAttribute()))
						allPk = false;
				if (allPk && r.propagatesPrimaryKey() == false && r._isToOneToPrimaryKey() && _isOwnedBy(entity, r))
					return r;
				if (allPk && r.propagatesPrimaryKey())
					return r;
			}
		return null;
	}

	private static boolean _isOwnedBy(EOEntity entity, EORelationship r) {
		EORelationship inverse = r.inverseRelationship();
		return inverse != null && inverse.propagatesPrimaryKey();
	}

	private NSDictionary _givenPrimaryKey(EOEnterpriseObject eo, EOEntity entity) {
		NSMutableDictionary pk = new NSMutableDictionary();
		for (EOAttribute a : entity.primaryKeyAttributes()) {
			if (!entity._isClassProperty(a))
				return null;
			Object v = eo.storedValueForKey(a.name());
			if (v == null || v == NSKeyValueCoding.NullValue)
				return null;
			if (v instanceof Number && ((Number) v).longValue() == 0 && a.adaptorValueType() == EOAttribute.AdaptorNumberType)
				return null;
			pk.setObjectForKey(v, a.name());
		}
		return pk.count() == 0 ? null : pk;
	}

	private void _assignGlobalID(EOEnterpriseObject eo, EOEntity entity, NSDictionary pk) {
		EOGlobalID temp = _saveEc.globalIDForObject(eo);
		EOGlobalID perm = entity.globalIDForRow(pk);
		if (perm == null)
			throw new EOGeneralAdaptorException("No primary key for new " + entity.name() + ": " + pk);
		_newGIDs.put(temp, perm);
		_database._recordEntityNameForGlobalID(entity.name(), perm);
	}

	private synchronized NSArray _newPrimaryKeys(EOEntity rootEntity, int count) {
		if (_pkChannel == null) {
			_pkAdaptorContext = _database.adaptor().createAdaptorContext();
			_pkChannel = _pkAdaptorContext.createAdaptorChannel();
		}
		if (!_pkChannel.isOpen())
			_pkChannel.openChannel();
		// New keys come straight from the adaptor channel. The library's EODatabaseContext first
		// asks its delegate's databaseContextNewPrimaryKey for each new object, and generates a
		// key only when the delegate gives none.
		NSArray keys = _pkChannel.primaryKeysForNewRowsWithEntity(count, rootEntity);
		if (keys == null || keys.count() < count)
			throw new EOGeneralAdaptorException("Primary key generation failed for entity " + rootEntity.name() + " (" + count + " keys)");
		return keys;
	}

	/** The permanent global ID of an object (the new one for an object inserted in this save). */
	EOGlobalID _permanentGlobalID(EOEnterpriseObject eo) {
		EOEditingContext ec = eo.editingContext() != null ? eo.editingContext() : _saveEc;
		EOGlobalID gid = ec.globalIDForObject(eo);
		if (gid == null && ec != _saveEc)
			gid = _saveEc.globalIDForObject(eo);
		if (gid != null && gid.isTemporary()) {
			EOGlobalID perm = _newGIDs.get(gid);
			return perm != null ? perm : gid;
		}
		return gid;
	}

	/** The row the object should have: its attributes, its foreign keys from its to-one relationships. */
	NSMutableDictionary _rowForObject(EOEnterpriseObject eo, EOEntity entity, EOGlobalID gid, NSDictionary snapshot) {
		NSMutableDictionary row = new NSMutableDictionary();
		if (snapshot != null)
			row.addEntriesFromDictionary(snapshot);
		NSDictionary pk = entity.primaryKeyForGlobalID(gid);
		for (EOAttribute a : entity._columnAttributes()) {
			if (entity._isClassProperty(a)) {
				Object v = eo.storedValueForKey(a.name());
				row.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : v, a.name());
			}
		}
		if (pk != null)
			row.addEntriesFromDictionary(pk);
		for (EORelationship r : entity.relationships()) {
			if (r.isToMany() || r.isFlattened() || !entity._isClassProperty(r) || !r._isToOneToPrimaryKey())
				continue;
			Object dest = eo.storedValueForKey(r.name());
			EOGlobalID destGid = dest instanceof EOEnterpriseObject ? _permanentGlobalID((EOEnterpriseObject) dest) : null;
			if (dest != null && destGid == null)
				continue;
			if (destGid != null && destGid.isTemporary())
				throw new EOGeneralAdaptorException("The object of " + entity.name() + "." + r.name() + " is not saved (no permanent global ID)");
			NSDictionary destPk = destGid == null ? null : r.destinationEntity().primaryKeyForGlobalID(destGid);
			boolean fkIsClassProperty = false;
			for (EOJoin j : r.joins())
				if (entity._isClassProperty(j.sourceAttribute()))
					fkIsClassProperty = true;
			if (fkIsClassProperty) {
				// the relationship wins only when it points elsewhere than the row it was read from
				EOGlobalID snapshotGid = null;
				if (snapshot != null) {
					EOEntity dest2 = r.destinationEntity();
					NSArray<EOAttribute> pks = dest2.primaryKeyAttributes();
					Object[] values = new Object[pks.count()];
					boolean hasNull = false;
					for (EOJoin j : r.joins()) {
						Object v = snapshot.objectForKey(j.sourceAttribute().name());
						if (v == null || v == NSKeyValueCoding.NullValue)
							hasNull = true;
						else
							values[pks.indexOfObject(j.destinationAttribute())] = EOEntity._normalizeKeyValue(v);
					}
					snapshotGid = hasNull ? null : EOKeyGlobalID.globalIDWithEntityName(dest2.rootEntity().name(), values);
				}
				boolean relChanged = snapshot == null ? destGid != null : !(destGid == null ? snapshotGid == null : destGid.equals(snapshotGid));
				if (!relChanged)
					continue;
			}
			for (EOJoin j : r.joins()) {
				Object v = destPk == null ? null : destPk.objectForKey(j.destinationAttribute().name());
				row.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : v, j.sourceAttribute().name());
			}
		}
		return row;
	}

	static NSDictionary _rowDiffs(NSDictionary snapshot, NSDictionary row) {
		NSMutableDictionary diffs = new NSMutableDictionary();
		if (row == null)
			return diffs;
		for (Object k : row.allKeys()) {
			Object nv = row.objectForKey(k);
			Object ov = snapshot == null ? null : snapshot.objectForKey(k);
			if (!_valuesEqual(ov, nv))
				diffs.setObjectForKey(nv, k);
		}
		return diffs;
	}

	static boolean _valuesEqual(Object a, Object b) {
		if (a == NSKeyValueCoding.NullValue)
			a = null;
		if (b == NSKeyValueCoding.NullValue)
			b = null;
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof java.math.BigDecimal || b instanceof java.math.BigDecimal || a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float)
				return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date)
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		if (a instanceof com.brimemex.foundation.NSData && b instanceof com.brimemex.foundation.NSData)
			return java.util.Arrays.equals(((com.brimemex.foundation.NSData) a).bytes(), ((com.brimemex.foundation.NSData) b).bytes());
		return a.equals(b);
	}

	private EODatabaseOperation _dbOp(EOGlobalID gid, EOEnterpriseObject eo, EOEntity entity, int operator) {
		EODatabaseOperation op = _dbOps.get(gid);
		if (op == null) {
			op = new EODatabaseOperation(gid, eo, entity);
			op.setDatabaseOperator(operator);
			_dbOps.put(gid, op);
		}
		return op;
	}

	private NSDictionary _lockingQualifierRow(EOEntity entity, NSDictionary snapshot, EOGlobalID gid) {
		NSMutableDictionary row = new NSMutableDictionary();
		row.addEntriesFromDictionary(entity.primaryKeyForGlobalID(gid));
		if (snapshot != null)
			for (EOAttribute a : entity.attributesUsedForLocking()) {
				// large values, dates (the column may keep fewer fractional seconds than were
				// written) and floating point numbers are not compared
				if (row.objectForKey(a.name()) != null || a.adaptorValueType() == EOAttribute.AdaptorBytesType || a.adaptorValueType() == EOAttribute.AdaptorDateType || a.isDerived())
					continue;
				String cn = a.className();
				if (cn.equals("java.lang.Double") || cn.equals("java.lang.Float"))
					continue;
				Object v = snapshot.objectForKey(a.name());
				row.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : v, a.name());
			}
		return row;
	}

	private static EOQualifier _qualifierForRow(NSDictionary row) {
		NSMutableArray<EOQualifier> quals = new NSMutableArray<EOQualifier>();
		for (Object k : row.allKeys())
			quals.addObject(new EOKeyValueQualifier((String) k, EOQualifier.QualifierOperatorEqual, row.objectForKey(k)));
		return quals.count() == 1 ? quals.objectAtIndex(0) : new EOAndQualifier(quals);
	}

	public void recordChangesInEditingContext() {
		EOEditingContext ec = _saveEc;
		if (ec == null)
			return;
		List<EOEnterpriseObject> inserted = new ArrayList<EOEnterpriseObject>();
		List<EOEnterpriseObject> updated = new ArrayList<EOEnterpriseObject>();
		List<EOEnterpriseObject> deleted = new ArrayList<EOEnterpriseObject>();
		for (EOEnterpriseObject eo : ec.insertedObjects())
			if (ownsObject(eo))
				inserted.add(eo);
		for (EOEnterpriseObject eo : ec.updatedObjects())
			if (ownsObject(eo))
				updated.add(eo);
		for (EOEnterpriseObject eo : ec.deletedObjects())
			if (ownsObject(eo) && !ec.insertedObjects().containsObject(eo))
				deleted.add(eo);

		Map<EOGlobalID, NSMutableDictionary> newRows = new LinkedHashMap<EOGlobalID, NSMutableDictionary>();
		Map<EOGlobalID, EOEntity> entities = new HashMap<EOGlobalID, EOEntity>();
		Map<EOGlobalID, EOEnterpriseObject> objects = new HashMap<EOGlobalID, EOEnterpriseObject>();
		Set<EOGlobalID> insertedGids = new HashSet<EOGlobalID>();
		Set<EOGlobalID> deletedGids = new HashSet<EOGlobalID>();
		for (EOEnterpriseObject eo : inserted) {
			EOEntity entity = _entityForObject(eo);
			EOGlobalID gid = _permanentGlobalID(eo);
			newRows.put(gid, _rowForObject(eo, entity, gid, null));
			entities.put(gid, entity);
			objects.put(gid, eo);
			insertedGids.add(gid);
		}
		for (EOEnterpriseObject eo : updated) {
			EOEntity entity = _entityForGlobalID(ec.globalIDForObject(eo));
			EOGlobalID gid = ec.globalIDForObject(eo);
			NSDictionary snapshot = _lockingSnapshotForGlobalID(gid);
			if (snapshot == null)
				throw new EOGeneralAdaptorException("Cannot update " + gid + ": its row is not in the database");
			newRows.put(gid, _rowForObject(eo, entity, gid, snapshot));
			entities.put(gid, entity);
			objects.put(gid, eo);
		}
		for (EOEnterpriseObject eo : deleted) {
			EOGlobalID gid = ec.globalIDForObject(eo);
			if (gid == null || gid.isTemporary())
				continue;
			deletedGids.add(gid);
			entities.put(gid, _entityForGlobalID(gid));
			objects.put(gid, eo);
		}

		// foreign keys set through to-many relationships whose inverse is not a class property,
		// and the rows of many-to-many join tables
		List<EOAdaptorOperation> joinInserts = new ArrayList<EOAdaptorOperation>();
		List<EOAdaptorOperation> joinDeletes = new ArrayList<EOAdaptorOperation>();
		List<EOGlobalID> sources = new ArrayList<EOGlobalID>(newRows.keySet());
		sources.addAll(deletedGids);
		for (EOGlobalID gid : sources) {
			EOEntity entity = entities.get(gid);
			EOEnterpriseObject eo = objects.get(gid);
			boolean isDeleted = deletedGids.contains(gid);
			NSDictionary sourceRow = isDeleted ? _lockingSnapshotForGlobalID(gid) : newRows.get(gid);
			for (EORelationship r : entity.relationships()) {
				if (!r.isToMany() || !entity._isClassProperty(r))
					continue;
				boolean isNew = insertedGids.contains(gid);
				NSArray snapshotGids = isNew ? NSArray.EmptyArray : _database.snapshotForSourceGlobalID(gid, r.name());
				NSArray current = null;
				if (!isDeleted) {
					Object value = eo.storedValueForKey(r.name());
					if (value instanceof EOFaulting && ((EOFaulting) value).isFault())
						continue;
					current = value instanceof NSArray ? (NSArray) value : NSArray.EmptyArray;
				}
				List<EOGlobalID> currentGids = new ArrayList<EOGlobalID>();
				if (current != null)
					for (int i = 0; i < current.count(); i++) {
						EOGlobalID g = _permanentGlobalID((EOEnterpriseObject) current.objectAtIndex(i));
						if (g != null)
							currentGids.add(g);
					}
				if (!isDeleted)
					_toManySnapshotsToRecord.add(new Object[] { gid, r.name(), currentGids });
				// no snapshot of a to-many set without being fetched: its members as last saved are the editing context's
				if (snapshotGids == null && !isDeleted)
					snapshotGids = _committedGlobalIDs(ec, eo, r.name());
				if (r.isFlattened()) {
					_recordJoinTableChanges(r, gid, sourceRow, snapshotGids, currentGids, isDeleted, joinInserts, joinDeletes);
				} else if (!isDeleted) {
					EORelationship inverse = r.inverseRelationship();
					// with the inverse a class property, only the members whose inverse is unset take the key
					boolean inverseKept = inverse != null && inverse.entity()._isClassProperty(inverse);
					// set the destination's foreign key from the source row
					for (EOGlobalID dg : currentGids) {
						NSMutableDictionary destRow = newRows.get(dg);
						if (deletedGids.contains(dg))
							continue;
						if (inverseKept) {
							EOEnterpriseObject dest = objects.containsKey(dg) ? objects.get(dg) : ec.objectForGlobalID(dg);
							if (dest == null || dest.storedValueForKey(inverse.name()) != null)
								continue;
						}
						if (destRow == null) {
							NSDictionary destSnapshot = _lockingSnapshotForGlobalID(dg);
							if (destSnapshot == null)
								continue;
							destRow = new NSMutableDictionary(destSnapshot);
							newRows.put(dg, destRow);
							entities.put(dg, _entityForGlobalID(dg));
							objects.put(dg, ec.objectForGlobalID(dg));
						}
						for (EOJoin j : r.joins())
							destRow.setObjectForKey(sourceRow.objectForKey(j.sourceAttribute().name()), j.destinationAttribute().name());
					}
					if (snapshotGids != null && !inverseKept)
						for (int i = 0; i < snapshotGids.count(); i++) {
							EOGlobalID dg = (EOGlobalID) snapshotGids.objectAtIndex(i);
							if (currentGids.contains(dg) || deletedGids.contains(dg))
								continue;
							NSMutableDictionary destRow = newRows.get(dg);
							if (destRow == null) {
								NSDictionary destSnapshot = _lockingSnapshotForGlobalID(dg);
								if (destSnapshot == null)
									continue;
								destRow = new NSMutableDictionary(destSnapshot);
								newRows.put(dg, destRow);
								entities.put(dg, _entityForGlobalID(dg));
								objects.put(dg, ec.objectForGlobalID(dg));
							}
							for (EOJoin j : r.joins())
								destRow.setObjectForKey(NSKeyValueCoding.NullValue, j.destinationAttribute().name());
						}
				}
			}
		}

		// inserts in foreign key order, then updates, join table changes, and deletes in reverse order
		List<EOGlobalID> insertOrder = _orderByDependencies(new ArrayList<EOGlobalID>(insertedGids), newRows, entities, insertedGids);
		List<EOAdaptorOperation> deferredFkUpdates = new ArrayList<EOAdaptorOperation>();
		Set<EOGlobalID> done = new HashSet<EOGlobalID>();
		for (EOGlobalID gid : insertOrder) {
			EOEntity entity = entities.get(gid);
			NSMutableDictionary row = newRows.get(gid);
			EODatabaseOperation dbOp = _dbOp(gid, objects.get(gid), entity, EODatabaseOperation.DatabaseInsertOperator);
			dbOp.setNewRow(row);
			NSMutableDictionary insertRow = new NSMutableDictionary(row);
			NSMutableDictionary later = new NSMutableDictionary();
			for (EORelationship r : entity.relationships()) {
				if (r.isToMany() || r.isFlattened() || !r._isToOneToPrimaryKey())
					continue;
				EOGlobalID dg = _gidForForeignKey(r, row);
				if (dg != null && insertedGids.contains(dg) && !done.contains(dg) && !dg.equals(gid))
					for (EOJoin j : r.joins()) {
						later.setObjectForKey(row.objectForKey(j.sourceAttribute().name()), j.sourceAttribute().name());
						insertRow.removeObjectForKey(j.sourceAttribute().name());
					}
			}
			_strip(insertRow, entity);
			EOAdaptorOperation op = new EOAdaptorOperation(entity);
			op.setAdaptorOperator(EOAdaptorOperation.AdaptorInsertOperator);
			op.setChangedValues(insertRow);
			_addOp(op, dbOp);
			if (later.count() > 0) {
				EOAdaptorOperation up = new EOAdaptorOperation(entity);
				up.setAdaptorOperator(EOAdaptorOperation.AdaptorUpdateOperator);
				up.setChangedValues(later);
				up.setQualifier(_qualifierForRow(entity.primaryKeyForGlobalID(gid)));
				deferredFkUpdates.add(up);
				_dbOpForAdaptorOp.put(up, dbOp);
			}
			done.add(gid);
		}
		for (EOAdaptorOperation up : deferredFkUpdates)
			_addOp(up, _dbOpForAdaptorOp.get(up));
		for (Map.Entry<EOGlobalID, NSMutableDictionary> e : newRows.entrySet()) {
			EOGlobalID gid = e.getKey();
			if (insertedGids.contains(gid))
				continue;
			EOEntity entity = entities.get(gid);
			NSDictionary snapshot = _lockingSnapshotForGlobalID(gid);
			NSMutableDictionary diffs = new NSMutableDictionary(_rowDiffs(snapshot, e.getValue()));
			for (EOAttribute a : entity.attributes())
				if (a._isNonUpdateable())
					diffs.removeObjectForKey(a.name());
			for (Object k : diffs.allKeys())
				if (entity.attributeNamed((String) k) == null || entity.attributeNamed((String) k).columnName() == null)
					diffs.removeObjectForKey(k);
			EODatabaseOperation dbOp = _dbOp(gid, objects.get(gid), entity, EODatabaseOperation.DatabaseUpdateOperator);
			dbOp.setDBSnapshot(snapshot);
			dbOp.setNewRow(e.getValue());
			if (diffs.count() == 0)
				continue;
			EOAdaptorOperation op = new EOAdaptorOperation(entity);
			op.setAdaptorOperator(EOAdaptorOperation.AdaptorUpdateOperator);
			op.setChangedValues(diffs);
			op.setQualifier(_qualifierForRow(_lockingQualifierRow(entity, snapshot, gid)));
			_addOp(op, dbOp);
		}
		// both sides of a many-to-many may report the same join row
		Set<String> joinRows = new HashSet<String>();
		for (EOAdaptorOperation op : joinInserts)
			if (joinRows.add("I" + _joinRowKey(op.entity(), op.changedValues())))
				_addOp(op, null);
		for (EOAdaptorOperation op : joinDeletes) {
			if (!joinRows.add("D" + op.entity().name() + op.qualifier()))
				continue;
			_addOp(op, null);
			_multiRowOps.add(op);
		}
		List<EOGlobalID> deleteOrder = _orderByDependencies(new ArrayList<EOGlobalID>(deletedGids), null, entities, deletedGids);
		java.util.Collections.reverse(deleteOrder);
		for (EOGlobalID gid : deleteOrder) {
			EOEntity entity = entities.get(gid);
			NSDictionary snapshot = _database._lockingSnapshotForGlobalID(gid);
			EODatabaseOperation dbOp = _dbOp(gid, objects.get(gid), entity, EODatabaseOperation.DatabaseDeleteOperator);
			dbOp.setDBSnapshot(snapshot);
			EOAdaptorOperation op = new EOAdaptorOperation(entity);
			op.setAdaptorOperator(EOAdaptorOperation.AdaptorDeleteOperator);
			op.setQualifier(_qualifierForRow(_lockingQualifierRow(entity, snapshot, gid)));
			_addOp(op, dbOp);
		}
	}

	private static String _joinRowKey(EOEntity entity, NSDictionary row) {
		java.util.TreeMap<String, String> sorted = new java.util.TreeMap<String, String>();
		for (Object k : row.allKeys())
			sorted.put(k.toString(), String.valueOf(EOEntity._normalizeKeyValue(row.objectForKey(k))));
		return entity.name() + sorted;
	}

	private void _addOp(EOAdaptorOperation op, EODatabaseOperation dbOp) {
		_orderedOps.add(op);
		if (dbOp != null) {
			_dbOpForAdaptorOp.put(op, dbOp);
			dbOp.addAdaptorOperation(op);
		}
	}

	/** Keeps only the keys that are columns of the entity. */
	private static void _strip(NSMutableDictionary row, EOEntity entity) {
		for (Object k : row.allKeys()) {
			EOAttribute a = entity.attributeNamed((String) k);
			if (a == null || a.isDerived() || a.isFlattened() || a.columnName() == null)
				row.removeObjectForKey(k);
		}
	}

	private EOGlobalID _gidForForeignKey(EORelationship r, NSDictionary row) {
		EOEntity dest = r.destinationEntity();
		NSArray<EOAttribute> pks = dest.primaryKeyAttributes();
		Object[] values = new Object[pks.count()];
		for (EOJoin j : r.joins()) {
			Object v = row.objectForKey(j.sourceAttribute().name());
			if (v == null || v == NSKeyValueCoding.NullValue)
				return null;
			values[pks.indexOfObject(j.destinationAttribute())] = EOEntity._normalizeKeyValue(v);
		}
		return EOKeyGlobalID.globalIDWithEntityName(dest.rootEntity().name(), values);
	}

	/** Orders global IDs so that a row comes after the rows (of the same set) its foreign keys name. */
	private List<EOGlobalID> _orderByDependencies(List<EOGlobalID> gids, Map<EOGlobalID, NSMutableDictionary> rows, Map<EOGlobalID, EOEntity> entities, Set<EOGlobalID> set) {
		Map<EOGlobalID, Set<EOGlobalID>> deps = new HashMap<EOGlobalID, Set<EOGlobalID>>();
		for (EOGlobalID gid : gids) {
			Set<EOGlobalID> d = new HashSet<EOGlobalID>();
			EOEntity entity = entities.get(gid);
			NSDictionary row = rows != null ? rows.get(gid) : _database.snapshotForGlobalID(gid);
			if (row != null)
				for (EORelationship r : entity.relationships()) {
					if (r.isToMany() || r.isFlattened() || !r._isToOneToPrimaryKey())
						continue;
					EOGlobalID dg = _gidForForeignKey(r, row);
					if (dg != null && set.contains(dg) && !dg.equals(gid))
						d.add(dg);
				}
			deps.put(gid, d);
		}
		List<EOGlobalID> out = new ArrayList<EOGlobalID>();
		Set<EOGlobalID> placed = new HashSet<EOGlobalID>();
		Set<EOGlobalID> visiting = new HashSet<EOGlobalID>();
		for (EOGlobalID gid : gids)
			_visit(gid, deps, placed, visiting, out);
		return out;
	}

	private static void _visit(EOGlobalID gid, Map<EOGlobalID, Set<EOGlobalID>> deps, Set<EOGlobalID> placed, Set<EOGlobalID> visiting, List<EOGlobalID> out) {
		if (placed.contains(gid) || visiting.contains(gid))
			return;
		visiting.add(gid);
		for (EOGlobalID d : deps.get(gid))
			if (deps.containsKey(d))
				_visit(d, deps, placed, visiting, out);
		visiting.remove(gid);
		placed.add(gid);
		out.add(gid);
	}

	/** The global IDs of a to-many's members in the editing context's committed snapshot of eo (a fault there is fetched). */
	private NSArray _committedGlobalIDs(EOEditingContext ec, EOEnterpriseObject eo, String key) {
		NSDictionary committed = ec.committedSnapshotForObject(eo);
		Object before = committed == null ? null : committed.objectForKey(key);
		NSMutableArray<EOGlobalID> gids = new NSMutableArray<EOGlobalID>();
		if (before instanceof NSArray)
			for (Object o : (NSArray<?>) before) {
				EOGlobalID g = _permanentGlobalID((EOEnterpriseObject) o);
				if (g != null)
					gids.addObject(g);
			}
		return gids;
	}

	private void _recordJoinTableChanges(EORelationship r, EOGlobalID gid, NSDictionary sourceRow, NSArray snapshotGids, List<EOGlobalID> currentGids, boolean isDeleted, List<EOAdaptorOperation> inserts, List<EOAdaptorOperation> deletes) {
		NSArray<EORelationship> comps = r.componentRelationships();
		if (comps.count() != 2 || sourceRow == null)
			return;
		EORelationship toJoin = comps.objectAtIndex(0);
		EORelationship toDest = comps.objectAtIndex(1);
		EOEntity joinEntity = toJoin.destinationEntity();
		NSMutableDictionary sourcePart = new NSMutableDictionary();
		for (EOJoin j : toJoin.joins())
			sourcePart.setObjectForKey(sourceRow.objectForKey(j.sourceAttribute().name()), j.destinationAttribute().name());
		if (isDeleted) {
			EOAdaptorOperation op = new EOAdaptorOperation(joinEntity);
			op.setAdaptorOperator(EOAdaptorOperation.AdaptorDeleteOperator);
			op.setQualifier(_qualifierForRow(sourcePart));
			deletes.add(op);
			return;
		}
		if (snapshotGids == null)
			return;
		List<EOGlobalID> before = new ArrayList<EOGlobalID>();
		for (int i = 0; i < snapshotGids.count(); i++)
			before.add((EOGlobalID) snapshotGids.objectAtIndex(i));
		for (EOGlobalID dg : currentGids) {
			if (before.contains(dg) || !(dg instanceof EOKeyGlobalID))
				continue;
			NSMutableDictionary row = new NSMutableDictionary(sourcePart);
			NSDictionary destPk = toDest.destinationEntity().primaryKeyForGlobalID(dg);
			for (EOJoin j : toDest.joins())
				row.setObjectForKey(destPk.objectForKey(j.destinationAttribute().name()), j.sourceAttribute().name());
			EOAdaptorOperation op = new EOAdaptorOperation(joinEntity);
			op.setAdaptorOperator(EOAdaptorOperation.AdaptorInsertOperator);
			op.setChangedValues(row);
			inserts.add(op);
		}
		for (EOGlobalID dg : before) {
			if (currentGids.contains(dg) || !(dg instanceof EOKeyGlobalID))
				continue;
			NSMutableDictionary row = new NSMutableDictionary(sourcePart);
			NSDictionary destPk = toDest.destinationEntity().primaryKeyForGlobalID(dg);
			for (EOJoin j : toDest.joins())
				row.setObjectForKey(destPk.objectForKey(j.destinationAttribute().name()), j.sourceAttribute().name());
			EOAdaptorOperation op = new EOAdaptorOperation(joinEntity);
			op.setAdaptorOperator(EOAdaptorOperation.AdaptorDeleteOperator);
			op.setQualifier(_qualifierForRow(row));
			deletes.add(op);
		}
	}

	public void performChanges() {
		if (_orderedOps.isEmpty())
			return;
		EOAdaptorChannel channel = _adaptorChannel();
		_adaptorContext.beginTransaction();
		for (EOAdaptorOperation op : _orderedOps) {
			try {
				if (_multiRowOps.contains(op))
					channel.deleteRowsDescribedByQualifier(op.qualifier(), op.entity());
				else
					channel.performAdaptorOperation(op);
			} catch (EOGeneralAdaptorException e) {
				NSMutableDictionary info = e.userInfo() == null ? new NSMutableDictionary() : new NSMutableDictionary(e.userInfo());
				info.setObjectForKey(op, EOGeneralAdaptorException.FailedAdaptorOperationKey);
				EODatabaseOperation dbOp = _dbOpForAdaptorOp.get(op);
				if (dbOp != null)
					info.setObjectForKey(dbOp, EOGeneralAdaptorException.FailedDatabaseOperationKey);
				_logger.warn("Save failed at " + op + ": " + e.getMessage());
				throw new EOGeneralAdaptorException(e.getMessage(), info, e.getCause() != null ? e.getCause() : e);
			}
		}
	}

	public void commitChanges() {
		if (!_orderedOps.isEmpty())
			_adaptorContext.commitTransaction();
		// the rows written are the new snapshots
		for (EODatabaseOperation dbOp : _dbOps.values()) {
			EOGlobalID gid = dbOp.globalID();
			if (dbOp.databaseOperator() == EODatabaseOperation.DatabaseDeleteOperator) {
				_database.forgetSnapshotForGlobalID(gid);
				continue;
			}
			NSDictionary row = dbOp.newRow();
			if (row == null)
				continue;
			NSMutableDictionary snapshot = new NSMutableDictionary();
			for (EOAttribute a : dbOp.entity().attributesToFetch()) {
				Object v = row.objectForKey(a.name());
				snapshot.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : v, a.name());
			}
			_database.recordSnapshotForGlobalID(snapshot, gid);
			_database._recordEntityNameForGlobalID(dbOp.entity().name(), gid);
			// the objects' primary key and foreign key class properties follow the rows written
			EOEnterpriseObject eo = dbOp.object();
			if (eo != null)
				for (EOAttribute a : dbOp.entity()._classAttributes()) {
					Object v = snapshot.objectForKey(a.name());
					if (v == NSKeyValueCoding.NullValue)
						v = null;
					Object current = eo.storedValueForKey(a.name());
					if (!_valuesEqual(current, v) && (dbOp.entity().primaryKeyAttributes().containsObject(a) || _isForeignKeyAttribute(dbOp.entity(), a)))
						eo.takeStoredValueForKey(v, a.name());
				}
		}
		for (Object[] t : _toManySnapshotsToRecord) {
			@SuppressWarnings("unchecked")
			List<EOGlobalID> gids = (List<EOGlobalID>) t[2];
			NSMutableArray<EOGlobalID> arr = new NSMutableArray<EOGlobalID>();
			for (EOGlobalID g : gids)
				arr.addObject(g);
			EOGlobalID source = (EOGlobalID) t[0];
			_database.recordSnapshotForSourceGlobalID(arr, source, (String) t[1]);
		}
		_saveEc = null;
		_orderedOps = new ArrayList<EOAdaptorOperation>();
		_toManySnapshotsToRecord = new ArrayList<Object[]>();
	}

	private static boolean _isForeignKeyAttribute(EOEntity entity, EOAttribute a) {
		for (EORelationship r : entity.relationships())
			if (!r.isToMany() && !r.isFlattened() && r.sourceAttributes().containsObject(a))
				return true;
		return false;
	}

	public void rollbackChanges() {
		try {
			if (_adaptorContext.hasOpenTransaction())
				_adaptorContext.rollbackTransaction();
		} finally {
			_saveEc = null;
			_orderedOps = new ArrayList<EOAdaptorOperation>();
			_toManySnapshotsToRecord = new ArrayList<Object[]>();
			for (EOGlobalID perm : _newGIDs.values())
				_database.forgetSnapshotForGlobalID(perm);
		}
	}

	/** Forgets the snapshot of the object with the global ID, so that it is read again. */
	public void forgetSnapshotForGlobalID(EOGlobalID gid) {
		_database.forgetSnapshotForGlobalID(gid);
	}

	public void forgetSnapshotsForGlobalIDs(NSArray gids) {
		_database.forgetSnapshotsForGlobalIDs(gids);
	}

	public NSDictionary snapshotForGlobalID(EOGlobalID gid) {
		return _database.snapshotForGlobalID(gid);
	}

	/** The state of the current (or last) save: "databaseOperations" (NSArray of EODatabaseOperation). */
	public NSDictionary _databaseContextState() {
		NSMutableDictionary d = new NSMutableDictionary();
		d.setObjectForKey(new NSArray<EODatabaseOperation>(new ArrayList<EODatabaseOperation>(_dbOps.values()).toArray(new EODatabaseOperation[0])), "databaseOperations");
		return d;
	}

	/** The database operations of the current (or last) save, by global ID. */
	NSDictionary _dbOperationsByGlobalID() {
		NSMutableDictionary d = new NSMutableDictionary();
		for (Map.Entry<EOGlobalID, EODatabaseOperation> e : _dbOps.entrySet())
			d.setObjectForKey(e.getValue(), e.getKey());
		return d;
	}

	public String toString() {
		return "<EODatabaseContext " + _database.models() + ">";
	}
}
