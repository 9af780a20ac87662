package com.bravelin.util;

import com.houdah.eocontrol.qualifiers.ExistsInRelationshipQualifier;
import com.bravelin.whd.MDSGenericRecord;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOResourceManager;
import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAdaptorContext;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EODatabase;
import com.brimemex.eoaccess.EODatabaseContext;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOCustomObject;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFaulting;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.jdbcadaptor.JDBCAdaptorException;
import com.brimemex.jdbcadaptor.JDBCAdaptorPackageAccessor;
import com.brimemex.jdbcadaptor.JDBCContext;
import com.brimemex.jdbcadaptor.JDBCPlugIn;
import com.brimemex.jdbcadaptor._FrontBasePlugIn;

import er.extensions.eof.ERXEOControlUtilities;
import er.extensions.eof.ERXObjectStoreCoordinator;
import er.extensions.eof.ERXQ;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSDatabaseUtils {
	protected static Logger _logger = LoggerUtils.getLogger(MDSDatabaseUtils.class);
	
	public static class DisableUseDistinctDatabaseContextDelegate {
		/**
		 * Returning null lets the database context go on to perform the fetch itself; the only
		 * effect is clearing usesDistinct on the spec just before each fetch.
		 */
		public NSArray databaseContextShouldFetchObjects(EODatabaseContext databaseContext, EOFetchSpecification fetchSpec, EOEditingContext ec) {
			fetchSpec.setUsesDistinct(false);
			return null;
		}
	}
	
	/**
	 * Disables the "usesDistinct" setting of all fetch specs by installing a default
	 * database context delegate.
	 */
	public static void disableUseDistinctForFetching() {
		// Installed process-wide as the default delegate for database contexts.
		EODatabaseContext.setDefaultDelegate(new DisableUseDistinctDatabaseContextDelegate());
	}
	
	////////////////////////////////
	// BEGIN JDBC META DATA UTILS //
	////////////////////////////////	
	
	private static NSMutableDictionary<String,NSDictionary<?, ?>> jdbcInfoCache = new NSMutableDictionary<String,NSDictionary<?, ?>>();
	
	/**
	 * Results are cached per plug-in class name, so every resource name passed for the same
	 * plug-in class gets the first loaded info. A null result is not cached, and the lookup is
	 * retried on the next call. The cache lock is held during the file load and the server fetch.
	 */
	public static NSDictionary jdbcInfoForPlugIn(JDBCPlugIn plugin, String pluginJdbcInfoResource) {
		NSDictionary jdbcInfo = null;
		
		synchronized (jdbcInfoCache) {
			jdbcInfo = jdbcInfoCache.objectForKey(plugin.getClass().getName());

			if (jdbcInfo == null) {
				// Debug output is written only when NSLog allows it for this level and group.
				boolean debugLoggingAllowed = NSLog.debugLoggingAllowedForLevelAndGroups(2, 65536L);
				
				// Load the static file we use as a cache for DBNames.plist
				
				WOResourceManager mgr = WOApplication.application().resourceManager();
				URL pathURL = mgr.pathURLForResourceNamed(pluginJdbcInfoResource, null, null);
				jdbcInfo = (NSDictionary) NSPropertyListSerialization.propertyListWithPathURL(pathURL);

				// If we couldn't find the named file, fetch the JDBC info from the instantiated adaptor
				if (jdbcInfo == null) {
					jdbcInfo = JDBCAdaptorPackageAccessor.JDBCPlugIn_jdbcInfo(plugin);
					if (debugLoggingAllowed) {
						NSLog.debug.appendln(pluginJdbcInfoResource + " could not be found. Fetched JDBC Info from server (" + plugin.databaseProductName() + "): " + jdbcInfo);
					}
				} else if (debugLoggingAllowed) {
					// If we found the file, log a message to that effect
					NSLog.debug.appendln("Loaded static JDBC Info from " + pluginJdbcInfoResource + ": " + jdbcInfo);
				}

				if (jdbcInfo != null) {
					jdbcInfoCache.setObjectForKey(jdbcInfo, plugin.getClass().getName());
				}
			}
		}

		return jdbcInfo;
	}
	
	//////////////////////////////
	// BEGIN EOEDITINGCONTEXT   //
	// UTILITY METHODS          //
	//////////////////////////////
	
	/**
	 * Saves data in the specified EOEditingContext, as well as the state of all parent
	 * EOEditingContexts, up the chain of object stores to the default EOEditingContext,
	 * saving and committing all of the changes to the database.
	 * 
	 * @param ec
	 */
	public static void saveChangesToDatabase(EOEditingContext ec) {
		// A null context does nothing. The child is saved first because its saveChanges only
		// pushes changes into its parent. Each parent is then saved in turn until the parent is no
		// longer an editing context, which is when changes reach the database.
		if (ec != null) {
			EOEditingContext curEc = ec;
			boolean isParentAnEOEditingContext = false;
			
			// Each context is locked only for its own save, never two at once.
			curEc.lock();
			
			EOObjectStore parentObjectStore;
			
			try {
				curEc.saveChanges();
				
				parentObjectStore = curEc.parentObjectStore();
				isParentAnEOEditingContext = (parentObjectStore instanceof EOEditingContext);
			} finally {
				curEc.unlock();
			}

			while (isParentAnEOEditingContext) {
				curEc = (EOEditingContext) parentObjectStore;
				
				_logger.debug("MDSDatabaseUtils.saveChangesToDatabase(): Saving " + curEc + "...");
				
				curEc.lock();

				try {
					curEc.saveChanges();
					parentObjectStore = curEc.parentObjectStore();
					isParentAnEOEditingContext = (parentObjectStore instanceof EOEditingContext);
				} finally {
					curEc.unlock();
				}
			}
		}
	}
	
	/**
	 * Forces the specified object to be refetched.
	 */
	public static void invalidateObject(EOEnterpriseObject object) {
		if (object != null) {
			EOEditingContext ec = object.editingContext();
			
			if (ec != null) {
				ec.invalidateObjectsWithGlobalIDs(new NSArray(ec.globalIDForObject(object)));
			}
		}
	}
	
	/**
	 * Forces the specified toMany relationship on the provided enterprise object
	 * to be re-faulted. If the stored value is already a fault-capable array, it is
	 * turned back into a fault; otherwise a new array fault is stored for the relationship.
	 * 
	 * @param eo
	 * @param relationshipName
	 */
	@SuppressWarnings("unchecked")
	public static void refreshToManyRelationship(EOEnterpriseObject eo, String relationshipName) {
		EOGlobalID gid = globalIDForEnterpriseObject(eo);
		EODatabase database = databaseContextForEnterpriseObject(eo).database();
		
		// Drops the cached to-many snapshot first, so the fault installed below refetches from the
		// database rather than rebuilding from the old snapshot.
		database.recordSnapshotForSourceGlobalID(null, gid, relationshipName);
		
		EOEditingContext ec = eo.editingContext();
		Object o = eo.storedValueForKey(relationshipName); 
		
		// An array that is already a fault is left alone. A loaded one is turned back into a fault
		// in place, using the handler of a freshly made array fault, so code holding that same
		// array instance sees the refetched contents.
		if (o instanceof EOFaulting) {
			EOFaulting toManyArray = (EOFaulting)o;
			
			if (!toManyArray.isFault()) {
				// TODO: Make this less quick and dirty.
				// We need a way to unload the array
				// automagically.
				EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator)ec.rootObjectStore();
				
				osc.lock();
				
				try {
					EOFaulting tmpToManyArray = (EOFaulting)osc.arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
					toManyArray.turnIntoFault(tmpToManyArray.faultHandler());
				} finally {
					osc.unlock();
				}
			}
		} else {
			EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator)ec.rootObjectStore();
			
			osc.lock();
			
			try {
				EOFaulting tmpToManyArray = (EOFaulting)osc.arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
				eo.takeStoredValueForKey(tmpToManyArray, relationshipName);
			} finally {
				osc.unlock();
			}
		}
	}
	
	/**
	 * Retrieves the global ID for the specified enterprise object.
	 * 
	 * @param sourceObject
	 */
	public static EOGlobalID globalIDForEnterpriseObject(EOEnterpriseObject sourceObject) {
		// Throws NullPointerException for an object without an editing context.
		return sourceObject.editingContext().globalIDForObject(sourceObject);
	}
	
	/**
	 * Retrieves the object for the specified global ID, or null if none is found.
	 * 
	 * @param ec
	 * @param id
	 */
	public static <T extends EOEnterpriseObject> T objectForGlobalId(EOEditingContext ec, EOGlobalID id) {
		// A single global ID yields at most one object, so lastObject is that object.
		NSArray<T> objects = ERXEOControlUtilities.objectsForGlobalIDs(ec, new NSArray(id));
		T object;
		
		if (MDSUtils.isEmptyOrNullArray(objects)) {
			object = null;
		} else {
			object = objects.lastObject();
		}
		
		return object;
	}

	/**
	 * Returns the EODatabaseContext which governs an enterprise object.
	 * 
	 * @param sourceObject
	 */
	public static EODatabaseContext databaseContextForEnterpriseObject(EOEnterpriseObject sourceObject) {
		EOEditingContext sourceEditingContext = sourceObject.editingContext();
		EOModel sourceObjectModel = EOUtilities.entityForObject(sourceEditingContext, sourceObject).model();
		
		return EODatabaseContext.registeredDatabaseContextForModel(sourceObjectModel, sourceEditingContext);
	}
	
	/**
	 * Returns an EOModel located at the specified path.
	 * 
	 * @param path
	 */
	public static EOModel modelFromPath(String path) {
		File file = new File(path);
		URL url = null;
		
		try {
			// A malformed path is logged and rethrown unchecked.
			url = file.toURL();
		} catch (MalformedURLException e) {
			_logger.error(e,e);
			throw new RuntimeException(e);
		}
		
	    return new EOModel(url);
	}
	
	/**
	 * Sets all attribute values in dstAttr to the corresponding values in srcAttr.
	 * 
	 * @param dstAttr
	 * @param srcAttr
	 */
	public static void setAttributeWithAttribute(EOAttribute dstAttr, EOAttribute srcAttr) {
		// Copies column-level settings only; the destination keeps its own name and entity.
		dstAttr.setExternalType(srcAttr.externalType());
		dstAttr.setWidth(srcAttr.width());
		dstAttr.setClassName(srcAttr.className());
		dstAttr.setValueType(srcAttr.valueType());
		dstAttr.setAllowsNull(srcAttr.allowsNull());
		dstAttr.setColumnName(srcAttr.columnName());
		dstAttr.setPrecision(srcAttr.precision());
		dstAttr.setReadFormat(srcAttr.readFormat());
		dstAttr.setScale(srcAttr.scale());
		dstAttr.setReadOnly(srcAttr.isReadOnly());
		dstAttr.setUserInfo(srcAttr.userInfo());
		dstAttr.setWriteFormat(srcAttr.writeFormat());
		dstAttr.setDefinition(srcAttr.definition());
	}
	
	/**
	 * Returns the first relationship, in entity order, that lists the attribute among its source
	 * attributes, or null if none does.
	 */
	public static EORelationship relationshipForSourceAttribute(EOAttribute attribute) {
		EORelationship relationship = null;
		EOEntity entity = attribute.entity();
		
		// TODO: Switch this over to getting relationships of primaryKeyAttribute 
		
		NSArray relationships = entity.relationships();
		Enumeration objEnum = relationships.objectEnumerator();
		
		while (relationship == null && objEnum.hasMoreElements()) {
			EORelationship aRelationship = (EORelationship)objEnum.nextElement();
			NSArray sourceAttributes = aRelationship.sourceAttributes();
			
			if (sourceAttributes != null && sourceAttributes.containsObject(attribute)) {
				relationship = aRelationship;
			}
		}
		
		return relationship;
	}
	
	public static boolean isRelationshipSourceAttribute(EOAttribute attribute) {
		return (relationshipForSourceAttribute(attribute) != null);
	}
	
	/**
	 * Returns true if the specified attribute is a primary key in the entity for which it was defined.
	 * 
	 * @param attribute an EOAttribute
	 * @return true if attribute is a primary key
	 */
	public static boolean isPrimaryKeyAttribute(EOAttribute attribute) {
		NSArray primaryKeyAttributes = attribute.entity().primaryKeyAttributes(); 
		return primaryKeyAttributes.containsObject(attribute);
	}
	
	/**
	 * Returns true if the specified entity is a subentity which shares the same
	 * external table as its parent entity.
	 * 
	 * @param entity
	 */
	public static boolean isSubEntitySharingParentTable(EOEntity entity) {
		boolean value = false; 
		
		// True only for a subentity whose external table name equals its parent's.
		if (entity.parentEntity() != null && entity.externalName().equals(entity.parentEntity().externalName())) {
			value = true;
		}
		
		return value;
	}
	
	/////////////////////////
	// BEGIN EOADAPTOR UTILS //
	/////////////////////////
	
	public static EOSynchronizationFactory syncFactoryFromAdaptorChannel(EOAdaptorChannel channel) {
		return channel.adaptorContext().adaptor().synchronizationFactory();
	}

	public static MDSPlugInExtensions plugInExtensionsForAdaptor(EOAdaptor adaptor) {
		EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();
		// Throws ClassCastException unless the adaptor's synchronization factory implements
		// MDSPlugInExtensionsProvider.
		return ((MDSPlugInExtensionsProvider)syncFactory).plugInExtensions();
	}
	
	public static DatabaseMetaData jdbcMetaDataFromAdaptorChannel(EOAdaptorChannel adaptorChannel) throws SQLException {
		Connection conn = jdbcConnectionFromAdaptorChannel(adaptorChannel);
		return conn.getMetaData();
	}
	
	public static Connection jdbcConnectionFromAdaptorChannel(EOAdaptorChannel adaptorChannel) throws SQLException {
		// Works only for adaptor contexts of the JDBC adaptor; others throw ClassCastException.
		return ((JDBCContext)adaptorChannel.adaptorContext()).connection();
	}
	
	public static interface MetaDataExtractor {
		void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException;
	}
	
	/* Returns a dictionary which maps names of DB tables/views to dictionaries which map DB column names to 
	 * Boolean.TRUE for every column reported by the extractor. Tables without any reported columns are left out.
	 * 
	 * For example:
	 * 
	 * ->{
	 *	    "HP_TEST_TABLE" =         {
	 *	        "POS" = 1;
	 *	        "POS_INTEGER" = 1;
	 *	    };
	 *	}
	 */
	public static NSDictionary getMetaData(MetaDataExtractor extractor, MDSProgressStatus status) {
		// Walks every entity of every model in the default model group. A later entity with the
		// same external table name replaces an earlier one's entry.
		NSMutableDictionary indexInfo = new NSMutableDictionary();

		NSArray models = EOModelGroup.defaultGroup().models();
		Enumeration modelEnum = models.objectEnumerator();
		
		while (modelEnum.hasMoreElements()) {
			EOModel model = (EOModel)modelEnum.nextElement();
			NSArray entities = model.entities();
			Enumeration entityEnum = entities.objectEnumerator();
			
			while (entityEnum.hasMoreElements()) {
				EOEntity entity = (EOEntity)entityEnum.nextElement();
				
				// Subentities sharing the parent's table are not queried, since the parent's entry
				// already covers that table, but they still count toward progress below.
				if (!isSubEntitySharingParentTable(entity)) {
                    String tableName = entity.externalName();

                    // The prototype entities have no real table. Each skip path bumps the progress
                    // count itself before continuing, so every entity advances currentCount
                    // exactly once.
                    if (entity.name() == null || entity.name().matches("EOJDBC.*Prototypes")) {
                        if (status != null) {
                            status.currentCount++;
                        }
                        continue;
                    }
                    
                    if (MDSUtils.isEmptyOrNullString(tableName)) {
                        _logger.error("No table name provided for entity '" + entity.name() + "'. Skipping...");
                        if (status != null) {
                            status.currentCount++;
                        }
                        continue;
                    }
                    
                    NSMutableDictionary tableIndexInfo = new NSMutableDictionary();
                    
                    // An SQLException only logs and skips this table. Any runtime exception ends
                    // the whole scan.
                    try {
                        extractor.setTableInfoDict(tableIndexInfo, entity);

                        // Tables for which the extractor reported no columns are left out of the
                        // result.
                        if (tableIndexInfo.allKeys().count() > 0) {
                        	indexInfo.setObjectForKey(tableIndexInfo, tableName);
                        }
                    } catch (SQLException e) {
                        _logger.error("Exception while getting index info for table " + tableName + ": " + e, e);
                    }
				}

                if (status != null) {
                    // Bump our progress status
                    status.currentCount++;
                }
			}
		}

		return indexInfo;
	}

	public static NSDictionary getNullableInfo(final EOObjectStoreCoordinator rootObjectStore, MDSProgressStatus status) {
		MetaDataExtractor extractor = new MetaDataExtractor() {
			public void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException {
				String tableName = entity.externalName();

				EODatabaseContext databaseContext = EODatabaseContext.registeredDatabaseContextForModel(entity.model(), rootObjectStore);
				EOAdaptor adaptor = databaseContext.database().adaptor();
				MDSPlugInExtensions plugInExtensions = plugInExtensionsForAdaptor(adaptor);
				EOAdaptorChannel adaptorChannel = databaseContext.availableChannel().adaptorChannel();

				try {
					NSArray nullableColumns = plugInExtensions.nullableColumnsDetectedForEntity(adaptorChannel, entity);
					Enumeration colEnum = nullableColumns.objectEnumerator();

					while (colEnum.hasMoreElements()) {
						String columnName = (String)colEnum.nextElement();
						tableInfoDict.setObjectForKey(Boolean.TRUE, columnName.toUpperCase());
					}
				} finally {
					// Cancelling in finally leaves the shared channel ready for the next entity,
					// even after a failure.
					adaptorChannel.cancelFetch();
				}	
			}
		};
		
		return getMetaData(extractor, status);
	}

	public static NSDictionary getIndexInfo(final EOObjectStoreCoordinator osc, MDSProgressStatus status) {
		MetaDataExtractor extractor = new MetaDataExtractor() {
			public void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException {
				String tableName = entity.externalName();
				
				EODatabaseContext databaseContext = EODatabaseContext.registeredDatabaseContextForModel(entity.model(), osc);
				EOAdaptor adaptor = databaseContext.database().adaptor();
				MDSPlugInExtensions plugInExtensions = plugInExtensionsForAdaptor(adaptor);
				
				// Metadata lookups use the lowercase name when the plug-in reports lowercase
				// identifiers. The result is still keyed by the entity's external name as
				// modelled, and column keys are always uppercased.
				if (plugInExtensions.reportsLowerCaseIdentifiers()) {
					tableName = tableName.toLowerCase();
				}
				
				EOAdaptorChannel adaptorChannel = databaseContext.availableChannel().adaptorChannel();

				try {
					DatabaseMetaData metaData = jdbcMetaDataFromAdaptorChannel(adaptorChannel);
					
					ResultSet rs = null;
					
					try {
						// unique=false returns columns of all indexes, not just unique ones;
						// approximate=true allows cached statistics. Rows of type
						// tableIndexStatistic carry a null COLUMN_NAME and are skipped below.
						rs = metaData.getIndexInfo(null, null, tableName, false, true);

						while (rs != null && rs.next()) {
							String columnName = rs.getString("COLUMN_NAME");
							
							if (columnName != null) {
								// Quotes are stripped both before and after uppercasing, so quoted
								// and unquoted names give the same key.
								columnName = MDSUtils.stripEnclosingQuotes(columnName);
								tableInfoDict.setObjectForKey(Boolean.TRUE, MDSUtils.stripEnclosingQuotes(columnName.toUpperCase()));
							}
						}
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
								_logger.warn("Error encountered while attempting to close result set: " + e, e);
							}
						}
					}
				} finally {
					adaptorChannel.cancelFetch();
				}
			}
		};
		
		return getMetaData(extractor, status);
	}
	
	public static NSDictionary getForeignKeyInfo(final EOObjectStoreCoordinator osc, MDSProgressStatus status) {
		MetaDataExtractor extractor = new MetaDataExtractor() {
			public void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException {
				String tableName = entity.externalName();
				EODatabaseContext databaseContext = EODatabaseContext.registeredDatabaseContextForModel(entity.model(), osc);
				EOAdaptor adaptor = databaseContext.database().adaptor();
				MDSPlugInExtensions plugInExtensions = plugInExtensionsForAdaptor(adaptor);
				
				if (plugInExtensions.reportsLowerCaseIdentifiers()) {
					tableName = tableName.toLowerCase();
				}
				
				EOAdaptorChannel adaptorChannel = databaseContext.availableChannel().adaptorChannel();

				try {
					DatabaseMetaData metaData = jdbcMetaDataFromAdaptorChannel(adaptorChannel);

					ResultSet rs = null;
					
					try {
			            // Imported keys are the foreign key columns of this table, reported as
			            // FKCOLUMN_NAME.
			            rs = metaData.getImportedKeys(null, null, tableName);

			            while (rs != null && rs.next()) {
			                String columnName = rs.getString("FKCOLUMN_NAME");
							
							if (columnName != null) {
								columnName = MDSUtils.stripEnclosingQuotes(columnName);
				                tableInfoDict.setObjectForKey(Boolean.TRUE, MDSUtils.stripEnclosingQuotes(columnName.toUpperCase()));
							}
			            }
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
								_logger.warn("Error encountered while attempting to close result set: " + e, e);
							}
						}
					}
				} finally {
					adaptorChannel.cancelFetch();
				}
			}
		};
		
		return getMetaData(extractor, status);
	}

	public static String ecStats(EOEditingContext ec) {
		NSArray objects = ec.registeredObjects();
		
		// For example: "com.brimemex.eocontrol.EOEditingContext: 12 objects (2 inserted, 1
		// updated, 0 deleted)".
		String msg = ec.getClass().getName() + ": " + objects.count() + " objects (" + 
			ec.insertedObjects().count() + " inserted, " + 
			ec.updatedObjects().count() + " updated, " +
			ec.deletedObjects().count() + " deleted)";
		
		return msg;
    }

	///////////////////////////
	// BEGIN EOATTRIBUTE UTILS //
	///////////////////////////
	
	public static class NoSuchAttributeException extends RuntimeException {
		
		public NoSuchAttributeException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public NoSuchAttributeException(String message) {
			super(message);
		}
	}
	
	/**
	 * Filled only by widthOfAttributeInEntity, whose static synchronization guards every access.
	 */
	private static NSMutableDictionary _attributeWidths = new NSMutableDictionary();
	
	/**
	 * Returns the width of the specified attribute in its specified entity.
	 * 
	 * @param attrName
	 * @param entityName
	 * @throws NoSuchAttributeException 
	 */
	public static synchronized int widthOfAttributeInEntity(String attrName, String entityName) throws NoSuchAttributeException {
		if (attrName == null) {
			throw new NoSuchAttributeException("Attribute name is null.");
		}
		
		// The cache key joins entity and attribute, e.g. "Person__name". Only successful lookups
		// are cached; unknown names throw again on every call.
		String cachedWidthsKey = entityName + "__" + attrName;
		Integer cachedWidth = (Integer)_attributeWidths.objectForKey(cachedWidthsKey);

		if (cachedWidth == null) {
			int width = 0;
			EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
			
			if (entity == null) {
				throw new NoSuchAttributeException("Unrecognized entity name '" + entityName + "'");
			}
			
			EOAttribute attrib = entity.attributeNamed(attrName);

			if (attrib == null) {
				throw new NoSuchAttributeException("Unrecognized attribute name '" + attrName + "' in entity '" + entityName + "'");
			}

			// "TEXT" matches case-sensitively and maps to 65535; "nvarchar(max)" matches ignoring
			// case and maps to Integer.MAX_VALUE. Every other type uses the modelled width.
			if ("TEXT".equals(attrib.externalType())) {
				width = 65535;
			} else if ("nvarchar(max)".equalsIgnoreCase(attrib.externalType())) {
				width = Integer.MAX_VALUE;
			} else {
				width = attrib.width();
			}

			// A modelled width of 0 on a String attribute is treated as unbounded. Non-String
			// attributes with width 0 keep 0.
			if (width == 0 && String.class.getName().equals(attrib.className())) {
				width = Integer.MAX_VALUE; // 2147483647
			}

			cachedWidth = new Integer(width);
			_attributeWidths.setObjectForKey(cachedWidth, cachedWidthsKey);
		}

		return cachedWidth.intValue();
	}

	/**
	 * Utility method will return the passed in value cut to a length which is presumed to be 
	 * equal to or less than the maximum storage capacity of the DB, using UTF-8.
	 * 
	 * @param entityName
	 * @param attr
	 * @param value
	 */
	public static String stringCutToModelWidth(String entityName, String attr, String value) {
		return stringCutToModelWidth(entityName, attr, value, "UTF-8");
	}
	
	/**
	 * Utility method will return the passed in value cut to a length which, in the specified
	 * encoding, would be equal to or less than the maximum storage capacity of the DB.
	 * 
	 * @param entityName
	 * @param attr
	 * @param value
	 * @param encoding
	 */
	public static String stringCutToModelWidth(String entityName, String attr, String value, String encoding) {
		int width = widthOfAttributeInEntity(attr, entityName);
		
		// Only encode when the value might not fit, assuming the worst case of four bytes per char
		if (value != null && value.length() > width/4) {
			Charset charset = Charset.forName(encoding);
			CharsetDecoder cd = charset.newDecoder();
			byte[] sba;

			try {
				sba = value.getBytes(charset.name());
			} catch (UnsupportedEncodingException e) {
				_logger.error(e,e);
				throw new RuntimeException(e);
			}

			if (sba.length > width) {
				// The value is cut to width bytes and then decoded back. IGNORE on malformed input
				// drops a multibyte character split at the cut instead of emitting a replacement
				// char. For example, with width 5 and UTF-8, "aaaaé" is 6 bytes; the first 5 end
				// in half of "é", so the result is "aaaa". Each decoded char uses at least one
				// byte, so a CharBuffer of width chars is always large enough.
				ByteBuffer bb = ByteBuffer.wrap(sba, 0, width);
				CharBuffer cb = CharBuffer.allocate(width);

				cd.onMalformedInput(CodingErrorAction.IGNORE);
				cd.decode(bb, cb, true);
				cd.flush(cb);

				String choppedValue = new String(cb.array(), 0, cb.position());

				// Compares char counts, so the warning and the replacement happen only when
				// characters were actually lost.
				if (value.length() != choppedValue.length()) {
					_logger.warn("'" + value + "' is too wide for attribute '" + attr + "'; shortening to '" + choppedValue + "'.");
					value = choppedValue;
				}
			}
		}

		return value;
	}

	///////////////////////////////
	// BEGIN EOCUSTOMOBJECT UTILS //
	///////////////////////////////
	
	public static String stringCutToModelWidth(EOCustomObject obj, String attr, String value) {
		return stringCutToModelWidth(obj.entityName(), attr, value);
	}
	
	/**
	 * Returns the specified value cut to the model width of the attribute in the entity
	 * named after the given class.
	 * 
	 * @param entityType
	 * @param attr
	 * @param value
	 */
	public static <T extends EOCustomObject>String stringCutToModelWidth(Class<T> entityType, String attr, String value) {
		// The entity must be named exactly like the class's simple name.
		String entityName = entityType.getSimpleName();
		return stringCutToModelWidth(entityName, attr, value);
	}
	
	////////////////////////////////////
	// BEGIN EOENTERPRISEOBJECT UTILS //
	////////////////////////////////////
	
	public static Integer primaryKeyForObject(EOEnterpriseObject eo) {
		EOGlobalID gid = null;
		EOEditingContext ec = eo.editingContext();
		
		if (ec == null) {
			return null;
		}
		
		gid = ec.globalIDForObject(eo);
				
		// Objects not yet saved have temporary IDs and no key. Only a single Integer key is
		// returned; compound or non-Integer keys give null.
		if (gid.isTemporary()) {
			return null;
		}
		
		// A permanent ID is assumed to be an EOKeyGlobalID; any other type throws
		// ClassCastException.
		EOKeyGlobalID kGid = (EOKeyGlobalID)gid;
		NSArray keyValues = kGid.keyValuesArray();
		
		if (keyValues.count() == 1 && keyValues.objectAtIndex(0) instanceof Integer) {
			return (Integer)keyValues.objectAtIndex(0);
		} else {
			return null;
		}
	}
	
	///////////////////////////////
	// BEGIN EOGENERICRECORD UTILS //
	///////////////////////////////

	private static NSTimestamp _dbSafeDistantPast = new NSTimestamp(0L);
	
	/**
	 * Returns a shared, very old timestamp (the epoch) for use in places where a
	 * distant past value is needed.
	 */
	public static NSTimestamp dbSafeDistantPast() {
		return _dbSafeDistantPast;
	}
	
	/////////////////////////
	// BEGIN EOMODEL UTILS //
	/////////////////////////

	/**
	 * Returns the adaptor of the database context which handles fetches for the named entity.
	 */
	public static EOAdaptor adaptorFromEditingContextForEntityNamed(EOEditingContext ec, String entityName) {
		EOObjectStoreCoordinator rootStore = (EOObjectStoreCoordinator) ec.rootObjectStore();
		EOFetchSpecification fspec = new EOFetchSpecification(entityName, null, null);
		// The coordinator picks the database context that serves this entity; a fetch spec without
		// qualifier is enough to route it.
		EODatabaseContext dbContext = (EODatabaseContext) rootStore.objectStoreForFetchSpecification(fspec);
		return dbContext.database().adaptor();
	}
	
	/**
	 * Adds the specified row to its entity in the database and returns an enterprise
	 * object whose primary key is the value which was specified.
	 * 
	 * @param ec
	 * @param entityName
	 * @param pk
	 * @param attrs
	 */
	public static EOEnterpriseObject objectByInsertingRowWithPrimaryKeyAndAttributes(EOEditingContext ec, String entityName, Integer pk, NSDictionary attrs) {
		// The row is inserted with raw SQL through the adaptor, bypassing the editing context, and
		// the object is then fetched back by its key. Row keys are attribute names.
		EOAdaptor adaptor = adaptorFromEditingContextForEntityNamed(ec, entityName);
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		NSMutableDictionary dbRow = new NSMutableDictionary();

		dbRow.addEntriesFromDictionary(attrs);
		// The primary key is set after copying attrs, so it wins over any same-named entry there.
		dbRow.setObjectForKey(pk, pkAttributeForEntity(entity).name());
		
		EOSQLExpression sqlExp = adaptor.expressionFactory().insertStatementForRow(dbRow, entity);
		
		// Get an adaptor channel
		EOObjectStoreCoordinator coordinator = (EOObjectStoreCoordinator)ec.rootObjectStore();
		EODatabaseContext dbContext = (EODatabaseContext) coordinator.objectStoreForFetchSpecification(new EOFetchSpecification(entityName, null, null));
		EOAdaptorChannel adaptorChannel = dbContext.availableChannel().adaptorChannel();
		
		try {
			adaptorChannel.evaluateExpression(sqlExp);
		} finally {
			adaptorChannel.cancelFetch();
		}
		
		return EOUtilities.objectWithPrimaryKeyValue(ec, entityName, pk);
	}
	
	/**
	 * Executes a bunch of statements using an adaptor channel for the given model
	 * from the object store coordinator.
	 */
	public static void executeSQLStatementsUsingAdaptorForModelAndObjectStoreCoordinator(NSArray<EOSQLExpression> statements, EOModel model, EOObjectStoreCoordinator coordinator) {
		EOAdaptorChannel adaptorChannel = adaptorChannelForObjectStoreCoordinatorAndModelNamed(coordinator, model.name());
		executeSQLStatementsUsingAdaptorChannel(statements, false, adaptorChannel);
	}
	
	/**
	 * Executes an array of SQL Statements. If ignoreExceptions is true, will catch all
	 * runtime exceptions and ignore them.
	 * 
	 * @param statements
	 * @param ignoreExceptions
	 * @param channel
	 */
	public static void executeSQLStatementsUsingAdaptorChannel(NSArray<EOSQLExpression> statements, boolean ignoreExceptions, EOAdaptorChannel channel) {
		if (statements == null) {
			_logger.warn("Statements array is null");
		} else {
			for (EOSQLExpression sqlExp : statements) {
				// Null entries and statements beginning with "SET TRANSACTION ISOLATION LEVEL"
				// (case-sensitive) are skipped.
				if (sqlExp != null && !sqlExp.statement().startsWith("SET TRANSACTION ISOLATION LEVEL")) {

					// Escape backslashes in FrontBase expressions
					if (sqlExp instanceof _FrontBasePlugIn.FrontbaseExpression) {
						String sqlString = sqlExp.statement();
						String escapedSlashSqlString = MDSUtils.replaceTokenWithTokenInString("\\", "\\\\", sqlString);
						sqlExp.setStatement(escapedSlashSqlString);
					}

					_logger.info("Executing " + sqlExp);

					try {
						channel.evaluateExpression(sqlExp);
					} catch (RuntimeException e) {
						if (!ignoreExceptions) {
							throw e;
						} else {
							_logger.info("IGNORED: " + e);
						}
					}
				}
			}
		}
	}

	public static EOEntity entityForEntityNamed(String entityName) {
		return EOModelGroup.defaultGroup().entityNamed(entityName);
	}
	
	/**
	 * Matches by identity of the adaptor context; returns null if no cooperating store uses this
	 * channel's context. Every cooperating store is cast to EODatabaseContext.
	 */
	public static EODatabaseContext databaseContextForAdaptorChannel(EOObjectStoreCoordinator osc, EOAdaptorChannel channel) {
		EODatabaseContext databaseContext = null;
		EOAdaptorContext adaptorContext = channel.adaptorContext();
		
		for (Enumeration e = osc.cooperatingObjectStores().objectEnumerator(); e.hasMoreElements(); ) {
			EODatabaseContext aDatabaseContext = (EODatabaseContext)e.nextElement();

			if (aDatabaseContext.adaptorContext() == adaptorContext) {
				databaseContext = aDatabaseContext;
				break;
			}
		}
		
		return databaseContext;
	}
	
	public static abstract class DatabaseContextVisitor {

		public abstract void visit(EODatabaseContext context);
		
	}
	
	public static void visitDatabaseContextsForObjectStoreCoordinator(EOObjectStoreCoordinator osc, DatabaseContextVisitor visitor) {
		for (Object aDatabaseContext : osc.cooperatingObjectStores()) {
			visitor.visit((EODatabaseContext) aDatabaseContext);
		}
	}

	/**
	 * Clears the snapshot in the specified database context for the specified object and then invalidates the object there.
	 * 
	 * @param obj
	 * @param context
	 */
	private static void _dropSnapshotForObjectInDatabaseContext(EOEnterpriseObject obj, EODatabaseContext context) {
		// A null object is ignored. The snapshot is forgotten before invalidation, so the
		// invalidated object cannot be refilled from the stale snapshot.
		if (obj == null) {
			return;
		}
		
		EOEditingContext ec = obj.editingContext();

		if (ec == null) {
			throw new RuntimeException("Unable to get GlobalID for object without an editing context: " + obj);
		}

		EOGlobalID globalID = ec.globalIDForObject(obj);

		// An object with no global ID is logged and left as is.
		if (globalID == null) {
			_logger.info("GlobalID for object is null: " + obj);
		} else {
			context.forgetSnapshotForGlobalID(globalID);
			context.invalidateObjectsWithGlobalIDs(new NSArray(globalID));
		}
	}
	
	/**
	 * Clears the snapshot for the provided relationship.
	 * 
	 * @param eo
	 * @param relationshipName
	 */
	public static void clearSnapshotForRelationshipNamed(EOEnterpriseObject eo, String relationshipName) {
		EOEditingContext ec = eo.editingContext();
		EOModel model = EOUtilities.entityForObject(ec, eo).model();
		EOGlobalID gid = ec.globalIDForObject(eo);
		
		EODatabaseContext dbc = EODatabaseContext.registeredDatabaseContextForModel(model, ec);
		EODatabase database = dbc.database();
		
		ERXEOControlUtilities.clearSnapshotForRelationshipNamedInDatabase(eo, relationshipName, database);
	}
	
	public static void dropSnapshotsForEditingContext(EOEditingContext ec) {
		// 	This will probably leave the garbage collector quite busy.
		_logger.info("Invalidating ec " + ec + " and forcing garbage collection...");
		// Invalidation turns every registered object back into a fault; garbage collection is then
		// requested explicitly.
		ec.invalidateAllObjects();
		System.gc();
		_logger.info("  Done.");
	}
	
	/**
	 * Using the editing context of the first object, invalidates the specified objects
	 * in the context of all cooperating datastores, and then forces garbage collection.
	 * 
	 * @param objects
	 */
	public static void dropSnapshotsForObjects(final NSArray objects) {
		_logger.info("Dropping " + objects.count() + " database snapshots...");
		
		// An empty array skips all locking and only triggers garbage collection. Every object is
		// handled through the first object's editing context and coordinator.
		if (objects.count() > 0) {
			EOEditingContext ec = ((EOEnterpriseObject)objects.objectAtIndex(0)).editingContext();

			// Lock the EC while dropping the snapshots
			ec.lock();
			
			try {
				EOObjectStoreCoordinator coordinator = (EOObjectStoreCoordinator) ec.rootObjectStore();
				visitDatabaseContextsForObjectStoreCoordinator(coordinator, new DatabaseContextVisitor() {

					@Override
					public void visit(EODatabaseContext context) {
						// Failures are counted per database context and logged, never rethrown, so
						// one bad object does not stop the rest.
						int errCount = 0;

						for (Enumeration contextEnum = objects.objectEnumerator(); contextEnum.hasMoreElements(); ) {
							EOEnterpriseObject obj = (EOEnterpriseObject)contextEnum.nextElement();

							try {
								_dropSnapshotForObjectInDatabaseContext(obj, context);
							} catch (Exception e) {
								errCount++;
							}
						}

						_logger.info("Encountered " + errCount + " errors.");
					}
					
				});
			} finally {
				ec.unlock();
			}
		}
		
		System.gc();
		_logger.info("  Done.");
	}
	
	public static void dropSnapshotForObject(final EOEnterpriseObject obj) {
		_logger.info("Dropping database snapshot for object: " + obj);
		// Unlike the array form, an object without an editing context throws here, and errors from
		// any database context propagate.
		EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) obj.editingContext().rootObjectStore();
		visitDatabaseContextsForObjectStoreCoordinator(osc, new DatabaseContextVisitor() {

			@Override
			public void visit(EODatabaseContext context) {
				_dropSnapshotForObjectInDatabaseContext(obj, context);				
			}
			
		});
		_logger.info("  Done.");
	}
	
	public static void dropSnapshots(EOObjectStoreCoordinator osc) {
		_logger.info("Dropping all database snapshots...");
		// Invalidates every object in every context under this coordinator.
		osc.invalidateAllObjects();
		System.gc();
		_logger.info("  Done.");
	}

	public static EOSQLExpression sqlExpressionForModelWithString(EOObjectStoreCoordinator osc, String modelName, String expStr) {
		return expressionFactory(osc, modelName).expressionForString(expStr);
	}

	public static EOSQLExpressionFactory expressionFactory(EOObjectStoreCoordinator osc, String modelName) {
		EOAdaptor adaptor = adaptorForObjectStoreCoordinatorAndModelNamed(osc, modelName);
		return adaptor.expressionFactory();
	}

	/**
	 * Returns a new empty EOSQLExpression that can be loaded with a statement and then run in
	 * <code>executeSQLStatementsUsingAdaptorForModelAndObjectStoreCoordinator</code> 
	 * 
	 * @param osc
	 * @param modelName
	 */
	public static EOSQLExpression newEmptySqlExpression(EOObjectStoreCoordinator osc, String modelName) {
		// The empty statement is meant to be replaced by the caller before execution.
		return sqlExpressionForModelWithString(osc, modelName, "");
	}
	
	/**
	 * Retrieves an adaptor for a model by using the first entity of that model to retrieve
	 * a database context.
	 * 
	 * @param coordinator
	 * @param model
	 */
	public static EOAdaptor adaptorForObjectStoreCoordinatorAndModel(EOObjectStoreCoordinator coordinator, EOModel model) {
		// Uses the first entity to find the database context serving the whole model. A model
		// without entities throws here.
		String anEntityName = model.entities().objectAtIndex(0).name();
		EODatabaseContext databaseContext = (EODatabaseContext) coordinator.objectStoreForFetchSpecification(new EOFetchSpecification(anEntityName, null, null));
		return databaseContext.adaptorContext().adaptor();
	}

	public static EOAdaptor adaptorForObjectStoreCoordinatorAndModelNamed(EOObjectStoreCoordinator coordinator, String modelName) {
        EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
        return adaptorForObjectStoreCoordinatorAndModel(coordinator, model);
	}

	/**
	 * Retrieves an adaptor channel for a model by using the first entity of that model to retrieve
	 * a database context, which is used to retrieve an available adaptor channel.
	 * 
	 * @param coordinator
	 * @param model
	 */
	public static EOAdaptorChannel adaptorChannelForObjectStoreCoordinatorAndModel(EOObjectStoreCoordinator coordinator, EOModel model) {
		EOAdaptorChannel adaptorChannel = null;
		// Same first-entity rule as above; the returned channel is not cancelled or released here.
		String anEntityName = model.entities().objectAtIndex(0).name();
		EODatabaseContext databaseContext = (EODatabaseContext) coordinator.objectStoreForFetchSpecification(new EOFetchSpecification(anEntityName, null, null));
		adaptorChannel = databaseContext.availableChannel().adaptorChannel();
		return adaptorChannel;
	}

	public static EOAdaptorChannel adaptorChannelForObjectStoreCoordinatorAndModelNamed(EOObjectStoreCoordinator coordinator, String modelName) {
        EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
        return adaptorChannelForObjectStoreCoordinatorAndModel(coordinator, model);
	}
	
	public static NSArray rowsForRawSqlFromDatabseForModelNamed(String sqlStr, String modelName) throws JDBCAdaptorException {
		// Uses a private coordinator so the raw fetch shares no snapshots or locks with the
		// application's stack. Context and coordinator are disposed after the return value has
		// been computed.
		ERXObjectStoreCoordinator coordinator = new ERXObjectStoreCoordinator(true);
		EOEditingContext ec = MDSEditingContext.newEditingContext(coordinator);
		
		ec.lock();
		
		try {
			return EOUtilities.rawRowsForSQL(ec, modelName, sqlStr, null);
		} finally {
			ec.unlock();
			ec.dispose();
			coordinator.dispose();
		}
	}
	
	public static Integer highestPKForEntityNamed(String entityName, EOObjectStoreCoordinator osc) {
		EOEntity entity = entityForEntityNamed(entityName);

		osc.lock();
		
		Integer highestExistingPK;

		try {
			EOAdaptorChannel channel = adaptorChannelForObjectStoreCoordinatorAndModel(osc, entity.model());

			try {
				// Table and column names come from the model. MAX over an empty table yields NULL,
				// which maps to 0 below, as does a missing row.
				String findHighestKeySQL = " SELECT MAX(" + pkColumnNameForEntity(entity) + ") AS MAXVAL FROM " + entity.externalName();
				EOSQLExpression findHighestKeySQLExp = channel.adaptorContext().adaptor().expressionFactory().expressionForString(findHighestKeySQL);

				channel.evaluateExpression(findHighestKeySQLExp);

				// Grab the result from the db
				NSDictionary highestPKFetch = channel.fetchRow();

				// Cancel the fetch
				channel.cancelFetch();

				// Get the highest
				if (highestPKFetch == null) {
					highestExistingPK = new Integer(0);
				} else {
					Object asObject = highestPKFetch.objectForKey("MAXVAL");

					if (asObject == NSKeyValueCoding.NullValue) {
						highestExistingPK = new Integer(0);
					} else if (asObject instanceof String) {
						try {
							highestExistingPK = Integer.valueOf((String)asObject);
						} catch (NumberFormatException e) {
							_logger.error("ERROR: Unable to parse highest existing PK in table " + entity.externalName() + " from result '" + asObject + "': " + e);
							throw new RuntimeException("ERROR: Unable to parse highest existing PK value from result '" + asObject + "': " + e, e);
						}
					} else if (asObject instanceof Number) {
						highestExistingPK = new Integer( ((Number)asObject).intValue() );
					} else {
						throw new RuntimeException("ERROR: Unrecognized data type returned in attempt to query highest existing PK in table " + entity.externalName() + ": " + asObject);
					}
				}
			} finally {
				channel.cancelFetch();
			}
		} finally {
			osc.unlock();
		}

		return highestExistingPK;
	}

	public static EOAttribute pkAttributeForEntity(EOEntity entity) {
		NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
		
		// Thrown for any count other than one, including entities with no primary key.
		if (primaryKeyAttributes.count() != 1) {
			throw new RuntimeException("Encountered multiple primary keys while attempting to get single PK column name for entity '" + entity.name() + "'.");
		}

		return entity.primaryKeyAttributes().objectAtIndex(0);
	}
	
	public static String pkColumnNameForEntity(EOEntity entity) {
		return pkAttributeForEntity(entity).columnName();
	}

	/**
	 * Returns an array of objects of the provided type which match the provided bindings.
	 * 
	 * @param ec
	 * @param entityType
	 * @param bindings
	 */
	public static <T extends EOEnterpriseObject>NSArray<T> objectsMatchingValues(EOEditingContext ec, Class<T> entityType, NSDictionary<String,Object> bindings) {
		return EOUtilities.objectsMatchingValues(ec, entityType.getSimpleName(), bindings);
	}
	
	/**
	 * Performs a straight vanilla fetch for the given entity matching the given qualifier.
	 * 
	 * @param ec
	 * @param entityType
	 * @param qualifier
	 */
	public static <T extends EOEnterpriseObject>NSArray<T> objectsMatchingQualifier(EOEditingContext ec, Class<T> entityType, EOQualifier qualifier) {
		return objectsMatchingQualifier(ec, entityType, qualifier, (EOSortOrdering[])null);
	}
	
	/**
	 * Performs a straight vanilla fetch for the given entity matching the given qualifier.
	 * 
	 * @param ec
	 * @param entityType
	 * @param qualifier
	 * @param sortOrderings
	 */
	public static <T extends EOEnterpriseObject, S extends EOSortOrdering>NSArray<T> objectsMatchingQualifier(EOEditingContext ec, Class<T> entityType, EOQualifier qualifier, S... sortOrderings) {
		// A null varargs array means no sort orderings; no arguments give an empty ordering array.
		if (sortOrderings == null) {
			return objectsMatchingQualifier(ec, entityType, qualifier, null, (NSArray<S>)null);
		} else {
			return objectsMatchingQualifier(ec, entityType, qualifier, null, new NSArray<S>(sortOrderings));
		}
	}
	
	/**
	 * Performs a straight vanilla fetch for the given entity matching the given qualifier.
	 * 
	 * @param ec
	 * @param entityType
	 * @param qualifier
	 * @param fetchLimit
	 * @param sortOrderings
	 */
	public static <T extends EOEnterpriseObject, S extends EOSortOrdering>NSArray<T> objectsMatchingQualifier(EOEditingContext ec, Class<T> entityType, EOQualifier qualifier, Integer fetchLimit, NSArray<S> sortOrderings) {
		EOFetchSpecification fetchSpec = new EOFetchSpecification(entityType.getSimpleName(), qualifier, sortOrderings);
		
		// Refetched rows overwrite values of objects already registered in the editing context.
		fetchSpec.setRefreshesRefetchedObjects(true);
		
		if (fetchLimit != null) {
			fetchSpec.setFetchLimit(fetchLimit);
		}
		
		return ec.objectsWithFetchSpecification(fetchSpec);
	}
	
	public static <T extends EOEnterpriseObject>NSArray<T> objectsWithFetchSpecificationAndBindings(EOEditingContext ec, Class<T> entityType, String fetchSpec, NSDictionary bindings) {
		String entityName = entityType.getSimpleName();
		return objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpec, bindings);
	}
	
	public static <T extends EOEnterpriseObject>NSArray<T> objectsForEntityNamed(EOEditingContext ec, Class<T> entityType) {
		String entityName = entityType.getSimpleName();
		return EOUtilities.objectsForEntityNamed(ec, entityName);
	}
	
	/**
	 * Returns an array of objects of the named entity which match the fetch spec
	 * referenced by name, using the specified bindings in that fetch spec.
	 * 
	 * @param ec
	 * @param entityName
	 * @param fetchSpec
	 * @param bindings
	 */
	public static NSArray objectsWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpec, NSDictionary bindings) {
		// Null bindings are treated as an empty dictionary.
		if (bindings == null) {
			bindings = new NSDictionary();
		}
		
		if (ec == null) {
			throw new RuntimeException("INTERNAL ERROR: Received null editing context.");
		}
		
		EOFetchSpecification fSpec = EOFetchSpecification.fetchSpecificationNamed(fetchSpec, entityName);
		
		if (fSpec == null) {
			throw new RuntimeException("INTERNAL ERROR: Could not retrieve fetch spec named '" + fetchSpec + "'" + " in entity '" + entityName + "'.");
		}
		
		fSpec.setRefreshesRefetchedObjects(true);
		
		ec.lock();
		
		try {
			return ec.objectsWithFetchSpecification(fSpec.fetchSpecificationWithQualifierBindings(bindings));
		} finally {
			ec.unlock();
		}
	}
	
	public static <T extends EOEnterpriseObject>T objectWithFetchSpecificationAndBindings(EOEditingContext ec, Class<T> entityType, String fetchSpec, NSDictionary bindings) {
		String entityName = entityType.getSimpleName();
		return (T)objectWithFetchSpecificationAndBindings(ec, entityName, fetchSpec, bindings);
	}

	public static EOEnterpriseObject objectWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpec, NSDictionary bindings) {
		NSArray objects = objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpec, bindings);
		
		// Exactly one match is required; none and several each throw their own exception.
		if (objects == null || objects.count() == 0) {
			throw new EOObjectNotAvailableException("No objects match fetch specification \"" + fetchSpec + "\"");
		} else if (objects.count() > 1) {
			throw new EOUtilities.MoreThanOneException("More than one object matches fetch specification \"" + fetchSpec + "\"");
		}
		
		return (EOEnterpriseObject) objects.objectAtIndex(0);
	}

	/**
	 * Converts an array of primitive objects and/or enterprise objects into a qualifier which can
	 * be used to perform a single fetch. Also matches a nil value of the attribute.
	 * 
	 * @param array
	 * @param attribute
	 */
	public static EOOrQualifier orQualifierForArrayAndAttribute(NSArray array, String attribute) {
		// Each value gets its own equality branch, plus a branch for null. An empty array
		// therefore matches only rows where the attribute is null.
		NSMutableArray qualArray = new NSMutableArray();
		Enumeration enumerator = array.objectEnumerator();
		
		while( enumerator.hasMoreElements() ) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat((attribute + " = %@"), args);
			qualArray.addObject(qual);
		}

		EOQualifier nilQual = EOQualifier.qualifierWithQualifierFormat((attribute + "= nil"), new NSArray());
		qualArray.addObject(nilQual);

		EOOrQualifier orQual = new EOOrQualifier(qualArray);

		return orQual;
	}
	
	/**
	 * Same as above without the null branch; an empty array gives an OR with no branches.
	 */
	public static EOOrQualifier orQualifierForArrayAndAttributeExcludingNil(NSArray array, String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		Enumeration enumerator = array.objectEnumerator();
		
		while( enumerator.hasMoreElements() ) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat((attribute + " = %@"), args);
			qualArray.addObject(qual);
		}

		EOOrQualifier orQual = new EOOrQualifier(qualArray);

		return orQual;
	}
	
	/**
	 * Builds an equality qualifier for ad-hoc EOFetchSpecifications from the given
	 * search field and value.
	 * 
	 * @param searchField
	 * @param value
	 */
	public static EOQualifier equalsQualifierForSearchFieldAndValue(String searchField, Object value) {
		NSMutableArray args = new NSMutableArray();
		
		args.addObject(searchField);
		args.addObject(value);
		
		return EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
	}
	
	public static int updateQualifiedRowsWithBindings(String entityName, EOQualifier qualifier, NSDictionary bindings, EOObjectStoreCoordinator osc) {
		EOEntity entity = entityForEntityNamed(entityName);
		
		osc.lock();
		
		int updateCount;
		
		try {
			EOAdaptorChannel channel = adaptorChannelForObjectStoreCoordinatorAndModel(osc, entity.model());

			try {
				// Runs at the adaptor level, below any editing context. Objects already fetched
				// keep their old values until refetched.
				updateCount = channel.updateValuesInRowsDescribedByQualifier(bindings, qualifier, entity);
			} finally {
				channel.cancelFetch();
			}
		} finally {
			osc.unlock();
		}
		
		return updateCount;
	}
	
	public static int deleteQualifiedRows(String entityName, EOQualifier qualifier, EOObjectStoreCoordinator osc) {
		EOEntity entity = entityForEntityNamed(entityName);
		
		osc.lock();
		
		int updateCount;
		
		try {
			EOAdaptorChannel channel = adaptorChannelForObjectStoreCoordinatorAndModel(osc, entity.model());
	
			try {
				// Same as the update above: rows go directly, and the returned count is the number
				// of rows the adaptor reports deleted.
				updateCount = channel.deleteRowsDescribedByQualifier(qualifier, entity);
			} finally {
				channel.cancelFetch();
			}
		} finally {
			osc.unlock();
		}
		
		return updateCount;
	}
	
	public static EOQualifier booleanQualifierForNumberField(String fieldName, boolean booleanValue) {
		EOQualifier qualifier;
		
		// false matches both null and 0
		if (booleanValue) {
			qualifier = ERXQ.equals(fieldName, new Integer(1));
		} else {
			qualifier = ERXQ.or(ERXQ.isNull(fieldName), ERXQ.equals(fieldName, new Integer(0)));
		}
		
		return qualifier;
	}
	
	/**
	 * Returns a qualifier which will return entities which do not have to-many relationship for the specified key.
	 * 
	 * @param key
	 */
	public static EOQualifier emptyRelationshipQualifier(String key) {
		return emptyRelationshipQualifier(key, null);
	}
	
	/**
	 * Returns a qualifier which will return entities which do not have to-many relationship for the specified key using
	 * a subquery "narrowDownQualifier".
	 * 
	 * @param key
	 * @param narrowDownQualifier
	 */
	public static EOQualifier emptyRelationshipQualifier(String key, EOQualifier narrowDownQualifier) {
		// Negates an existence test on the relationship, optionally narrowed by the given
		// qualifier, so only objects with no matching related rows pass.
		return ERXQ.not(new ExistsInRelationshipQualifier(key, narrowDownQualifier, 1));
	}
	
	public static EOQualifier dateEqualsQualfierForKeyAndValue(String key, NSTimestamp value) {
		// A null value yields no qualifier at all.
		if (value == null) return null;
		
		NSTimestamp beginningOfDay = value;
		// The window is value through value plus 23:59:59, both ends inclusive. For a midnight
		// value that is one calendar day; for a value at 12:00 it runs to 11:59:59 on the next
		// day. Times after 23:59:59 with a fractional second fall outside.
		NSTimestamp endOfDay = beginningOfDay.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
		
		return ERXQ.greaterThanOrEqualTo(key, beginningOfDay).and(ERXQ.lessThanOrEqualTo(key, endOfDay));
	}
	
	/**
	 * Inserts an instance into an editing context, returning the instantiated object.
	 */
	public static <T extends MDSGenericRecord>T createAndInsertInstance(EOEditingContext ec, Class<T> entityClass) {
		// The entity name is the class's simple name.
		String entityName = entityClass.getSimpleName();
		return (T)EOUtilities.createAndInsertInstance(ec, entityName);
		
	}
}
