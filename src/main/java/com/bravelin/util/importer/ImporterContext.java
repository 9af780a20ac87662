package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Per-import state shared across rows: two editing contexts, a record cache, the base-object
 * caches and per-row flags.
 */
public class ImporterContext {

	protected static Logger _logger = LoggerUtils.getLogger(ImporterContext.class);

	private EOEditingContext _changesEc;
	private EOEditingContext _cacheEc;	
	private NSDictionary _entityFilter;
	/**
	 * Blanks are ignored and objects are treated as new unless a caller says otherwise.
	 */
	private boolean _ignoreBlanks = true;
	private boolean _isNewObject = true;	// Default is true
	private boolean _colWasIgnored = false;
	
	/**
	 * <p>Default is true.</p>
	 */

	private boolean _errIfRelationshipNotFound = true;

	/**
	 * <p>
	 * Place to store already-initialized objects between iterations of the importer, for speed (e.g. results of
	 * relationship fetches).
	 * </p>
	 */

	private NSMutableDictionary _cache;
	
	// ----- baseObject caching -----
	
	/**
	 * <p>
	 * Caches base objects by sync-value. 
	 * </p>
	 */

	private NSMutableDictionary _baseObjectCache;
	
	private String _baseObjectEntityName;

	/**
	 * Newly created objects that have not yet been saved.
	 */
	
	private NSMutableDictionary _newUnsavedBaseObjectsCache;

	// ----- Update Base Object Cache -----
	
	// Moves new unsaved objects into the base-object cache as instances local to cacheEc,
	// removing them from "_newUnsavedBaseObjectsCache".

	public void updateBaseObjectCacheWithInstancesOfNewObjectsLocalToCacheEc() {
		// allKeys() is a snapshot, so removing entries inside the loop does not disturb the
		// iteration.
		NSArray newObjectKeys = _newUnsavedBaseObjectsCache.allKeys();
		EOEditingContext cacheEc = cacheEc();
		for (Enumeration objEnum = newObjectKeys.objectEnumerator(); objEnum.hasMoreElements();) {
			Object key = objEnum.nextElement();
			EOEnterpriseObject baseObject = (EOEnterpriseObject) _newUnsavedBaseObjectsCache.objectForKey(key);
			EOEnterpriseObject localObject = MDSUtils.localInstanceOfObject(cacheEc, baseObject);
			// Every moved object must be registered in cacheEc. One with no editing context aborts
			// the update, leaving the remaining new objects unmoved.
			if (localObject.editingContext() == null) {
				throw new RuntimeException("INTERNAL ERROR: Attempt to get instance local to cachEc of object " + baseObject + " while updating base-object cache resulted in an object with no editing context.");
			}
			setBaseObjectForKey(localObject, key);
			_newUnsavedBaseObjectsCache.removeObjectForKey(key);
		}
	}
	
	// ----- current base object -----

	private NSKeyValueCodingAdditions _currentBaseObject;

	public NSKeyValueCodingAdditions currentBaseObject() {
		return _currentBaseObject;
	}
	
	public void setCurrentBaseObject(NSKeyValueCodingAdditions object) {
		_currentBaseObject = object;
	}

	/**
	 * <p>Convenience method.</p>
	 */
	
	public Object currentSyncValue() {
		return syncValueForBaseObject(currentBaseObject());
	}

	/**
	 * <p>Returns syncValue for base object with sync attribute accessed via sync attribute's AttributeAccessor.</p>
	 */
	
	public Object syncValueForBaseObject(NSKeyValueCodingAdditions baseObject) {
		// Without a sync attribute (an import that syncs on no column) there is no sync value. A
		// replaced accessor changes how the sync value is read.
		ImporterAttribute attr = syncAttribute();
		if (attr == null) { return null; }
		ImporterAttribute.AttributeAccessor accessor = attr.attributeAccessor();
		return accessor.attributeFromBaseObject(baseObject);
	}
	
	// ----- sync attribute -----
	
	private ImporterAttribute _syncAttribute;
	
	public void setSyncAttribute(ImporterAttribute syncAttribute) {
		_syncAttribute = syncAttribute;
	}
	
	public ImporterAttribute syncAttribute() {
		return _syncAttribute;
	}
	
	// ----- EO Entity name -----

	public String baseObjectEntityName() {
		return _baseObjectEntityName;
	}
	
	public void setBaseObjectEntityName(String value) {
		_baseObjectEntityName = value;
	}

	// ----- Base object cache-related -----
	
	public NSMutableDictionary baseObjectCache() {
		return _baseObjectCache;
	}
	
	public void setBaseObjectCache(NSMutableDictionary cache) {
		_baseObjectCache = cache;
	}
	
	/**
	 * Lookup and store both pass the key through EOCache.cacheKey, so callers hand in the raw sync
	 * value.
	 */
	public Object baseObjectForKey(Object key) {
		return _baseObjectCache.objectForKey(EOCache.cacheKey(key));
	}

	public void setBaseObjectForKey(Object obj, Object key) {
		_baseObjectCache.setObjectForKey(obj, EOCache.cacheKey(key));
	}

	public void removeBaseObjectForKey(Object key) {
		_baseObjectCache.removeObjectForKey(EOCache.cacheKey(key));
	}

	public NSMutableDictionary newUnsavedBaseObjectsCache() {
		return _newUnsavedBaseObjectsCache;
	}
	
	public void setNewUnsavedBaseObjectsCache(NSMutableDictionary cache) {
		_newUnsavedBaseObjectsCache = cache;
	}
	
	public Object newUnsavedBaseObjectForKey(Object key) {
		return _newUnsavedBaseObjectsCache.objectForKey(EOCache.cacheKey(key));
	}

	public void setNewUnsavedBaseObjectForKey(Object obj, Object key) {
		// Only enterprise objects already in changesEc are accepted. Anything else throws before
		// the cache is touched.
		EOEditingContext ec = ((EOEnterpriseObject) obj).editingContext();
		if (ec == null) {
			throw new RuntimeException("INTERNAL ERROR: New unsaved object '" + obj + "' has no editing context.");
		}
		else if (ec != changesEc()) {
			throw new RuntimeException("INTERNAL ERROR: New unsaved object '" + obj + "' does not belong to changesEc (ec = " + ec + ")");
		}
		_newUnsavedBaseObjectsCache.setObjectForKey(obj, EOCache.cacheKey(key));
	}

	public void removeNewUnsavedBaseObjectForKey(Object key) {
		_newUnsavedBaseObjectsCache.removeObjectForKey(EOCache.cacheKey(key));
	}

	// -----

	public void setErrIfRelationshipNotFound(boolean value) {
		_errIfRelationshipNotFound = value;
	}

	public boolean errIfRelationshipNotFound() {
		return _errIfRelationshipNotFound;
	}
	
	public void setColWasIgnored(boolean value) {
		_colWasIgnored = value;
	}

	public boolean colWasIgnored() {
		return _colWasIgnored;
	}

	public void setIsNewObject(boolean value) {
		_isNewObject = value;
	}

	public boolean isNewObject() {
		return _isNewObject;
	}

	public void setIgnoreBlanks(boolean ignore) {
		_ignoreBlanks = ignore;
	}

	public boolean ignoreBlanks() {
		return _ignoreBlanks;
	}

	public void setEntityFilter(final NSDictionary entityFilter) {
		_entityFilter = entityFilter;
	}

	public NSDictionary entityFilter() {
		return _entityFilter;
	}

	/**
	 * Editing context used to pick up object changes before saving.
	 * 
	 * @see Importer 
	 */

	public EOEditingContext changesEc() {
		return _changesEc;
	}
	
	public void setChangesEc(EOEditingContext ec) {
		_changesEc = ec;
	}

	/**
	 * Editing context used to hold records from previous parses that may need to be referenced by this parse.
	 * 
	 * @see Importer 
	 */

	public EOEditingContext cacheEc() {
		return _cacheEc;
	}

	public void setCacheEc(EOEditingContext ec) {
		_cacheEc = ec;
	}

	/**
	 * <p>
	 * Storage for values cached while processing rows. Throws IllegalStateException if no cache has been set.
	 * </p>
	 */
	
	public NSMutableDictionary recordCache() {
		// Throws rather than returning null, so callers cannot silently run without a cache.
		if (_cache == null) {
			throw new IllegalStateException("INTERNAL ERROR: Attempt to access null object cache.");
		}
		return _cache;
	}

	protected void setRecordCache(NSMutableDictionary cache) {
		_cache = cache;
	}
	
	/**
	 * <p>
	 * Place to store raw column data for the current row.
	 * </p>
	 */

	private NSMutableDictionary _rawColumnData;
	
	public void setRawColumnData(NSMutableDictionary rawColumnData) {
		_rawColumnData = rawColumnData;
	}

	public NSMutableDictionary rawColumnData() {
		// Throws when no raw data was set for the current row rather than returning null.
		if (_rawColumnData == null) {
			throw new IllegalStateException("INTERNAL ERROR: Attempt to access null rawRowDict.");
		}
		return _rawColumnData;
	}
	
	public void cacheRecordObject(Object object, Object key) {
		// NSDictionary cannot hold null, so null is stored as NullValue. A lookup then returns
		// NullValue for a cached null and null for a key never cached.
		recordCache().setObjectForKey(object == null ? NSKeyValueCoding.NullValue : object, key);
	}

	public Object recordCacheObjectForKey(Object key) {
		return recordCache().objectForKey(key);
	}
}
