package com.bravelin.whd.discovery.jdbc;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryAttributeMapping;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.AccessedValuesStore;
import com.bravelin.whd.discovery.AssetDescriptor;
import com.bravelin.whd.discovery.CustomFieldAttributeSelection;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.bravelin.whd.discovery.util.AttributeMapper;
import com.bravelin.whd.discovery.util.ResultSetQueriedAttributeAccessor;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * An implementation of the Discovery package for importing inventory from a database accessed with JDBC.
 */
public class JDBCDiscoveryEngine extends JdbcDiscoveryEngine {

    private static Logger _logger = LoggerUtils.getLogger(JDBCDiscoveryEngine.class);

    private DiscoveryDatabaseConfigurationProvider dbConfigurationProvider;
    private String _querySelectClause;
    // The attribute for the sync column.  It is always queried, and its value identifies each record; records with
    // a null value are skipped and repeated values are logged as warnings.
    private DiscoveryAttribute syncIdAttribute;

    public void init(DiscoveryConnection connection) {
        super.init(connection);
        dbConfigurationProvider = new DiscoveryDatabaseConfigurationProvider(connection);
        // A new connection must start with no open result set, so the next nextAsset() call runs a
        // fresh query.
        this._rs = null;
    }

    //========================
    // Per-Tech/Subscriber Properties classes
    //========================

    public static class JDBCTechProperties extends PerTechProperties {
        /**
         * The subscriber properties are kept as JDBCSubscriberProperties so that
         * subscriberProperties() can cast back to that type.
         */
        public JDBCTechProperties(Tech aTech, JDBCSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            super(aTech, subscriberProps, descriptor);
        }

        public JDBCSubscriberProperties subscriberProperties() {
            return (JDBCSubscriberProperties) super.subscriberProperties();
        }

        // Overridden because we have no native tool buttons.
        public NSArray<NativeToolButton> nativeToolButtonsForAsset(Asset asset) {
            return NSArray.EmptyArray;
        }

        // Overridden because we have no native tool buttons.
        public NSArray<NativeToolButton> nativeToolButtonsForIpAddress(String ipAddress) {
            return NSArray.EmptyArray;
        }

    }

    //========================
    // Per-Subscriber Properties classes
    //========================

    public static class JDBCSubscriberProperties extends PerSubscriberProperties {

        public JDBCSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            super(aPluginPreference, descriptor);
            _logger.info("Creating new JDBCSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
        }
    }

    public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
        return new JDBCSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) (Object) descriptor());
    }

    //========================
    // Per-Tech Properties creator methods
    //========================

    public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties) {
        return new JDBCTechProperties(aTech, (JDBCSubscriberProperties) perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor) (Object) descriptor());
    }

    //========================
    // Plugin Preference initializer methods
    //========================

    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
        super.initSubscriberPluginPreference(aPluginPreference);
    }

    public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, PerSubscriberProperties subscriberProperties) {
        super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech, subscriberProperties);
    }

    //========================
    // Specific methods
    //========================

    public Properties jdbcProperties() throws MDSDiscoveryException {
        // Each check throws before any property is built. The database name is required only when
        // the active descriptor says so.
        if (this.dbConfigurationProvider.activeDescriptor().requiresDBName() && MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName())) {
            throw new MDSDiscoveryException("Database name is required.");
        }
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName())) {
            throw new MDSDiscoveryException("Username is required.");
        }
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().passwordDES())) {
            throw new MDSDiscoveryException("Password is required.");
        }
        Properties props = new Properties();
        // The values are taken from the active descriptor, not from the connection fields checked
        // above.
        props.put("user", dbConfigurationProvider.activeDescriptor().username);
        props.put("password", dbConfigurationProvider.activeDescriptor().passwordDES());
        return props;
    }

    /**
     * Overridden from Discovery Engine to also require a table and a sync column, and a schema when the database
     * has more than one.
     * @throws MDSDiscoveryException
     */
    public void validateConnectionSettings() throws MDSDiscoveryException {
        super.validateConnectionSettings();
        if (MDSUtils.isEmptyOrNullString(this.dbConfigurationProvider.tableName())) {
            throw new MDSDiscoveryException("Table or View is required.");
        }
        if (MDSUtils.isEmptyOrNullString(this.dbConfigurationProvider.syncIdColumnName())) {
            throw new MDSDiscoveryException("Sync Column is required.");
        }
        // This should be AFTER the connection has been validated!
        int schemaCount = 0;
        // On SQLException schemaCount stays 0, so a missing schema is accepted here rather than
        // rejected.
        try {
            schemaCount = this.getSchemaNames().count();
        } catch (SQLException e) {
            // Swallow and log the exception.  This keeps us from throwing an error later.
            _logger.debug("Error while getting database schemas: " + e, e);
        }
        // The line below should only fail if there are MORE than one schemas available and it's not provided.
        if ((schemaCount > 1) && MDSUtils.isEmptyOrNullString(this.dbConfigurationProvider.schemaName())) {
            // With zero or one schema a blank schema name is allowed. Column lookups then pass
            // null and do not filter by schema.
            throw new MDSDiscoveryException("Schema is required.");
        }
    }

    public DiscoveryDatabaseConfigurationProvider dbConfigurationProvider() {
        return this.dbConfigurationProvider;
    }

    public Number defaultPort() {
        return new Integer(dbConfigurationProvider.activeDescriptor().port);
    }

    public String jdbcDriverClassName() {
        return this.dbConfigurationProvider.activeDescriptor().driverClassName();
    }

    public void initDiscoveryConnection(DiscoveryConnection connection) {
        // Must set dbConfigurationProvider first (required by super method).
        this.dbConfigurationProvider = new DiscoveryDatabaseConfigurationProvider(connection);
        super.initDiscoveryConnection(connection);
    }

    public String jdbcUrl() {
        return this.dbConfigurationProvider.activeDescriptor().url();
    }

    // If we ever implement JDBCSubscriberProperties that have discovery properties at the Subscriber (or Tech) level
    // (rather than at the DiscoveryConnection level) this methods and the variables and other methods it references
    // won't be valid and will need to be updated.
    private String queryFromClause() {
        // The table name is inserted into the SQL exactly as configured, with no quoting.
        return "from " + this.dbConfigurationProvider.tableName();
    }

    private String querySelectClause() {
        // This method lazy-loads the query select clause
        if (this._querySelectClause == null) {
            // this.availableAttributes() runs before mappedAttributes, so syncIdAttribute is
            // already set when mappedAttributes compares against it. The clause is cached until
            // refreshAvailableAttributes clears it.
            NSArray<DiscoveryAttribute> selectedAttributes = mappedAttributes(this.availableAttributes(), this.discoveryConnection());
            this._querySelectClause = ResultSetQueriedAttributeAccessor.queryClauseForResultSetQueriedAttributeAccessorsInDiscoveryAttributes(selectedAttributes);
        }
        return this._querySelectClause;
    }

    private NSArray<DiscoveryAttribute> mappedAttributes(NSArray<DiscoveryAttribute> availableAttributes, DiscoveryConnection discoveryConnection) {
        NSMutableArray<DiscoveryAttribute> mappedAttributes = new NSMutableArray<DiscoveryAttribute>();
        NSArray<DiscoveryAttributeMapping> mappings = discoveryConnection.discoveryAttributeMappings();
        // Key the mappings dictionary by discovery attribute tag for lookup by available attribute id.
        NSMutableDictionary<Number, DiscoveryAttributeMapping> mappingsKeyedByDiscoveryKey =
                new NSMutableDictionary<Number, DiscoveryAttributeMapping>(mappings, (NSArray<Number>) mappings.valueForKey("discoveryAttributeTag"));

        // Add any selected (filtered) custom field attributes
        NSDictionary<String, CustomFieldAttributeSelection> customFieldAttributeSelectionsKeyedByDefinitionId =
                discoveryConnection.filteredCustomFieldAttributes();
        NSArray<CustomFieldAttributeSelection> customFieldSelections = customFieldAttributeSelectionsKeyedByDefinitionId.allValues();
        NSArray<String> customFieldSelectionAttributeTags = (NSArray<String>)customFieldSelections.valueForKey("attributeTagString");

        for (DiscoveryAttribute attribute : availableAttributes) {
            DiscoveryAttributeMapping mapping = mappingsKeyedByDiscoveryKey.objectForKey(attribute.attributeTag());
            // This is an identity check against the instance built in availableAttributes(). The
            // sync attribute is always selected, whatever its mapping.
            if (attribute != this.syncIdAttribute && (mapping == null || mapping.isMappedToDiscoveredAttribute() == false)) {
                // Didn't find a mapping for this attribute, or wasn't mapped to a discoverable attribute, so see if
                // it's a selected (filter) custom field attribute
                if (customFieldSelectionAttributeTags.containsObject(String.valueOf(attribute.attributeTag()))) {
                    mappedAttributes.addObject(attribute);
                }
                continue;
            }
            // Either the sync attribute or an attribute mapped to a discoverable attribute.
            mappedAttributes.addObject(attribute);
        }
        return mappedAttributes;
    }

    //==========================
    // JDBC Utilities
    //==========================

    public NSArray<String> getSchemaNames() throws MDSDiscoveryException, SQLException {
        NSMutableArray<String> schemaNames = new NSMutableArray<String>();
        DatabaseMetaData dbm = this.jdbcConnection().getMetaData();
        ResultSet rs = dbm.getSchemas();
        try {
            while (rs.next()) {
                schemaNames.addObject(rs.getString("TABLE_SCHEM"));
            }
        } finally {
            rs.close();
        }
        return schemaNames;
    }

    public NSArray<String> getTableNamesForSchema(String schemaName) throws MDSDiscoveryException, SQLException {
        NSMutableArray<String> tableNames = new NSMutableArray<String>();
        DatabaseMetaData dbm = this.jdbcConnection().getMetaData();
        // An empty schema name becomes null. In JDBC, null means "do not filter by schema", while
        // "" would match only objects without a schema. The "%" pattern matches every table, and
        // only tables and views are returned.
        ResultSet rs = dbm.getTables(null, (MDSUtils.isEmptyOrNullString(schemaName) ? null : schemaName), "%", new String[]{"TABLE","VIEW"});
        try {
            while (rs.next()) {
                tableNames.addObject(rs.getString("TABLE_NAME"));
            }
        } finally {
            rs.close();
        }
        return tableNames;
    }

    public NSArray<String> getColumnNamesInSchemaAndTable(String schemaName, String tableName) throws MDSDiscoveryException, SQLException {
        NSMutableArray<String> columnNames = new NSMutableArray<String>();
        DatabaseMetaData dbm = this.jdbcConnection().getMetaData();
        // The table name is passed as a JDBC pattern, so any _ or % in it acts as a wildcard.
        ResultSet rs = dbm.getColumns(null, (MDSUtils.isEmptyOrNullString(schemaName) ? null : schemaName),tableName,"%");
        try {
            while (rs.next()) {
                columnNames.addObject(rs.getString("COLUMN_NAME"));
            }
        } finally {
            rs.close();
        }
        return columnNames;
    }

    //==========================
    // Discovery Attribute methods
    //==========================

    /**
     * Invalidate the set of available attributes so that it can be refreshed.
     */
    public void refreshAvailableAttributes() {
        this.availableAttributes = null;
        // The select clause is built from the available attributes and must be rebuilt with them.
        // syncIdAttribute is replaced the next time availableAttributes() runs.
        this._querySelectClause = null;
    }

    /**
     * The available attributes are built from the columns of the configured table: the sync column first, then
     * every other column.
     *
     * @return An array of the available attributes that can be selected in this plugin's discovery connection.
     */
    private NSArray<DiscoveryAttribute> availableAttributes;

    public NSArray<DiscoveryAttribute> availableAttributes() {
        if (this.availableAttributes == null) {
            NSArray<String> columnNames = null;
            try {
                columnNames = this.getColumnNamesInSchemaAndTable(this.dbConfigurationProvider.schemaName(), this.dbConfigurationProvider.tableName());
            } catch (Exception e) {
                // Any failure while reading columns, including a connection failure, leaves the
                // sync attribute as the only available attribute.
                columnNames = (NSArray<String>)NSArray.emptyArray();
            }
            NSMutableArray<DiscoveryAttribute> attributes = new NSMutableArray<DiscoveryAttribute>();
            int id = 1;
            ResultSetQueriedAttributeAccessor syncIdAccessor = new ResultSetQueriedAttributeAccessor(this.dbConfigurationProvider.syncIdColumnName());
            syncIdAccessor.formatQueriesForSubprotocol(this.dbConfigurationProvider.subprotocol());
            // The sync attribute always gets id 1 and is built even when the column list is empty.
            // Other columns are numbered from 2 in metadata order. For example, columns [A, SYNC,
            // B] with sync column SYNC give SYNC=1, A=2, B=3.
            this.syncIdAttribute = DiscoveryAttribute.assetNumberCandidate(id++, this.dbConfigurationProvider.syncIdColumnName(), new int[]{1}, new int[]{1}, syncIdAccessor);
            attributes.addObject(this.syncIdAttribute);
            for (String columnName : columnNames) {
                // The match is case-sensitive. A column whose name differs from the configured
                // sync column only in case is added a second time as its own attribute.
                if (columnName.equals(this.dbConfigurationProvider.syncIdColumnName())) {
                    // The sync column has already been added above.
                    continue;
                }
                ResultSetQueriedAttributeAccessor columnAccessor = new ResultSetQueriedAttributeAccessor(columnName);
                columnAccessor.formatQueriesForSubprotocol(this.dbConfigurationProvider.subprotocol());
                attributes.addObject(DiscoveryAttribute.assetNumberCandidate(id++, columnName, columnAccessor));
            }
            this.availableAttributes = attributes;
        }
        return this.availableAttributes;
    }

    //==========================
    // Asset Descriptor methods
    //==========================

    private ResultSet _rs = null;
    private AttributeMapper _attributeMapper = null;

    public int getAssetCount() {
        final String COUNT_LABEL = "COUNT";
        int count = 0;
        Statement stmt = null;
        try {
            // The alias is quoted so that its case is kept as "COUNT" and getInt can find it by
            // that label. If the result set is null, the count stays 0.
            String query = "select count(*) as \"" + COUNT_LABEL + "\" " + this.queryFromClause();
            _logger.debug("JDBCDiscoveryEngine.getAssetCount(): Executing query: " + query);
            stmt = this.jdbcConnection().createStatement();
            ResultSet rs = stmt.executeQuery(query);
            if (rs == null) { _logger.error("Error: ResultSet is null"); }
            else { rs.next(); count = rs.getInt(COUNT_LABEL); }
        } catch (Exception e) {
            // Any failure, including a missing table, surfaces as an unchecked exception rather
            // than a count of 0.
            throw new RuntimeException("Error while querying assets: " + e, e);
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException e) { _logger.debug("Error while closing count statement: " + e, e); }
            }
        }
        return count;
    }

    private void closeAssetResultSet() {
        if (this._rs != null) {
            try {
                Statement stmt = this._rs.getStatement();
                this._rs.close();
                if (stmt != null) { stmt.close(); }
            } catch (SQLException e) {
                _logger.debug("Error while closing asset query: " + e, e);
            }
            this._rs = null;
        }
    }

    private String lastSyncId = null;

    public AssetDescriptor nextAsset() {
        // If we have no result set then we've just started.  We need to get the result set and create the attributes.
        AssetDescriptor asset = null;
        // _rs is cleared by init and once the result set is used up or fails, so the select query then runs again.
        if (this._rs == null) {
            try {
                // Create attribute mapper
                this._attributeMapper = new AttributeMapper(this, this.discoveryConnection());
                Statement stmt = this.jdbcConnection().createStatement();
                String query = this.querySelectClause() + " " + this.queryFromClause();
                _logger.debug("Executing query to get assets: " + query);
                this._rs = stmt.executeQuery(query);
                if (this._rs == null) { _logger.error("Error: ResultSet is null"); }
                // This reset runs only when a new query starts. Without it, the first record of a
                // new run would be compared with the last record of the previous run.
                this.lastSyncId = null; // Reset the last sync id to null, in case they want to run the import again.
            } catch (Exception e) {
                throw new RuntimeException("Error while querying assets: " + e, e);
            }
        }
        try {
            boolean foundNonNullSyncAttribute = false;
            // Records with a null sync value are skipped within one call. When the result set runs
            // out, asset stays null and is returned to mark the end.
            while ((foundNonNullSyncAttribute == false) && (this._rs.next())) {

                // The accessors read the current row through the "resultSet" key, so this must run
                // after next() has positioned the cursor.
                NSMutableDictionary<String,Object> args = new NSMutableDictionary<String,Object>(); args.setObjectForKey(this._rs, "resultSet");

                // Add the results from this resultSet to the AccessedValuesStore in the connection
                AccessedValuesStore resultsStore = new AccessedValuesStore();
                // ASSUMES: mappedAttributes(availableAttributes(), this.discoveryConnection()) is idempotent, so it
                // can just be safely repeated without re-running the query.
                resultsStore.addValuesAccessedByDiscoveryAttributes(mappedAttributes(availableAttributes(), this.discoveryConnection()), args);

                // If the sync attribute has a null value then don't use this asset.
                String syncId = (String)resultsStore.valueForTag(this.syncIdAttribute.attributeTag());
                // The sync value is cast to String before this check, so the accessor must return
                // a string or null. Any other type fails and is rethrown as a RuntimeException
                // below.
                if (syncId == null) {
                    _logger.warn("Encountered null value for sync attribute '" + syncIdAttribute.attributeName() + "'. Ignoring record. " + this._rs.toString());
                    continue; // This attribute is missing.  Get the next record and try again.
                }
                foundNonNullSyncAttribute = true;

                // If the sync attribute has a value that is equal to the last value, then warn the user.
                if (syncId.equals(this.lastSyncId)) {
                    _logger.warn("More than one record found with " + this.dbConfigurationProvider.syncIdColumnName() + " = " + syncId + ".");
                }
                this.lastSyncId = syncId;

                _logger.debug("Found asset: " + this.dbConfigurationProvider.syncIdColumnName() + " = " + syncId);

                // Otherwise, create the asset descriptor...
                asset = new AssetDescriptor();
                // ...populate it.
                this._attributeMapper.populateAssetDescriptorWithAccessedValues(asset, resultsStore);
            }
        } catch (Exception e) {
            this.closeAssetResultSet();
            throw new RuntimeException("Error while getting next asset: " + e, e);
        }
        if (asset == null) {
            this.closeAssetResultSet();
        }

        return asset;
    }

}
