/*
 * SQL Server support for the adaptor, built on MicrosoftPlugIn. It names the expression class and
 * driver, strips the cursor select property from the connection URL, and loads jdbcInfo from a
 * plist. Its synchronization factory creates one PlugInExtensions on first use and uses it to add
 * index statements after each relationship's foreign key constraints. PlugInExtensions supplies
 * option dictionaries for schema creation, column insertion and column conversion. It also builds
 * SQL to make a column nullable, to create indexes named table_attribute, and to move an entity's
 * EO_PK_TABLE counter up to the table's largest key.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSchemaSynchronization;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.MicrosoftPlugIn;
import com.brimemex.jdbcadaptor.OpenBasePlugIn;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MDSMicrosoftPlugIn extends MicrosoftPlugIn {
    private static Logger _logger = LoggerUtils.getLogger(MDSMicrosoftPlugIn.class);
    
    public static class PlugInExtensions extends MDSPlugInExtensions {
        
    	private EOSynchronizationFactory _syncFactory;
    	
    	public PlugInExtensions(EOAdaptor adaptor) {
			super(adaptor);
		}
		
		/**
		 * Each call builds a new dictionary. Tables and both kinds of key constraint are created,
		 * while drops, primary key support and database creation stay off.
		 */
		public NSDictionary schemaCreationOptions() {
		    NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES",	"createTables"); 
			opts.setObjectForKey("NO", "dropTables");
			opts.setObjectForKey("NO", "createPrimaryKeySupport");
			opts.setObjectForKey("NO", "dropPrimaryKeySupport");
			opts.setObjectForKey("YES", "primaryKeyConstraints");
			opts.setObjectForKey("YES", "foreignKeyConstraints");
			opts.setObjectForKey("NO", "createDatabase");
			opts.setObjectForKey("NO", "dropDatabase");		    
		    return opts;
		}	
		
		public NSDictionary columnInsertionOptions() {
		    NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
			opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
			opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
			return opts;
		}
		
		/**
		 * Holds the same keys as columnInsertionOptions. The 2005 extensions clone this result and
		 * add ColumnConversionRequiresIndexInfo, so they inherit any key added here.
		 */
		public NSDictionary columnConversionOptions() {
		    NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
			opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
			opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
		    return opts;
		}
		
		/**
		 * No validator is supplied at this level; the 2005 extensions override this with one named
		 * "SQL Server 2005".
		 */
		public ModelValidator.Validator modelValidator() {
		    return null;
		}
    	
		/**
		 * This value is passed on in nullableColumnsDetectedForEntity.
		 */
		public boolean reportsLowerCaseIdentifiers() {
		    return false;
		}

		public NSArray preUpdateInitializationStatements() {
			return new NSArray();
		}
		
		/**
		 * SQL Server's ALTER COLUMN needs the full column type, so the current type is regenerated
		 * from the attribute before adding "null". For example, a NOTE column of varchar(255) in
		 * table TICKET gives "alter table TICKET alter column NOTE varchar(255) null".
		 */
		public NSArray statementsToMakeColumnNullable(EOAdaptorChannel channel, EOAttribute attribute) {
			
			NSMutableArray statements = new NSMutableArray();
			EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
			EOSQLExpression expr = expFactory.expressionForEntity(attribute.entity());
			String sqlStr = "alter table " + attribute.entity().externalName() + " alter column " + attribute.columnName() + " " + expr.columnTypeStringForAttribute(attribute) + " null";
			statements.addObject(expFactory.expressionForString(sqlStr));
			
			return statements;
					
		}

		public NSArray nullableColumnsDetectedForEntity(EOAdaptorChannel adaptorChannel, EOEntity entity) throws SQLException {
			return MDSPlugInUtils.nullableColumnsDetectedForEntity(adaptorChannel, entity, reportsLowerCaseIdentifiers());
		}
		
		/**
		 * The index name joins the table's external name to the attribute's model name, not its
		 * column name. For example, table JOB with attribute clientId on column CLIENT_ID gives
		 * "create index JOB_clientId on JOB( CLIENT_ID )". The 2005 factory rebuilds this same
		 * name when it drops an index.
		 */
		private static IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter = new IndexExpressionFactory.ExpressionFormatter() {
	        public String expressionForAttribute(EOAttribute attribute) {
	            String table = attribute.entity().externalName(); 
	            String fkColumn = attribute.columnName(); 
	            String indexName = table+"_"+attribute.name();
	            return "create index " + indexName + " on " + table + "( " + fkColumn  + " )";
		    }
		};
		
		/**
		 * Builds SQL Server create index statements for the relationship.
		 */ 
		public NSArray indexStatementsForRelationship(EORelationship relationship) {
		    return IndexExpressionFactory.indexStatementsForRelationship(adaptor(), relationship, _indexExpressionFormatter);
		};

		/**
		 * Create a single index statement for the attribute if it has indexing turned on (via userInfo). 
		 * 
		 * @param attribute - for which to create the index
		 * @return NSArray of statements for attribute
		 */
		public NSArray indexStatementsForAttribute(EOAttribute attribute) {
		    return IndexExpressionFactory.indexStatementsForAttribute(adaptor(), attribute, _indexExpressionFormatter);
		}		
		
		/**
		 * Sets the entity's EO_PK_TABLE counter to the highest primary key value in its table,
		 * using the given adaptor channel.
		 */
		public void updatePrimaryKeyGeneratorForEntity(EOAdaptorChannel adaptorChannel, String entityName) {
		    EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
            // Sets the counter to the largest key in the table. For an empty table max() is NULL,
            // so PK keeps its current value. If no EO_PK_TABLE row has that name, nothing is updated.
            String sqlStr = "update EO_PK_TABLE set PK = coalesce((select max(" + MDSDatabaseUtils.pkColumnNameForEntity(entity) + ") from " + entity.externalName() + "), PK) where name = '" + entity.externalName() + "'";
            // The statement text is set directly, so the expression serves only to carry the raw
            // SQL.
            EOSQLExpression sqlExpr = new OpenBasePlugIn.OpenBaseExpression(entity);
            sqlExpr.setStatement(sqlStr);
            MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel(new NSArray(sqlExpr), false, adaptorChannel);
		}

	}
	
    public MDSMicrosoftPlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }

    /**
     * The adaptor builds its SQL expressions from this class, so LIKE patterns get the '['
     * escaping below.
     */
    public Class defaultExpressionClass() {
        return MDSMicrosoftExpression.class;
    }

    public String defaultDriverName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    /**
     * Strips the ";SelectMethod=cursor" property from the end of the superclass's connection URL.
     */
    public String connectionURL() {
        String parentAddedProperty = ";SelectMethod=cursor";
        
        String connectionURL = super.connectionURL();
        
        if (connectionURL.endsWith(";SelectMethod=cursor")) {
        	connectionURL = connectionURL.substring(0, connectionURL.lastIndexOf(";SelectMethod=cursor"));
        }
        
        _logger.info("Using connection URL: " + connectionURL);
        
        return connectionURL;
    }
    
    public static class MDSMicrosoftExpression extends MicrosoftExpression {
    	
    	public MDSMicrosoftExpression(EOEntity entity) {
            super(entity);
        }
    	
    	/*
    	 * Escapes '[' in LIKE patterns, which SQL Server otherwise reads as the start of a character set.
    	 */
    	public String sqlPatternFromShellPatternWithEscapeCharacter(String pattern, char escapeCharacter) {
            String escapedPattern = super.sqlPatternFromShellPatternWithEscapeCharacter(pattern, escapeCharacter);
            // The replacement runs on the superclass's finished pattern. Every '[' in it therefore
            // gets a backslash, whether it came from the input or was produced by the conversion.
            escapedPattern = escapedPattern.replace("[", "\\[");
            return escapedPattern;
        }
    
    }
    
    
    ///////////////////////////////////////////////  jdbcInfo support  ////////////////////////////////////////////////
    
    /**
     * Loads the jdbcInfo from the SQL Server 2000 plist resource.
     */
    public NSDictionary jdbcInfo() {
        // The 2005 plug-in overrides this to load its own plist.
        return MDSDatabaseUtils.jdbcInfoForPlugIn(this, "models/JDBCInfoSQLServer2000.plist");
    }   

    
    public EOSynchronizationFactory createSynchronizationFactory() {
        return new MDSMicrosoftSynchronizationFactory(super.adaptor());
    }
 
    
    public static class MDSMicrosoftSynchronizationFactory extends MicrosoftSynchronizationFactory implements MDSPlugInExtensionsProvider {
        
    	private MDSPlugInExtensions _plugInExtensions;
    	
        public MDSMicrosoftSynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * The extensions are created on the first call and reused after that. The 2005 factory
         * keeps its own field and builds its own PlugInExtensions subclass.
         */
        public MDSPlugInExtensions plugInExtensions() {
        	if (_plugInExtensions==null) {
        		this._plugInExtensions = new PlugInExtensions(this.adaptor());
        	}
        	return _plugInExtensions;
        }
        
        /**
         * Adds the relationship's index statements after its foreign key constraint statements.
         */
        public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
            // Constraint statements come first, then the indexes, so each index is created after
            // the constraint on the same column.
            NSMutableArray statements = new NSMutableArray();
            statements.addObjectsFromArray(super.foreignKeyConstraintStatementsForRelationship(relationship));
            statements.addObjectsFromArray(this.plugInExtensions().indexStatementsForRelationship(relationship));
           return statements;
        }

        
        public NSArray createTableStatementsForEntityGroup(NSArray entities) {
            return super.createTableStatementsForEntityGroup(entities);
        }
        
        //////////////////////// Attribute Insertion Support /////////////////////////

        /**
         * Adds a column for a new attribute to an existing table.
         */  
        public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
            // This produces one statement of the form "ALTER TABLE T ADD col type". For example, a
            // new varchar(40) attribute on column TITLE in table JOB gives "ALTER TABLE JOB ADD
            // TITLE varchar(40)".
            EOSQLExpression sqlExpr = new MicrosoftExpression(attribute.entity());
            String sqlString = "ALTER TABLE " + attribute.entity().externalName()
            + " ADD " + sqlExpr.sqlStringForAttribute(attribute)
            + " " + sqlExpr.columnTypeStringForAttribute(attribute);
            sqlExpr.setStatement(sqlString);
            return new NSArray(sqlExpr);
        } 
 
        /////////////////////////// Column Upgrade Support /////////////////////////////
        
	    public NSArray statementsToConvertColumnType(String columnName, 
	                                                 String tableName, 
	                                                 EOSchemaSynchronization.ColumnTypes oldType, 
	                                                 EOSchemaSynchronization.ColumnTypes newType, 
	                                                 NSDictionary options) {
	        EOSQLExpression sqlExpr = null;
	        
	    	// check for type change
	    	if (!oldType.name().equalsIgnoreCase(newType.name())) {
	    		// Any change of type name throws, whatever the widths. The 2005 factory keeps the
	    		// old type name when it widens a primary key column so that it does not reach this
	    		// throw.
	    		throw new RuntimeException("WARNING: Update from column type " + new MDSDBUpdater.MDSColumnTypes(oldType) + " to " + new MDSDBUpdater.MDSColumnTypes(newType) + " is not supported by " + this.getClass().getName());
	    	}
	        	
			// not all schema changes require special treatment
    		if (   oldType.name().equalsIgnoreCase("varchar") 
    		    || oldType.name().equalsIgnoreCase("nvarchar")) {

    			sqlExpr = new MicrosoftExpression(null);
                String sqlString = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName
                    + " " + newType.name()
                    + "(" + newType.width() + ")";
                sqlExpr.setStatement(sqlString);
    		} 

    		NSArray statements = null;
	    	
	    	if (sqlExpr!=null) {
	    		statements = new NSArray(sqlExpr);
	    	}
	    	
	    	// When the type is not varchar or nvarchar, this returns null rather than an empty
	    	// array.
	    	return statements;
	    }

    }
    
}
