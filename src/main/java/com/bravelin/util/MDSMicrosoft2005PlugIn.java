package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSchemaSynchronization;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.JDBCChannel;

import org.apache.log4j.Logger;

/**
 * SQL Server 2005 variant of the Microsoft plug-in. It loads its own jdbcInfo plist, refuses
 * servers older than version 9, and lets varchar and nvarchar columns change type, not just width.
 */
public class MDSMicrosoft2005PlugIn extends MDSMicrosoftPlugIn {
    private static Logger _logger = LoggerUtils.getLogger(MDSMicrosoft2005PlugIn.class);
    
    public MDSMicrosoft2005PlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }

    ///////////////////////////////////////////////  jdbcInfo support  ////////////////////////////////////////////////
    
    /**
     * Loads the jdbcInfo from the SQL Server 2005 plist resource.
     */
    public NSDictionary jdbcInfo() {
        return MDSDatabaseUtils.jdbcInfoForPlugIn(this, "models/JDBCInfoSQLServer2005.plist");
    }   

    ///////////////////////////////////////////////  Extensions  //////////////////////////////////////////////////////
    
	public static class PlugInExtensions extends MDSMicrosoftPlugIn.PlugInExtensions {
		
        public PlugInExtensions(EOAdaptor adaptor) {
			super(adaptor);
		}
		
		public NSDictionary columnConversionOptions() {
			// Starts from the base conversion options and adds ColumnConversionRequiresIndexInfo,
			// so the conversion code can see which columns carry an index.
			NSMutableDictionary opts = super.columnConversionOptions().mutableClone();
			opts.setObjectForKey("YES", "ColumnConversionRequiresIndexInfo");
			return opts;
		}
		public ModelValidator.Validator modelValidator() {
			// Accepts every attribute: validateAttribute never throws.
			ModelValidator.Validator v = new ModelValidator.Validator() {
			    public String name() { return "SQL Server 2005"; }
			    public String subprotocol() { return "microsoft"; }
			    public void validateAttribute(EOAttribute attribute) throws IllegalStateException {}
			};
			return v;
		}
		
        /**
         * Throws a RuntimeException unless the server reports a product version that compares at
         * least "9". Any failure while querying is logged and rethrown wrapped.
         */
        public void validateDatabase(EOAdaptorChannel channel) {
			String versionColumnName = "VERSION";
        	String dbVersion = null;
        	JDBCChannel jdbcChannel = (JDBCChannel)channel;
        	try {
				
				// Query the database instance for its product version string.
		        String sqlStr = "select convert(varchar(100), SERVERPROPERTY('ProductVersion')) as \'" + versionColumnName + "\'";
		        String modelName = "dbwhd";
		    	// The query runs through the channel being validated.
		    	EOSQLExpression versionExpr = jdbcChannel.adaptorContext().adaptor().expressionFactory().expressionForString(sqlStr);
		    	if (!jdbcChannel.isOpen()) jdbcChannel.openChannel();
		    	jdbcChannel.evaluateExpression(versionExpr);
		    	jdbcChannel.setAttributesToFetch(jdbcChannel.describeResults());
		    	NSMutableArray rows = new NSMutableArray();
		    	NSDictionary fetchedRow;
		    	while ((fetchedRow = jdbcChannel.fetchRow()) != null) rows.addObject(fetchedRow);
		    	// An empty result counts as an error. The exception thrown here is caught below
		    	// and rewrapped with the generic detection message.
		    	if (rows.count() <= 0) {
		    		throw new RuntimeException("Database failed to report server version number.");
		    	} else {
		    		NSDictionary record = (NSDictionary) rows.objectAtIndex(0);
		    		dbVersion = (String)record.objectForKey(versionColumnName);   		
		    		_logger.info("SQL Server Database version is \'" + dbVersion + "\'");
		    	}
			} catch(Exception e) {
				_logger.error("Error while detecting database server version: " + e, e);
				throw new RuntimeException("Error while detecting database server version: " + e, e);
			}
			
			// The checks run oldest-first, so a version below 8 gets the older-server message
			// before the 9 check is reached.
			if (dbVersion==null) 
				throw new RuntimeException("Unable to detect server version.");
			else if (MDSUtils.compareVersions(dbVersion, "8") < 0)
				throw new RuntimeException("Web Help Desk is not supported on SQL Server databases older than SQL Server 2000.");
			else if (MDSUtils.compareVersions(dbVersion, "9") < 0) 
				throw new RuntimeException("Database must be SQL Server 2005 or later to work with this connector. Click Cancel and use the SQL Server 2000 connector instead.");
		}
    }
    
    
    public EOSynchronizationFactory createSynchronizationFactory() {
        return new MDSMicrosoft2005SynchronizationFactory(super.adaptor());
    }
 
    
    public static class MDSMicrosoft2005SynchronizationFactory extends MDSMicrosoftSynchronizationFactory implements MDSPlugInExtensionsProvider {
        
    	private MDSPlugInExtensions _plugInExtensions;
    	
        public MDSMicrosoft2005SynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * Created on the first call and reused after that.
         */
        public MDSPlugInExtensions plugInExtensions() {
        	if (_plugInExtensions==null) {
        		this._plugInExtensions = new PlugInExtensions(this.adaptor());
        	}
        	return _plugInExtensions;
        }
        
        ////////////////////////////////  Column Upgrade Support  //////////////////////////////////////////////////

        /**
         * Handles type and width changes of varchar, nvarchar and nvarchar(max) columns. When a varchar or
         * nvarchar column becomes nvarchar or nvarchar(max), any index on the column is dropped before the
         * column is altered; primary key columns are only ever widened, as varchar.
         */
	    public NSArray statementsToConvertColumnType(String columnName, 
	                                                 String tableName, 
	                                                 EOSchemaSynchronization.ColumnTypes oldType, 
	                                                 EOSchemaSynchronization.ColumnTypes newType, 
	                                                 NSDictionary options) {
	    	
	    	NSMutableArray statements = new NSMutableArray();
	    	EOSQLExpression sqlExpr = null;
	        
	    	// True when the type names differ, or when they match but the widths differ. When
	    	// nothing changes, no statements are built and the superclass handles the call.
	    	if (	   !oldType.name().equalsIgnoreCase(newType.name())
	    	        ||  (
	    	        		oldType.name().equalsIgnoreCase(newType.name())
	        	    	    && oldType.width()!=newType.width()
	        	    	 )
	        	 ) {
	    		
	    		if (   ("varchar".equalsIgnoreCase(oldType.name()) || "nvarchar".equalsIgnoreCase(oldType.name()))
	    				&& ("nvarchar".equalsIgnoreCase(newType.name()) || "nvarchar(max)".equalsIgnoreCase(newType.name()))
	    			) {
	    			
	    			// nvarchar(max) is treated as a width of 8000 for primary key columns.
		    		int width = "nvarchar(max)".equalsIgnoreCase(newType.name()) ? 8000 : newType.width();
		    	
		    		if (newType instanceof MDSDBUpdater.MDSColumnTypes) {
	
		    			MDSDBUpdater.MDSColumnTypes col = (MDSDBUpdater.MDSColumnTypes)newType;
		    			
		    			// A primary key column never changes its type name and its index is never
		    			// dropped. It is only widened in its old type through the superclass. For
		    			// example, varchar(50) to nvarchar(100) becomes varchar(100). The
		    			// superclass throws when the names differ, so the old type name is kept.
		    			if (MDSDatabaseUtils.isPrimaryKeyAttribute(col.attribute())) {
	
			    			// only do the update if we are actually _increasing_ the size of the column.
			    			if(width > oldType.width()) {
			    			
				    			MDSDBUpdater.MDSColumnTypes sameType = new MDSDBUpdater.MDSColumnTypes(oldType.name(), newType.precision(), newType.scale(), width);
				    			// When the key column would not grow, for example varchar(100) to
				    			// nvarchar(50), this returns null rather than an empty array.
				    			return super.statementsToConvertColumnType(
						    			columnName, 
						                tableName, 
						                oldType, 
						                sameType,
						                options);
			    			} else {
			    				// an update isn't being performed.
			    				return null;
			    			}
		    			}
	    			
		    		}

		    		// drop the column's index before altering the column.
		            statements.addObjectsFromArray(
		            		statementsToDropAnyIndexes(
		            				tableName,
		            				(MDSDBUpdater.MDSColumnTypes) oldType,
		            				(MDSDBUpdater.MDSColumnTypes) newType			
		            		));
		    		
			    	// The index drop is added first, so it runs before the ALTER. Both types must
			    	// be MDSColumnTypes for the cast above. A width of 0 writes the bare type
			    	// name, which is how nvarchar(max) must arrive here.
			    	sqlExpr = new MicrosoftExpression(null);
			    	String sqlString = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName
			        + " " + newType.name()
			        + (newType.width()==0 ? "" : "(" + newType.width() + ")");
			    	sqlExpr.setStatement(sqlString);

			    	statements.addObject(sqlExpr);

	
	    		} else if ("nvarchar(max)".equalsIgnoreCase(oldType.name()) && ("varchar".equalsIgnoreCase(newType.name()) || "nvarchar".equalsIgnoreCase(newType.name()))) {
		    	
			    	// Narrowing from nvarchar(max) drops no index.
			    	sqlExpr = new MicrosoftExpression(null);
			    	String sqlString = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName
			        + " " + newType.name()
			        + (newType.width()==0 ? "" : "(" + newType.width() + ")");
			    	sqlExpr.setStatement(sqlString);
			    	statements.addObject(sqlExpr);
			    	
			    }
	    		
	    	}
	    	
	        // If no statement was built, the superclass decides: it throws on any other change of
	        // type name and handles only varchar or nvarchar width changes.
	        return statements.count() > 0 ? statements : super.statementsToConvertColumnType(
	        		columnName, 
	                tableName, 
	                oldType, 
	                newType,
	                options);
	    }
	    
	    /**
	     * Returns a statement that drops the column's index when the old attribute is marked as
	     * indexed ("index" = "1") in its userInfo.
	     */
	    private NSArray statementsToDropAnyIndexes(String tableName, MDSDBUpdater.MDSColumnTypes oldType, MDSDBUpdater.MDSColumnTypes newType) {
	        NSMutableArray statements = new NSMutableArray();
	        EOSQLExpression sqlExpr = null;
	        
	        // the index name follows the table_attribute convention used when the index is created.
	        if(oldType.attribute() != null && oldType.attribute().userInfo() != null && "1".equals(oldType.attribute().userInfo().objectForKey("index"))) {
	        	
	            sqlExpr = new MicrosoftExpression(null);
	            
	            // The flag is read from the old attribute, but the name comes from the new type's
	            // attribute, so that attribute must be non-null. The name must match what the base
	            // formatter builds in create index.
	            String indexName = tableName+"_"+newType.attribute().name();
	            String sqlString = "DROP INDEX " + tableName+"."+ indexName;
	            sqlExpr.setStatement(sqlString);

	            statements.addObject(sqlExpr);
	        
	        }

	        // if we determined that we didn't need to delete any indexes, this is a no-op.
	        return statements;
	    }

    }
    
}
