/*
 * Reads computer inventory from a MySQL database over JDBC and turns each agent row into an
 * AssetDescriptor for the help desk's discovery framework. availableAttributes() builds a cached
 * list of tagged attributes, which come from columns, lookup tables, per-asset subqueries or
 * values derived from other tags, and appends one attribute per custom field. nextAsset() runs one
 * joined query whose select list comes from those attributes and keeps the statement open across
 * calls. For each row it fills an AccessedValuesStore and lets an AttributeMapper copy the values
 * into a descriptor, returning null once the rows run out. init() must be called before a pass so
 * the cursor is reset. The nested property classes supply the per-subscriber admin port and
 * per-technician tool buttons.
 */
package com.bravelin.whd.discovery.lanrev;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.AccessedValuesStore;
import com.bravelin.whd.discovery.AssetDescriptor;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryAttributeAccessor;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.DiscoveryValueType;
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.bravelin.whd.discovery.util.AttributeMapper;
import com.bravelin.whd.discovery.util.ByteCountAttributeAccessor;
import com.bravelin.whd.discovery.util.FixedAttributeAccessor;
import com.bravelin.whd.discovery.util.ForeignAttributeAccessor;
import com.bravelin.whd.discovery.util.NSTimestampAttributeAccessor;
import com.bravelin.whd.discovery.util.PercentAttributeAccessor;
import com.bravelin.whd.discovery.util.ResultSetQueriedAttributeAccessor;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSelector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A JDBC discovery engine with one open cursor (_stmt, _rs) per discovery pass. The pass runs from
 * init() through repeated nextAsset() calls until one of them returns null.
 */
public class LANrevDiscoveryEngine extends JdbcDiscoveryEngine {

    /**
     * Static so the static nested classes below can log through it as well.
     */
    private static Logger _logger = LoggerUtils.getLogger(LANrevDiscoveryEngine.class);

    // Preference keys and default values for this plugin
    //
    public static final String PREF_LANREV_PORT_KEY = "lanrevAdminPort";
    /**
     * Written into each new subscriber preference by initSubscriberPluginPreference and returned
     * by lanRevAdminPort() when no port arg is stored.
     */
    public static final Number PREF_LANREV_PORT_DEFAULT = new Integer(23080);

    public static final String PREF_INCLUDE_VIRTUAL_MACHINES = "includeVirtualMachines";
    public static final Boolean PREF_INCLUDE_VIRTUAL_MACHINES_DEFAULT = Boolean.FALSE;

    // Find all assets
    //

    private String queryFromClause()  {
    	// Joins each agent with its boot volume, main display, software and hardware info.
    	// Virtual machines are left out unless the connection includes them.
    	String includeVirtualMachinesClause = discoveryConnection().includeVirtualMachinesBoolean() ? "" : " and (s.VirtualMachine = 0 or s.VirtualMachine is null)";
        // The "or ... is null" tests keep agents that have no row in a left-joined table.
        // getAssetCount() reuses this clause, so its count covers the same joined rows that
        // nextAsset() walks, in AgentSerial order.
        return " from agent_info a left join volumes_info v on a.id = v.agent_info_record_id left join display_info d on a.id = d.agent_info_record_id left join software_info s on a.id = s.agent_info_record_id left join hardware_info h on a.id = h.agent_info_record_id where (d.MainDisplay = 1 or d.MainDisplay is null) and (v.BootVolume = 1 or v.BootVolume is null)" + includeVirtualMachinesClause + " order by a.AgentSerial asc";
    }

    /**
     * Cached text of the select list; cleared together with availableAttributes by
     * refreshAvailableAttributes().
     */
    private String _querySelectClause;
    /**
     * Built once from whatever availableAttributes() returns at first use, then reused for every
     * later nextAsset() query until a refresh.
     */
    private String querySelectClause() {
        if (_querySelectClause == null) {
            _querySelectClause = ResultSetQueriedAttributeAccessor.queryClauseForResultSetQueriedAttributeAccessorsInDiscoveryAttributes(availableAttributes());
        }
        return _querySelectClause;
    }

    /**
     * Cursor over the asset query. A non-null _rs with a null _stmt means the pass is finished, so
     * nextAsset() returns null without querying again until init() clears _rs.
     */
    private ResultSet _rs = null;
    /**
     * Non-null only while a pass still has rows to read. nextAsset() closes it and sets it back to
     * null after the last row.
     */
    private Statement _stmt = null;
    /**
     * Created at the start of each pass in nextAsset() and used to copy store values into each
     * AssetDescriptor.
     */
    private AttributeMapper _attributeMapper = null;
    /**
     * These three are assigned inside the attribute array built by availableAttributes(). They
     * stay null until that list has been built with a working connection, and the accessors that
     * read them rely on that.
     */
    private DiscoveryAttribute syncIdAttribute;
    private DiscoveryAttribute agentIdAttribute;
    private DiscoveryAttribute osDetailedNameAttribute;

    private SubscriberPluginPreference _pluginPref = null;

    /**
     * Looks up one custom field for one asset, using a separate query per asset. It is derived
     * because it needs the agent id that the main query already put in the store.
     */
    static public class CustomFieldAttributeAccessor implements DiscoveryAttributeAccessor {

        private String customFieldId;
        private DiscoveryAttribute agentIdAttribute;
        private MDSSelector jdbcConnectionSelector;

        public CustomFieldAttributeAccessor(String customFieldId, DiscoveryAttribute agentIdAttribute, MDSSelector jdbcConnectionSelector) {
            this.customFieldId = customFieldId;
            this.agentIdAttribute = agentIdAttribute;
            this.jdbcConnectionSelector = jdbcConnectionSelector;
        }

        @Override
		public boolean isDerivedAttribute() {
            return true;
        }

        @Override
        public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {

            // Must match the column alias in the query below.
            final String FIELD_VALUE_KEY = "Value";

            try {
                // The agent id comes from the store and goes into the SQL text, while the field id
                // is bound as a parameter. Sorting by descending id puts the newest value in the
                // first row.
                String query = "select f.Value \"Value\" from agent_custom_fields f where f.agent_info_record_id = " + store.valueForTag(agentIdAttribute.attributeTag()) + " and f.FieldID = ? order by f.id desc";
                // The selector returns the engine's current JDBC connection, so this statement
                // shares the connection that is running the main asset query.
                PreparedStatement stmt = ((Connection)jdbcConnectionSelector.invoke()).prepareStatement(query);
                try {
                stmt.setString(1, customFieldId);
                ResultSet rs = stmt.executeQuery();

                if (rs == null) {
                    _logger.error("Error: ResultSet is null");
                }
                else {
                    try {
                        // Only the first, newest row is read. When there is no row, the tag gets
                        // no value and only a debug line is logged.
                        if (rs.next()) {
                            String value = rs.getString(FIELD_VALUE_KEY);  // most recent value
                            // A null column value adds nothing, so the tag stays unset rather than
                            // holding null.
                            if (value != null) {
                                store.addObjectsInArrayToTag(new NSArray(value), attribute.attributeTag());
                            }
                        }
                        else {
                            _logger.debug("No matching custom field found with FieldId '" + customFieldId + "' for agent id = " + store.valueForTag(agentIdAttribute.attributeTag()));
                        }
                    } finally {
                        if (rs != null)
                            rs.close();
                    }
                }
                } finally {
                    stmt.close();
                }
            } catch (Exception e) {
                // Any failure, SQL errors included, ends the current nextAsset() call with a
                // RuntimeException.
                throw new RuntimeException("Error while querying software for asset: " + e, e);
            }
        }

    }

    /**
     * Builds one attribute per row of custom_field_names, each with a CustomFieldAttributeAccessor
     * bound to that field id. No rows gives an empty array, and a query failure is logged and
     * rethrown.
     */
    private NSArray<DiscoveryAttribute> customFieldAttributes(DiscoveryAttribute agentIdAttribute, MDSSelector jdbcConnectionSelector) {

        NSMutableArray<DiscoveryAttribute> attributes = new NSMutableArray<DiscoveryAttribute>();

        final String CUSTOM_FIELD_ID_KEY = "Custom Field ID";
        final String CUSTOM_FIELD_NAME_KEY = "Custom Field Name";
        final String CUSTOM_FIELD_DESC_KEY = "Custom Field Description";

        try {
            String query = "select id \"" + CUSTOM_FIELD_ID_KEY + "\", name \"" + CUSTOM_FIELD_NAME_KEY + "\", description \"" + CUSTOM_FIELD_DESC_KEY + "\" from custom_field_names";
            Statement stmt = ((Connection)jdbcConnectionSelector.invoke()).createStatement();
            try {
            ResultSet rs = stmt.executeQuery(query);

            if (rs == null) {
                _logger.error("Error: ResultSet is null");
            }
            else {
                try {
                    while (rs.next()) {
                        String customFieldId = rs.getString(CUSTOM_FIELD_ID_KEY);
                        String customFieldName = rs.getString(CUSTOM_FIELD_NAME_KEY);
                        // The description column is read but never placed in the attribute.
                        String customFieldDesc = rs.getString(CUSTOM_FIELD_DESC_KEY);  // intentionally unused.
                        // The tag below keeps the low 25 bits of the String hash of the field id,
                        // so tags run from 128 to 33554559 and are never negative. Id "1" hashes
                        // to 49 and gets tag 177, while a hash of -1 gives 33554431 + 128 =
                        // 33554559. Ids whose hashes share their low 25 bits get the same tag;
                        // numeric ids of up to five digits never do.
                        customFieldName = "Custom field: " + customFieldName;
                        // Custom field tags start at 128, above the fixed attribute tags
                        int tagId = 128 + (customFieldId.hashCode() & 0x1ffffff);
                        DiscoveryAttributeAccessor accessor = new CustomFieldAttributeAccessor(customFieldId, agentIdAttribute, jdbcConnectionSelector);
                        DiscoveryAttribute attr = new DiscoveryAttribute(tagId, customFieldName, accessor);
                        attributes.addObject(attr);
                    }
                } finally {
                    if (rs != null)
                        rs.close();
                }
            }
            } finally {
                stmt.close();
            }
            // Returned only after both the result set and the statement are closed by the finally
            // blocks.
            return attributes;
        } catch (Exception e) {
            // Logged here and then rethrown, so availableAttributes() fails and keeps its empty
            // placeholder list.
            _logger.info("Error while querying custom fields: " + e, e);
            throw new RuntimeException("Error while querying custom fields: " + e, e);
        }
    }

    /**
     * Queries printers_info once per asset and stores a list of printer labels, sorted by printer
     * name, under the attribute's tag. An agent with no printers gets an empty list.
     */
    private DiscoveryAttributeAccessor printersAccessor = new DiscoveryAttributeAccessor() {

        public boolean isDerivedAttribute() {
        	return false;
        }

        public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
            // Build list of available printers
            NSMutableArray<String> printers = new NSMutableArray<String>();
            final String PRINTER_NAME_KEY = "Printer Name";
            final String PRINTER_MODEL_KEY = "Printer Model";
            final String PRINTER_ID_KEY = "Printer ID";

            try {
                String query = "select p.Name \"" + PRINTER_NAME_KEY + "\", p.PrinterModel \"" + PRINTER_MODEL_KEY + "\", p.PrinterID \"" + PRINTER_ID_KEY + "\" from printers_info p where p.agent_info_record_id = " + store.valueForTag(agentIdAttribute.attributeTag()) + " order by p.Name asc";

                // Uses the enclosing engine's connection directly instead of going through an
                // MDSSelector.
                Statement stmt = jdbcConnection().createStatement();
                try {
                ResultSet rs = stmt.executeQuery(query);

                if (rs == null) {
                    _logger.error("Error: ResultSet is null");
                }
                else {
                    try {
                        while (rs.next()) {
                            // Prefer the model, then the name, then the id
                            String printerName;
                            printerName = rs.getString(PRINTER_MODEL_KEY);
                            if (MDSUtils.isEmptyOrNullString(printerName)) {
                                printerName = rs.getString(PRINTER_NAME_KEY);
                                if (MDSUtils.isEmptyOrNullString(printerName)) {
                                    printerName = rs.getString(PRINTER_ID_KEY);
                                }
                            }
                            // Rows where model, name and id are all empty add no entry.
                            if (!MDSUtils.isEmptyOrNullString(printerName)) {
                                printers.addObject(printerName);
                            }
                        }
                    } finally {
                        if (rs != null)
                            rs.close();
                    }
                }
                } finally {
                    stmt.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while querying printers for asset: " + e, e);
            }

            // Reached only when the query succeeded, because a failure throws before this point.
            store.addObjectsInArrayToTag(printers, attribute.attributeTag());
        }

    };

    /**
     * Stores a list whose first entry is the detailed OS name from tag 30, followed by each
     * installed software title for the agent, sorted by name.
     */
    private DiscoveryAttributeAccessor softwareAccessor = new DiscoveryAttributeAccessor() {

        public boolean isDerivedAttribute() {
        	return true;
        }

        public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
            NSMutableArray<String> softwareNames = new NSMutableArray<String>();

            // the operating system is listed first
            softwareNames.addObject((String)store.valueForTag(osDetailedNameAttribute.attributeTag()));

            final String SOFTWARE_NAME_KEY = "Software Name";
            final String SOFTWARE_VERSION_KEY = "Software Version";

            try {
                String query = "select s.Name \"" + SOFTWARE_NAME_KEY + "\", s.Version \"" + SOFTWARE_VERSION_KEY + "\" from installed_software_info s where s.agent_info_record_id = " + store.valueForTag(agentIdAttribute.attributeTag()) + " order by s.Name asc";

                Statement stmt = jdbcConnection().createStatement();
                try {
                ResultSet rs = stmt.executeQuery(query);

                if (rs == null) {
                    _logger.error("Error: ResultSet is null");
                }
                else {
                    try {
                        while (rs.next()) {
                            String softwareName;
                            softwareName = rs.getString(SOFTWARE_NAME_KEY);
                            // Titles with an empty or null name are skipped, whatever their
                            // version.
                            if (MDSUtils.isEmptyOrNullString(softwareName)) continue;

                            String version = rs.getString(SOFTWARE_VERSION_KEY);
                            if (!MDSUtils.isEmptyOrNullString(version)) {
                                // For example, name "Editor" with version "2.1" becomes "Editor
                                // [color=gray](2.1)[/color]". A title with no version keeps its
                                // bare name.
                                softwareName = softwareName + " [color=gray](" + version + ")[/color]";
                            }
                            softwareNames.addObject(softwareName);
                        }
                    } finally {
                        if (rs != null)
                            rs.close();
                    }
                }
                } finally {
                    stmt.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while querying software for asset: " + e, e);
            }

            store.addObjectsInArrayToTag(softwareNames, attribute.attributeTag());
        }

    };

    /**
     * Reads h.ComputerModel, translates it through the enum_MachineModel lookup (enum_key to
     * enum_value), and falls back to the value already stored for the passed-in model attribute.
     * That attribute must be in the store first.
     */
    static public class QueriedModelAccessor extends ResultSetQueriedAttributeAccessor {

        private DiscoveryAttribute machineModelAttribute;

        public QueriedModelAccessor(MDSSelector jdbcConnectionSelector, DiscoveryAttribute machineModelAttribute) {
            super("h.ComputerModel", new ForeignAttributeAccessor(jdbcConnectionSelector, "enum_MachineModel", "enum_key", new DiscoveryAttribute(0, "enum_value", new ResultSetQueriedAttributeAccessor("enum_value"))));
            this.machineModelAttribute = machineModelAttribute;
        }

        @Override
        public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
            // Stores the looked-up computer model, if any, under this attribute's tag.
            super.addToStore(attribute, store, args);

            // Fall back on the Apple model when no computer model was found
            String accessedModelName = (String)store.valueForTag(attribute.attributeTag());
            if (!MDSUtils.isEmptyOrNullString(accessedModelName))
                return;

            // Only reached when no computer model was found. If the fallback value is empty too,
            // the tag is left as the superclass set it.
            String appleModelName = (String)store.valueForTag(machineModelAttribute.attributeTag());
            if (!MDSUtils.isEmptyOrNullString(appleModelName)) {
                store.setValueForTag(appleModelName, attribute.attributeTag());
            }
        }

        public boolean isDerivedAttribute() {
        	return true;
        }
    }

    /**
     * Cached attribute list. A null or empty value makes availableAttributes() rebuild it.
     */
    private NSArray<DiscoveryAttribute> availableAttributes;

    /**
     * Forces the next availableAttributes() call to re-read custom_field_names and the next pass
     * to rebuild its select list.
     */
    public void refreshAvailableAttributes() {
    	availableAttributes = null;
    	_querySelectClause = null;
    }

    public NSArray<DiscoveryAttribute> availableAttributes() {

        // Because an empty list also triggers a rebuild, a call made while the connection was
        // failing is retried on the next call.
        if (availableAttributes == null || availableAttributes.count() == 0) {

            // Placeholder that is returned as-is when the connection checks below fail.
            availableAttributes = new NSArray<DiscoveryAttribute>();

            // Only the boot-volume free-space percentage attribute (tag 47) uses this accessor.
            PercentAttributeAccessor percentAccessor = new PercentAttributeAccessor(discoveryConnection().preference().defaultBusinessZone().percentFormatter(), .01);

            // Both the stored connection status and isValidConnection() must pass before any
            // database query is made.
            if (discoveryConnection().isConnectionStatusSuccessful() && isValidConnection()) {

                // Shared by every ForeignAttributeAccessor below. Each one looks up the row whose
                // enum_key matches the column value and reads its enum_value column.
                final DiscoveryAttribute anEnumValueAttribute = new DiscoveryAttribute(0, "enum_value", new ResultSetQueriedAttributeAccessor("enum_value"));

                // These locals are each assigned once inside the array initializer, which makes
                // them effectively final, so the anonymous accessors can read their tags from the
                // store.
                DiscoveryAttribute appleProductNameAttribute;
                DiscoveryAttribute computerManufacturerAttribute;
                // The OS Version expression splits OSVersion into four hex digits and drops the
                // top digit when it is zero. For example, 0x1096 gives "10.9.6", and 0x0964 gives
                // "9.6.4".
                DiscoveryAttribute osVersionAttribute;
                DiscoveryAttribute osBuildNumberAttribute;
                DiscoveryAttribute osPlatformAttribute;
                // The Computer Model attribute (tag 9) sits after tag 26 in the array because its
                // accessor needs machineModelAttribute, which is only definitely assigned after
                // that element.
                DiscoveryAttribute machineModelAttribute;
                DiscoveryAttribute manufacturerLongAttribute;

                // These four display attributes feed the two combined display attributes, tags 53
                // and 54, at the end of the list.
                DiscoveryAttribute mainDisplayVideoCardVendor;
                DiscoveryAttribute mainDisplayVRAM;
                DiscoveryAttribute mainDisplayResolution;
                DiscoveryAttribute mainDisplayModel;

                // If AppleProductName is empty, ComputerManufacturer has the manufacturer

				NSMutableArray<DiscoveryAttribute> attributes = new NSMutableArray<DiscoveryAttribute>(new DiscoveryAttribute[] {
				    	syncIdAttribute = DiscoveryAttribute.assetNumberCandidate(1, "Agent Serial", new int[] { 1 }, new int[] { 1 }, new ResultSetQueriedAttributeAccessor("a.AgentSerial")),
				    	agentIdAttribute = DiscoveryAttribute.assetNumberCandidate(2, "Agent ID", new ResultSetQueriedAttributeAccessor("a.id")),
				    	DiscoveryAttribute.assetNumberCandidate(3, "Computer Name", 8, new ResultSetQueriedAttributeAccessor("a.AgentName")),
				    	new DiscoveryAttribute(4, "IP Address", 10, new ResultSetQueriedAttributeAccessor("CONCAT(((a.AgentIPv4>>24)&255), '.', ((a.AgentIPv4>>16)&255), '.', ((a.AgentIPv4>>8)&255), '.', (a.AgentIPv4&255))")),
				    	DiscoveryAttribute.assetNumberCandidate(5, "MAC Address", 11, new ResultSetQueriedAttributeAccessor("h.primaryMACAddress")),  
				    	DiscoveryAttribute.assetNumberCandidate(6, "Serial Number", 9, new ResultSetQueriedAttributeAccessor("h.MachineSerialno")),
				        appleProductNameAttribute = new DiscoveryAttribute(7, "Apple Product Name", new ResultSetQueriedAttributeAccessor("h.AppleProductName")),
				        computerManufacturerAttribute = new DiscoveryAttribute(8, "Computer Manufacturer", new ResultSetQueriedAttributeAccessor("h.ComputerManufacturer")),
				    	new DiscoveryAttribute(10, "CPU Name", new ResultSetQueriedAttributeAccessor("h.CPUName")),
				    	new DiscoveryAttribute(11, "CPU Vendor", new ResultSetQueriedAttributeAccessor("h.CPUVendor")),
				    	new DiscoveryAttribute(12, "Memory Size", new ResultSetQueriedAttributeAccessor("h.PhysicalMemorySize", ByteCountAttributeAccessor.getDefaultInstance())),
				    	new DiscoveryAttribute(13, "Memory Slot Count", new ResultSetQueriedAttributeAccessor("h.MemorySlotCount")),
				    	new DiscoveryAttribute(14, "Memory Slots Used", new ResultSetQueriedAttributeAccessor("h.MemorySlotsUsed")),
				    	new DiscoveryAttribute(15, "Processor Count", new ResultSetQueriedAttributeAccessor("h.CPUCount")),
				    	new DiscoveryAttribute(16, "SMC Version", new ResultSetQueriedAttributeAccessor("h.SMCVersion")),
				    	new DiscoveryAttribute(17, "Apple Warranty Status", new ResultSetQueriedAttributeAccessor("h.AppleWarrantyStatus")),
				    	new DiscoveryAttribute(18, "Last Logged In User Name", 21, new ResultSetQueriedAttributeAccessor("s.LastLoggedInShortUserName")),
				    	new DiscoveryAttribute(19, "OS Serial Number", new ResultSetQueriedAttributeAccessor("s.OSSerialnumber")),
				    	new DiscoveryAttribute(20, "OS Service Pack", new ResultSetQueriedAttributeAccessor("s.OSServicePack")),
				    	new DiscoveryAttribute(21, "OS Installation Date", DiscoveryValueType.DATE, 0, new ResultSetQueriedAttributeAccessor("s.OSInstallationDate", NSTimestampAttributeAccessor.getDefaultInstance())),
				    	osVersionAttribute = new DiscoveryAttribute(22, "OS Version", new ResultSetQueriedAttributeAccessor("CONCAT( CASE WHEN ((s.OSVersion>>12)&15)!=0 THEN ((s.OSVersion>>12)&15) ELSE '' END, ((s.OSVersion>>8)&15),'.',((s.OSVersion>>4)&15),'.',(s.OSVersion&15) )")),
				    	osBuildNumberAttribute = new DiscoveryAttribute(23, "OS Build Number", new ResultSetQueriedAttributeAccessor("s.OSBuildNumber")),
						new DiscoveryAttribute(24, "Virtual Machine Software", new ResultSetQueriedAttributeAccessor("s.VirtualMachine", new ForeignAttributeAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), "enum_VirtualMachine", "enum_key", anEnumValueAttribute))),
						osPlatformAttribute = new DiscoveryAttribute(25, "OS Platform", new ResultSetQueriedAttributeAccessor("s.OSPlatform", new ForeignAttributeAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), "enum_OSPlatform", "enum_key", anEnumValueAttribute))),
						machineModelAttribute = new DiscoveryAttribute(26, "Apple Model", new ResultSetQueriedAttributeAccessor("h.MachineModel", new ForeignAttributeAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), "enum_MachineModel", "enum_key", anEnumValueAttribute))),
						new DiscoveryAttribute(9, "Computer Model", 3, new QueriedModelAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), machineModelAttribute)),
						new DiscoveryAttribute(27, "Asset Type", 6, new FixedAttributeAccessor("Hardware")),
						manufacturerLongAttribute = new DiscoveryAttribute(28, "Manufacturer (Long)", 4, new DiscoveryAttributeAccessor() {
							
					    	@Override
							public boolean isDerivedAttribute() {
					        	return true;
					        }

					    	@Override
							public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
					    		// Stays null when both the product name and the computer
					    		// manufacturer are empty, so null is what gets stored.
					    		String manufacturer = null;
					    		String appleProductName = (String)store.valueForTag(appleProductNameAttribute.attributeTag());
					    		if (!MDSUtils.isEmptyOrNullString(appleProductName)) {
					    			// Any non-empty product name sets this fixed manufacturer
					    			// string, whatever tag 8 holds.
					    			manufacturer = "Apple, Inc.";
					    		}
					    		else {
						    		String computerManufacturer = (String)store.valueForTag(computerManufacturerAttribute.attributeTag());
						    		if (!MDSUtils.isEmptyOrNullString(computerManufacturer)) {
						    			manufacturer = computerManufacturer;
						    		}
					    		}
					    		store.setValueForTag(manufacturer, attribute.attributeTag());
					    	}
					    	
					    }),
					    new DiscoveryAttribute(29, "Manufacturer (Short)", 5, new DiscoveryAttributeAccessor() {
							
					    	@Override
							public boolean isDerivedAttribute() {
					        	return true;
					        }

					    	@Override
							public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
					    		// Reads the long form stored under tag 28, so that tag must be
					    		// filled first.
					    		String manufacturer = (String)store.valueForTag(manufacturerLongAttribute.attributeTag());
					    		// Only the fixed long string is shortened. Any other value, null
					    		// included, is copied unchanged.
					    		if ("Apple, Inc.".equals(manufacturer)) {
					    			manufacturer = "Apple";
					    		}
					    		store.setValueForTag(manufacturer, attribute.attributeTag());
					    	}

					    }),
						osDetailedNameAttribute = new DiscoveryAttribute(30, "Operating System", new DiscoveryAttributeAccessor() {

							@Override
							public boolean isDerivedAttribute() {
								return true;
							}

							@Override
							public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
								// Reads tags 25, 22 and 23. Java concatenation turns a missing
								// part into the text "null".
								String osName = (String)store.valueForTag(osPlatformAttribute.attributeTag());
								String osVersion = (String)store.valueForTag(osVersionAttribute.attributeTag());
								String osBuild = (String)store.valueForTag(osBuildNumberAttribute.attributeTag());
								// For example, platform "P", version "10.9.6" and build "13G" give
								// "P [color=gray](10.9.6, build 13G)[/color]".
								String detailedName = osName + " [color=gray](" + osVersion + ", build " + osBuild + ")[/color]";
								store.setValueForTag(detailedName, attribute.attributeTag());
							}

						}),
				        new DiscoveryAttribute(31, "Installed Software", 20, softwareAccessor),
				        new DiscoveryAttribute(32, "Printers", 19, printersAccessor),
				    	DiscoveryAttribute.assetNumberCandidate(33, "Client Information  1", new ResultSetQueriedAttributeAccessor("a.UserInfo0")),
				    	DiscoveryAttribute.assetNumberCandidate(34, "Client Information  2", new ResultSetQueriedAttributeAccessor("a.UserInfo1")),
				    	DiscoveryAttribute.assetNumberCandidate(35, "Client Information  3", new ResultSetQueriedAttributeAccessor("a.UserInfo2")),
				    	DiscoveryAttribute.assetNumberCandidate(36, "Client Information  4", new ResultSetQueriedAttributeAccessor("a.UserInfo3")),
				    	DiscoveryAttribute.assetNumberCandidate(37, "Client Information  5", new ResultSetQueriedAttributeAccessor("a.UserInfo4")),
				    	DiscoveryAttribute.assetNumberCandidate(38, "Client Information  6", new ResultSetQueriedAttributeAccessor("a.UserInfo5")),
				    	DiscoveryAttribute.assetNumberCandidate(39, "Client Information  7", new ResultSetQueriedAttributeAccessor("a.UserInfo6")),
				    	DiscoveryAttribute.assetNumberCandidate(40, "Client Information  8", new ResultSetQueriedAttributeAccessor("a.UserInfo7")),
				    	DiscoveryAttribute.assetNumberCandidate(41, "Client Information  9", new ResultSetQueriedAttributeAccessor("a.UserInfo8")),
				    	DiscoveryAttribute.assetNumberCandidate(42, "Client Information 10", new ResultSetQueriedAttributeAccessor("a.UserInfo9")),
				    	new DiscoveryAttribute(43, "Processor Speed", new ResultSetQueriedAttributeAccessor("h.CPUSpeed")),
				    	new DiscoveryAttribute(44, "Computer Service Tag", new ResultSetQueriedAttributeAccessor("h.ComputerServiceTag")),
				    	new DiscoveryAttribute(45, "System Enclosure Type", new ResultSetQueriedAttributeAccessor("h.SystemEnclosureType", new ForeignAttributeAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), "enum_SystemEnclosureType", "enum_key", anEnumValueAttribute))),
				    	new DiscoveryAttribute(46, "Boot Volume Free Space", new ResultSetQueriedAttributeAccessor("v.FreeSpace", ByteCountAttributeAccessor.getDefaultInstance())),
				    	new DiscoveryAttribute(47, "Boot Volume Free Space (%)", new ResultSetQueriedAttributeAccessor("v.FreeSpacePercent", percentAccessor)),
				    	new DiscoveryAttribute(48, "Boot Volume Size", new ResultSetQueriedAttributeAccessor("v.Size", ByteCountAttributeAccessor.getDefaultInstance())),

						mainDisplayVideoCardVendor = new DiscoveryAttribute(49, "Main Display Video Card Vendor", new ResultSetQueriedAttributeAccessor("d.videoCardModel", new ForeignAttributeAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), "enum_VideoCardModel", "enum_key", anEnumValueAttribute))),
						mainDisplayVRAM = new DiscoveryAttribute(50, "Main Display Video Card VRAM", new ResultSetQueriedAttributeAccessor("d.VRAM", ByteCountAttributeAccessor.getDefaultInstance())),
						mainDisplayResolution = new DiscoveryAttribute(51, "Main Display Resolution", new ResultSetQueriedAttributeAccessor("d.Resolution")),
						mainDisplayModel = new DiscoveryAttribute(52, "Main Display Model", new ResultSetQueriedAttributeAccessor("d.ProductName")),
						new DiscoveryAttribute(53, "Main Display Details", new DiscoveryAttributeAccessor() {

							@Override
							public boolean isDerivedAttribute() {
								return true;
							}

							@Override
							public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
								String modelName = (String)store.valueForTag(mainDisplayModel.attributeTag());
								String modelResolution = (String)store.valueForTag(mainDisplayResolution.attributeTag());
					    		String videoCardVendor = (String)store.valueForTag(mainDisplayVideoCardVendor.attributeTag());
					    		String videoCardRAM = (String)store.valueForTag(mainDisplayVRAM.attributeTag());
								// For example, model "M", vendor "V", VRAM "1 GB" and resolution
								// "1920x1080" give "M [color=gray](V 1 GB - 1920x1080)[/color]".
								String detailedName = modelName + " [color=gray](" + videoCardVendor + " " + videoCardRAM + " - " + modelResolution + ")[/color]";
								store.setValueForTag(detailedName, attribute.attributeTag());								
							}

						}),
						new DiscoveryAttribute(54, "Main Display Video Card Details", new DiscoveryAttributeAccessor() {

							@Override
							public boolean isDerivedAttribute() {
								return true;
							}

							@Override
							public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
								String modelResolution = (String)store.valueForTag(mainDisplayResolution.attributeTag());
					    		String videoCardVendor = (String)store.valueForTag(mainDisplayVideoCardVendor.attributeTag());
					    		String videoCardRAM = (String)store.valueForTag(mainDisplayVRAM.attributeTag());
								// Same parts as tag 53 without the model. With the values above it
								// gives "V [color=gray](1 GB - 1920x1080)[/color]".
								String detailedName = videoCardVendor + " [color=gray](" + videoCardRAM + " - " + modelResolution + ")[/color]";
								store.setValueForTag(detailedName, attribute.attributeTag());								
							}

						})
				});

				// Add Custom Field attributes
				attributes.addObjectsFromArray(customFieldAttributes(agentIdAttribute, new MDSSelector(this, new NSSelector("jdbcConnection"))));

				// Custom fields are appended after all fixed attributes. The cache is set only
				// after their query succeeds, so a failure there leaves the empty placeholder in
				// place.
				availableAttributes = attributes;
            }
        }

        return availableAttributes;
    }

    /**
     * Prepares a new pass. It closes any statement left open by an unfinished pass, where a close
     * failure is only logged, and clears _rs so the next nextAsset() call runs the asset query
     * again.
     */
    public void init(DiscoveryConnection connection) {
        if (_stmt != null) {
            try {
                _stmt.close();
            } catch (Exception e) {
                _logger.debug("Error while closing asset query: " + e, e);
            }
            _stmt = null;
        }
        super.init(connection);
        _rs = null;

        // Taken from the superclass after super.init(connection), so it reflects the newly set
        // connection.
        _pluginPref = super.subscriberPluginPreference();
    }

    // Converts the "Values" entries of a plist enum dictionary into a key -> value dictionary
    public NSDictionary plistEnumToDict(NSDictionary plistEnumDict) {

        // Each entry of "Values" must be a dictionary with "key" and "value" entries. A later
        // entry with an equal key replaces an earlier one.
        NSMutableDictionary resultsDict = new NSMutableDictionary();
        // If "Values" is absent, the for-each loop below throws a NullPointerException.
        NSArray<NSDictionary> valuesArray = (NSArray)plistEnumDict.objectForKey("Values");

        // Iterate over values in array, constructing hash
        for (NSDictionary dict : valuesArray) {
            Object key = dict.objectForKey("key");
            Object value = dict.objectForKey("value");
            resultsDict.setObjectForKey(value, key);
        }

        return resultsDict;
    }

    /**
     * Supplies per-technician tool buttons that open or remote-control an agent through the
     * lanrevadmin URL scheme.
     */
    public static class LanrevTechProperties extends DiscoveryEngine.PerTechProperties {

        public LanrevTechProperties(Tech aTech, LanrevSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            super(aTech, subscriberProps, descriptor);
        }

        /**
         * Reads through the subscriber properties, which therefore must be
         * LanrevSubscriberProperties, as the constructor's parameter type ensures.
         */
        private Number lanRevAdminPort() {
            return ((LanrevSubscriberProperties)subscriberProperties()).lanRevAdminPort();
        }

        /**
         * Appended to the tooltip text of every button built below.
         */
        private static String _helpDesc = "\n(Requires Absolute Manage 5.1 or higher)";

        public NSArray nativeToolButtonsForAsset(Asset asset) {
            // Assets found by this plugin, matched by pluginId, are addressed by their discovery
            // key, which is the agent serial. Any other asset falls back to buttons addressed by
            // its network address.
            if (asset.discoveryConnection() != null && descriptor().pluginId.equals(asset.discoveryConnection().pluginId())) {
                return new NSArray(new NativeToolButton[] {
                        new NativeToolButton("/helpdesk/tools/lanrev_button.gif", "Open in Absolute Manage Admin" + _helpDesc, "lanrevadmin:///showagent?agentserial=" + asset.discoveryKey()),
                        new NativeToolButton("/helpdesk/tools/lanrev_observe_button.gif", "Remote Control through Absolute Manage Admin" + _helpDesc, "lanrevadmin:///remotecontrolagent?agentserial=" + asset.discoveryKey())
                });
            } else {
                return nativeToolButtonsForIpAddress(asset.networkAddressOrName());
            }
        }

        public NSArray nativeToolButtonsForIpAddress(String ipAddress) {
            // Stays empty when the address is null or empty, so no buttons are shown.
            NSArray buttons = NSArray.EmptyArray;
            if (!MDSUtils.isEmptyOrNullString(ipAddress)) {
                buttons = new NSArray(new NativeToolButton[] {
                        new NativeToolButton("/helpdesk/tools/lanrev_button.gif", "Open in Absolute Manage Admin" + _helpDesc,	"lanrevadmin:///showagent?agentip=" + ipAddress),
                        new NativeToolButton("/helpdesk/tools/lanrev_observe_button.gif", "Remote Control through Absolute Manage Admin" + _helpDesc, "lanrevadmin:///remotecontrolagent?agentip=" + ipAddress)
                });
            }
            return buttons;
        }

    }

    public static class LanrevSubscriberProperties extends DiscoveryEngine.PerSubscriberProperties {

        public LanrevSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            super(aPluginPreference, descriptor);
            _logger.info("Creating new LanrevSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
        }

        /**
         * Returns the stored port arg, or the default when none is stored.
         */
        public Number lanRevAdminPort() {
            Number port = (Number)subscriberPluginPreference().argForKey(PREF_LANREV_PORT_KEY);
            if (port == null) {
                port = PREF_LANREV_PORT_DEFAULT;
            }

            return port;
        }

        /**
         * Stores the port under the same key that lanRevAdminPort() reads.
         */
        public void setLanRevAdminPort(Number value) {
            subscriberPluginPreference().setArgForKey(value, PREF_LANREV_PORT_KEY);
        }

    }

    public DiscoveryEngine.PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
        return new LanrevSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor)descriptor());
    }

    /**
     * The cast requires properties produced by perSubscriberProperties() above.
     */
    public DiscoveryEngine.PerTechProperties perTechProperties(Tech aTech, DiscoveryEngine.PerSubscriberProperties perSubscriberProperties) {
        return new LanrevTechProperties(aTech, (LanrevSubscriberProperties)perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor)descriptor());
    }

    /**
     * New subscriber preferences start with the default admin port and with the plugin disabled.
     */
    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
        super.initSubscriberPluginPreference(aPluginPreference);
        aPluginPreference.setArgForKey(PREF_LANREV_PORT_DEFAULT, PREF_LANREV_PORT_KEY);
        aPluginPreference.setEnabledBoolean(false);
    }

    public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, DiscoveryEngine.PerSubscriberProperties subscriberProperties) {
        super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech, subscriberProperties);
    }

    public Number defaultPort() {
        // The standard MySQL port, used as the database connection's default.
        return new Integer(3306);
    }

    public String jdbcDriverClassName() {
        return "com.mysql.jdbc.Driver";        
    }

    @Override
    public void initDiscoveryConnection(DiscoveryConnection connection) {
        super.initDiscoveryConnection(connection);
        // Defaults for new connections. jdbcProperties() still rejects them if they are later
        // cleared.
        connection.setDatabaseName("lanrev");
        connection.setUserName("lanrev");
    }

    /**
     * Checks database name, user name and password in that order and throws for the first one that
     * is missing. Only the user and password go into the properties, while the database name goes
     * into jdbcUrl().
     */
    public Properties jdbcProperties() throws MDSDiscoveryException {

        if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName())) {
            throw new MDSDiscoveryException("Database name is required.");
        }                                                                    
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName())) {
            throw new MDSDiscoveryException("Username is required.");
        }
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().passwordDES())) {
            throw new MDSDiscoveryException("Password is required.");
        }

        Properties props = new Properties();
        props.put("user", discoveryConnection().userName());
        props.put("password", discoveryConnection().passwordDES());

        return props;   
    }

    public String jdbcUrl() {
        return "jdbc:mysql://" + discoveryConnection().host() + ":" + discoveryConnection().port() + "/" + discoveryConnection().databaseName() + "?zeroDateTimeBehavior=convertToNull" + "&useUnicode=true&characterEncoding=UTF-8"; 
    }

    /**
     * Counts the joined rows from queryFromClause(), which is the number of rows a full
     * nextAsset() pass returns. Errors are rethrown as RuntimeException.
     */
    public int getAssetCount() {

        final String COUNT_KEY = "COUNT";

        int count = 0;
        try {
            String query = "select count(*) \"" + COUNT_KEY + "\" " + queryFromClause();
            Statement stmt = jdbcConnection().createStatement();
            try {
            ResultSet rs = stmt.executeQuery(query);

            if (rs == null) {
                _logger.error("Error: ResultSet is null");
            }
            else {
                // An aggregate count(*) returns exactly one row, so the result of next() is not
                // checked.
                rs.next();
                count = rs.getInt(COUNT_KEY);
            }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while querying assets: " + e, e);
        }

        return count;
    }

    /**
     * Returns the next asset of the current pass, or null when the rows are exhausted. Each call
     * after that also returns null until init() is called.
     */
    public AssetDescriptor nextAsset() {

        AssetDescriptor asset = null;

        // The asset query runs once; later calls step through its result set
        if (_rs == null) {
            // One mapper per pass, reused for every row of that pass.
            _attributeMapper = new AttributeMapper(this, discoveryConnection());
            try {
                String query = querySelectClause() + " " + queryFromClause();
                // Kept in a field and left open between calls, because _rs is read row by row
                // across calls.
                _stmt = jdbcConnection().createStatement();
                _rs = _stmt.executeQuery(query);

                _logger.debug("Executing query to get assets: " + query);

                if (_rs == null) {
                    _logger.error("Error: ResultSet is null");
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while querying assets: " + e, e);
            }
        }

        try {
            // A null _stmt means the pass already ended, so nothing more is read from the closed
            // cursor.
            if (_stmt != null && _rs.next()) {
                NSMutableDictionary<String, Object> args = new NSMutableDictionary<String, Object>();
                // The accessors get the cursor positioned on the current row under the key
                // "resultSet".
                args.setObjectForKey(_rs, "resultSet");
                AccessedValuesStore resultsStore = new AccessedValuesStore();
                // Uses the cached attribute list, the same one whose select list produced this
                // query's columns.
                resultsStore.addValuesAccessedByDiscoveryAttributes(availableAttributes(), args);
                _logger.debug("Found asset: " + resultsStore.valueForTag(syncIdAttribute.attributeTag()));

                asset = new AssetDescriptor();
                // An asset is built only when a row was read. Otherwise asset stays null.
                _attributeMapper.populateAssetDescriptorWithAccessedValues(asset, resultsStore);
            }
            else if (_stmt != null) {
                // Closing here when the rows run out marks the pass finished and releases the
                // statement before init() is called again.
                _stmt.close();
                _stmt = null;
            }
            return asset;

        } catch (Exception e) {
            // Errors from any accessor, including the per-asset subqueries, surface here wrapped
            // in a RuntimeException.
            throw new RuntimeException("Error while getting next asset: " + e, e);
        }
    }

}
