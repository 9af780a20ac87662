package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSchemaSynchronization;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.jdbcadaptor._FrontBasePlugIn;

import er.extensions.eof.ERXObjectStoreCoordinator;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSDBUpdater
{
	protected static Logger _logger = LoggerUtils.getLogger(MDSDBUpdater.class);
	
	/**
	 * This class conforms to the EOSchemaSynchonization.ColumnTypes 
	 * protocol and allows for a class to be instantiated either from 
	 * data provided by the ColumnTypes interface, or by an EOAttribute.
	 */
	public static class MDSColumnTypes implements EOSchemaSynchronization.ColumnTypes 
	{
		private String name;
		private int precision;
		private int scale;
		private int width;
		private EOAttribute attribute;
	
		/**
		 * Initializes this class's members with the supplied parmaters.
		 */
		public MDSColumnTypes(String name, int precision, int scale, int width)
		{
			this.name = name;
			this.precision = precision;
			this.scale = scale;
			this.width = width;
		
			// An ntext column with a width of 0x3fffffff is mapped to 'nvarchar(max)' without a width.
			if ("ntext".equalsIgnoreCase(this.name))
			{
				// Any other ntext width keeps the name ntext and its width unchanged.
				if (width == 0x3fffffff)
				{
					this.name = "nvarchar(max)";
					this.width = 0;
				}
			}
		}

		/**
		 * Initializes this class's members from the attribute's definition.
		 */
		public MDSColumnTypes(EOAttribute attribute)
		{
			this(attribute.externalType(), attribute.precision(), attribute.scale(), attribute.width());
			// Only this constructor records the attribute. The other two leave attribute() null.
			this.attribute = attribute;
		}
	
		/**
		 * Initializes this class's members from anything conforming to the ColumnTypes protocol.
		 */
		public MDSColumnTypes(EOSchemaSynchronization.ColumnTypes type)
		{
			this(type.name(), type.precision(), type.scale(), type.width());
		}

		public String name()
		{
			return name;
		}

		public int precision()
		{
			return precision;
		}

		public int scale()
		{
			return scale;
		}

		public int width()
		{
			return width;
		}

		public EOAttribute attribute()
		{
			return attribute;
		}

		/**
		 * Compares with another column type. Returns
		 * true if the name, width, and scale
		 * are equal. Name comparison is case insensitive.
		 */
		public boolean equals(MDSColumnTypes obj)
		{
			// This overloads rather than overrides Object.equals, so it is only chosen when the
			// argument's static type is MDSColumnTypes. Precision is not compared, so a
			// precision-only change triggers no conversion. A null name throws.
			boolean isEqual = false;
			if (name.equalsIgnoreCase(obj.name()) && width() == obj.width()
					 && scale() == obj.scale())
			{
				isEqual = true;
			}
			else
			{
				// log it
				_logger.info("Unequal types: " + this.toString() + " vs. " + obj.toString());
			}
			return isEqual;
		}
		
		
		/**
		 *  Describes this object's name, precision, scale and width.
		 */
		public String toString()
		{
			return "ColumnType: '" + name() + "' p" + precision() + " s" + scale() + " w" + width();
		}
	}

	public void updateDatabaseWithModelNamed(String modelName, MDSProgressStatus status) throws Throwable
	{
		// Indicate that a db update is in progress
		synchronized (((MDSApplication)WOApplication.application()).globalInfo())
		{
			((MDSApplication)WOApplication.application()).globalInfo().setObjectForKey(Boolean.TRUE, "isDbUpdateInProgress");
		}

		// Create ObjectStoreCoordinator
		EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);

		// Lock it. This ORSC will not be shared. But use lock/unlock for symmetry.
		osc.lock();

		try
		{  
			// Get new EOModel
			EOModel newModel = EOModelGroup.defaultGroup().modelNamed(modelName);

			// Obtain adaptor channel
			EOAdaptorChannel adaptorChannel = MDSDatabaseUtils.adaptorChannelForObjectStoreCoordinatorAndModel(osc, newModel);

			try
			{
				status.statusStr = "Updating database...";
				status.currentCount = 0;

				// Verify the database state before doing anything
				EOAdaptor adaptor = adaptorChannel.adaptorContext().adaptor();
				MDSPlugInExtensions plugInExtensions = MDSDatabaseUtils.plugInExtensionsForAdaptor(adaptor);
				plugInExtensions.validateDatabase(adaptorChannel);
				
				// Perform any initializations or array adjustments that need to occur before
				// the update takes place. We do this before fetching the table names, just in
				// case they get modified by the initialization routine.
				_performPreUpdateInitialization(adaptorChannel, status);
			
				// Get the old table names 
				NSArray tableNamesExceptPKTable = strippedUpperCaseTableNamePrefixes(adaptorChannel.describeTableNames());

				// Add the EO primary key table if any tables exist
				NSMutableArray tableNames = new NSMutableArray(tableNamesExceptPKTable);
				// Whenever any table exists, the primary key table is treated as existing, so an
				// entity mapped to EO_PK_TABLE is never created here. In an empty database it can
				// be.
				if (tableNames.count() > 0)
				{
					tableNames.addObject("EO_PK_TABLE");
				}

				_logger.info("TABLES DISCOVERED:");
				int iCount = tableNames.count();
				for (int i = 0; i < iCount; i++)
				{
					_logger.info((String)tableNames.objectAtIndex(i));
				}

				// Get entities that are in the new model but not in the old one
				_logger.info("TABLES TO BE ADDED:");
				NSMutableArray newEntities = new NSMutableArray();
				for (EOEntity newEntity : newModel.entities())
				{
					// for a subentity, we don't need to create a new table
					if (MDSDatabaseUtils.isSubEntitySharingParentTable(newEntity))
						continue;

					// Compare external table name against the database table names
					String tableName = newEntity.externalName(); 
					// Prototype entities and entities without an external name never produce a
					// table.
					if (!MDSUtils.isEmptyOrNullString(tableName) && !tableName.matches("EOJDBC.*Prototypes")) 
						if (!tableNames.containsObject(tableName.toUpperCase()))
						{
							// The table does not exist in the database. Add it.
							_logger.info(tableName + " (" + newEntity.name() + ")");
							newEntities.addObject(newEntity);
						}
				}
				// tableNames is not refreshed after this, so tables created here fail the
				// existence check in the next loop and their attributes are not synchronized.
				createEntities(adaptorChannel, newEntities, status);

				// Read the existing table indices, if valid for this adaptor
				NSDictionary indexInfo = null;
				// Index info is read only when the plug-in's conversion options say YES. Otherwise
				// indexInfo stays null and no old attribute gets tagged below.
				boolean getIndexInfoForAttributes = "YES".equalsIgnoreCase((String)plugInExtensions.columnConversionOptions().valueForKey("ColumnConversionRequiresIndexInfo"));
				if (getIndexInfoForAttributes)
				{
					status.statusStr = "Retrieving index constraints...";
					status.currentCount = 0;
					status.stopCount = tableNames.count();						
					_logger.info("Getting current indexes for column conversion..."); 
					indexInfo = MDSDatabaseUtils.getIndexInfo(osc, status);
					_logger.info("  Current indexes: " + indexInfo);
				}

				status.statusStr = "Updating tables...";
				status.currentCount = 0;
				// Progress counts every entity in the model, but sub-entities sharing a parent
				// table skip the increment, so the count can finish below stopCount.
				status.stopCount = newModel.entities().count();
				for (EOEntity newEntity : newModel.entities())
				{
					// for a subentity, we don't need to insert attributes (they're already there)
					if (MDSDatabaseUtils.isSubEntitySharingParentTable(newEntity))
					{
						_logger.info("Entity '" + newEntity.name() + "' is a sub-entity using the same table as entity '" + newEntity.parentEntity().name() + "' (" + newEntity.externalName() + "). Skipping...");
						continue;
					}

					String tableName = newEntity.externalName(); 

					// If the table exists then get a model describing the existing tables.
					if (tableName != null && tableNames.containsObject(tableName.toUpperCase()))
					{
						// Obtain EOModel description from database
						_logger.info("Entity '" + newEntity.name() + "' found. Synchronizing attributes...");

						// If the adaptor reports identifiers in lowercase, then use the lowercase version of the table name.
						String tableLookupName = tableName;
						if (plugInExtensions.reportsLowerCaseIdentifiers())
							tableLookupName = tableName.toLowerCase();

						_logger.info("Getting model description from adaptor channel..."); 

						EOModel oldEntityModel = adaptorChannel.describeModelWithTableNames(new NSArray(tableLookupName));
						if (oldEntityModel == null)
						{
							String errorMsg = "ERROR: Could not read model from database for table '" + tableLookupName + "'";
							_logger.error(errorMsg);
							throw new RuntimeException(errorMsg);
						}

						_logger.info("Got model description.");
						// The described entity may be named in either case, so the lookup name is
						// tried first and its upper-case form second.
						EOEntity oldEntity = oldEntityModel.entityNamed(tableLookupName);
						if (oldEntity == null)
						{
							oldEntity = oldEntityModel.entityNamed(tableLookupName.toUpperCase());

							if (oldEntity == null)
							{
								String errorMsg = "ERROR: Could not read entity model from database for table '" + tableLookupName + "'.";
								_logger.error(errorMsg + " Old model = " + oldEntityModel);
								throw new RuntimeException(errorMsg);
							}
						}


						// Analyze attributes
						NSArray oldColumnNames = attributeNamesInEntity(oldEntity);

						_logger.info("Detected the following existing attributes in table '" + tableName + "':");
						_logger.info(attributeNamesInEntity(oldEntity));

						for (EOAttribute newAttribute : newEntity.attributes())
						{
							String columnName = newAttribute.columnName();

							if (!oldColumnNames.containsObject(columnName.toUpperCase()))
							{
								// The attribute does not exist in the database, so we need to add it
								_logger.info("  Attribute '" + newAttribute.name() + "' ('" + columnName + "') does not exist. Creating...");
								insertAttribute(adaptorChannel, newAttribute);
							}
							else
							{
								_logger.info("  Attribute '" + newAttribute.name() + "' ('" + columnName + "') exists. Synchronizing type...");
								_logger.info("  PrototypeName: " + newAttribute.prototypeName() + " ExternalType: " + newAttribute.externalType() + " Width: " + newAttribute.width() + " Precision: " + newAttribute.precision() + " Scale: " + newAttribute.scale());

								// This lookup tries the column name exactly as written in the
								// model first, then matches it case-insensitively like the
								// presence check above.
								EOAttribute oldAttribute = oldEntity.attributeNamed(columnName);
								if (oldAttribute == null)
								{
									for (EOAttribute candidate : oldEntity.attributes())
									{
										if (candidate.name() != null && candidate.name().equalsIgnoreCase(columnName))
										{
											oldAttribute = candidate;
											break;
										}
									}
								}

								if (oldAttribute == null) // this shouldn't ever happen
								{
									_logger.error("INTERNAL ERROR: Could not get EOAttribute object for existing attribute '" + columnName + "'");
									continue;
								}

								// Convert the oldAttribute object's name to its real name
								oldAttribute.beautifyName();

								// tag the attribute if it has an index on it
								if (indexInfo != null)
								{
									// Keys here are the upper-cased table and column names, as in
									// the later pass.
									NSDictionary tableIndexes = (NSDictionary)indexInfo.objectForKey(tableLookupName.toUpperCase());

									if (tableIndexes != null && tableIndexes.objectForKey(columnName.toUpperCase()) != null)
									{
										// This replaces any userInfo the described attribute
										// already had.
										NSDictionary userInfo = new NSDictionary("1", "index");
										oldAttribute.setUserInfo(userInfo);
									}
								}
								syncDBAttributeWithAttribute(adaptorChannel, oldAttribute, newAttribute);
							}
						}
					}
					status.currentCount++;
				}

				// Nullability, indexes and constraints are handled only after every table and
				// column exists. Post-update statements run last.
				_updateOtherColumnProperties(osc, adaptorChannel, newModel.entities(), status);
				_performPostUpdateInitialization(newModel.entities(), adaptorChannel, status);
			}
			catch (Throwable e)
			{
				Throwable originalException = MDSUtils.originalException(e);
				_logger.error(originalException.toString(), originalException);
				// The unwrapped cause is logged and rethrown in place of the wrapper.
				throw originalException;
			}
			finally
			{
				// The in-progress flag is cleared in the outer finally, after the channel is closed.
				adaptorChannel.closeChannel();
			}
			
		}
		finally
		{ 
			// The in-progress flag is cleared even when the update fails before the inner try.
			((MDSApplication)WOApplication.application()).globalInfo().setObjectForKey(Boolean.FALSE, "isDbUpdateInProgress");

			// Unlock comes before dispose, and both run even when the update fails.
			osc.unlock();
			osc.dispose();
		}
	}

	private void _performPreUpdateInitialization(EOAdaptorChannel channel, MDSProgressStatus status)
	{
		EOAdaptor adaptor = channel.adaptorContext().adaptor(); 
		EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();
		NSArray statements = MDSDatabaseUtils.plugInExtensionsForAdaptor(adaptor).preUpdateInitializationStatements();
		if (statements.count() > 0)
		{
			_logger.info("Performing pre-update initialization...");
			// Pre-update statements ignore failures; each one is logged and the rest continue.
			executeSQLStatements(channel, statements, status, true);
		}
	}

	private void _performPostUpdateInitialization(NSArray entities, EOAdaptorChannel channel, MDSProgressStatus status)
	{
		EOAdaptor adaptor = channel.adaptorContext().adaptor(); 
		EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();
		NSArray statements = MDSDatabaseUtils.plugInExtensionsForAdaptor(adaptor).postUpdateInitializationStatements(entities);
		if (statements.count() > 0)
		{
			_logger.info("Performing post-update initialization...");
			executeSQLStatements(channel, statements, status, true);
		}
	}

	private void _updateOtherColumnProperties(EOObjectStoreCoordinator rootObjectStore, EOAdaptorChannel channel, NSArray entities, MDSProgressStatus status)
	{
		// make columns nullable where the model allows nulls
		// also create missing indexes and foreign key constraints

		EOAdaptor adaptor = channel.adaptorContext().adaptor(); 
		EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();
		MDSPlugInExtensions pluginExtensions = MDSDatabaseUtils.plugInExtensionsForAdaptor(adaptor);
		NSMutableArray statements = new NSMutableArray();

		status.statusStr = "Updating indexes and constraints...";
		status.currentCount = 0;
		// This is an estimate. The index, nullable and FK readers receive the same status, and the
		// final batch resets both counters.
		status.stopCount = entities.count() * 3; 

		// gather other database properties to determine how to each column should be altered
		_logger.info("Getting current indexes..."); 
		NSDictionary indexInfo = MDSDatabaseUtils.getIndexInfo(rootObjectStore, status);
		_logger.info("  Current indexes: " + indexInfo);

		_logger.info("Getting nullable columns..."); 
		NSDictionary nullableInfo = MDSDatabaseUtils.getNullableInfo(rootObjectStore, status);
	
		_logger.info("Getting foreign key constraints...");
		NSDictionary fkInfo   = MDSDatabaseUtils.getForeignKeyInfo(rootObjectStore, status);
		
		// FK checking is off when the application property cancels it or the plug-in does not
		// support constraints.
		boolean shouldCheckForeignKeyConstraints = (!AppProperties.isForeignKeyCheckCanceled() && pluginExtensions.isForeignKeyConstraintSupported());

		for (EOEntity entity : (NSArray<EOEntity>)entities)
		{
			if (entity.name() == null || entity.name().matches("EOJDBC.*Prototypes")) continue;

			if (MDSUtils.isEmptyOrNullString(entity.externalName()))
			{
				_logger.error("ERROR: Entity '" + entity.name() + "' has no external name.");
				continue;
			}

			// Missing per-table entries are null and count as "no nullable columns, indexes or
			// FKs". For such a table, every nullable attribute gets a make-nullable statement and
			// every tagged attribute gets an index.
			NSDictionary nullableColumns = (NSDictionary)nullableInfo.objectForKey(entity.externalName().toUpperCase());
			NSDictionary tableIndexes    = (NSDictionary)indexInfo.objectForKey(entity.externalName().toUpperCase());
			NSDictionary fkColumns       = (NSDictionary)fkInfo.objectForKey(entity.externalName().toUpperCase());

			for (EOAttribute attribute : entity.attributes())
			{
				if (MDSUtils.isEmptyOrNullString(attribute.columnName()))
				{
					_logger.error("ERROR: Attribute '" + entity.name() + "." + attribute.name() + "' has no column name.");
					continue;
				}

				// if the model allows nulls and nullableColumns does not contain the column name
				if (attribute.allowsNull() && (nullableColumns == null || nullableColumns.objectForKey(attribute.columnName().toUpperCase()) == null))
				{
					_logger.info("    Changing attribute '" + entity.name() + "." + attribute.name() + "' to allow nulls...");
					NSArray makeNullableStatements = pluginExtensions.statementsToMakeColumnNullable(channel, attribute);
					statements.addObjectsFromArray(makeNullableStatements);
				}

				// create index if eof says so and the index is not already there
				if (attribute.userInfo() != null && "1".equals(attribute.userInfo().objectForKey("index")) 
					&& (tableIndexes == null || tableIndexes.objectForKey(attribute.columnName().toUpperCase()) == null))
				{
					_logger.info("    Creating index on attribute '" + entity.name() + "." + attribute.name() + "'...");
					NSArray indexCreationStatements = pluginExtensions.indexStatementsForAttribute(attribute);
					statements.addObjectsFromArray(indexCreationStatements);
				}

				// create foreign key constraints
				if (shouldCheckForeignKeyConstraints)
				{
					EORelationship relationship = MDSDatabaseUtils.relationshipForSourceAttribute(attribute);
					if (relationship != null) 
					{
						String relationshipName = entity.name() + "." + relationship.name();

						// If there are no source attributes, skip this relationship.
						if (relationship.sourceAttributes().count() == 0)
						{
							_logger.warn("    Relationship '" + relationshipName + "' has no source attributes. Skipping FK check...");
							// continue moves on to the next attribute. The FK check is the last
							// step, so nothing else for this attribute is skipped.
							continue;
						}

						// If there are multiple source attributes, we should skip FK constraint creation
						// for this relationship. Just make a note of it and skip to the next relationship.
						if (relationship.sourceAttributes().count() > 1)
						{
							_logger.info("    Relationship '" + relationshipName + "' has multiple source attributes: " + ((NSArray)relationship.sourceAttributes().valueForKey("name")).componentsJoinedByString(", ") + ".  Cannot check for existing foreign key constraints. Skipping FK check...");
							continue;
						}

						// Prepare to verify a single source attribute's existing foreign keys.

						EOAttribute sourceAttribute = relationship.sourceAttributes().objectAtIndex(0);

						// If this attribute has no constraints, generate them now.
						if (fkColumns == null || fkColumns.objectForKey(sourceAttribute.columnName().toUpperCase()) == null)
						{
							_logger.info("    No foreign key constraints detected for '" + relationshipName + "'. Creating...");
							
							// Generate the constraint statements.
							NSArray fkStatements = syncFactory.foreignKeyConstraintStatementsForRelationship(relationship);
							
							// Execute these immediately instead of adding them to the 'statements' array.
							executeSQLStatements(channel, fkStatements, null, true);
						}
					}
				}
			}
		}

		if (statements.count() > 0)
		{
			status.statusStr = "Applying index and constraint updates...";
			_logger.info("STATEMENTS TO UPDATE COLUMNS: ");
			// The batch does not ignore failures: the first failing statement stops the rest and
			// propagates.
			executeSQLStatements(channel, statements, status);
		}
	}

	private void createEntities(EOAdaptorChannel channel, NSArray entities, MDSProgressStatus status)
	{
		status.statusStr = "Creating tables...";
		
		NSDictionary options = MDSDatabaseUtils.plugInExtensionsForAdaptor(channel.adaptorContext().adaptor()).schemaCreationOptions();
		// Statements are generated for all new entities at once, using the plug-in's creation
		// options.
		NSArray statements = MDSDatabaseUtils.syncFactoryFromAdaptorChannel(channel).schemaCreationStatementsForEntities(entities, options);
		String msg = "STATEMENTS TO CREATE NEW ENTITIES: ";
		for (Enumeration objEnum = entities.objectEnumerator(); objEnum.hasMoreElements();) 
	    { 
	    	EOEntity entity = (EOEntity)objEnum.nextElement(); 
	    	msg += "'" + entity.name() + "' ";
	    }
		_logger.info(msg);
		executeSQLStatements(channel, statements, status);
	}

	private void insertAttribute(EOAdaptorChannel channel, EOAttribute attribute)
	{
		NSDictionary options = MDSDatabaseUtils.plugInExtensionsForAdaptor(channel.adaptorContext().adaptor()).columnInsertionOptions();
		NSArray statements = MDSDatabaseUtils.syncFactoryFromAdaptorChannel(channel).statementsToInsertColumnForAttribute(attribute, options);
		_logger.info("STATEMENTS TO INSERT ATTRIBUTE '" + attribute.name() + "' INTO ENTITY '" + attribute.entity().name() + "'");
		// A null status leaves progress alone, and failures propagate to the caller.
		executeSQLStatements(channel, statements, null);
	}

	private void syncDBAttributeWithAttribute(EOAdaptorChannel channel, EOAttribute oldAttribute, EOAttribute newAttribute)
	{
		MDSColumnTypes oldColType = new MDSColumnTypes(oldAttribute);
		MDSColumnTypes newColType = new MDSColumnTypes(newAttribute);
		
		// Compare each oldAttribute property with the computed values for the newAttribute property.
		if (!oldColType.equals(newColType))
		{
			// something has changed, so prepare to update the database column to match new model
			
			NSDictionary options = MDSDatabaseUtils.plugInExtensionsForAdaptor(channel.adaptorContext().adaptor()).columnConversionOptions();
			// The converter gets fresh column-type copies built from both attributes, not the
			// instances compared above.
			NSArray statements = MDSDatabaseUtils.syncFactoryFromAdaptorChannel(channel).statementsToConvertColumnType(newAttribute.columnName(), newAttribute.entity().externalName(), new MDSColumnTypes(oldAttribute), new MDSColumnTypes(newAttribute), options);
			_logger.info("STATEMENTS TO UPDATE ATTRIBUTE '" + newAttribute.name() + "' OF ENTITY '" + newAttribute.entity().name() + "'");
			executeSQLStatements(channel, statements, null);
		}
	}

	public void executeSQLStatements (EOAdaptorChannel channel, NSArray statements, MDSProgressStatus status)
	{
		executeSQLStatements (channel, statements, status, false);
	}

	public void executeSQLStatements (EOAdaptorChannel channel, NSArray statements, MDSProgressStatus status, boolean ignoreExceptions)
	{
		// A null array only logs a warning. An empty array does nothing.
		if (statements == null)
		{
			_logger.warn("Statements array is null");
		}
		else
		{
			if (status != null)
			{
				// Each call resets the progress counters to its own batch, so the caller's earlier
				// stopCount is overwritten.
				status.currentCount = 0;
				status.stopCount = statements.count();
			}
			
			int iCount = statements.count();
			for (int i = 0; i < iCount; i++)
			{
				EOSQLExpression sqlExp = (EOSQLExpression)statements.objectAtIndex(i);

				// Skip transaction isolation statements.
				if (sqlExp != null && !sqlExp.statement().startsWith("SET TRANSACTION ISOLATION LEVEL"))
				{
					// Doubling every backslash edits the expression in place, so running the same
					// FrontBase expression through here twice doubles its backslashes again.
					if (sqlExp instanceof _FrontBasePlugIn.FrontbaseExpression)
					{
						// escape the '\' character for FrontBase
						String sqlString = sqlExp.statement();
						String escapedSlashSqlString = MDSUtils.replaceTokenWithTokenInString("\\", "\\\\", sqlString);
						sqlExp.setStatement(escapedSlashSqlString);
					}

					_logger.info(sqlExp.toString());
					try
					{
						channel.evaluateExpression(sqlExp);
					}
					catch (RuntimeException e)
					{
						// Only RuntimeExceptions are caught. With ignoreExceptions the failure is
						// logged and the remaining statements still run.
						if (!ignoreExceptions) throw e;
						else _logger.info("IGNORED: " + e);
					}
					
					if (status != null) status.currentCount++;
				}
			}
		}
	}


	//  Utilities

	static private NSArray strippedUpperCaseTableNamePrefixes(NSArray tableNames)
	{
		String[] strippedNames = new String[tableNames.count()];

		try
		{
			int iCount = tableNames.count();
			for (int i = 0; i < iCount; i++)
			{
				String name = (String)tableNames.objectAtIndex(i);
				// Only the text after the last dot is kept: "dbo.Orders" becomes "ORDERS". A
				// trailing dot keeps the whole name, so "abc." becomes "ABC.". A null entry throws
				// and is rethrown wrapped.
				int idx = name.lastIndexOf('.');
				if (idx != -1 && idx + 1 < name.length()) name = name.substring(idx + 1);
				strippedNames[i] = name.toUpperCase();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("INTERNAL ERROR: " + e.toString(), e);
		}
		return new NSArray(strippedNames);
	}

	public static NSArray attributeNamesInEntity(EOEntity entity)
	{
		NSMutableArray names = new NSMutableArray();
		NSArray attributes = entity.attributes();
        final int iCount = attributes.count();
        for ( int i = 0; i < iCount; i++ )
            names.addObject(((EOAttribute)attributes.objectAtIndex(i)).name().toUpperCase());
		// Attribute names (not column names) come back upper-cased, in the entity's order.
		return (NSArray)names;
	}
}
