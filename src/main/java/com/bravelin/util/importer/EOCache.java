/*
 * Builds and keeps lookup dictionaries of an entity's objects or raw rows, so a long import can
 * resolve values without fetching again for every row. Each request names an entity, an attribute
 * accessor and a filter. The first request for a given combination fetches the rows, either
 * through a fetch specification on the held editing context or through the accessor's own SQL on
 * an adaptor channel, and has ImporterUtils fill a new dictionary with them. Later requests get
 * that same mutable dictionary back. Callers look entries up with keys normalized by cacheKey.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * <p>A caching object. For performance purposes this class can be used to
 * create cache objects which contain objects or joins of objects which
 * have been or will be used a lot over the course of a long-running
 * process. This is to avoid creating a fatty editing context with every
 * conceivable object in it the process could ever use, while at the same
 * time not running repeated fetches thus slowing the process down.</p>
 */
public class EOCache {

  private static Logger _logger = LoggerUtils.getLogger(EOCache.class);

  /**
   * Maps each entity name, with the key paths of its accessor and its filter, to its cache, so
   * calls that index or filter the same entity differently get caches of their own.
   */
  private NSMutableDictionary _entityCaches = new NSMutableDictionary();

  /**
   * Every fetch runs in this editing context, which is locked while a cache is built, so objects
   * fetched as full objects belong to it.
   */
  private EOEditingContext _ec;

  public EOCache(EOEditingContext ec)
  {
    _ec = ec;
  }

  public EOEditingContext editingContext()
  {
    return _ec;
  }

  /**
   * Narrows the context's entity filter to the target entity's attributes and indexes that entity
   * by the relationship's target attribute path, so relationships whose entity, key paths and
   * narrowed filter compare equal share one cache.
   */
  public NSMutableDictionary objectCacheForRelationship(ImporterContext context,ImporterRelationship rel)
  throws ImporterException
  {
    _logger.debug("Getting object cache for relationship '" + rel.name + "' (" + rel.relationshipName + ")...");

    NSMutableDictionary bindings = context.entityFilter().mutableClone();
    NSDictionary entitySafeBindings = ImporterUtils.attributeDictionaryFilteredForEntityNamed(bindings, rel.targetEntityName);
    NSMutableDictionary cachedObjects = objectCacheForEntityNameIndexedByAttributeAccessor(context,rel.targetEntityName,
                                                                                           new ImporterAttribute.KeyPathAttributeAccessor(rel.targetAttributeName),
                                                                                           entitySafeBindings);
    _logger.debug("Returning cache of " + cachedObjects.allKeys().count() + " objects...");
    _logger.debug("Cache keys: " + cachedObjects.allKeys());
    
    return cachedObjects;
  }

  /**
   * Used as the raw-row key paths when the accessor names none.
   */
  private static NSArray _emptyArray = new NSArray();

  /**
   * With full objects the fetch gets no raw-row key paths, so the cache holds enterprise objects
   * rather than row dictionaries.
   */
  public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessorUsingFullObjects(ImporterContext context,String entityName,
                                                                                                ImporterAttribute.AttributeAccessor accessor,NSDictionary entityFilter)
  throws ImporterException
  {
    return objectCacheForEntityNameIndexedByAttributeAccessor(context,entityName,accessor,entityFilter,true);
  }
  
  /**
   * Defaults to raw rows, which are fetched with only the accessor's key paths and the primary
   * key.
   */
  public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessor(ImporterContext context,String entityName,
                                                                                ImporterAttribute.AttributeAccessor accessor,NSDictionary entityFilter)
  throws ImporterException
  {
    return objectCacheForEntityNameIndexedByAttributeAccessor(context,entityName,accessor,entityFilter,false);
  }

  public NSMutableDictionary objectCacheForEntityNameIndexedByAttributeAccessor(ImporterContext context,String entityName,
                                                                                ImporterAttribute.AttributeAccessor accessor,NSDictionary entityFilter,boolean useFullObjects)
  throws ImporterException
  {
    // A List compares element by element, so equal entity names, equal key-path arrays and equal
    // filter dictionaries find the same cache, and null elements are allowed.
    Object cacheKey = Arrays.asList(entityName, accessor.keyPathsToFetch(), entityFilter);
    NSMutableDictionary cache = (NSMutableDictionary)_entityCaches.objectForKey(cacheKey);

    _ec.lock();
    
    try {

      if (cache == null) {

        // The cache is registered only after it has been filled. If filling it fails, later calls
        // fetch again.
        cache = new NSMutableDictionary();

        EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);

        NSArray objects;
        String sqlQuery;
        
        // An accessor that supplies SQL bypasses the qualifier and the entity filter entirely, and
        // its query alone decides which rows are cached.
        if ((sqlQuery = accessor.sqlQueryForRawRows()) == null) {

          EOQualifier fetchQual = ImporterUtils.fetchQualifierForFilterAndEntityNamed(entityFilter,entityName);
          EOFetchSpecification fetchSpec = new EOFetchSpecification(entityName,fetchQual,null);
          // Refetched objects already registered in the editing context are updated from the
          // database rather than kept stale.
          fetchSpec.setRefreshesRefetchedObjects(true);

          if (!useFullObjects) {
            NSArray keyPaths = accessor.keyPathsToFetch();
            if (keyPaths == null) {
              keyPaths = _emptyArray;
            } else {
              // Adding the primary key lets a cached raw row be turned back into an object. For
              // example, key paths ("code") on an entity whose key is "id" become ("code", "id"),
              // with no duplicate if "id" was already listed.
              keyPaths = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(keyPaths,entity.primaryKeyAttributeNames());
            }
            _logger.info("Attributes to fetch: " + keyPaths);
            fetchSpec.setRawRowKeyPaths(keyPaths);
          }

          objects = _ec.objectsWithFetchSpecification(fetchSpec);

        } else {

          _logger.info("Using sql query to fetch object cache: " + sqlQuery);
          // The root object store must be a coordinator, otherwise the cast throws
          // ClassCastException.
          EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator)_ec.rootObjectStore();
          NSMutableArray resultObjects = null;
          EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForObjectStoreCoordinatorAndModel(osc,entity.model());
          try {
            MDSDatabaseUtils.databaseContextForAdaptorChannel(osc,channel);
            resultObjects = new NSMutableArray();
            channel.evaluateExpression(MDSDatabaseUtils.expressionFactory(osc,entity.model().name()).expressionForString(sqlQuery));
            NSMutableDictionary row;
            while ((row = channel.fetchRow()) != null) {
              // Each database row is reshaped by the accessor before it is cached, so SQL results
              // and fetched rows reach the filler in the form the accessor expects.
              resultObjects.addObject(accessor.rawRowFromQueryResult(row));
            }
          } finally {
            // The fetch is cancelled in the finally block, so the channel is closed even when
            // evaluating the SQL or converting a row throws.
            channel.cancelFetch();
          }
          objects = resultObjects;
        }
        
        _logger.info("Object-cache fetch returned " + objects.count() + " objects.");
        if (objects.count() > 0) {
          _logger.info("Sample fetched object raw row: " + objects.objectAtIndex(0));
        }
        ImporterUtils.fillDictionaryWithObjectsUsingAttributeAccessorForKey(context,cache,objects,accessor);
        _entityCaches.setObjectForKey(cache,cacheKey);
      }

    } finally {
      _ec.unlock();
    }
  
    return cache;
  }

  /**
   * Normalizes any key to an upper-case string using the default locale. Null becomes "", 42
   * becomes "42" and "ab-1" becomes "AB-1". Lookups therefore ignore case, and a null key collides
   * with the empty string.
   */
  public static Object cacheKey(Object key)
  {
    Object cacheKey = key;
    
    if (cacheKey == null) {
      cacheKey = "";
    }

    if (!(cacheKey instanceof String)) {
      cacheKey = cacheKey.toString();
    }

    cacheKey = ((String)cacheKey).toUpperCase();
    
    return cacheKey;
  }
}
