/*
 * Finds, from a key value read during an import, the object at the other end of a relationship,
 * and returns it in the context's changes editing context. Two caching variants share one EOCache
 * that is built lazily on the context's cache editing context and looked up through
 * EOCache.cacheKey. The mandatory variant fails when no entry exists. The optional variant, when
 * allowed, creates, saves and caches a new object inside a short-lived staging editing context. A
 * third variant queries the database on every call, and emptyCaches discards cached state so the
 * next lookup fetches again.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public abstract class EOLocator {

  protected static Logger _logger = LoggerUtils.getLogger(EOLocator.class);

  /**
   * Returns the related object for keyValue under rel, or throws ImporterException when it cannot
   * be found or made.
   */
  abstract public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject,
                                                         ImporterRelationship rel,Object keyValue)
    throws ImporterException;

  abstract public void emptyCaches();

  public static abstract class CachingLocator extends EOLocator {
    
    /**
     * Created from the first context that asks for it. Later contexts reuse it, even if their
     * cache editing context differs, until emptyCaches is called.
     */
    private EOCache _eoCache = null;
    
    public void emptyCaches()
    {
      // Dropping the EOCache discards every entity cache at once, so the next lookup builds a new
      // one and refetches.
      _eoCache = null;
    }
    
    private EOCache _eoCacheForContext(ImporterContext context)
    {
      if (_eoCache == null) {
        _eoCache = new EOCache(context.cacheEc());
      }
      
      return _eoCache;
    }

    /**
     * Storing the object as an instance local to the cache editing context, under the normalized
     * key, means a later cachedObjectForKey returns it directly instead of converting a raw row.
     */
    public void addToCache(ImporterContext context,ImporterRelationship rel,Object keyValue,EOEnterpriseObject relObj)
    throws ImporterException
    {
      NSMutableDictionary cachedObjects = _eoCacheForContext(context).objectCacheForRelationship(context,rel);
      
      relObj = MDSUtils.localInstanceOfObject(context.cacheEc(), relObj);
      cachedObjects.setObjectForKey(relObj,EOCache.cacheKey(keyValue));
    }

    /**
     * Returns null for a missing key. A stored object is returned in the editing context it was
     * cached in, while a raw row is materialized in the changes editing context.
     */
    public EOEnterpriseObject cachedObjectForKey(ImporterContext context,ImporterRelationship rel,Object keyValue)
    throws ImporterException
    {
      EOEnterpriseObject relObj = null;
      NSMutableDictionary cachedObjects = _eoCacheForContext(context).objectCacheForRelationship(context,rel);
      Object cachedObj = cachedObjects.objectForKey(EOCache.cacheKey(keyValue));
      
      if (cachedObj == null) {
        relObj = null;
      } else if (cachedObj instanceof EOEnterpriseObject) {
        relObj = (EOEnterpriseObject)cachedObj;
      } else if (cachedObj instanceof NSDictionary) {
        // Raw rows carry the primary key added by EOCache, which objectFromRawRow needs to locate
        // the object.
        relObj = EOUtilities.objectFromRawRow(context.changesEc(),rel.targetEntityName,(NSDictionary)cachedObj);
      } else {
        throw new ImporterException("INTERNAL ERROR: Unrecognized cached object type '" + cachedObj.getClass().getName() +
                                    "' encountered in EOLocator.cachedObjectForKey()");
      }
      
      return relObj;
    }
}
  
  public static class OptionalExistenceLocator extends CachingLocator
  {
    @Override
    public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject, ImporterRelationship rel, Object keyValue) throws ImporterException
    {
      EOEnterpriseObject relObj = null;

      EOEditingContext changesEc = context.changesEc();
      EOEditingContext cacheEc = context.cacheEc();
      EOEditingContext ec;

      _logger.debug("EOLocator.OptionalExistenceLocator(): changesEc: " + (changesEc) +
                    " cacheEc: " + (cacheEc) + " baseObjectEc: " +
                    (ec = baseObject.editingContext()) + " baseObject type: " + baseObject.getClass().getName());

      // The base object must live in the changes editing context, because the returned object is
      // placed there to be related to it.
      if (ec != changesEc) {
        Thread.dumpStack();
        throw new ImporterException("INTERNAL ERROR: Base object of type " + baseObject.getClass().getName() +
                                    " not in changes ec.");
      }

      // A separate editing context on the same root store means that saving commits only the new
      // related object, not the import's pending changes.
      EOEditingContext stagingEc = MDSEditingContext.newEditingContext(ec.rootObjectStore(),"stagingEc");
      stagingEc.lock();

      try {
        
        relObj = cachedObjectForKey(context, rel, keyValue);
        
        if (relObj == null) {
          // When the context demands existing objects, a missing key fails here instead of
          // creating anything.
          if (context.errIfRelationshipNotFound()) {
            throw new ImporterException(rel.name + " '" + keyValue +
            "' does not exist. To create new objects automatically, " +
            "check Add New Entities.<br>");
          }
  
          relObj = EOUtilities.createAndInsertInstance(stagingEc,rel.targetEntityName);
          // Call the relationship's initializer if one was provided.
          if (rel.eoInitializer != null) {
            rel.eoInitializer.initialize(relObj, baseObject, keyValue);
          } else {
            // No initializer means initializing the object with whatever was in the filter
            // matching the entity, plus a mapping of the target attribute to the given key value.
            NSMutableDictionary entityValues = ImporterUtils.attributeDictionaryFilteredForEntityNamed(
              context.entityFilter(), rel.targetEntityName).mutableClone();
            entityValues.setObjectForKey(keyValue,rel.targetAttributeName);
            ImporterUtils.initEntityWithValues(relObj, entityValues);
          }

          // The save happens before the object is moved into the cache editing context, so the
          // other editing contexts see a row that is already stored.
          stagingEc.saveChanges();

          relObj = MDSUtils.localInstanceOfObject(cacheEc,relObj);

          // Caching it under the key makes later rows with the same key, in any letter case, reuse
          // this object instead of creating a duplicate.
          addToCache(context,rel,keyValue,relObj);
        }

        if (_logger.isDebugEnabled()) {
          _logger.debug("cacheEc before returning from locator of '" + rel.name + "': " + Importer.ecStats(cacheEc));
        }
        if (_logger.isDebugEnabled()) {
          _logger.debug("changesEc before returning from locator of '" + rel.name + "': " + Importer.ecStats(changesEc));
        }

      } catch (ImporterException e) {

        _logger.error("Error while locating related object: " + e,e);
        // Errors are only logged and rethrown unchanged, and the finally block still disposes of
        // the staging context.
        throw e;

      } catch (RuntimeException e) {

        _logger.error("Error while locating related object: " + e,e);
        throw e;

      } finally {
        
        // Always release the staging editing context, even when locating or creating the object failed.
        _logger.debug("'" + keyValue + "' ec before disposing stagingEc  = " + (relObj == null ? "null" : "" + relObj.editingContext()));
        stagingEc.unlock();
        stagingEc.dispose();
        _logger.debug("'" + keyValue + "' ec after disposing stagingEc  = " + (relObj == null ? "null" : "" + relObj.editingContext()));
      }

      // The object is non-null here, because a missing key either threw or led to one being
      // created.
      _logger.debug("'" + keyValue + "' ec before getting changesEc instance = " + relObj.editingContext());
      // Moved into the changes editing context so it shares an editing context with the base
      // object.
      relObj = MDSUtils.localInstanceOfObject(changesEc, relObj);
      _logger.debug("Located object for key '" + keyValue + "'. Returning object in ec " + relObj.editingContext());

      return relObj;
    }
    
  }
  
  /**
   * Looks objects up only and never creates one, so a key absent from the cache is an error.
   */
  public static class MandatoryExistenceLocator extends CachingLocator {

    @Override
    public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject,
                                                  ImporterRelationship rel,Object keyValue) throws ImporterException
    {
      _logger.debug("Searching for object with key value '" + EOCache.cacheKey(keyValue) + "'");

      EOEnterpriseObject relObj;
      
      relObj = cachedObjectForKey(context, rel, keyValue);
      
      if (relObj == null) {
        throw new ImporterException("No " + rel.name + " matching '" + keyValue + "' could be found.");
      }

      _logger.debug("Found the object.");
      // Whether it was cached as an object or a raw row, the result ends up in the changes editing
      // context.
      relObj = EOUtilities.localInstanceOfObject(context.changesEc(), relObj);
      _logger.debug("New ec of object after creating instance local to changes ec: " + relObj.editingContext());

      return relObj;
    }
  }
  
  /**
   * Fetches on every call with no caching, so it sees rows added after the import started, at the
   * cost of one query per lookup.
   */
  public static class NonCachingMandatoryExistenceLocator extends EOLocator {

    @Override
    public void emptyCaches() {
    }

    public EOEnterpriseObject locateRelatedObject(ImporterContext context,EOEnterpriseObject baseObject,
                                                  ImporterRelationship rel,Object keyValue) throws ImporterException
    {
      EOEnterpriseObject locatedObject = null;

      _logger.debug("EOLocator.NonCachingMandatoryExistenceLocator(): changesEc: " + context.changesEc() +
                    " cacheEc: " + context.cacheEc() + " baseObjectEc: " +
                    baseObject.editingContext() + " baseObject type: " + baseObject.getClass().getName());

      NSArray objects;
      try {
        EOQualifier entityFilterQual = ImporterUtils.fetchQualifierForFilterAndEntityNamed(context.entityFilter(),rel.targetEntityName);
        // Matching ignores case, like the upper-cased cache keys. Fetched rows are then narrowed
        // to exact matches, so any * or ? in the key value matches only itself.
        EOQualifier keyValQual = EOQualifier.qualifierWithQualifierFormat(rel.targetAttributeName + " caseInsensitiveLike %@",new NSArray(keyValue));
        EOQualifier fetchQual = new EOAndQualifier(new NSArray(new EOQualifier[] {entityFilterQual, keyValQual}));
        EOFetchSpecification fetchSpec = new EOFetchSpecification(rel.targetEntityName,fetchQual,null);
        fetchSpec.setRefreshesRefetchedObjects(true);
        // The fetch runs directly in the changes editing context, so results need no
        // local-instance step.
        objects = context.changesEc().objectsWithFetchSpecification(fetchSpec);
        NSMutableArray exactMatches = new NSMutableArray();
        for (int i = 0; i < objects.count(); i++) {
          EOEnterpriseObject eo = (EOEnterpriseObject)objects.objectAtIndex(i);
          Object value = eo.valueForKey(rel.targetAttributeName);
          // Values are compared as strings ignoring case, so a key "abc" keeps a row holding
          // "ABC", and rows whose attribute is null are dropped.
          if (value != null && value.toString().equalsIgnoreCase(keyValue.toString())) {
            exactMatches.addObject(eo);
          }
        }
        objects = exactMatches;
      } catch (Exception e) {
        throw new ImporterException("Error occurred while locating " + rel.name + " for '" + keyValue +
                                    "': " + MDSUtils.beautifiedMessageForThrowable(e));
      }

      if (objects.count() == 0) {
        throw new ImporterException("No " + rel.name + " matching '" + keyValue + "' could be found.");
      }

      // With several exact matches the first is taken, and since the fetch has no sort orderings,
      // that is whichever row the database returned first.
      locatedObject = (EOEnterpriseObject)objects.objectAtIndex(0);

      return locatedObject;
    }
  }
}
