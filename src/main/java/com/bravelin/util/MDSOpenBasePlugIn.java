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
import com.brimemex.jdbcadaptor.OpenBasePlugIn;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
* JDBC plugin adaptor for the OpenBase database.
*
* 
*/

public class MDSOpenBasePlugIn extends OpenBasePlugIn {

    protected static Logger _logger = LoggerUtils.getLogger(MDSOpenBasePlugIn.class);
    
    /**
    * Holds all the extensions that allow intervention
    * in different EOF behaviors.
    */
    
    public static class PlugInExtensions extends MDSPlugInExtensions {
    
        private EOSynchronizationFactory _syncFactory;
            
        public PlugInExtensions (EOAdaptor adaptor) {
            super (adaptor);                
        }
        
        public NSDictionary schemaCreationOptions () {
        
            NSMutableDictionary opts = new NSMutableDictionary();
            
            // Tables and their primary and foreign key constraints are created. Tables, the
            // database and primary key support are never dropped or created here.
            opts.setObjectForKey("YES", "createTables");
            opts.setObjectForKey("NO", "dropTables");
            opts.setObjectForKey("NO", "createPrimaryKeySupport");
            opts.setObjectForKey("NO", "dropPrimaryKeySupport");
            opts.setObjectForKey("YES", "primaryKeyConstraints");
            opts.setObjectForKey("YES", "foreignKeyConstraints");
            opts.setObjectForKey("NO", "createDatabase");
            opts.setObjectForKey("NO", "dropDatabase");
            
            return opts;
            
        }
                
        public NSDictionary columnInsertionOptions () {
        
            NSMutableDictionary opts = new NSMutableDictionary();
            
            // Column insertion and column conversion use the same settings: key constraints on,
            // primary key support off.
            opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");

            return opts;
            
        }
        
        public NSDictionary columnConversionOptions () {
        
            NSMutableDictionary opts = new NSMutableDictionary();
            
            opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
            
            return opts;
            
        }
    
        /**
        * Returns a validator that requires uppercase column names and
        * a width on every varchar attribute.
        */
        
        public ModelValidator.Validator modelValidator() {
        
            return 
                
                new ModelValidator.Validator() {
                    public String name () { return "OpenBase"; }
                    public String subprotocol () { return "openbase"; }
                    public void validateAttribute (EOAttribute att) throws IllegalStateException {
                    
                         // Any lowercase character fails the check. "LAST_NAME" passes and
                         // "Last_Name" throws. toUpperCase uses the default locale.
                         if (!att.columnName().toUpperCase().equals(att.columnName())) {
                            throw new IllegalStateException("Column name '" + att.columnName() + 
                                "' contains lowercase characters.");
                        }
                        // A width of 0 counts as unset, so every varchar attribute must declare a
                        // positive width.
                        if (att.prototype() != null && "varchar".equals(att.prototype().name()) && att.width() == 0) {
                            throw new IllegalStateException("varchar attribute has no width setting.");
                        }

                    }                    
                };
                
        }
        
        /** OpenBase identifiers are not reported in lowercase. */
                
        public boolean reportsLowerCaseIdentifiers () { return false; }

        /**
        * No statements are needed before an update.
        */
        
        public NSArray preUpdateInitializationStatements () {
            
            // An empty array, not null, means nothing runs before an update.
            return new NSArray();

        }

        /**
        * To make a column nullable, alter the column and specify
        * the 'null' keyword.
        * @param adaptorChannel A database channel
        * @param attribute The attribute whose column should be made nullable.
        */
        
        public NSArray statementsToMakeColumnNullable (EOAdaptorChannel adaptorChannel, EOAttribute attribute) {

            NSMutableArray statements = new NSMutableArray();
            EOSQLExpressionFactory expFactory =  adaptor().expressionFactory();
            expFactory.expressionForEntity(attribute.entity());            
            // For table PERSON and column NICKNAME this gives "alter table PERSON column NICKNAME
            // set null".
            String sqlStr = "alter table " + attribute.entity().externalName() + 
                " column " + attribute.columnName() + " set null";
            statements.addObject(expFactory.expressionForString(sqlStr));
                    
            return statements;            
            
        }
        
        /**
        * Delegates to the generic detection in MDSPlugInUtils.
        * @param adaptorChannel The adaptor channel to use.
        * @param entity An entity to query.
        */
        
        public NSArray nullableColumnsDetectedForEntity (EOAdaptorChannel adaptorChannel, EOEntity entity) throws SQLException 
        {

            // This passes false from reportsLowerCaseIdentifiers, so column names are compared as
            // OpenBase reports them.
            return MDSPlugInUtils.nullableColumnsDetectedForEntity 
                (adaptorChannel, entity, reportsLowerCaseIdentifiers());

        }
      
        /**
         * This formatter is static and keeps no state, so every extensions instance shares it for
         * both relationship and attribute indexes.
         */
        private static IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter =
        
            new IndexExpressionFactory.ExpressionFormatter() {
                public String expressionForAttribute (EOAttribute attribute) {
                    String table = attribute.entity().externalName();
                    String fkColumn = attribute.columnName();                        
                    // The table and column are separated only by a space, so table PERSON and
                    // column ADDRESS_ID give "create index PERSON ADDRESS_ID".
                    return "create index " + table + " " + fkColumn;
                }
            };
            
        /**
        * Returns the statements that create the index for a relationship.
        * @param relationship The relationship for which an index will be
        *        created.
        */
        
        public NSArray indexStatementsForRelationship (EORelationship relationship) {
            NSArray statements = IndexExpressionFactory.indexStatementsForRelationship
                (adaptor(), relationship, _indexExpressionFormatter);
            return statements;
        }
        
        /**
        * Returns the statements that create the index for an attribute.
        * @param attribute The attribute for which an index will be
        *        created.
        */
        
        public NSArray indexStatementsForAttribute (EOAttribute attribute) {
            NSArray statements = IndexExpressionFactory.indexStatementsForAttribute
                (adaptor(), attribute, _indexExpressionFormatter);
            return statements;
        }    

        /**
        * Sets the entity's row in EO_PK_TABLE to the current maximum
        * primary key value of its table.
        * @param adaptorChannel A database channel
        * @param entityName The name of the entity whose PK generator should be 
        *        updated.
        */
        
        public void updatePrimaryKeyGeneratorForEntity (EOAdaptorChannel adaptorChannel, String entityName) {

                EOEntity entity = MDSDatabaseUtils.entityForEntityNamed (entityName);
                // The row is matched by the table's external name, not the entity name. For table
                // PERSON with key column ID this gives "update EO_PK_TABLE set PK = coalesce((select
                // max(ID) from PERSON), PK) where name = 'PERSON'". On an empty table, SQL max yields
                // NULL, so PK keeps its current value.
                String sqlStr = 
                    "update EO_PK_TABLE set PK = coalesce((select max(" + 
                    MDSDatabaseUtils.pkColumnNameForEntity(entity) + ") from " + entity.externalName() + 
                    "), PK) where name = '" + entity.externalName() + "'";
                EOSQLExpression sqlExpr = new OpenBasePlugIn.OpenBaseExpression (entity);
                sqlExpr.setStatement(sqlStr);
                NSArray statements = new NSArray(sqlExpr);
                MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel
                    (statements, false, adaptorChannel);
                    
        }

    
    }    
    
    
    /**
    * Designated constructor.
    */
    
    public MDSOpenBasePlugIn(JDBCAdaptor adaptor) {
    
        super (adaptor);
                
    }
    
    
    /**
    * Provides the JDBC infrastructure information for this adaptor.
    * Override to reference the appropriate plist.
    */
    
    public NSDictionary jdbcInfo() {
    
        // The JDBC info is read from this plist path rather than from the superclass.
        return MDSDatabaseUtils.jdbcInfoForPlugIn
            (this, "models/JDBCInfoOpenBase.plist");
       
    }    

    /**
    * Overrides the superclass to create its extended synchronization factory.
    */
    
    public EOSynchronizationFactory createSynchronizationFactory() {
        
        // The extended factory lets callers reach the MDS plug-in extensions through
        // MDSPlugInExtensionsProvider.
        return new MDSOpenBaseSynchronizationFactory (super.adaptor());
        
    }
    
    /**
    * Extends the OpenBase factory with the MDS plug-in extensions.
    */
    
    public static class MDSOpenBaseSynchronizationFactory 
    
        extends OpenBaseSynchronizationFactory 
        
        implements MDSPlugInExtensionsProvider 
    
    {
        
        private MDSPlugInExtensions _plugInExtensions;
        
        public MDSOpenBaseSynchronizationFactory (EOAdaptor adaptor) {
            
            super (adaptor);
            
        }      
        
        public MDSPlugInExtensions plugInExtensions() {
            
            // The extensions are built on first use and reused for the life of this factory. No
            // lock guards this check.
            if (_plugInExtensions == null) {
                _plugInExtensions = new PlugInExtensions(adaptor()); 
            }
            return _plugInExtensions; 
            
        }
        
        public NSArray foreignKeyConstraintStatementsForRelationship (EORelationship relationship)
        {
      
            NSMutableArray statements = new NSMutableArray();
            
            // The superclass constraint statements come first, and the index statements for the
            // same relationship are appended after them.
            statements.addObjectsFromArray(super.foreignKeyConstraintStatementsForRelationship(relationship));
     
            statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship (relationship));

            return statements;
            
        }


        public NSArray createTableStatementsForEntityGroup(NSArray entities) {
            return super.createTableStatementsForEntityGroup(entities);
        }            
        
        public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
          EOSQLExpression sqlExpr = new OpenBasePlugIn.OpenBaseExpression(attribute.entity());
          // The options are not read. The statement always has the form "ALTER TABLE <table> ADD
          // COLUMN <column> <type>", using the entity's external name.
          String sqlString = ("ALTER TABLE "+ attribute.entity().externalName() + " ADD COLUMN "+
           sqlExpr.sqlStringForAttribute(attribute)+" "+
           sqlExpr.columnTypeStringForAttribute(attribute));        
            sqlExpr.setStatement(sqlString);
            return new NSArray(sqlExpr);
        }

    


        public NSArray statementsToConvertColumnType (                                                      
            String columnName, 
            String tableName, 
            EOSchemaSynchronization.ColumnTypes type, 
            EOSchemaSynchronization.ColumnTypes newType, 
            NSDictionary options) 
        {
            EOSQLExpression sqlExpr = null;
            // Any change of type name, ignoring case, is rejected with an exception before any SQL
            // is built. When the names match, only char columns get a statement. Every other
            // unchanged type returns null rather than an empty array.
            if (!type.name().equalsIgnoreCase(newType.name())) {
                throw new RuntimeException 
                    ("WARNING: New column type " + new MDSDBUpdater.MDSColumnTypes (newType) + " is different type than " +
                    	"existing column type " + new MDSDBUpdater.MDSColumnTypes (type) + "; " +
                    	" update not supported by MDSOpenBasePlugIn.");
            } else if (type.name().equalsIgnoreCase("char")) {
                // Only char columns get a statement: their length is changed
                sqlExpr = new OpenBasePlugIn.OpenBaseExpression(null);
                // For a char column widened to 40 on table PERSON, this gives "ALTER TABLE PERSON
                // COLUMN NAME SET LENGTH 40". The expression gets a null entity because only the
                // table and column names are known here.
                String sqlString = ("ALTER TABLE "+ tableName + " COLUMN "+ columnName + " SET LENGTH " + newType.width());
                sqlExpr.setStatement(sqlString);                
            }
            NSArray statements = null;
            if (sqlExpr != null) {
                statements = new NSArray(sqlExpr);
            }             
            return statements;
        }              
    }
    
}
