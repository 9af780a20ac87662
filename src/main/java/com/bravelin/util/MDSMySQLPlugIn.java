/*
 * Adapts a JDBC adaptor to MySQL by adding driver options to the connection URL and prefixing each
 * generated table name with the database name parsed from that URL. Primary keys are handed out
 * from a shared key table, inside a transaction with an optimistic check on the stored value.
 * Schema statements, model validation and storage-engine detection live in nested classes. The
 * adaptor gets expression and synchronization factories from the plug-in, and the synchronization
 * factory lazily creates a PlugInExtensions; both inner classes read the outer plug-in's
 * database-name formatter. PlugInExtensions.validateDatabase must run before
 * isForeignKeyConstraintSupported can report true.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAccessPackageAccessor;
import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSchemaSynchronization;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation._NSArrayUtilities;
import com.brimemex.foundation._NSStringUtilities;
import com.brimemex.foundation._NSUtilities;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.JDBCAdaptorException;
import com.brimemex.jdbcadaptor.JDBCAdaptorPackageAccessor;
import com.brimemex.jdbcadaptor.JDBCChannel;
import com.brimemex.jdbcadaptor.JDBCContext;
import com.brimemex.jdbcadaptor.JDBCExpressionFactory;
import com.brimemex.jdbcadaptor.MySQLPlugIn;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * PlugInExtensions and MDSMySQLSynchronizationFactory are non-static inner classes, so each
 * instance is bound to one plug-in and reads its _dbNameFormatter, which the constructor fills
 * from the adaptor's connection URL.
 */
public class MDSMySQLPlugIn extends MySQLPlugIn {

    /**
     * Static, so the static nested MDSMySQLExpressionFactory logs through the same logger as the
     * plug-in.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSMySQLPlugIn.class);


    // Maximum identifier length for MySQL.
    public static int MAX_IDENTIFIER_LENGTH = 64;

    /**
     * Builds the constraint name from the source table's external name and the relationship name:
     * table ORDERS with relationship customer gives ORDERS_customer_FK. The model validator and
     * foreign key statement generation both call this, so the name checked for length and
     * duplicates is the same one emitted in SQL.
     */
    public static String _fkConstraintNameForRelationship (EORelationship relationship) {
        String relName = relationship.name();
        String srcTable = relationship.entity().externalName();
        return srcTable + "_" + relName + "_FK";
    }

    /**
     * Appends driver options for Unicode, auto-reconnect, type name
     * capitalization and zero date handling to the connection URL.
     */
    @Override
    public String connectionURL() {
        String url = super.connectionURL();

        // So we can cascade with additional parameters
        url += url.indexOf("?") > 0 ? "&" : "?";

        // Use Unicode in all communication, and auto-reconnect in case of a dropped connection, only try to reconnect 3 times
        url += "useUnicode=true&autoReconnect=true&maxReconnects=3";

        // Capitalize type names reported by DatabaseMetaData.
        url += "&capitalizeTypeNames=true";

        // Translate all MySQL '0000-00-00' ZERO date to null
        url += "&zeroDateTimeBehavior=convertToNull";

        return url;
    }

    /**
     * Expression class handed to the adaptor by defaultExpressionClass; it empties the quote
     * character and builds FROM lists whose table names carry the database prefix.
     */
    public static class MDSMySQLExpression extends MySQLPlugIn.MySQLExpression {
        public MDSMySQLExpression (EOEntity entity) {
            super(entity);
        }

        @Override
        public void prepareUpdateExpressionWithRow (NSDictionary row, EOQualifier qualifier) {
            super.prepareUpdateExpressionWithRow(row, qualifier);
        }

        /*
        The model's external name quote character is replaced by the
        quoting done in DatabaseNameFormatter.
         */
        public String externalNameQuoteCharacter() {
            // With an empty quote string, DatabaseNameFormatter adds nothing around names, so
            // database shop and table ORDERS give shop.ORDERS. The plug-in constructor reads this
            // value to build its own formatter.
            return "";
        }

        /**
         * Override to handle multiple databases in a single MySQL server.
         */
        @Override
        public String tableListWithRootEntity (EOEntity entity) {
            String tableList;

            // The database name comes from the URL of the model of this expression's own entity,
            // not of the entity passed in, and a new formatter is built on each call.
            String url = (String) entity().model().connectionDictionary().valueForKey("URL");
            DatabaseNameFormatter dbNameFormatter = new DatabaseNameFormatter(externalNameQuoteCharacter(), url);

            // Without aliases the list is a single qualified table, for example shop.ORDERS.
            if (!useAliases()) {
                tableList = sqlStringForSchemaObjectName(dbNameFormatter.fullTableName(entity.externalName()));
            } else {
                StringBuffer buffer = new StringBuffer(128);
                // With aliases, each key of _aliasesByRelationshipPath is a relationship path and
                // its value is the table alias. Entries follow the dictionary's key order and come
                // out like shop.ORDERS t0, shop.CUSTOMER t1.
                Enumeration relationshipPaths = _aliasesByRelationshipPath.keyEnumerator();
                while (relationshipPaths.hasMoreElements()) {
                    String relationshipPath = (String) relationshipPaths.nextElement();
                    EOEntity pathEntity;

                    // The empty path stands for the root entity itself; any other path is resolved
                    // to a relationship whose destination entity supplies the table.
                    if (relationshipPath.length() == 0)
                        pathEntity = entity;
                    else {
                        EORelationship er = EOAccessPackageAccessor.relationshipForPath(entity, relationshipPath);
                        pathEntity = er.destinationEntity();
                    }
                    // The entity's table name as this expression renders it, before the database
                    // prefix is added.
                    String pathTableName = pathEntity.valueForSQLExpression(this);
                    // The comma and space go only between entries, so the list has no leading
                    // separator.
                    if (buffer.length() != 0) {
                        buffer.append(',');
                        buffer.append(' ');
                    }
                    buffer.append(sqlStringForSchemaObjectName(dbNameFormatter.fullTableName(pathTableName)));
                    buffer.append(' ');
                    buffer.append((String) _aliasesByRelationshipPath.objectForKey(relationshipPath));
                }
                tableList = new String(buffer);
            }

            return tableList;
        }

        @Override
        public String assembleSelectStatementWithAttributes (
                NSArray attributes,
                boolean lock,
                EOQualifier qualifier,
                NSArray fetchOrder,
                String selectString,
                String columnList,
                String tableList,
                String whereClause,
                String joinClause,
                String orderByClause,
                String lockClause) {
            String statement = super.assembleSelectStatementWithAttributes(
                    attributes,
                    lock,
                    qualifier,
                    fetchOrder,
                    selectString,
                    columnList,
                    tableList,
                    whereClause,
                    joinClause,
                    orderByClause,
                    lockClause);

            return statement;
        }

    }

    /**
     * The formatter is built once, here, from the adaptor's URL, and its quote string comes from a
     * throwaway expression with a null entity, which yields the empty string. A URL that
     * MDSUtils.pathFromUrl rejects makes construction throw a RuntimeException.
     */
    public MDSMySQLPlugIn (JDBCAdaptor adaptor) {
        super(adaptor);

        _adaptor = adaptor;
        String url = (String) adaptor.connectionDictionary().valueForKey("URL");
        _dbNameFormatter = new DatabaseNameFormatter(new MDSMySQLExpression(null).externalNameQuoteCharacter(), url);
    }

    @Override
    public NSDictionary jdbcInfo () {
        // Type information is the dictionary MDSDatabaseUtils builds for this plug-in from the
        // resource at models/JDBCInfoMySQL.plist.
        return MDSDatabaseUtils.jdbcInfoForPlugIn(this, "models/JDBCInfoMySQL.plist");
    }


    public static class AdaptorChannelDelegate {
        /**
         * Returns the array it is given, so the channel performs its operations unchanged.
         */
        public NSArray adaptorChannelWillPerformOperations (EOAdaptorChannel adaptorChannel, NSArray primaryKeyDictionaries) {
            return primaryKeyDictionaries;
        }
    }

    /**
     * Makes the adaptor create MDSMySQLExpression objects, so SELECT table lists get the database
     * prefix.
     */
    public Class defaultExpressionClass () {
        return MDSMySQLPlugIn.MDSMySQLExpression.class;
    }

    public EOSynchronizationFactory createSynchronizationFactory () {
        // Returns the inner synchronization factory, which shares this plug-in's formatter for all
        // DDL it builds.
        return new MDSMySQLSynchronizationFactory(super.adaptor());
    }

    public EOSQLExpressionFactory createExpressionFactory () {
        // Returns the factory that logs update statements built with a null qualifier.
        return new MDSMySQLExpressionFactory(super.adaptor());
    }

    /**
     * Holds the storage-engine result found by validateDatabase and supplies schema options, the
     * model validator and DDL helpers. It is created lazily by
     * MDSMySQLSynchronizationFactory.plugInExtensions.
     */
    public class PlugInExtensions extends MDSPlugInExtensions {

        public PlugInExtensions (EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * Three states: null until validateDatabase runs, then TRUE only when the engine detected
         * for DATABASE_INFO is InnoDb, ignoring case.
         */
        private Boolean supportsForeignKeyConstraints = null;
        private EOSynchronizationFactory _syncFactory;

        @Override
        public NSDictionary schemaCreationOptions () {
            // Schema creation only creates tables plus primary and foreign key constraints. It
            // never drops tables, never creates or drops the database, and never creates or drops
            // primary key support.
            NSMutableDictionary opts = new NSMutableDictionary();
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

        @Override
        public NSDictionary columnInsertionOptions () {
            // Added columns get primary and foreign key constraints but no primary key support
            // statements.
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        @Override
        public NSDictionary columnConversionOptions () {
            // Converted columns get the same options as inserted columns.
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES", "SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES", "SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        @Override
        public ModelValidator.Validator modelValidator () {
            // Each call returns a new validator with an empty _fkConstraints map. Duplicates are
            // therefore found only among relationships validated through the same validator
            // instance.
            return new ModelValidator.Validator() {
                @Override
                public String name () {
                    return "MySQL";
                }

                @Override
                public String subprotocol () {
                    return "mysql";
                }

                // Maps each constraint name to Entity.relationship of the first relationship that
                // produced it, so a later clash can name that relationship.
                private NSMutableDictionary _fkConstraints = new NSMutableDictionary();

                @Override
                public void validateAttribute (EOAttribute attribute)
                        throws IllegalStateException {
                    // Only attributes that have a prototype whose external type is VARCHAR, in any
                    // case, are checked; attributes without a prototype pass. A width of 65535 is
                    // accepted, 65536 throws.
                    if (attribute.prototype() != null && attribute.prototype().externalType().toUpperCase().equals("VARCHAR")) {
                        if (attribute.width() > 65535) {
                            throw new IllegalStateException("VARCHAR column width exceeds MySQL max of 65,535 characters.");
                        }
                    }
                }

                @Override
                public void validateRelationship (EORelationship relationship)
                        throws IllegalStateException {
                    // For example, table CUSTOMER_ORDER_LINE_ITEM (24 characters) with
                    // relationship shippingAddressOverride (23) gives 24 + 1 + 23 + 3 = 51
                    // characters, within the 64 limit.
                    String constraint = MDSMySQLPlugIn._fkConstraintNameForRelationship(relationship);
                    if (constraint.length() > MAX_IDENTIFIER_LENGTH) {
                        throw new IllegalStateException("MySQL FK constraint exceeds MySQL max of " + MAX_IDENTIFIER_LENGTH + " characters.");
                    }
                    // Two entities mapped to table T, each with a relationship owner, both produce
                    // T_owner_FK. The second one validated throws and names the first, for example
                    // A.owner.
                    String existingConstraint = (String) _fkConstraints.objectForKey(constraint);

                    if (existingConstraint != null) {
                        throw new IllegalStateException("MySQL FK constraint '" + constraint + "' duplicates constraint for " + existingConstraint + ".");
                    }

                    // Recorded only after both checks pass, so a rejected relationship leaves no
                    // entry behind.
                    _fkConstraints.setObjectForKey(relationship.entity().name() + "." + relationship.name(), constraint);
                    return;
                }
            };
        }

        @Override
        public boolean reportsLowerCaseIdentifiers () {
            // Passed to MDSPlugInUtils by nullableColumnsDetectedForEntity.
            return false;
        }

        @Override
        public void validateDatabase (EOAdaptorChannel channel) {
            // The cast is outside the try, so a channel that is not a JDBCChannel fails with
            // ClassCastException instead of the wrapped RuntimeException below.
            JDBCChannel jdbcChannel = (JDBCChannel) channel;

            try {

                // get MySQL storage engine version
                String engineType = "InnoDb";

                // NOTE: This query does not default to the database associated by the
                // datasource. Must be set manually when querying
                // INFORMATION_SCHEMA.TABLES.
                String schemaName = _dbNameFormatter.dbName();
                // Looks up the engine of the DATABASE_INFO table in the schema named by the
                // connection URL, for example TABLE_SCHEMA = 'shop'. The schema name is placed
                // directly inside the string literal.
                String sql = "select TABLE_NAME, ENGINE from INFORMATION_SCHEMA.TABLES" + " where TABLE_SCHEMA = '" + schemaName + "'" + " and TABLE_NAME = 'DATABASE_INFO'";
                // The lookup runs through MDSDatabaseUtils against the model named dbwhd, not
                // through the channel passed in.
                NSArray rows = MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(sql, "dbwhd");

                // When the table exists, its ENGINE column replaces the InnoDb default; when no
                // row comes back, InnoDb is kept.
                if (rows.count() > 0) {
                    engineType = (String) ((NSDictionary) rows.objectAtIndex(0)).objectForKey("ENGINE");
                    _logger.info("Current MySQL storage engine for DATABASE_INFO table is '" + engineType + "'");
                } else {
                    // couldn't find the DATABASE_INFO table, so keep the InnoDb default
                    _logger.info("Could not find DATABASE_INFO table. Assuming uninitialized database, will set storage_engine to " + "InnoDb");
                }

                // assume no support for FK constraints in MyISAM engine
                supportsForeignKeyConstraints = new Boolean("InnoDb".equalsIgnoreCase(engineType));

                // storage engine must be set each time the user connects to the
                // database
                String seSql = "set storage_engine=" + engineType + "";
                // For example, if DATABASE_INFO uses MyISAM, foreign key support becomes false and
                // the session gets set storage_engine=MyISAM, so tables created later on this
                // channel use the same engine.
                _logger.info("About to set storage engine with SQL: " + seSql);

                EOSQLExpressionFactory expFactory = super.adaptor().expressionFactory();
                channel.evaluateExpression(expFactory.expressionForString(seSql));

            } catch (Exception e) {
                // Any failure, including one in the set statement, is logged and rethrown as a
                // RuntimeException, so validation of the connection fails. The foreign key flag
                // may already be set if the failure came after the lookup.
                _logger.error("Error while detecting database server version: " + e, e);
                throw new RuntimeException("Error while detecting database server version: " + e, e);
            }
        }

        @Override
        public boolean isForeignKeyConstraintSupported () {
            // Nothing is cached on the error path, so a later validateDatabase call still changes
            // the answer.
            boolean supports = false;

            // Called before validateDatabase, this logs an error and reports no support.
            if (supportsForeignKeyConstraints == null) {
                _logger.error("ERROR: Call to " + getClass().getName() + ".supportsForeignKeyConstraints() before" +
                        " storage_engine was detected by a call to validateDatabase(). " +
                        "Assuming no support for foreign key constraints (MyISAM).");
            } else {
                supports = supportsForeignKeyConstraints.booleanValue();
            }

            return supports;
        }

        @Override
        public NSArray preUpdateInitializationStatements () {
            // A new list with one statement is built on each call, so callers may change it
            // freely.
            NSMutableArray statements = new NSMutableArray();

            EOSQLExpressionFactory expFactory = super.adaptor().expressionFactory();

            // Set the session mode to ANSI-compliant values.
            statements.addObject(expFactory.expressionForString(
                    "set session sql_mode='ANSI'"));

            return statements;
        }

        @Override
        public NSArray statementsToMakeColumnNullable (
                EOAdaptorChannel adaptorChannel,
                EOAttribute attribute) {
            // MySQL's CHANGE form needs both the old and the new column name. Repeating the same
            // name keeps the column's name and restates its type with null, for example alter
            // table shop.ORDERS change NOTE NOTE varchar(200) null.
            NSMutableArray statements = new NSMutableArray();
            EOSQLExpressionFactory expFactory = super.adaptor().expressionFactory();
            EOSQLExpression expr = expFactory.expressionForEntity(attribute.entity());
            String sqlStr = "alter table " + _dbNameFormatter.fullTableName(attribute.entity().externalName()) + " change " +
                    _dbNameFormatter.quotedName(attribute.columnName()) + " " +
                    _dbNameFormatter.quotedName(attribute.columnName()) + " " +
                    expr.columnTypeStringForAttribute(attribute) + " null";
            statements.addObject(expFactory.expressionForString(sqlStr));

            return statements;
        }


        @Override
        public NSArray nullableColumnsDetectedForEntity (
                EOAdaptorChannel adaptorChannel,
                EOEntity entity)
                throws SQLException {
            // Detection is done by MDSPlugInUtils, told that this server does not report
            // identifiers in lower case.
            return MDSPlugInUtils.nullableColumnsDetectedForEntity(adaptorChannel, entity, reportsLowerCaseIdentifiers());
        }

        /**
         * Shared by both index methods below. No index name is given, so MySQL names the index:
         * column CUSTOMER_ID on ORDERS gives ALTER TABLE shop.ORDERS ADD INDEX (CUSTOMER_ID).
         */
        private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter =
                new IndexExpressionFactory.ExpressionFormatter() {

                    public String expressionForAttribute (EOAttribute attribute) {
                        String table = attribute.entity().externalName();
                        String fkColumn = attribute.columnName();
                        return "ALTER TABLE " + _dbNameFormatter.fullTableName(table) + " ADD INDEX (" + _dbNameFormatter.quotedName(fkColumn) + ")";
                    }
                };


        @Override
        public NSArray indexStatementsForRelationship (EORelationship relationship) {
            // IndexExpressionFactory decides which statements a relationship needs; this class
            // only supplies the SQL shape.
            NSArray statements = IndexExpressionFactory.indexStatementsForRelationship(
                    adaptor(), relationship, _indexExpressionFormatter);

            return statements;
        }

        @Override
        public NSArray indexStatementsForAttribute (EOAttribute attribute) {
            // Same as for relationships, but starting from a single attribute.
            NSArray statements = IndexExpressionFactory.indexStatementsForAttribute(
                    adaptor(), attribute, _indexExpressionFormatter);

            return statements;
        }

        @Override
        public void updatePrimaryKeyGeneratorForEntity (
                EOAdaptorChannel adaptorChannel,
                String entityName) {

            // Added to the stored value in the existence probe below.
            int keyCount = 1;

            // The entity is looked up by name through MDSDatabaseUtils, not taken from the
            // channel.
            EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
            NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
            NSMutableArray results = null;

            // Both type checks throw before any lock is taken, so nothing needs unlocking on these
            // paths.
            if (primaryKeyAttributes.count() != 1) {
                throw new RuntimeException("INTERNAL ERROR: Attempt to update compound primary key.");
            }

            EOAttribute primAttribute = (EOAttribute) primaryKeyAttributes.objectAtIndex(0);
            if (primAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType) {
                throw new RuntimeException("INTERNAL ERROR: Attempt to update non-integer primary key.");
            }

            // All entities share one primary key table, EO_PK_TABLE.
            String pkTableName = "EO_PK_TABLE";
            String externalName = entity.externalName();
            String pkAttributeName = primAttribute.name();
            String pkExternalName = primAttribute.columnName();

            // Lets the finally block issue UNLOCK TABLES only after a LOCK TABLE has succeeded.
            boolean didLock = false;

            try {
                // first see if the row is there
                if (!evaluateExpressionString(adaptorChannel,
                        "LOCK TABLE " + _dbNameFormatter.fullTableName(pkTableName) + " WRITE, " +
                                _dbNameFormatter.fullTableName(externalName) + " READ")) {
                    // A failed first lock is taken to mean the key table is missing. The table is
                    // created with NAME CHAR(40) and PK INT and locked again; if either step
                    // fails, the exception is caught below.
                    if (!evaluateExpressionString(adaptorChannel,
                            "CREATE TABLE " + _dbNameFormatter.fullTableName(pkTableName) + " ( NAME CHAR(40), PK INT )"
                    )) {
                        throw new RuntimeException("Can't create the table");
                    } else {
                        // ok, missing but we made it
                        if (!evaluateExpressionString(adaptorChannel,
                                "LOCK TABLE " + _dbNameFormatter.fullTableName(pkTableName) + " WRITE, " +
                                        _dbNameFormatter.fullTableName(externalName) + " READ")) {
                            throw new RuntimeException("Can't lock the table, even though we created it");
                        }

                    }
                }
                // Both the key table (WRITE) and the entity table (READ) are now locked until
                // UNLOCK TABLES.
                didLock = true;

                // Only whether a row comes back decides the branch; the selected value is not
                // read.
                NSDictionary row = rowForExpressionString(adaptorChannel,
                        "SELECT PK + " + keyCount + " AS PK" +
                                " FROM " + _dbNameFormatter.fullTableName(pkTableName) + " WHERE NAME = '" + externalName + "'");
                // A missing row is inserted and seeded with the entity table's current maximum
                // key, or 0 for an empty table: a maximum of 57 inserts (ORDERS, 57).
                if (row == null) {
                    // row not there, so insert it
                    if (!evaluateExpressionString(adaptorChannel,
                            "INSERT INTO " + _dbNameFormatter.fullTableName(pkTableName) + " (NAME, PK) " +
                                    "SELECT '" + externalName + "', IF(MAX(" + _dbNameFormatter.quotedName(pkExternalName) + ") IS NULL,0,MAX(" +
                                    _dbNameFormatter.quotedName(pkExternalName) + ")) FROM " +
                                    _dbNameFormatter.fullTableName(externalName)
                    )) {
                        throw new RuntimeException("Can't insert current pk values");
                    }
                } else {
                    // An existing row is overwritten with the current maximum from the data, so
                    // the stored value follows the highest key in use: a maximum of 80 gives
                    // UPDATE ... SET PK = 80 WHERE NAME = 'ORDERS'.
                    row = rowForExpressionString(adaptorChannel,
                            "SELECT '" + externalName + "', IF(MAX(" + _dbNameFormatter.quotedName(pkExternalName) +
                                    ") IS NULL,0,MAX(" + _dbNameFormatter.quotedName(pkExternalName) +
                                    ")) " + " AS PK FROM " + _dbNameFormatter.fullTableName(externalName)
                    );
                    if (row == null) {
                        throw new RuntimeException("Can't fetch new pk");
                    } else {
                        // calculate new max value, update the pk table
                        Number maxValue = (Number) row.objectForKey("PK");
                        // The maximum is narrowed to an int before it is written into the UPDATE.
                        int maxInt = maxValue.intValue();
                        if (!evaluateExpressionString(adaptorChannel,
                                "UPDATE " + _dbNameFormatter.fullTableName(pkTableName) + " SET PK = " +
                                        maxInt + " WHERE NAME = '" + externalName + "'"
                        )) {
                            throw new RuntimeException("Can't update " + pkTableName);
                        }
                    }

                }
            } catch (Throwable ex) {
                // Errors from any step are logged but not rethrown, so the caller cannot tell from
                // the return whether the update happened.
                _logger.error("MysqlPlugin - exception while generating PK: " + ex.toString(), ex);
            } finally {
                if (didLock) {
                    // Releases both table locks taken by LOCK TABLE, on the success path and the
                    // error path alike.
                    evaluateExpressionString(adaptorChannel, "UNLOCK TABLES");
                }
            }
        }

        /**
         * Builds the expression with a new factory for the channel's adaptor. Any failure becomes
         * false instead of an exception, and only the exception text is logged, without a stack
         * trace.
         */
        private boolean evaluateExpressionString (EOAdaptorChannel channel, String expressionString) {
            boolean success = false;

            try {
                EOAdaptor adaptor = channel.adaptorContext().adaptor();
                EOSQLExpression expression = new EOSQLExpressionFactory(adaptor).expressionForString(expressionString);
                channel.evaluateExpression(expression);
                success = true;
            } catch (Throwable e) {
                _logger.error("MysqlPlugin exception:" + e.toString());
            }

            return success;
        }

        /**
         * Collects rows until fetchRow returns null. The finally block always cancels the fetch,
         * so the channel is ready for the next statement even after a failure. A failed statement
         * yields an empty array.
         */
        private NSArray rowsForExpressionString (EOAdaptorChannel channel, String expressionString) {
            NSMutableArray result = new NSMutableArray(1);

            try {
                if (evaluateExpressionString(channel, expressionString)) {
                    NSDictionary row = channel.fetchRow();
                    while (row != null) {
                        result.addObject(row);
                        row = channel.fetchRow();
                    }
                }
            } catch (Throwable e) {
                _logger.error("MysqlPlugin exception:" + e.toString());
            } finally {
                channel.cancelFetch();
            }

            return result;
        }

        /**
         * Returns null both when the statement fails and when it returns no rows; callers cannot
         * tell these apart.
         */
        private NSDictionary rowForExpressionString (EOAdaptorChannel channel, String expressionString) {
            NSDictionary result = null;

            NSArray rows = rowsForExpressionString(channel, expressionString);
            if (rows.count() > 0) {
                result = (NSDictionary) rows.objectAtIndex(0);
            }

            return result;
        }

    }

    /**
     * This makes it easy to extract the database name
     * from a definition URL like:
     * <p/>
     * mysql://[user[:password]@]host[:port]/database[?param1=value1&amp;param2=value2&amp;...]
     */
    private static class DatabaseNameFormatter {
        private String quoteStr;
        private String dbName = null;
        private JDBCAdaptor adaptor;

        /**
         * The database name is parsed right away, so a bad URL fails when the formatter is built,
         * not when names are formatted.
         */
        public DatabaseNameFormatter (String quoteStr, String connectionUrlString) {
            this.quoteStr = quoteStr;
            this.dbName = dbNameFromUrlString(connectionUrlString);
        }

        /**
         * With an empty quote string the name is unchanged; with a backtick, ORDERS becomes
         * `ORDERS`.
         */
        public String quotedName (String name) {
            return quoteStr + name + quoteStr;
        }

        /**
         * Quotes the database and table names separately: shop and ORDERS give shop.ORDERS, or
         * `shop`.`ORDERS` with backticks.
         */
        public String fullTableName (String shortName) {
            return quotedName(dbName) + "." + quotedName(shortName);
        }

        /**
         * The value MDSUtils.pathFromUrl returns is used as the database name. A
         * MalformedURLException becomes a RuntimeException whose message holds the URL and the
         * cause.
         */
        public static String dbNameFromUrlString (String urlString) {
            try {
                return MDSUtils.pathFromUrl(urlString);
            } catch (MalformedURLException e) {
                throw new RuntimeException("Invalid connection URL: " +
                        urlString + " (" + e.getMessage() + ")");
            }
        }

        public String dbName () {
            return dbName;
        }
    }

    /**
     * Set once in the constructor and read by every method that builds DDL or DML here and in the
     * inner classes.
     */
    private final DatabaseNameFormatter _dbNameFormatter;
    private final JDBCAdaptor _adaptor;


    /**
     * Allocates count consecutive integer keys from the key-table row named after the entity's
     * primary key root name, within one transaction on the channel's context. It reads the stored
     * value, creates the table if that read fails, inserts a row if none exists, and seeds from
     * the group's maximum keys when the value is 0. A conditional update then claims the range.
     * Compound or non-numeric keys, or any failed step, return null after rolling back.
     */
    public NSArray newPrimaryKeys (
            int count,
            EOEntity entity,
            JDBCChannel channel) {
        NSArray pkValues = null;
        NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
        Number newValue = null;
        boolean needToCreateTable = false;
        String entityRootName = entity.primaryKeyRootName();
        // Only decides whether progress and warnings go to NSLog; error handling is the same
        // either way.
        boolean isLogging =
                NSLog.debugLoggingAllowedForLevelAndGroups(2, 65536L);

        // Callers get null for compound keys and must get keys some other way.
        if (primaryKeyAttributes.count() != 1)
            return null;

        EOAttribute primAttribute = (EOAttribute) primaryKeyAttributes.objectAtIndex(0);
        String primAttributeName = primAttribute.name();

        if (primAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType)
            return null;

        StringBuilder buffer = new StringBuilder(128);
        String pkTableName = primaryKeyTableName();
        // A null lock string means the read step runs without a row lock.
        String lockRowString = primaryKeyLockString(pkTableName, entityRootName);
        EOSQLExpression lockRowExpr = null;
        if (lockRowString != null) {
            lockRowExpr = expressionFactory().expressionForString(lockRowString);
        }
        // Also used later to render the key attribute's column type when the key table has to be
        // created.
        EOSQLExpression getRowExpr =
                expressionFactory().expressionForString(
                        newPrimaryKeySelectString(pkTableName, entityRootName));

        JDBCContext context = (JDBCContext) channel.adaptorContext();
        // The lock, the read and the final update run in one transaction, so the row stays locked
        // until commit or rollback.
        context.beginTransaction();
        try {
            if (isLogging)
                NSLog.debug.appendln("Searching for primary key value for " + entityRootName);
            if (lockRowExpr != null) {
                channel.evaluateExpression(lockRowExpr);
            }
            channel.evaluateExpression(getRowExpr);
            // Yields the row's values in column order, or null when no row exists; cancelFetch
            // then frees the channel.
            pkValues = JDBCAdaptorPackageAccessor.JDBCChannel_fetchOrderedRow(channel, false);
            channel.cancelFetch();
        } catch (JDBCAdaptorException ex) {
            if (isLogging) {
                NSLog.err.appendln("WARNING: Unable to find primary key value for " + entityRootName);
                NSLog.err.appendln(ex);
            }
            channel.cancelFetch();
            context.rollbackTransaction();
            needToCreateTable = true;
            pkValues = null;
        }

        if (needToCreateTable) {
            JDBCAdaptor adaptor = (JDBCAdaptor) context.adaptor();
            // The name column's type falls back from the adaptor's CHAR type to its VARCHAR type,
            // then to the literal CHAR.
            String charType = adaptor.externalTypeForJDBCType(Types.CHAR);
            if (charType == null) {
                charType = adaptor.externalTypeForJDBCType(Types.VARCHAR);
            }
            if (charType == null) {
                charType = "CHAR";
            }

            buffer.setLength(0);
            String createSQLString = null;

            if (createSQLString == null) {
                // Produces, for example, CREATE TABLE shop.EO_PK_TABLE (NAME CHAR(40), PK
                // INTEGER), with the PK type taken from the key attribute.
                buffer.append("CREATE TABLE ");
                buffer.append(_dbNameFormatter.fullTableName(pkTableName));
                buffer.append(" (NAME ");
                buffer.append(charType);
                buffer.append("(40), PK ");
                buffer.append(getRowExpr.columnTypeStringForAttribute(primAttribute));
                buffer.append(')');
            } else {
                buffer.append(createSQLString);
            }
            EOSQLExpression createTableExpr =
                    expressionFactory().expressionForString(buffer.toString());
            try {
                if (isLogging) {
                    NSLog.debug.appendln("Creating primary key value table named: " + _dbNameFormatter.fullTableName(pkTableName));
                }
                // The create runs after the rollback, outside any transaction. A new transaction
                // and the row lock are then started again; if anything fails, the method rolls
                // back and returns null.
                channel.evaluateExpression(createTableExpr);
                context.beginTransaction();
                if (lockRowExpr != null) {
                    channel.evaluateExpression(lockRowExpr);
                }
            } catch (JDBCAdaptorException ex) {
                if (isLogging) {
                    NSLog.err.appendln("WARNING: Unable to create primary key value table named: " + _dbNameFormatter.fullTableName(pkTableName));
                    NSLog.err.appendln(ex);
                }
                context.rollbackTransaction();
                return null;
            }
        }

        Number returnedValue;

        // A found row with SQL NULL in PK counts as 0, which triggers seeding from the data below.
        if (pkValues != null) {
            Object pkVal = pkValues.objectAtIndex(0);
            if (pkVal == NSKeyValueCoding.NullValue) {
                returnedValue = new Integer(0);
            } else {
                returnedValue = (Number) pkVal;
            }
        } else {
            // No row, including right after the table was created, inserts (rootName, 0), so the
            // stored value starts at 0.
            buffer.setLength(0);
            buffer.append("INSERT INTO ");
            buffer.append(_dbNameFormatter.fullTableName(pkTableName));
            buffer.append("(NAME, PK) VALUES ( '");
            buffer.append(entityRootName);
            buffer.append("', 0 )");

            EOSQLExpression insertRowExpr =
                    expressionFactory().expressionForString(buffer.toString());
            try {
                if (isLogging) {
                    NSLog.debug.appendln("Setting initial primary key value for " + entityRootName);
                }
                channel.evaluateExpression(insertRowExpr);
            } catch (JDBCAdaptorException ex) {
                if (isLogging) {
                    NSLog.err.appendln("WARNING: Unable to set initial primary key value for " + entityRootName);
                    NSLog.err.appendln(ex);
                }
                context.rollbackTransaction();
                return null;
            }
            returnedValue = new Integer(0);
        }

        // A stored 0 means the counter was never advanced. The start value is then the largest key
        // across every entity in the root parent's entity group, starting from 0: group tables
        // with maxima 12 and 40 give 40.
        if (returnedValue.intValue() == 0) {
            NSArray entityGroup =
                    JDBCAdaptorPackageAccessor.JDBCChannel_entityGroupForEntity(channel, _rootParent(entity));

            newValue = new Integer(0);
            int entityCount = entityGroup.count();
            for (int i = 0; i < entityCount; i++) {
                EOEntity currentEntity = (EOEntity) entityGroup.objectAtIndex(i);
                // Each entity in the group is expected to have an attribute with the same name as
                // the key attribute of the entity passed in.
                EOAttribute keyAttribute = currentEntity.attributeNamed(primAttributeName);
                buffer.setLength(0);
                buffer.append("SELECT MAX(");
                buffer.append(keyAttribute.columnName());
                buffer.append(") FROM ");
                buffer.append(_dbNameFormatter.fullTableName(currentEntity.externalName()));
                EOSQLExpression searchExpr =
                        expressionFactory().expressionForString(new String(buffer));
                try {
                    if (isLogging) {
                        NSLog.debug.appendln("Finding maximum primary key value for " + entityRootName);
                    }
                    // A failed MAX query rolls back the whole allocation and returns null.
                    channel.evaluateExpression(searchExpr);
                } catch (JDBCAdaptorException ex) {
                    context.rollbackTransaction();
                    if (isLogging) {
                        NSLog.err.appendln("WARNING: Unable to find maximum primary key value for " + entityRootName);
                        NSLog.err.appendln(ex);
                    }
                    return null;
                }
                // Lets the fetched MAX value be read with the key attribute's type.
                channel.setAttributesToFetch(new NSArray(keyAttribute));
                NSArray fetchedRow =
                        JDBCAdaptorPackageAccessor.JDBCChannel_fetchOrderedRow(channel, false);
                channel.cancelFetch();
                if (fetchedRow != null) {
                    Object tempValue = fetchedRow.objectAtIndex(0);
                    // An empty table yields NULL, which leaves the running maximum unchanged.
                    if (tempValue != null && tempValue != NSKeyValueCoding.NullValue) {
                        Number tempNumber = (Number) tempValue;
                        if (tempNumber.intValue() > newValue.intValue()) {
                            newValue = tempNumber;
                        }
                    }
                }
            }
        } else {
            newValue = returnedValue;
        }

        // With a start value of 40 and count 3, offset is 41 and the new stored value is 41 + 3 -
        // 1 = 43, so keys 41, 42 and 43 are returned.
        int offset = newValue.intValue() + 1;
        newValue = new Integer(offset + count - 1);

        buffer.setLength(0);
        buffer.append("UPDATE ");
        buffer.append(_dbNameFormatter.fullTableName(pkTableName));
        buffer.append(" SET PK = ");
        buffer.append(newValue);
        buffer.append(" WHERE NAME = '");
        buffer.append(entityRootName);
        buffer.append("' AND PK = ");
        // The update matches only while PK still equals the value read earlier (0 in the seeding
        // case), so a change made meanwhile by another session makes it touch no row.
        buffer.append(returnedValue);

        EOSQLExpression updateRowExpr =
                expressionFactory().expressionForString(buffer.toString());
        try {
            if (isLogging) {
                NSLog.debug.appendln("Updating primary key value for " + entityRootName + " in PK table named: " + _dbNameFormatter.fullTableName(pkTableName) + " to seed value: " + offset);
            }
            channel.evaluateExpression(updateRowExpr);
        } catch (JDBCAdaptorException ex) {
            if (isLogging) {
                NSLog.err.appendln("WARNING: Unable to update primary key value for " + entityRootName + " in PK table named: " + _dbNameFormatter.fullTableName(pkTableName));
                NSLog.err.appendln(ex);
            }
            context.rollbackTransaction();
            return null;
        }
        NSDictionary row;
        while ((row = channel.fetchRow()) != null) {
            ;
        }
        // No updated row means the stored value no longer matched. The transaction is rolled back
        // and null is returned, so no key range is handed out twice.
        if (channel.rowsProcessedCount() == 0) {
            if (isLogging) {
                NSLog.err.appendln("WARNING: Unable to update primary key value for " + entityRootName + "!");
            }
            context.rollbackTransaction();
            return null;
        }

        // Committing releases the row lock; keys are built only after the new value is saved.
        context.commitTransaction();
        NSMutableArray pks = new NSMutableArray(count);
        int max = (count + offset);
        for (int j = offset; j < max; j++) {
            // Each key is a one-entry dictionary from the key attribute's name to an Integer, for
            // example {id = 41}.
            pks.addObject(new NSDictionary(_NSUtilities.IntegerForInt(j), primAttributeName));
        }
        return pks;
    }

    /**
     * Climbs parentEntity links to the top of the inheritance chain; an entity with no parent is
     * its own root.
     */
    EOEntity _rootParent (EOEntity entity) {
        EOEntity root = entity;
        EOEntity parent;

        while ((parent = root.parentEntity()) != null) {
            root = parent;
        }

        return root;
    }

    /**
     * Logs when an update statement is built with a null qualifier, then builds the statement
     * unchanged.
     */
    public static class MDSMySQLExpressionFactory extends JDBCExpressionFactory {

        public MDSMySQLExpressionFactory (EOAdaptor adaptor) {
            super(adaptor);
        }

        @Override
        public EOSQLExpression updateStatementForRow (
                NSDictionary row,
                EOQualifier qualifier,
                EOEntity entity) {
            // The stack is written both to the logger and to standard error; the update is still
            // built through the superclass.
            if (qualifier == null) {
                _logger.error("ERROR: MDSMySQLExpressionFactory.updateSatementForRow(): qualifier is null.  row = " + row + " entity = " + entity, new Exception("STACK TRACE"));
                new Exception("STACK TRACE").printStackTrace();
            }

            return super.updateStatementForRow(row, qualifier, entity);
        }
    }

    /**
     * Supplies the DDL used in schema synchronization with database-qualified table names, using
     * the outer plug-in's formatter, and acts as the PlugInExtensions provider.
     */
    public class MDSMySQLSynchronizationFactory extends MySQLSynchronizationFactory implements MDSPlugInExtensionsProvider {

        private MDSPlugInExtensions _plugInExtensions;

        public MDSMySQLSynchronizationFactory (EOAdaptor adaptor) {
            super(adaptor);
        }

        public MDSPlugInExtensions plugInExtensions () {
            // Created on first use and reused afterwards, so its validator state and foreign key
            // flag persist for this factory.
            if (_plugInExtensions == null) {
                this._plugInExtensions = new PlugInExtensions(adaptor());
            }
            return _plugInExtensions;
        }

        @Override
        public NSArray foreignKeyConstraintStatementsForRelationship (EORelationship relationship) {
            NSMutableArray statements = new NSMutableArray();

            // Only to-one relationships get a constraint, built from their first source and
            // destination attributes: alter table shop.ORDERS add constraint ORDERS_customer_FK
            // foreign key (CUSTOMER_ID) references shop.CUSTOMER (ID). To-many relationships get
            // only the index statements.
            if (!relationship.isToMany()) {
                String relName = relationship.name();
                String srcTable = relationship.entity().externalName();
                String srcAttrColumn = relationship.sourceAttributes().objectAtIndex(0).columnName();
                String dstTable = relationship.destinationEntity().externalName();
                String dstAttrColumn = relationship.destinationAttributes().objectAtIndex(0).columnName();
                String constraint = MDSMySQLPlugIn._fkConstraintNameForRelationship(relationship);

                String sql =
                        "alter table " + _dbNameFormatter.fullTableName(srcTable) + " add constraint " + constraint +
                                " foreign key (" + srcAttrColumn + ") references " +
                                _dbNameFormatter.fullTableName(dstTable) + " (" + dstAttrColumn + ")";

                // The expression has no entity; it only carries the ready-made statement.
                EOSQLExpression sqlExpr = new MDSMySQLPlugIn.MDSMySQLExpression(null);
                sqlExpr.setStatement(sql);

                statements.addObject(sqlExpr);
            }

            // always add an index for the FK
            statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(relationship));

            return statements;
        }

        /**
         * Creates one table for the whole entity group, with each named column added once. For
         * example, Person with ID and NAME plus Employee with ID, NAME and SALARY on table PERSON
         * gives columns ID, NAME and SALARY. A null or empty group yields an empty array.
         */
        public NSArray createTableStatementsForEntityGroup (NSArray entityGroup) {
            EOSQLExpression expression = null;
            EOAttribute attribute = null;
            EOEntity groupEntity = null;
            NSArray attributes = null;
            NSMutableArray columnNames = new NSMutableArray();
            int j = 0;
            int entityCount = entityGroup != null ? entityGroup.count() : 0;
            if (entityCount == 0)
                return NSArray.EmptyArray;
            // The first entity's expression collects the create clauses of every entity in the
            // group.
            expression = _expressionForEntity((EOEntity) entityGroup.objectAtIndex(0));
            for (j = 0; j < entityCount; j++) {
                groupEntity = (EOEntity) entityGroup.objectAtIndex(j);
                attributes = groupEntity.attributes();
                int k = 0;
                int attributeCount = attributes != null ? attributes.count() : 0;
                for (; k < attributeCount; k++) {
                    attribute = (EOAttribute) attributes.objectAtIndex(k);
                    String columnName = attribute.columnName();
                    // derived attributes have no column
                    if (attribute.isDerived())
                        continue;
                    // flattened attributes have no column of their own in this table
                    if (attribute.isFlattened())
                        continue;
                    // Duplicates are found by exact string match, so NAME and Name would both be
                    // added.
                    if (columnName != null && columnName.length() > 0 && columnNames.indexOfObject(columnName) == -1) {
                        expression.addCreateClauseForAttribute(attribute);
                        columnNames.addObject(columnName);
                    }
                }

            }

            // groupEntity is the last entity of the group here. Its external name names the shared
            // table.
            expression.setStatement(_NSStringUtilities.concat(
                    "CREATE TABLE ",
                    _dbNameFormatter.fullTableName(groupEntity.externalName()),
                    "(",
                    expression.listString(),
                    ")"));

            return new NSArray(expression);
        }

        public NSArray dropTableStatementsForEntityGroup (NSArray entityGroup) {
            if (entityGroup == null)
                return NSArray.EmptyArray;
            // The group's first entity names the table to drop, qualified with the database and
            // followed by CASCADE; a null group yields an empty array.
            EOSQLExpression expression =
                    _expressionForString(_NSStringUtilities.concat(
                            "DROP TABLE ",
                            _dbNameFormatter.fullTableName(
                                    (
                                    (EOEntity) entityGroup.objectAtIndex(0)).externalName()), " CASCADE"));
            return new NSArray(expression);
        }

        public NSArray primaryKeySupportStatementsForEntityGroups (NSArray entityGroups) {
            NSMutableArray statements = null;
            // The key table's name comes from the adaptor's JDBC plug-in, not from the entity
            // groups, which are not read.
            String pkTableName = ((JDBCAdaptor) adaptor()).plugIn().primaryKeyTableName();
            statements = new NSMutableArray();
            // One statement creates the shared key table, with NAME as its primary key.
            statements.addObject(_expressionForString("CREATE TABLE " + _dbNameFormatter.fullTableName(pkTableName) + " (" + "NAME CHAR(40) PRIMARY KEY, " + "PK INT)"));
            return statements;
        }

        public NSArray dropPrimaryKeySupportStatementsForEntityGroups (NSArray entityGroups) {
            // Drops the same shared key table, qualified with the database name.
            return new NSArray(_expressionForString("DROP TABLE " + _dbNameFormatter.fullTableName(((JDBCAdaptor) adaptor())
                    .plugIn().primaryKeyTableName()) + " CASCADE"));
        }

        public NSArray _statementsToDropPrimaryKeyConstraintsOnTableNamed (String tableName) {
            // Produces, for example, alter table shop.ORDERS drop primary key.
            return new NSArray(_expressionForString("alter table " + _dbNameFormatter.fullTableName(tableName) + " drop primary key"));
        }

        public NSArray statementsToRenameTableNamed (String oldTableName, String newTableName, NSDictionary allowedOperations) {
            // Both names get the same database prefix, so a table is renamed within one database;
            // allowedOperations is not read.
            return new NSArray(_expressionForString("rename table " + _dbNameFormatter.fullTableName(oldTableName) + " to " + _dbNameFormatter.fullTableName(newTableName)));
        }

        /**
         * Used to map the primary key attributes to their column names.
         */
        private final NSSelector _selColumnName = new NSSelector("columnName", new Class[0]);

        public NSArray primaryKeyConstraintStatementsForEntityGroup (NSArray entityGroup) {
            NSArray primaryKeyAttributes = null;
            EOEntity entity = null;
            EOSQLExpression expression = null;
            NSMutableArray columnNames = null;
            // Returns an empty array when the group is null, the first entity has no key
            // attributes, or any key column lacks a name; the downward loop only checks names.
            if (entityGroup == null) {
                return NSArray.EmptyArray;
            } else {
                entity = (EOEntity) entityGroup.objectAtIndex(0);
                primaryKeyAttributes = entity.primaryKeyAttributes();
                int i = primaryKeyAttributes == null ? 0 : primaryKeyAttributes.count();
                if (i == 0) {
                    return NSArray.EmptyArray;
                } else {
                    while (i-- != 0) {
                        String columnName = ((EOAttribute) primaryKeyAttributes.objectAtIndex(i)).columnName();
                        if (columnName == null || columnName.length() == 0) {
                            return NSArray.EmptyArray;
                        }
                    }
                    columnNames = _NSArrayUtilities.resultsOfPerformingSelector(primaryKeyAttributes, _selColumnName);

                    // Columns keep the order of primaryKeyAttributes, for example ALTER TABLE
                    // shop.ORDER_LINE ADD PRIMARY KEY (ORDER_ID, LINE_NO).
                    expression = _expressionForString(_NSStringUtilities.concat("ALTER TABLE ", _dbNameFormatter.fullTableName(entity.externalName()), " ADD PRIMARY KEY (", columnNames.componentsJoinedByString(", "), ")"));
                    return new NSArray(expression);
                }
            }
        }

        @Override
        public NSArray statementsToInsertColumnForAttribute (EOAttribute attribute, NSDictionary allowedOperations) {
            NSArray statements = super.statementsToInsertColumnForAttribute(attribute, allowedOperations);

            return statements;
        }


        /**
         * True only when both names, in lower case, are in the list and differ: TEXT to mediumtext
         * gives true, text to TEXT gives false, so same-type pairs fall through to the resize
         * branch.
         */
        private boolean bothColumnTypesMatchAnyOfLowerCaseTypes (
                EOSchemaSynchronization.ColumnTypes oldType, EOSchemaSynchronization.ColumnTypes newType,
                NSArray acceptedTypes) {

            boolean typesAreAccepted =
                    acceptedTypes.contains(oldType.name().toLowerCase()) &&
                            acceptedTypes.contains(newType.name().toLowerCase());

            return typesAreAccepted && !oldType.name().toLowerCase().equals(newType.name().toLowerCase());
        }


        @Override
        public NSArray statementsToConvertColumnType (
                String columnName,
                String tableName,
                EOSchemaSynchronization.ColumnTypes type,
                EOSchemaSynchronization.ColumnTypes newType,
                NSDictionary allowedOperations) {

            EOSQLExpression sqlExpr = null;
            boolean allowDefaultColumnAlteration = false;

            // Conversions from varchar to text, from timestamp to datetime, and within the text or
            // blob families produce a MODIFY that gives only the new type name.
            if ("varchar".equalsIgnoreCase(type.name()) &&
                    "text".equalsIgnoreCase(newType.name())) {
                allowDefaultColumnAlteration = true;
            } else if ("timestamp".equalsIgnoreCase(type.name()) &&
                    "datetime".equalsIgnoreCase(newType.name())) {
                allowDefaultColumnAlteration = true;
            } else if (
                    bothColumnTypesMatchAnyOfLowerCaseTypes(
                            type, newType, new NSArray(new String[]{
                            "tinytext", "text", "mediumtext", "longtext"}))) {
                // Modifying any kind of text type to another text type is okay.
                allowDefaultColumnAlteration = true;
            } else if (
                    bothColumnTypesMatchAnyOfLowerCaseTypes(
                            type, newType, new NSArray(new String[]{
                            "tinyblob", "blob", "mediumblob", "longblob"}))) {
                // Modifying any kind of blob type to another blob type is okay.
                allowDefaultColumnAlteration = true;
            }

            if (allowDefaultColumnAlteration) {
                // For example, ALTER TABLE shop.ORDERS MODIFY NOTE mediumtext, with no width.
                sqlExpr = new MySQLExpression(null);
                String sqlString =
                        "ALTER TABLE " + _dbNameFormatter.fullTableName(tableName) +
                                " MODIFY " + _dbNameFormatter.quotedName(columnName) + " " +
                                newType.name();

                sqlExpr.setStatement(sqlString);
            } else if ("text".equalsIgnoreCase(type.name()) &&
                    "varchar".equalsIgnoreCase(newType.name())) {
                // text to varchar produces no statement
            } else if ("tinytext".equalsIgnoreCase(type.name()) &&
                    "varchar".equalsIgnoreCase(newType.name())) {
                // The width is added here, for example ALTER TABLE shop.ORDERS MODIFY NOTE
                // varchar(255).
                sqlExpr = new MySQLExpression(null);
                String sqlString =
                        "ALTER TABLE " + _dbNameFormatter.fullTableName(tableName) +
                                " MODIFY " + _dbNameFormatter.quotedName(columnName) + " " +
                                newType.name() + "(" + newType.width() + ")";

                sqlExpr.setStatement(sqlString);
            } else if (type.name().equalsIgnoreCase(newType.name())) {
                // resize an existing column of the same type
                if (type.name().equalsIgnoreCase("VARCHAR")) {
                    sqlExpr = new MySQLExpression(null);
                    String sqlString =
                            "ALTER TABLE " + _dbNameFormatter.fullTableName(tableName) +
                                    " MODIFY " + _dbNameFormatter.quotedName(columnName) + " " +
                                    newType.name() +
                                    "(" + newType.width() + ")";

                    sqlExpr.setStatement(sqlString);
                }

                if (type.name().equalsIgnoreCase("DECIMAL")) {
                    sqlExpr = new MySQLExpression(null);
                    String sqlString =
                            "ALTER TABLE " + _dbNameFormatter.fullTableName(tableName) +
                                    " MODIFY " + _dbNameFormatter.quotedName(columnName) + " " +
                                    newType.name() + " (" + newType.precision() + "," + newType.scale() + ")";

                    sqlExpr.setStatement(sqlString);
                }
            } else {
                // Every pair not matched above throws, which stops the synchronization instead of
                // skipping the column.
                throw new RuntimeException("WARNING: Conversion from type '" + type.name() +
                        "' to '" + newType.name() + "' in column '" +
                        _dbNameFormatter.quotedName(columnName) +
                        "' of table '" +
                        _dbNameFormatter.fullTableName(tableName) +
                        "' is not supported by MDSMySQLPlugIn.");
            }

            NSArray statements = null;

            // When no statement was built, the method returns null, not an empty array.
            if (sqlExpr != null) {
                statements = new NSArray(sqlExpr);
            }

            return statements;
        }

    }

}
