/*
 * Adapts the Oracle JDBC plug-in so that schema generation, model validation and value fetching
 * stay within Oracle's limits. The plug-in supplies its own synchronization factory and expression
 * class. The factory writes deferrable foreign-key constraints plus index statements for each
 * relationship, and handles a few column type changes itself. PlugInExtensions supplies option
 * sets, nullability changes, a model validator and primary-key sequence repair. Index and FK
 * constraint names come from the static helpers at the end, which the validator also uses, so the
 * names it checks are the names that get generated. Once the model is loaded, searchable CLOB
 * string attributes get a substring read format, and fetchCLOB then reads them as plain strings.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSchemaSynchronization;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.jdbcadaptor.EROracleExpression;
import com.brimemex.jdbcadaptor.EROraclePlugIn;
import com.brimemex.jdbcadaptor.EROracleSynchronizationFactory;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.JDBCAdaptorException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Extensions to the EROraclePlugIn, EROracleSynchronizationFactory and
 * EROracleExpression classes for Oracle support.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class MDSOraclePlugIn extends EROraclePlugIn {

    // Constants
    public final static String TO_CHAR_HACK_FLAG_KEY = "TO_CHAR_HACK_FLAG_KEY";
    // An attribute's user info must hold the string "1" under this key for the CLOB read-format
    // change to apply; any other value, including a Boolean, leaves the attribute untouched.
    public final static String SEARCH_COLUMN_FLAG_KEY = "search";

    // ----------------------------------------------------------
    protected static Logger _logger = LoggerUtils.getLogger(MDSOraclePlugIn.class);

    // Oracle identifier limit used by every name check and by _truncatedIdentifier; FK names
    // reserve 3 of these characters for "_FK", and table names leave 4 for "_SEQ".
    public final static int MAX_IDENTIFIER_LENGTH = 30;

    // ----------------------------------------------------------
    public MDSOraclePlugIn(JDBCAdaptor adaptor) {
      super(adaptor);
    }

    /**
     * Returns the EOSQLExpression subclass used by this plug-in.
     */
    public Class defaultExpressionClass() {
        return MDSOracleExpression.class;
    }

    public NSDictionary jdbcInfo() {
        // Type information comes from the Oracle-specific plist named here, loaded through
        // MDSDatabaseUtils.
        NSDictionary ret = MDSDatabaseUtils.jdbcInfoForPlugIn(this,
                "models/JDBCInfoOracle.plist");
        return ret;
    }

    public EOSynchronizationFactory createSynchronizationFactory() {
        // Each call builds a fresh factory, so the lazily created extensions object is not shared
        // between factories.
        return new MDSOracleSynchronizationFactory(super.adaptor());
    }

    // True only when the Java value type code starts with 'S' and the external type is exactly
    // "CLOB"; a null or empty value type gives false, and "clob" in lower case does not match.
    public static boolean isClobStringAttribute(EOAttribute anAttribute) {
        String valueType = anAttribute.valueType();
        boolean isRegularStringType = ((valueType != null) &&
            (valueType.length() > 0) && (valueType.charAt(0) == 'S'));

        // Must be String value type and Oracle type "CLOB" for us to do our hack.
        boolean isCLOBAttribute = "CLOB".equals(anAttribute.externalType());
        return (isCLOBAttribute && isRegularStringType);
    }

    /* Oracle does not allow CLOB columns in WHERE clauses, so searchable CLOB string attributes are given a
     * read format that selects a substring of the value (see addReadFormatHackToStringClobAttributesInEntities()).
     * Such columns come back as plain strings and are read here with getString().
     */
    public Object fetchCLOB(ResultSet resultSet, int columnIndex, EOAttribute attribute, boolean flag) throws SQLException  {

        // CLOB string attributes are read as strings unless the hack flag is explicitly 0, in which case
        // no value is fetched; all other CLOB attributes are handled by the superclass.
        Object result = null;

        if (MDSOraclePlugIn.isClobStringAttribute(attribute)) {
            NSDictionary userInfo = attribute.userInfo();
            // A missing user info, or any flag value other than the Integer 0, leads to getString;
            // the Boolean.TRUE set by the read-format step therefore reads the column, and only an
            // explicit Integer 0 leaves the result null.
            if (userInfo == null || !new Integer(0).equals(userInfo.objectForKey(MDSOraclePlugIn.TO_CHAR_HACK_FLAG_KEY))) {
                result = resultSet.getString(columnIndex);
            }
        } else {
            result = super.fetchCLOB(resultSet, columnIndex, attribute, flag);
        }

        return result;
    }


    // Oracle schema synchronization that adds deferrable FK constraints with their indexes and
    // turns a small set of column type changes into ALTER statements.
    public static class MDSOracleSynchronizationFactory extends
        EROracleSynchronizationFactory implements
        MDSPlugInExtensionsProvider {

        private MDSPlugInExtensions _plugInExtensions;

        /**
         * Created on the first call and reused afterwards, bound to the adaptor this factory was
         * built with.
         */
        public MDSPlugInExtensions plugInExtensions() {
            if (_plugInExtensions == null) {
                _plugInExtensions = new PlugInExtensions(adaptor());
            }
            return _plugInExtensions;
        }

        public MDSOracleSynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        public NSArray createTableStatementsForEntityGroup(NSArray entities) {
            return super.createTableStatementsForEntityGroup(entities);
        }


        public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship rel) {

            NSMutableArray statements = new NSMutableArray();

            // Only to-one relationships get a constraint; index statements below are still
            // appended for to-many relationships.
            if(!rel.isToMany()) {

                String relName = rel.name();
                String srcTable = rel.entity().externalName();
                // Only the first source and destination attributes are used, so a compound key
                // yields a single-column constraint.
                String srcAttrColumn = rel.sourceAttributes().objectAtIndex(0).columnName();
                String dstTable = rel.destinationEntity().externalName();
                String dstAttrColumn = rel.destinationAttributes().objectAtIndex(0).columnName();

                // Same name builder the model validator checks. Example: table ORDERS and
                // relationship customer give ORDERS_customer_FK.
                String constraint = _fkConstraintNameForRelationship(rel);

                // Deferrable initially deferred makes Oracle check the constraint at commit, so
                // rows that reference each other can be inserted in any order within one
                // transaction.
                String sql = "alter table " + srcTable + " add constraint " + constraint +
                " foreign key (" + srcAttrColumn + ") references " + dstTable + " (" +
                dstAttrColumn + ") deferrable initially deferred";

                // A null entity is enough here because the full statement text is set directly.
                EOSQLExpression sqlExpr = new EROracleExpression(null);
                sqlExpr.setStatement(sql);

                statements.addObject(sqlExpr);
            }

            // Oracle does not automatically create indices for foreign key columns.
            statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(rel));

            return statements;
        }

        public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
            return super.statementsToInsertColumnForAttribute(attribute, options);
        }

        private EOSQLExpression expressionForSqlString(String sqlString) {
            EOSQLExpression sqlExpr = new EROracleExpression(null);

            sqlExpr.setStatement(sqlString);

            return sqlExpr;
        }
        
        public NSArray statementsToConvertColumnType(String columnName, String tableName,
              EOSchemaSynchronization.ColumnTypes oldType, EOSchemaSynchronization.ColumnTypes newType,
              NSDictionary options) {
            NSMutableArray statements = new NSMutableArray();

            /*
             * Check to see if we're converting varchar to clob.  If so it takes a few steps, including shuffling
             * through a temp column with a unique column name.
             */
            if ("varchar2".equalsIgnoreCase(oldType.name()) && "clob".equalsIgnoreCase(newType.name())) {
               // The five statements must run in this order: the temporary CLOB column is added
               // and filled from the old column, the old column is emptied and dropped, and the
               // temporary column takes over its name. Because the temporary name is fixed, a
               // table that already has a column of that name makes the first statement fail.
               String conversionColName = "varchar_to_clob_conversion";
               statements.addObject(expressionForSqlString("alter table " + tableName + " add " + conversionColName + " clob"));
               statements.addObject(expressionForSqlString("update " + tableName + " set " + conversionColName + " = " + columnName));
               statements.addObject(expressionForSqlString("update " + tableName + " set " + columnName + " = null"));
               statements.addObject(expressionForSqlString("alter table " + tableName + " drop column " + columnName));
               statements.addObject(expressionForSqlString("alter table " + tableName + " rename column " + conversionColName + " to " + columnName));
            } else {
               
               // If it's not a varchar to clob conversion, then we only handle changes to the same type
               if (!oldType.name().equalsIgnoreCase(newType.name())) {
                  // Any other change of type name, such as NUMBER to VARCHAR2, stops with a
                  // RuntimeException instead of returning statements.
                  throw new RuntimeException("WARNING: Conversion from type '" + oldType.name() + "' to '" + newType.name() + "' is not supported by MDSOraclePlugIn.");
               }

               /*
                * Here we account for making a change of width on an existing VARCHAR2 column
                */
               if (oldType.name().equalsIgnoreCase("VARCHAR2")) {
                  // For VARCHAR2 only the width changes; for example, a new width of 500 gives
                  // ALTER TABLE T MODIFY (C VARCHAR2(500)), with the type name spelled as newType
                  // gives it.
                  EOSQLExpression sqlExpr = null;
                  sqlExpr = new EROracleExpression(null);
                  String sqlString = "ALTER TABLE " + tableName + " MODIFY (" + columnName + " " + newType.name()
                        + "(" + newType.width() + "))";
                  sqlExpr.setStatement(sqlString);
                  statements.addObject(sqlExpr);
               }
               
                /*
                 * Here we account for making a change of precision and scale on an existing NUMBER(x,y) column
                 * as long as the old column has a precision and a scale of one or two
                 */
                if (oldType.name().equalsIgnoreCase("NUMBER")
                      && oldType.precision() > 0
                      && oldType.scale() > 0
                      && oldType.scale() <= 2 )
                {
                   // Only old NUMBER columns with a precision and a scale of 1 or 2 are altered,
                   // so NUMBER(10,0) or NUMBER(10,3) produce no statement; the new precision and
                   // scale come from newType, as in NUMBER(12,2).
                   EOSQLExpression sqlExpr = null;
                   sqlExpr = new EROracleExpression(null);
                   String sqlString = "ALTER TABLE " + tableName + " MODIFY " + columnName
                         + " NUMBER(" + newType.precision() + "," + newType.scale() + ")";
                   sqlExpr.setStatement(sqlString);
                   statements.addObject(sqlExpr);
                }
            }
            
            // Returns null rather than an empty array when nothing applies, such as CHAR to CHAR
            // or NUMBER(10,0) to NUMBER(12,0).
            return statements.count() == 0 ? null : statements;
         }
    }

    public static class MDSOracleExpression extends EROracleExpression {

        public MDSOracleExpression(EOEntity entity) {
            super(entity);
        }

        private int keyValQualDepth = 0;
    }

    /**
     * Oracle-specific plug-in extensions.
     */
    public static class PlugInExtensions extends MDSPlugInExtensions {

        private EOSynchronizationFactory _syncFactory;

        public PlugInExtensions(EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * Schema creation makes tables, primary-key support and both kinds of key constraints, but
         * never drops tables or key support, and never creates or drops a database.
         */
        public NSDictionary schemaCreationOptions() {
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES", "createTables");
            opts.setObjectForKey("NO", "dropTables");
            opts.setObjectForKey("YES", "createPrimaryKeySupport");
            opts.setObjectForKey("NO", "dropPrimaryKeySupport");
            opts.setObjectForKey("YES", "primaryKeyConstraints");
            opts.setObjectForKey("YES", "foreignKeyConstraints");
            opts.setObjectForKey("NO", "createDatabase");
            opts.setObjectForKey("NO", "dropDatabase");
            return opts;
        }

        /**
         * Column insertion and column conversion use the same three settings: FK constraints, PK
         * constraints and PK support all switched on.
         */
        public NSDictionary columnInsertionOptions() {
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        public NSDictionary columnConversionOptions() {
           NSMutableDictionary opts = new NSMutableDictionary();
           opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
           opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
           opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeySupportKey");
           return opts;
       }
        
        public NSArray statementsToMakeColumnNullable(EOAdaptorChannel adaptorChannel, EOAttribute attr) {
          NSMutableArray statements = new NSMutableArray();
          EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
          EOSQLExpression expr =  expFactory.expressionForEntity(attr.entity());          
         
          // The column is re-declared with its current type string from the entity's expression,
          // followed by null, giving "alter table T modify C <type> null".
          String sqlStr = "alter table " + attr.entity().externalName() + " modify " + attr.columnName() 
            + " " + expr.columnTypeStringForAttribute(attr) + " null";
          statements.addObject(expFactory.expressionForString(sqlStr));
          
          return statements;
        }

        public NSArray nullableColumnsDetectedForEntity(EOAdaptorChannel adaptorChannel, EOEntity entity) throws SQLException {
           // Passes false, so the shared helper treats the identifiers Oracle reports as not lower
           // case.
           return MDSPlugInUtils.nullableColumnsDetectedForEntity(adaptorChannel, entity, reportsLowerCaseIdentifiers());
        }

        public boolean reportsLowerCaseIdentifiers() {
            return false;
        }

        public ModelValidator.Validator modelValidator() {

            // A new validator is built on each call, and its two dictionaries fill up across every
            // attribute and relationship it validates, so collisions are found only within one
            // validator's run.
            return new ModelValidator.Validator() {

                // Maps each FK constraint name to the entity.relationship that first produced it.
                private NSMutableDictionary _fkConstraints = new NSMutableDictionary();
                // Maps each index name to the entity.attribute that first produced it.
                private NSMutableDictionary _indexNames = new NSMutableDictionary();
                // Table and column names are upper-cased before being looked up here.
                private final NSArray _reservedNames = new NSArray(new String[]{
                    "ACCESS", "ADD", "CHAR", "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT",
                    "CREATE", "CURRENT", "DATE", "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP",
                    "EXCLUSIVE", "EXISTS", "FILE", "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING",
                    "IDENTIFIED", "IMMEDIATE", "INCREMENT", "INDEX", "INITIAL", "INSERT", "INTEGER", "LEVEL",
                    "LOCK", "LONG", "MODE", "MODIFY", "NULL", "NUMBER", "OFFLINE", "ON", "ONLINE", "OPTION",
                    "ORDER", "PRIVILEGES", "PUBLIC", "RESOURCE", "RENAME", "REVOKE", "RAW", "RENAME", "ROW",
                    "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "START", "SUCCESSFUL", "TABLE",
                    "TO", "TRIGGER", "UID", "UNION", "UNIQUE", "UPDATE", "USER", "VALIDATE", "VALUES",
                    "VIEW", "WHEREVER", "WITH"
                });

                public String name() {return "Oracle";}
                public String subprotocol() {return "oracle";}

                public void validateAttribute(EOAttribute attr) throws IllegalStateException {

                    // Checks stop at the first failure, so an attribute that fails the length or
                    // reserved-word check is never recorded as the owner of an index name.
                    if (attr.columnName().length() > MAX_IDENTIFIER_LENGTH) {
                        throw new IllegalStateException("Column name exceeds Oracle max of "+MAX_IDENTIFIER_LENGTH+" characters.");
                    } else if (_reservedNames.containsObject(attr.columnName().toUpperCase())) {
                        throw new IllegalStateException("Column name is an Oracle reserved word.");
                    }

                    // Each attribute's index name is recorded, so two table and attribute pairs
                    // that truncate and hash to the same text are reported together with the first
                    // owner.
                    String indexName = _indexNameForAttribute(attr);
                    String existingIndex = (String)_indexNames.objectForKey(indexName);
                    if (existingIndex != null) {
                        throw new IllegalStateException("Potential Oracle index name collision: '"+indexName+
                                "' matches index name for "+existingIndex+".");
                    }
                    // NS dictionaries take the value first and the key second, so the index name
                    // is the key here.
                    _indexNames.setObjectForKey(attr.entity().name()+"."+attr.name(), indexName);

                    // The external type comes from the prototype when one is set, while the width
                    // is read from the attribute; for example, a VARCHAR2 type with width 5000
                    // fails.
                    EOAttribute typeSource = (attr.prototype() != null) ? attr.prototype() : attr;
                    if (typeSource.externalType().toUpperCase().startsWith("VARCHAR") && attr.width() > 4000) {
                        throw new IllegalStateException("VARCHAR2 column width exceeds Oracle max of 4000 characters.");
                    }
                }

                public void validateRelationship(EORelationship rel) throws IllegalStateException {
                    // Built by the same helper as foreignKeyConstraintStatementsForRelationship,
                    // so the name checked here is the one emitted in the ALTER TABLE statement.
                    String constraint = _fkConstraintNameForRelationship(rel);
                    if (constraint.length() > MAX_IDENTIFIER_LENGTH) {
                        throw new IllegalStateException("Oracle FK constraint exceeds Oracle max of "+MAX_IDENTIFIER_LENGTH+" characters.");
                    }
                    String existingConstraint = (String)_fkConstraints.objectForKey(constraint);
                    if (existingConstraint != null) {
                        throw new IllegalStateException("Oracle FK constraint '"+constraint+
                                "' duplicates constraint for "+existingConstraint+".");
                    }
                    // The constraint name is the key; the value names the relationship that
                    // claimed it, for use in the duplicate message.
                    _fkConstraints.setObjectForKey(rel.entity().name()+"."+rel.name(), constraint);
                }

                public void validateEntity(EOEntity entity) throws IllegalStateException {
                    // The sequence name is the table name plus "_SEQ", so tables are limited to 26
                    // characters; a 27-character table name fails.
                    if (entity.externalName().length() > (MAX_IDENTIFIER_LENGTH - "_SEQ".length())) {
                        throw new IllegalStateException("Table name plus \"_SEQ\" exceeds Oracle max of "+MAX_IDENTIFIER_LENGTH+" characters.");
                    } else if (_reservedNames.containsObject(entity.externalName().toUpperCase())) {
                        throw new IllegalStateException("Table name is an Oracle reserved word.");
                    }
                }
            };
        }

        /**
         * One static formatter shared by all instances. Example: attribute customerID on table
         * ORDERS gives "create index ORDERS_customerID on ORDERS( CUSTOMER_ID )", since the index
         * name uses the attribute name and the indexed column uses the column name.
         */
        private static IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter =
            new IndexExpressionFactory.ExpressionFormatter() {
            public String expressionForAttribute(EOAttribute attribute) {
                String table = attribute.entity().externalName();
                String fkColumn = attribute.columnName();
                return "create index "+_indexNameForAttribute(attribute)+" on "+table+"( "+fkColumn+" )";
            }
        };

        public NSArray indexStatementsForRelationship(EORelationship relationship) {
            return IndexExpressionFactory.indexStatementsForRelationship(adaptor(), relationship, _indexExpressionFormatter);
        }

        public NSArray indexStatementsForAttribute(EOAttribute attribute) {
            return IndexExpressionFactory.indexStatementsForAttribute(adaptor(), attribute, _indexExpressionFormatter);
        }

        /**
         * Returns SQL statements that drop the temporary table and procedure
         * used for primary key sequence setup.
         */
        public NSArray preUpdateInitializationStatements() {
            // These drops are placed ahead of any sequence-creation batch in
            // postUpdateInitializationStatements, and are executed before the drop and rebuild in
            // updatePrimaryKeyGeneratorForEntity.
            NSMutableArray statements = new NSMutableArray();
            EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
            statements.addObject(expFactory.expressionForString("drop table eo_temp_table"));
            statements.addObject(expFactory.expressionForString("drop procedure eo_set_sequence"));
            return statements;
        }


       // Oracle does not allow CLOB columns in WHERE clauses.  For CLOB string attributes flagged as search
       //  columns, the read format is changed to read the first 1000 characters as a string so that they
       //  can be searched on, and the attribute is flagged so the hack is only applied once.  This is done
       //  manually after the model has been loaded.
        private void addReadFormatHackToStringClobAttributesInEntities(NSArray<EOEntity> entities) {

           for (EOEntity anEntity : entities) {

           // Entities whose name ends in Prototypes are skipped, here and in
           // postUpdateInitializationStatements.
           if (anEntity.name().endsWith("Prototypes"))
              continue;

              for (EOAttribute anAttribute : anEntity.attributesToFetch()) {

                 if (MDSOraclePlugIn.isClobStringAttribute(anAttribute)) {

		                    // Locking the attribute keeps the flag check and the user info and
		                    // read-format updates together for any thread that also locks it.
		                    synchronized (anAttribute) {
		                       NSDictionary userInfo = anAttribute.userInfo();
		                       if (userInfo == null) {
		                          // An attribute without user info cannot carry the search flag,
		                          // so it is reported on stderr and left unchanged.
		                          System.err.println("Found null userInfo dict for attribute " + anAttribute + " in entity " + anEntity);
		                       } else {

		                          if ("1".equals(userInfo.objectForKey(SEARCH_COLUMN_FLAG_KEY)) &&
		                                userInfo.objectForKey(TO_CHAR_HACK_FLAG_KEY) == null) {
		                             // The flag goes onto a copy of the user info before the read
		                             // format changes; a second pass finds the flag and skips the
		                             // attribute, so %V is never wrapped twice.
		                             NSMutableDictionary newUserInfo = userInfo.mutableClone();
		                             newUserInfo.setObjectForKey(Boolean.TRUE, TO_CHAR_HACK_FLAG_KEY);
		                             anAttribute.setUserInfo(newUserInfo);

		                             String readFormat = anAttribute.readFormat();
		   
		                             if (MDSUtils.isEmptyOrNullString(readFormat))
		                                readFormat = "%V"; // no read format supplied, use the plain value
		   
		                             // Example: the read format UPPER(%V) becomes
		                             // UPPER(DBMS_LOB.SUBSTR(%V,1000,1)); DBMS_LOB.SUBSTR takes an
		                             // amount and then an offset, so this reads 1000 characters
		                             // starting at the first.
		                             readFormat = readFormat.replace("%V", "DBMS_LOB.SUBSTR(%V,1000,1)");
		                             anAttribute.setReadFormat(readFormat);
		                          }
		                       }
                       }
                    }
                 }
              }
        }

        public void modelWasLoaded(EOModel model) {
           // Applies the read-format change to every entity of the freshly loaded model.
           addReadFormatHackToStringClobAttributesInEntities(model.entities());
        }

        /**
         * Returns SQL statements that create the primary key sequences missing
         * for the given entities, or an empty array if none are missing.
         */
        public NSArray postUpdateInitializationStatements(NSArray<EOEntity> newEntities) {
           // Stays EmptyArray when no sequence is missing, so the drop statements are added only
           // when there is something to create.
           NSArray statements = NSArray.EmptyArray;
           NSMutableArray seqStatements = new NSMutableArray();

           for (EOEntity anEntity : newEntities) {
              if (anEntity.name().endsWith("Prototypes"))
                 continue;

              // Must match the "_SEQ" suffix that validateEntity reserves room for and that
              // updatePrimaryKeyGeneratorForEntity drops.
              String sequenceName = anEntity.externalName() + "_SEQ";

              // Entities with a compound primary key, or none at all, are skipped and get no
              // sequence check.
              if (anEntity.primaryKeyAttributes().count() != 1) {
                 continue;
              }

              final String countKey = "COUNT";

          // SEQ is matched on the exact sequence name, so its case must match what Oracle stores;
          // the quoted alias makes the count come back under the key COUNT.
          String sqlStr = "select count(*) \"" + countKey + "\" from SEQ where SEQUENCE_NAME = '" + sequenceName +
             "'";
              NSArray<NSDictionary> rows = MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(sqlStr, anEntity.model().
            name());
          // count(*) always returns exactly one row, so index 0 is present.
          NSDictionary values = rows.objectAtIndex(0);
          Number count = (Number)values.objectForKey(countKey);

          if (count.intValue() == 0) {
              _logger.error("Detected missing sequence '" + sequenceName + "'");
            // Primary-key support statements are generated one entity at a time, only for entities
            // whose sequence is missing.
            seqStatements.addObjectsFromArray(adaptor().synchronizationFactory().
                   primaryKeySupportStatementsForEntityGroup(new NSArray(anEntity)));
          }
         }

           if (seqStatements.count() > 0) {
              // The result puts the drop statements first and the creation statements after them.
              statements = this.preUpdateInitializationStatements().arrayByAddingObjectsFromArray(seqStatements);
           }

           _logger.info("MDSOraclePlugIn.PlugInExtensions.postUpdateInitializationStatements(): About to execute statements to create missing sequences: " + statements);

           return statements;
        }


        public void updatePrimaryKeyGeneratorForEntity(EOAdaptorChannel adaptorChannel, String entityName) {

            // The pre-update drops run first, through the same channel as the later statements.
            EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
            EOSQLExpressionFactory expFactory = adaptor().expressionFactory();

            MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel(preUpdateInitializationStatements(), true, adaptorChannel);

            NSMutableArray sqlStatements = new NSMutableArray();
            String seqName = (entity.externalName() + "_SEQ");
            sqlStatements.addObject(expFactory.expressionForString("drop sequence " + seqName));
            try {
               // A failed drop, for example when the sequence does not exist, is logged as a
               // warning and the rebuild goes on.
               MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel(sqlStatements, false, adaptorChannel);
            } catch(JDBCAdaptorException e) {
               _logger.warn("Attempting to proceed with PK update despite error that occurred while attempting "+
                      "to drop sequence '" + seqName + "': "+e);
            }

            sqlStatements = new NSMutableArray();
            // Re-creating primary-key support rebuilds the sequence for this one entity after the
            // old one was dropped.
            sqlStatements.addObjectsFromArray(adaptor().synchronizationFactory().primaryKeySupportStatementsForEntityGroup(new NSArray(entity)));

            _logger.debug("MDSOraclePlugIn.updatePrimaryKeyGeneratorForEntity(): About to execute primary key support statements: "+sqlStatements);

            MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel(sqlStatements, false, adaptorChannel);
        }

    }


    // Index names join the table's external name with the attribute name, not the column name,
    // within 30 characters.
    private static String _indexNameForAttribute(EOAttribute attribute) {
        String table = attribute.entity().externalName();
        return _truncatedIdentifier(table, attribute.name(), MAX_IDENTIFIER_LENGTH);
    }

    private static String _fkConstraintNameForRelationship(EORelationship relationship) {
        String relName = relationship.name();
        String srcTable = relationship.entity().externalName();
        // Three characters are reserved for the suffix, so the body is capped at 27 and the whole
        // name at 30.
        String constraint = _truncatedIdentifier(srcTable,relName,
                MAX_IDENTIFIER_LENGTH-"_FK".length())+"_FK";
        return constraint;
    }

    private static int _stringHash(String str, int numChars) {
        // The unsigned shift makes the value non-negative before the modulo; for numChars 4 the
        // result lies between 0 and 9999.
        int total = str.hashCode() >>> 1;
        return total % (int)Math.pow(10, numChars);
    }

    private static String _truncatedIdentifier(String table, String field, int maxChars) {

        String id = table;
        // Half the limit, rounded down: 15 for 30 and 13 for 27.
        int tablePart = maxChars/2;

        if (id.length() > tablePart) {
            id = id.substring(0,tablePart);
        }

        id += "_";
        // Hashing applies when the table was cut or the table plus the field is too long. Example
        // with 30: CUSTOMER_ORDER_HISTORY (22 characters) is cut to CUSTOMER_ORDER_, and the
        // separator makes it CUSTOMER_ORDER__ (16). That leaves 10 characters, so shippingAddress
        // becomes shippingAd, and four hash digits bring the total to 30.
        if(table.length() > tablePart || (id+field).length() > maxChars) {
            int hashWidth = 4;
            int fieldPart = maxChars-id.length()-hashWidth;
            id += field.substring(0,Math.min(field.length(),fieldPart));
            // The hash covers the full table and field names, so long names that share a truncated
            // prefix usually differ in their last four digits.
            int hash = _stringHash(table+field,hashWidth);

            // Make sure number is zero-padded
            NumberFormat format = NumberFormat.getIntegerInstance();
            // Zero-padding keeps the suffix exactly four digits, e.g. 42 becomes 0042, which keeps
            // the length arithmetic exact.
            format.setMinimumIntegerDigits(hashWidth);
            format.setGroupingUsed(false);

            id += format.format(hash);
        } else {
            // Short case: ORDERS and customer with a limit of 30 give ORDERS_customer.
            id += field;
        }

        if (id.length() > maxChars) {
            // Final check on the length limit; the message names both the identifier and the
            // limit.
            throw new RuntimeException("INTERNAL ERROR: Truncated identifier '"+id+
                    "' exceeds maximum specified length "+maxChars+".");
        }
        return id;
    }
}
