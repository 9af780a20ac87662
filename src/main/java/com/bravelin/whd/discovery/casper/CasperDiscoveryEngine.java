/*
 * Reads computer inventory from a MySQL database over JDBC and turns each computer into an
 * AssetDescriptor, using only that computer's newest report row and newest location row. nextAsset
 * first caches, per computer id, the highest report id and the highest location id. It then walks
 * those computer ids and runs one joined query per computer, built from querySelectClause and
 * queryFromClauseForComputerReportAndLocation. The open row goes to the attributes of
 * availableAttributes through an AccessedValuesStore. Derived accessors compute values from tags
 * already stored, or run extra per-computer queries on the same connection for users, printers,
 * peripherals and software. The nested property classes keep an admin host and port for a link
 * button, and init clears the per-run caches.
 */
package com.bravelin.whd.discovery.casper;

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
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.DiscoveryValueType;
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.bravelin.whd.discovery.util.AttributeMapper;
import com.bravelin.whd.discovery.util.BooleanAttributeAccessor;
import com.bravelin.whd.discovery.util.ByteCountAttributeAccessor;
import com.bravelin.whd.discovery.util.FixedAttributeAccessor;
import com.bravelin.whd.discovery.util.ForeignAttributeAccessor;
import com.bravelin.whd.discovery.util.MacModelInfo;
import com.bravelin.whd.discovery.util.ResultSetAttributeAccessor;
import com.bravelin.whd.discovery.util.ResultSetQueriedAttributeAccessor;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Discovers information from a Casper Suite (JSS) MySQL database.
 */
public class CasperDiscoveryEngine extends JdbcDiscoveryEngine {

	private static Logger _logger = LoggerUtils.getLogger(CasperDiscoveryEngine.class);

	/**
	 * Argument keys in the subscriber preference for the admin link; each default applies when its
	 * key has no value.
	 */
	public static final String ADMIN_PORT_KEY = "adminPort";
	public static final Number ADMIN_PORT_DEFAULT = Integer.valueOf(8443);

	public static final String ADMIN_HOST_KEY = "adminHost";
	public static final String ADMIN_HOST_DEFAULT = "hostname";

	/**
	 * Static, so the select clause is built once and then shared by every instance of this engine.
	 * It comes from the attribute list of whichever instance first calls querySelectClause, and
	 * init does not clear it.
	 */
	private static String _querySelectClause;


	/**
	 * Runs after the superclass init so that the next nextAsset call reloads report and location
	 * ids and restarts from the first computer. nextAsset resets the index itself once computerIds
	 * is null. availableAttributes and the static select clause are kept.
	 */
	public void init(DiscoveryConnection connection) {
		super.init(connection);
		// IMPORTANT: Ensure that subclasses reset any collected instance variables, like the session and caches.
		_rs = null;
		maxReportIdsKeyedByComputerId = null;
		maxLocationIdsKeyedByComputerId = null;
		computerIds = null;
	}
	

	/**
	 * Per-tech settings whose added behaviour is building tool buttons from the subscriber's admin
	 * host and port.
	 */
	public static class CasperTechProperties extends PerTechProperties {
		public CasperTechProperties(Tech aTech, CasperSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
			super(aTech, subscriberProps, descriptor);
		}
		
		/** @return A shortcut to <code>this.subscriberProperties()</code>, cast to the correct class. */		
		@Override
		public CasperSubscriberProperties subscriberProperties() {
			return (CasperSubscriberProperties) super.subscriberProperties();
		}
		
		/**
		 * Text appended to the button title: a newline, then a parenthesised note naming the admin
		 * host and port the button opens.
		 */
		private String helpDesc() {
			return "\n(Requires JAMF Software Server [JSS] to be running on " 
			+ subscriberProperties().adminHost() + ":" + subscriberProperties().adminPort() + ")";
		}
		
		/**
		 * An asset gets the link button only when its discovery connection exists and carries this
		 * descriptor's plugin id. A null connection or another plugin falls through to
		 * nativeToolButtonsForIpAddress, which here yields an empty array. The link is an https
		 * address built from admin host, admin port and the asset's discovery key as the
		 * computer_id parameter, so key 42 ends in computer_id=42.
		 */
		public NSArray<NativeToolButton> nativeToolButtonsForAsset(Asset asset) {
			if (asset.discoveryConnection() != null && descriptor().pluginId.equals(asset.discoveryConnection().pluginId())) {
				return new NSArray(new NativeToolButton[] { 
						new NativeToolButton("/helpdesk/tools/casper_button.gif",
								"Open in JSS" + helpDesc(), 
								"https://" + subscriberProperties().adminHost() + ":" + subscriberProperties().adminPort() + "/viewComputer.html?computer_id=" + asset.discoveryKey(), 
								"WHDCasperLink")
				});
			} else {
				return nativeToolButtonsForIpAddress(asset.networkAddressOrName());
			}
		}
		
		/**
		 * Returns the shared empty array for any address, so assets from other connections get no
		 * buttons from this class.
		 */
		public NSArray<NativeToolButton> nativeToolButtonsForIpAddress(String ipAddress) {
			return NSArray.EmptyArray;
		}

	}
	
	/**
	 * Subscriber-level settings that keep the admin host and port in the subscriber preference's
	 * argument dictionary.
	 */
	public static class CasperSubscriberProperties extends PerSubscriberProperties {
		public CasperSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
			super(aPluginPreference, descriptor);
			_logger.info("Creating new LanrevSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
		}
		
		/**
		 * Reads the port argument after willRead. When the key has no value, ADMIN_PORT_DEFAULT is
		 * returned but not written back. A stored value that is not a Number fails the cast.
		 */
		public Number adminPort() { 
			subscriberPluginPreference().willRead();
			Number port = (Number) subscriberPluginPreference().argForKey(ADMIN_PORT_KEY);
			if (port == null) port = ADMIN_PORT_DEFAULT;
			return port;
		}
		/**
		 * Calls willChange on the preference before storing the new value under ADMIN_PORT_KEY.
		 */
		public void setAdminPort(Number value) { 
			subscriberPluginPreference().willChange();
			subscriberPluginPreference().setArgForKey(value, ADMIN_PORT_KEY);
		}
		
		
		/**
		 * Same pattern as adminPort: a missing host argument yields ADMIN_HOST_DEFAULT, and a
		 * stored value that is not a String fails the cast.
		 */
		public String adminHost() { 
			subscriberPluginPreference().willRead();
			String host = (String) subscriberPluginPreference().argForKey(ADMIN_HOST_KEY);
			if (host == null) host = ADMIN_HOST_DEFAULT;
			return host;
		}
		public void setAdminHost(String value) { 
			subscriberPluginPreference().willChange();
			subscriberPluginPreference().setArgForKey(value, ADMIN_HOST_KEY);
		}

	}

	/**
	 * Factory hook for the superclass, wrapping the shared descriptor in this engine's subscriber
	 * property class.
	 */
	public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
		return new CasperSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
	}

	/**
	 * Casts the subscriber properties it receives, so they must be the CasperSubscriberProperties
	 * made by perSubscriberProperties, or the cast fails.
	 */
	public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties) {
		return new CasperTechProperties(aTech, (CasperSubscriberProperties) perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
	}
	
	/**
	 * New subscriber preferences get the default admin port stored explicitly and start disabled.
	 * No admin host is stored, so adminHost reports its default until one is set.
	 */
	public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
		super.initSubscriberPluginPreference(aPluginPreference);
		aPluginPreference.setArgForKey(ADMIN_PORT_DEFAULT, ADMIN_PORT_KEY);
		// Set to disabled by default. This is the equivalent to unchecking the WHD subscriber enabled checkbox.
		aPluginPreference.setEnabledBoolean(false);
	}
	
	/**
	 * Adds nothing to the superclass behaviour.
	 */
	public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, PerSubscriberProperties subscriberProperties) {
		super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech, subscriberProperties);
	}
	
	
	//*****************
	// JdbcDiscoveryEngine methods
	
	public Number defaultPort() {
		// MySQL's standard port, offered as this engine's default.
		return Integer.valueOf(3306);
	}
	public String jdbcDriverClassName() {
		return "com.mysql.jdbc.Driver";
	}
	
	/**
	 * Pre-fills the database and user names for a new connection; jdbcProperties still rejects
	 * either one if it is later cleared.
	 */
	public void initDiscoveryConnection(DiscoveryConnection connection) {
		super.initDiscoveryConnection(connection);
		connection.setDatabaseName("jamfsoftware");
		connection.setUserName("jamfsoftware");
	}

	
	/**
	 * Checks run in the order database name, user name, password, and the first empty or null
	 * value throws. A connection missing both user and password therefore reports only the user
	 * name. The password is passed on exactly as held in passwordDES.
	 */
	public Properties jdbcProperties() throws MDSDiscoveryException {
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName())) {
			throw new MDSDiscoveryException("Database name is required.");
		} else if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName())) {
			throw new MDSDiscoveryException("Username is required.");
		} else if (MDSUtils.isEmptyOrNullString(discoveryConnection().passwordDES())) {
			throw new MDSDiscoveryException("Password is required.");
		}
		
		Properties props = new Properties();
		props.put("user", discoveryConnection().userName());
		props.put("password", discoveryConnection().passwordDES());
		return props;
	}
	
	/**
	 * Joins host, port and database name into a jdbc:mysql address with options appended.
	 * zeroDateTimeBehavior=convertToNull makes the driver return null for zero dates, which the
	 * date accessors below then treat as empty. The encoding options make text columns read as
	 * UTF-8.
	 */
	public String jdbcUrl() {
		return "jdbc:mysql://" + discoveryConnection().host() + ":" + discoveryConnection().port() + "/" + discoveryConnection().databaseName()
		+ "?zeroDateTimeBehavior=convertToNull" + "&useUnicode=true&characterEncoding=UTF-8";
	}
	

	
	//*****************
	// Attribute accessors and fields
	
	private String queryFromClause() {
	    // Get values from the latest report only.
	    
		// First select max report id and location id for each computer. Join these results with the main data query.
		return "from (select computer_id, max(report_id) max_report_id from reports group by computer_id) max_reports_results, "
        + "(select computer_id, max(location_id) max_location_id from location_history group by computer_id) max_loc_results, "
        + "reports r, computers c, hardware_reports h, operating_systems o, purchasing_information p, locations l "
        + "left join buildings b on l.building = b.building_id "
        + "left join departments d on l.department = d.department_id "
        + "where max_reports_results.computer_id = r.computer_id "
        + "and c.computer_id = max_reports_results.computer_id "
		+ "and h.report_id = max_reports_results.max_report_id "
        + "and o.report_id = max_reports_results.max_report_id "
        + "and p.computer_id = max_reports_results.computer_id "
        + "and max_loc_results.computer_id = r.computer_id "
        + "and l.location_id = max_loc_results.max_location_id "
        + "group by r.computer_id";
	}
	
	/**
	 * Builds the per-computer FROM/WHERE clause with the ids inlined as literals, so one query
	 * returns rows for exactly that computer, report and location. Buildings and departments are
	 * left-joined, so a location without them still yields a row with null names. The other tables
	 * are inner-joined, so a computer without a hardware, OS or purchasing row for that report
	 * yields no row. A null location id produces an is null test instead of equality.
	 */
	private String queryFromClauseForComputerReportAndLocation(Number computerId, Number reportId, Number locationId) {
		return 
		"from reports r, computers c, hardware_reports h, operating_systems o, purchasing_information p, locations l "
		+ "left join buildings b on l.building = b.building_id "
        + "left join departments d on l.department = d.department_id "
		+ "where r.report_id = " + reportId + " "
		+ "and r.computer_id = " + computerId + " "
        + "and c.computer_id = " + computerId + " "
        + "and h.report_id = " + reportId + " "
        + "and o.report_id = " + reportId + " "
        + "and p.computer_id = " + computerId + " "
        + "and l.location_id " + ((locationId == null) ? " is null" : (" = " + locationId) );
	}

	/**
	 * Lazily builds the SELECT list from the result-set-queried accessors among
	 * availableAttributes. The first call therefore needs a discovery connection, because
	 * availableAttributes reads its date formatter.
	 */
	private String querySelectClause() {
		if (_querySelectClause == null) {
			// Use the ForQuery methods on the various accessors to do their thing.
			_querySelectClause = ResultSetQueriedAttributeAccessor.queryClauseForResultSetQueriedAttributeAccessorsInDiscoveryAttributes(availableAttributes());
		}
		return _querySelectClause;
	}
	
	/**
	 * Attributes kept in fields because other accessors read their stored values by tag. Sync id
	 * and report id feed the per-computer queries, the detailed OS name seeds the software list,
	 * and the user name seeds the user list.
	 */
	private DiscoveryAttribute syncIdAttribute;
	private DiscoveryAttribute reportIdAttribute;
	private DiscoveryAttribute osDetailedNameAttribute;
	private DiscoveryAttribute usernameAttribute;
	/**
	 * Built on the first call per instance and never cleared by init.
	 */
	private NSArray<DiscoveryAttribute> availableAttributes;

	/** 
	 * Returns all available discovery attributes. 
	 */
	public NSArray<DiscoveryAttribute> availableAttributes() {
		if (availableAttributes == null) {
			// Lease, warranty and OS maintenance dates are rendered as text through the default
			// business zone's date formatter. PO Date instead uses the timestamp accessor and
			// keeps a date value.
			DateStringAttributeAccessor dateAccessor = new DateStringAttributeAccessor(discoveryConnection().preference().defaultBusinessZone().dateFormatter());
			// Model name lookup accessor; created but not added to the attributes.
			new ForeignAttributeAccessor(new MDSSelector(this, new NSSelector("jdbcConnection")), 
					"computer_models", "model", new DiscoveryAttribute(0, "Model Name", new ResultSetQueriedAttributeAccessor("display_name")));
			
			// These locals are assigned inside the array initializer so the anonymous derived
			// accessors below can read those attributes' tags when they run. Each is assigned
			// exactly once, which keeps it effectively final and capturable.
			DiscoveryAttribute machineModelIdentifierAttribute;
			DiscoveryAttribute computerMakeAttribute;
			DiscoveryAttribute osNameAttribute;
			DiscoveryAttribute osVersionAttribute;
			DiscoveryAttribute osBuildAttribute;
			
			// Derived accessors fetch their sources by tag from the store, so a source must
			// already be stored when its reader runs. Each source is listed earlier in this array
			// than its reader: Model Identifier before Model, the short make before the long make,
			// and OS name, version and build before Operating System. Sync id, report id, User
			// Name and Operating System all come before the three list attributes at the end.
			NSArray<DiscoveryAttribute> attributes = new NSArray<DiscoveryAttribute>(new DiscoveryAttribute[] {
				new DiscoveryAttribute(1, "Asset Type", 6, new FixedAttributeAccessor("Hardware")),
				new DiscoveryAttribute(2, "IP Address", 10, new ResultSetQueriedAttributeAccessor("c.last_ip")),
				DiscoveryAttribute.assetNumberCandidate(3, "MAC Address", 11, new ResultSetQueriedAttributeAccessor("c.mac_address")),
				DiscoveryAttribute.assetNumberCandidate(4, "Serial Number", new int [] { 2, 9 }, new ResultSetQueriedAttributeAccessor("h.serial_number")),
				DiscoveryAttribute.assetNumberCandidate(5, "Computer Name", 8, new ResultSetQueriedAttributeAccessor("c.computer_name")),
				machineModelIdentifierAttribute = new DiscoveryAttribute(59, "Model Identifier", new ResultSetQueriedAttributeAccessor("h.model")),
				new DiscoveryAttribute(6, "Model", 3, new DiscoveryAttributeAccessor() {
					
					// Maps the stored model identifier to a display name through MacModelInfo and
					// stores it under this attribute's tag; Model Identifier must have been stored
					// first.
					public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
						String modelIdentifier = (String) store.valueForTag(machineModelIdentifierAttribute.attributeTag());
						String modelName = MacModelInfo.nameForModelId(modelIdentifier);
						store.setValueForTag(modelName, attribute.attributeTag());
					}
					
					public boolean isDerivedAttribute() { return true; }
					
				}),
				(computerMakeAttribute = new DiscoveryAttribute(7, "Computer Make (Short)", 5, new ResultSetQueriedAttributeAccessor("h.make"))),
				new DiscoveryAttribute(58, "Computer Make (Long)", 4, new DiscoveryAttributeAccessor() {
					// Copies the short make, widening only that one exact literal to its longer
					// form. Any other value, including null, is stored unchanged.
					public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
						String computerMakeLong = (String) store.valueForTag(computerMakeAttribute.attributeTag());
						if ("Apple".equals(computerMakeLong)) {
							computerMakeLong = "Apple, Inc.";
						}
						store.setValueForTag(computerMakeLong, attribute.attributeTag());
					}
					
					public boolean isDerivedAttribute() { return true; }
					
				}),
				new DiscoveryAttribute(8, "Vendor", new ResultSetQueriedAttributeAccessor("p.vendor")),
				usernameAttribute = new DiscoveryAttribute(9, "User Name", new ResultSetQueriedAttributeAccessor("l.username")),
				new DiscoveryAttribute(10, "Room", 14, new ResultSetQueriedAttributeAccessor("l.room")),
				new DiscoveryAttribute(11, "Building", 13, new ResultSetQueriedAttributeAccessor("b.building_name")),
				new DiscoveryAttribute(12, "Department", 15, new ResultSetQueriedAttributeAccessor("d.department_name")),
				new DiscoveryAttribute(13, "PO Date", DiscoveryValueType.DATE, 16, new ResultSetQueriedAttributeAccessor("p.po_date", NSTimestampAttributeAccessor.getDefaultInstance())),
				new DiscoveryAttribute(14, "Client Position", new ResultSetQueriedAttributeAccessor("l.position")),
				new DiscoveryAttribute(15, "Client Phone", new ResultSetQueriedAttributeAccessor("l.phone")),
				new DiscoveryAttribute(16, "Client E-Mail", new ResultSetQueriedAttributeAccessor("l.email")),
				new DiscoveryAttribute(17, "Client Name", new ResultSetQueriedAttributeAccessor("l.realname")),


			    syncIdAttribute = DiscoveryAttribute.assetNumberCandidate(18, "JSS ID", new int[] {1}, new int [] {1}, new ResultSetQueriedAttributeAccessor("r.computer_id")),
				reportIdAttribute = new DiscoveryAttribute(19, "Casper Recon Report ID", new ResultSetQueriedAttributeAccessor("r.report_id")),
				
				DiscoveryAttribute.assetNumberCandidate(20, "Asset Tag", new ResultSetQueriedAttributeAccessor("c.asset_tag")),
				DiscoveryAttribute.assetNumberCandidate(21, "Bar Code 1", new ResultSetQueriedAttributeAccessor("c.bar_code_1")),
				DiscoveryAttribute.assetNumberCandidate(22, "Bar Code 2", new ResultSetQueriedAttributeAccessor("c.bar_code_2")),
				
				new DiscoveryAttribute(23, "Processor Speed", new ResultSetQueriedAttributeAccessor("h.processor_speed")),
				new DiscoveryAttribute(24, "Processor Count", new ResultSetQueriedAttributeAccessor("h.processor_count")),
				new DiscoveryAttribute(25, "Bus Speed", new ResultSetQueriedAttributeAccessor("h.bus_speed")),
				new DiscoveryAttribute(26, "Cache Size", new ResultSetQueriedAttributeAccessor("h.cache_size")),
				new DiscoveryAttribute(27, "NIC Speed", new ResultSetQueriedAttributeAccessor("h.nic_speed")),
				new DiscoveryAttribute(28, "Optical Drive", new ResultSetQueriedAttributeAccessor("h.optical_drive")),

				new DiscoveryAttribute(29, "Total RAM", new ResultSetQueriedAttributeAccessor("h.total_ram", new ByteCountAttributeAccessor(1024f*1024f))),
				new DiscoveryAttribute(30, "Open RAM Slots", new ResultSetQueriedAttributeAccessor("h.open_ram_slots")),
				
				new DiscoveryAttribute(31, "Processor Type", new ResultSetQueriedAttributeAccessor("h.processor_type")),
				new DiscoveryAttribute(32, "Processor Architecture", new ResultSetQueriedAttributeAccessor("h.processor_architecture")),
				new DiscoveryAttribute(33, "SMC Version", new ResultSetQueriedAttributeAccessor("h.smc_version")),
				new DiscoveryAttribute(34, "Battery Capacity", new ResultSetQueriedAttributeAccessor("h.battery_capacity")),
				
				// Operating system name, version and build, combined into the detailed name below.
				osNameAttribute = new DiscoveryAttribute(35, "OS Type", new ResultSetQueriedAttributeAccessor("o.operating_system")),
				osVersionAttribute = new DiscoveryAttribute(36, "OS Version", new ResultSetQueriedAttributeAccessor("o.operating_system_version")),
				osBuildAttribute = new DiscoveryAttribute(37, "OS Build", new ResultSetQueriedAttributeAccessor("o.operating_system_build")),
				new DiscoveryAttribute(38, "OS Service Pack", new ResultSetQueriedAttributeAccessor("o.service_pack")),
				osDetailedNameAttribute = new DiscoveryAttribute(39, "Operating System", new DiscoveryAttributeAccessor() {
					// Joins the three OS parts: name OSName, version 10.6.8 and build 10K549 give
					// "OSName [color=gray](10.6.8, build 10K549)[/color]". A missing part is
					// concatenated as the text null rather than left out.
					public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
						String osName = (String) store.valueForTag(osNameAttribute.attributeTag());
						String osVersion = (String) store.valueForTag(osVersionAttribute.attributeTag());
						String osBuild = (String) store.valueForTag(osBuildAttribute.attributeTag());
						
						String detailedName = osName + " [color=gray](" + osVersion + ", build " + osBuild + ")[/color]";
						store.setValueForTag(detailedName, attribute.attributeTag());
					}
					
					public boolean isDerivedAttribute() { return true; }
				}),
				
				
				new DiscoveryAttribute(40, "Boot ROM", new ResultSetQueriedAttributeAccessor("o.boot_rom")),
				new DiscoveryAttribute(41, "Active Directory", new ResultSetQueriedAttributeAccessor("o.active_directory")),
				new DiscoveryAttribute(42, "Master Password", new ResultSetQueriedAttributeAccessor("o.master_password")),
				
				new DiscoveryAttribute(43, "AppleCare ID", new ResultSetQueriedAttributeAccessor("p.applecare_id")),
				new DiscoveryAttribute(44, "PO Number", new ResultSetQueriedAttributeAccessor("p.po_number")),
				new DiscoveryAttribute(45, "OS Maintenance ID", new ResultSetQueriedAttributeAccessor("p.os_maintenance_id")),
				new DiscoveryAttribute(46, "Leased?", new ResultSetQueriedAttributeAccessor("p.leased", BooleanAttributeAccessor.getDefaultInstance())),
				new DiscoveryAttribute(47, "Purchased?", new ResultSetQueriedAttributeAccessor("p.purchased", BooleanAttributeAccessor.getDefaultInstance())),
				new DiscoveryAttribute(48, "Lease Date", new ResultSetQueriedAttributeAccessor("p.lease_date", dateAccessor)),
				new DiscoveryAttribute(49, "Warranty Date", new ResultSetQueriedAttributeAccessor("p.warranty_date", dateAccessor)),
				new DiscoveryAttribute(50, "OS Maintenance Date", new ResultSetQueriedAttributeAccessor("p.os_maintenance_date", dateAccessor)),
				new DiscoveryAttribute(51, "Purchase Price", new ResultSetQueriedAttributeAccessor("p.purchase_price")),
				new DiscoveryAttribute(52, "Life Expectancy", new ResultSetQueriedAttributeAccessor("p.life_expectancy")),
				new DiscoveryAttribute(53, "Purchasing Account", new ResultSetQueriedAttributeAccessor("p.purchasing_account")),
				new DiscoveryAttribute(54, "Purchasing Contact", new ResultSetQueriedAttributeAccessor("p.purchasing_contact")),
				
				new DiscoveryAttribute(55, "Installed Software", 20, softwareAccessor),
				new DiscoveryAttribute(56, "Linked Peripherals", 19, linkedPeripheralsAccessor),
				new DiscoveryAttribute(57, "User Names", 21, clientsAccessor)
			});
			
			availableAttributes = attributes;
		}
		return availableAttributes;
	}	



	//*****************
	// Methods for iterating through the available results
	
	private ResultSet _rs = null;
	/**
	 * Created on the first nextAsset call of a run, from this engine and its discovery connection,
	 * and reused to copy each store into its descriptor.
	 */
	private AttributeMapper _attributeMapper = null;

	
	//************
	// Date handling for null and epoch-start dates
	
	private static Date epochStartTime;
	/**
	 * The epoch start date, parsed once in the JVM's default time zone and shared. Date.equals
	 * compares milliseconds, so a column value equal to that local midnight counts as no date.
	 */
	public static Date epochStartTimeForDefaultTimeZone() {
		if (epochStartTime == null) {
			epochStartTime = Date.valueOf("1970-01-01");
		}
		return epochStartTime;
	}
	
	/**
	 * Resultset accessor that formats a date column according to the given formatter. Null dates and the epoch start date give an empty string.
	 */
	public static class DateStringAttributeAccessor implements ResultSetAttributeAccessor {
		
		/**
		 * Applied to every date that is neither null nor the epoch start; the Format must accept
		 * an NSTimestamp.
		 */
		private Format _dateTimeFormatter;
		
		public DateStringAttributeAccessor(Format dateTimeFormatter) {
			_dateTimeFormatter = dateTimeFormatter;
		}
		
		/**
		 * Reads the column whose label equals the attribute name. Null and epoch-start dates both
		 * yield an empty string, and other dates are formatted. If the formatter throws
		 * NullPointerException, the date's own toString form (yyyy-mm-dd) is used instead.
		 */
		public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
			Object result = "";
			Date value = rs.getDate(attribute.attributeName());
			_logger.debug(attribute.attributeName() + ": time = " + (value == null ? null : value.getTime()) + " epoc time = " + epochStartTimeForDefaultTimeZone().getTime());
			if (value == null) {
				result = "";
			} else if ( epochStartTimeForDefaultTimeZone().equals(value) ) {
				result = "";
			} else {
				try {
					result = _dateTimeFormatter.format(new NSTimestamp(value));
				} catch (NullPointerException e) {
					_logger.warn("Null pointer exception while attempting to format OS installation date: "+e, e);
					result = value.toString();
				}
			}
			return result;
		}
	}
	
	/**
	 * Returns a date column as an NSTimestamp, or null for null and epoch-start dates.
	 */
	public static class NSTimestampAttributeAccessor implements ResultSetAttributeAccessor {
		
		/**
		 * Applies the same null and epoch-start rule as DateStringAttributeAccessor. It returns
		 * null rather than an empty string, and otherwise wraps the date in an NSTimestamp for
		 * DATE-typed attributes.
		 */
		public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
			Object value = null;
			Date dateValue = rs.getDate(attribute.attributeName());
			if (dateValue == null || epochStartTimeForDefaultTimeZone().equals(dateValue)) {
				value = null;
			} else {
				value = new NSTimestamp(dateValue);
			}
			return value;
		}
		
		/**
		 * Holds no state, so one shared instance can serve every attribute.
		 */
		private static ResultSetAttributeAccessor defaultInstance = new NSTimestampAttributeAccessor();
		/**
		 * Use this static instance method instead of a constructor when possible.
		 */
		public static ResultSetAttributeAccessor getDefaultInstance() {
			return defaultInstance;
		}
	}
	
	//*************
	// Other Casper attribute accessors

	private DiscoveryAttributeAccessor clientsAccessor = new DiscoveryAttributeAccessor() {

		// Collects user names for the computer. The location's user name comes first, read from
		// the store, so User Name must already be stored. Each package receipt of type user for
		// the stored sync id follows. Empty or null names are dropped, and only the User Name
		// column of each row is read. The list is added with addObjectsInArrayToTag, whereas
		// softwareAccessor stores its list with setValueForTag.
		public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store,	NSDictionary<String, Object> args) {
			NSMutableArray<String> clients = new NSMutableArray();

			// Add users from location table
			String locationUsername = (String) store.valueForTag(usernameAttribute.attributeTag());
			if(!MDSUtils.isEmptyOrNullString(locationUsername)) {
				clients.addObject(locationUsername);
			}
			
			// Add users from package receipts table
			// :: Here, the RHS names match the column headings of the result set
			final String USERNAME_LABEL = "User Name";
			final String FULL_NAME_LABEL = "Full Name";
			final String UID_LABEL = "UID";
			final String HOME_DIR_LABEL = "Home Folder";
			final String IS_ADMIN_LABEL = "Is Admin?";
			
			// Any SQL or other failure is rethrown as RuntimeException, which ends the current
			// nextAsset call. The inner finally blocks close the result set and the statement
			// before that happens.
			try {
				// :: Build query and issue it ::
				String query = 
					"select p.package_name \"" + USERNAME_LABEL + "\", " +
					"p.detail_1 \"" + FULL_NAME_LABEL + "\", " + 
					"p.detail_2 \"" + UID_LABEL + "\", " +
					"p.detail_3 \"" + HOME_DIR_LABEL + "\", " + 
					"p.detail_5 \"" + IS_ADMIN_LABEL + "\"" + 
					" from package_receipts p where type='user' and computer_id=" + store.valueForTag(syncIdAttribute.attributeTag());
				Statement stmt = jdbcConnection().createStatement();
				try {
				ResultSet rs2 = stmt.executeQuery(query);
				
				// A null result only logs; the location user name gathered earlier is still
				// stored.
				if (rs2 == null) {
					_logger.error("Error: ResultSet is null");
				} else {
					try {
						while (rs2.next()) {
							String name = rs2.getString(USERNAME_LABEL);
							if(!MDSUtils.isEmptyOrNullString(name)) {
								clients.addObject(name);
							}
						}
					} finally {
						if (rs2 != null) { rs2.close(); }
					}
				}
				} finally {
					stmt.close();
				}

			} catch (Exception e) {
				throw new RuntimeException("Error while querying users of asset: " + e, e);
			}

			// :: Add users ::			
			store.addObjectsInArrayToTag(clients, attribute.attributeTag());
		}

		public boolean isDerivedAttribute() { return true; }
	};
	
	/**
	 * Puts two query-backed lists under the one Linked Peripherals tag, printers first and then
	 * peripherals, each added by its own accessor. Those two fields are declared further down, but
	 * they are read only when addToStore runs, after construction has set them.
	 */
	private DiscoveryAttributeAccessor linkedPeripheralsAccessor = new DiscoveryAttributeAccessor() {
		public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
			printersAccessor.addToStore(attribute, store, args);
			peripheralsAccessor.addToStore(attribute, store, args);

		}

		public boolean isDerivedAttribute() {
			return true;
		}
	};

	/**
	 * Lists printers from package receipts of type printer. Each name gets a gray suffix of its
	 * non-empty type and location joined by " - ". Name Lab, type Laser and location Room 2 give
	 * "Lab [color=gray](Laser - Room 2)[/color]"; with neither present, the bare name is kept.
	 */
	private DiscoveryAttributeAccessor printersAccessor = new DiscoveryAttributeAccessor() {
		public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
			NSMutableArray<String> printers = new NSMutableArray();
			// :: Here, the RHS names match the column headings of the result set
			final String NAME_LABEL = "Name";
			final String URI_LABEL = "URI";
			final String TYPE_LABEL = "Type";
			final String LOCATION_LABEL = "Location";
			final String SYSTEM_NAME_LABEL = "System Name";
			
			try {
				// :: Build query and issue it ::
				String query = 
					"select p.package_name \"" + NAME_LABEL + "\", " +
							"p.detail_1 \"" + URI_LABEL + "\", " + 
							"p.detail_2 \"" + TYPE_LABEL + "\", " +
							"p.detail_3 \"" + LOCATION_LABEL + "\", " + 
							"p.detail_4 \"" + SYSTEM_NAME_LABEL + "\"" + 
							" from package_receipts p where type='printer' and computer_id=" + store.valueForTag(syncIdAttribute.attributeTag());

				Statement stmt = jdbcConnection().createStatement();
				try {
				ResultSet rs2 = stmt.executeQuery(query);
				
				if (rs2 == null) {
					_logger.error("Error: ResultSet is null");
				} else {
					try {
						while (rs2.next()) {
							String name = rs2.getString(NAME_LABEL);
							String location = rs2.getString(LOCATION_LABEL);
							String type = rs2.getString(TYPE_LABEL);
							
							NSMutableArray<String> details = new NSMutableArray();
							if (!MDSUtils.isEmptyOrNullString(type)) {
								details.addObject(type);
							}
							if (!MDSUtils.isEmptyOrNullString(location)) {
								details.addObject(location);
							}
							if (details.count() > 0) {
								name += " [color=gray](" + details.componentsJoinedByString(" - ") + ")[/color]";
							}
							
							printers.addObject(name);
						}
					} finally {
						if (rs2 != null) { rs2.close(); }
					}
				}
				} finally {
					stmt.close();
				}

		    } catch (Exception e) {
		    	throw new RuntimeException("Error while querying printers for asset: " + e, e);
		    }			

			// :: Add printers ::			
			store.addObjectsInArrayToTag(printers, attribute.attributeTag());
		}

		public boolean isDerivedAttribute() {
			return true;
		}
	};

	/**
	 * Lists the peripherals linked to the computer's newest location-history entry. The subquery
	 * finds the highest location id per computer, the WHERE keeps this computer's row, and
	 * location_history maps that id to peripheral ids. peripheral_types is left-joined, so a
	 * peripheral whose type has no labels still returns a row.
	 */
	private DiscoveryAttributeAccessor peripheralsAccessor = new DiscoveryAttributeAccessor() {
		public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
			NSMutableArray<String> peripherals = new NSMutableArray();
			// :: Here, the RHS names match the column headings of the result set
			final String TYPE_LABEL = "Peripheral Type";
			final String BAR_CODE_1_LABEL = "Bar Code 1";
			final String BAR_CODE_2_LABEL = "Bar Code 2";
			final String FIELD_X_LABEL_LABEL = "Field # Label";
			final String FIELD_X_VALUE_LABEL = "Field #";
			// Seven numbered pairs, field_0 to field_6, are selected. Each alias is made by
			// replacing # with the index, so index 3 gives columns labelled "Field 3 Label" and
			// "Field 3". Reading uses the same replacement, so the label constants serve both the
			// query and the lookups and must stay in step.
			final int NUM_FIELDS = 7;
			
			try {
				// :: Build query and issue it ::
				
				// The peripheral IDs come from the computer's latest location history entry.

				String query = "select p.type \"" + TYPE_LABEL + "\"";
				for (int i = 0; i < NUM_FIELDS; i++) {
					query += ", t.field_" + i + "_label \"" + FIELD_X_LABEL_LABEL.replaceAll("#", Integer.toString(i)) + "\", " + "p.field_" + i + " \"" + FIELD_X_VALUE_LABEL.replaceAll("#", Integer.toString(i)) + "\"";
				}
				// Add the bar codes...
				query += ", p.bar_code_1 \"" + BAR_CODE_1_LABEL + "\", p.bar_code_2 \"" + BAR_CODE_2_LABEL + "\"";
				// Add the rest of the query...
				query += " from (select computer_id, max(location_id) max_location_id from location_history group by computer_id) max_loc_results, location_history h, peripherals p left join peripheral_types t on p.type = t.peripheral_type_name where max_loc_results.computer_id = "
				+ store.valueForTag(syncIdAttribute.attributeTag()) + " and h.location_id = max_loc_results.max_location_id and p.peripheral_id = h.peripheral_id";

				Statement stmt = jdbcConnection().createStatement();
				try {
				ResultSet rs2 = stmt.executeQuery(query);
				
				if (rs2 == null) {
					_logger.error("Error: ResultSet is null");
				} else {
					try {
						while (rs2.next()) {
							String name = rs2.getString(TYPE_LABEL);
							
							// For each row, every non-empty field value becomes "label: value", or
							// just the value when its label is empty, and non-empty bar codes
							// follow. Type Scanner, field 0 labelled Model with value S1, and bar
							// code 1 B7 give "Scanner [color=gray](Model: S1, Bar Code 1:
							// B7)[/color]".
							NSMutableArray<String> fields = new NSMutableArray(NUM_FIELDS);
							// >> Extract labels & values to make peripheral pairs for printing out values <<
							for (int i = 0; i < NUM_FIELDS; i++) {
								String fieldLabel = rs2.getString(FIELD_X_LABEL_LABEL.replaceAll("#", Integer.toString(i)));
								String fieldValue = rs2.getString(FIELD_X_VALUE_LABEL.replaceAll("#", Integer.toString(i)));
								if (!MDSUtils.isEmptyOrNullString(fieldValue)) {
									if (MDSUtils.isEmptyOrNullString(fieldLabel)) {
										fields.addObject(fieldValue);
									} else {
										fields.addObject(fieldLabel + ": " + fieldValue);
									}
								}
							}
							// Now add on bar codes to the mix...
							String barCode1 = rs2.getString(BAR_CODE_1_LABEL);
							if (!MDSUtils.isEmptyOrNullString(barCode1)) {
								fields.addObject(BAR_CODE_1_LABEL + ": " + barCode1);
							}
							String barCode2 = rs2.getString(BAR_CODE_2_LABEL);
							if (!MDSUtils.isEmptyOrNullString(barCode2)) {
								fields.addObject(BAR_CODE_2_LABEL + ": " + barCode2);
							}
							
							// If any peripheral pairs exist, add them to the end of the type name
							if (fields.count() > 0) {
								name += " [color=gray](" + fields.componentsJoinedByString(", ") + ")[/color]";
							}
							
							peripherals.addObject(name);
						}
					} finally {
						if (rs2 != null) { rs2.close(); }
					}
				}
				} finally {
					stmt.close();
				}

		    } catch (Exception e) {
		    	throw new RuntimeException("Error while querying peripherals for asset: " + e, e);
		    }			

			// :: Add peripherals ::			
			store.addObjectsInArrayToTag(peripherals, attribute.attributeTag());
		}

		// Returns false, unlike its siblings; in this class it is invoked only from
		// linkedPeripheralsAccessor's addToStore.
		public boolean isDerivedAttribute() {
			return false;
		}
	};

	/**
	 * Builds the software list. The stored Operating System name comes first if it is non-empty.
	 * Each application of the stored report id follows, ordered by name, with a non-empty version
	 * appended in gray, as in "Editor [color=gray](2.1)[/color]". Applications with empty names
	 * are dropped. The finished list replaces the tag's value through setValueForTag.
	 */
	private DiscoveryAttributeAccessor softwareAccessor = new DiscoveryAttributeAccessor() {
		public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
			NSMutableArray<String> softwareNames = new NSMutableArray();
			// first store the os as "Software"
			String osDetailedName = (String) store.valueForTag(osDetailedNameAttribute.attributeTag());
			if(!MDSUtils.isEmptyOrNullString(osDetailedName)) {
			  	softwareNames.addObject(osDetailedName);
			}
			
			// :: Here, the RHS names match the column headings of the result set
			final String SOFTWARE_NAME_LABEL = "Software Name";
			final String SOFTWARE_VERSION_LABEL = "Software Version";

			try {
				// :: Build query and issue it ::
				String query = "select s.application_name \"" + SOFTWARE_NAME_LABEL + "\", s.application_version \"" + SOFTWARE_VERSION_LABEL + "\" from applications s where s.report_id = " + store.valueForTag(reportIdAttribute.attributeTag()) + " order by s.application_name asc";
				Statement stmt = jdbcConnection().createStatement();
				try {

				ResultSet rs2 = stmt.executeQuery(query);

				if (rs2 == null) {
					_logger.error("Error: ResultSet is null");
				} else {
					try {
						while (rs2.next()) {
							String softwareName = rs2.getString(SOFTWARE_NAME_LABEL);
							if(!MDSUtils.isEmptyOrNullString(softwareName)) {
								String version = rs2.getString(SOFTWARE_VERSION_LABEL);
								if(!MDSUtils.isEmptyOrNullString(version)) {
									softwareName+= " [color=gray](" + version + ")[/color]";
								}
								softwareNames.addObject(softwareName);
							}
						}
					} finally {
						if (rs2 != null) {
							rs2.close();
						}
					}
				}
				} finally {
					stmt.close();
				}

			} catch (Exception e) {
				throw new RuntimeException("Error while querying software for asset: " + e, e);
			}

			// :: Add software ::
			store.setValueForTag(softwareNames, attribute.attributeTag());
		}

		public boolean isDerivedAttribute() {
			return true;
		}
	};
	
	
	//*******************
	// Misc query optimization caches

	private NSDictionary<Number, Number> maxReportIdsKeyedByComputerId;
	/**
	 * Per-run caches mapping a computer id to its highest report id and its highest location id.
	 * Each is filled on first use and cleared by init.
	 */
	private NSDictionary<Number, Number> maxLocationIdsKeyedByComputerId;
	
	/**
	 * Loads every computer with a positive id and at least one report, mapped to its highest
	 * report id. Ids are read with getInt, so a SQL null would become 0. Closing the statement in
	 * finally also closes its result set under JDBC. The field is assigned only after the loop
	 * completes, so a failed load leaves the cache null and the next call retries.
	 */
	private NSDictionary<Number, Number> maxReportIdsKeyedByComputerId(Connection connection) throws SQLException, MDSDiscoveryException {	
		if (maxReportIdsKeyedByComputerId == null) {
			NSMutableDictionary<Number, Number> dict = new NSMutableDictionary<Number, Number>();
			String query = "select computer_id, max(report_id) max_report_id from reports where computer_id > 0 group by computer_id";
	    	Statement stmt = jdbcConnection().createStatement();
	    	try {
	    	ResultSet rs = stmt.executeQuery(query);
	    	while (rs.next()) {
	    		Number computer_id = Integer.valueOf(rs.getInt("computer_id"));
	    		Number max_report_id = Integer.valueOf(rs.getInt("max_report_id"));
	    		dict.setObjectForKey(max_report_id, computer_id);
	    	}
	    	} finally {
	    		stmt.close();
	    	}
	    	maxReportIdsKeyedByComputerId = dict;
		}
		return maxReportIdsKeyedByComputerId;
	}

	/**
	 * Same pattern for location history, which also requires a positive location id. A computer
	 * whose only history rows have non-positive location ids is absent here, so nextAsset skips
	 * it.
	 */
	private NSDictionary<Number, Number> maxLocationIdsKeyedByComputerId(Connection connection) throws SQLException, MDSDiscoveryException {	
		if (maxLocationIdsKeyedByComputerId == null) {
			NSMutableDictionary<Number, Number> dict = new NSMutableDictionary<Number, Number>();
			String query = "select computer_id, max(location_id) max_location_id from location_history where computer_id > 0 and location_id > 0 group by computer_id";
	    	Statement stmt = jdbcConnection().createStatement();
	    	try {
	    	ResultSet rs = stmt.executeQuery(query);
	    	while (rs.next()) {
	    		Number computer_id = Integer.valueOf(rs.getInt("computer_id"));
	    		Number max_location_id = Integer.valueOf(rs.getInt("max_location_id"));
	    		dict.setObjectForKey(max_location_id, computer_id);
	    	}
	    	} finally {
	    		stmt.close();
	    	}
	    	maxLocationIdsKeyedByComputerId = dict;
		}
		return maxLocationIdsKeyedByComputerId;
	}


	//*******************
	// Main iteration method
	
	// Iterates over the computer IDs, querying each asset separately.
	private NSArray<Number> computerIds = null;
	/**
	 * Cursor into computerIds, which is the key list of the report-id cache; its order is whatever
	 * allKeys returns and stays fixed for the run.
	 */
	private int currentComputerIdIndex = 0;
	private int computerIdsCount = 0;
	
	/**
	 * Returns the next computer as an AssetDescriptor, or null when none remain. The first call of
	 * a run loads the computer ids and creates the attribute mapper, and each later call resumes
	 * from currentComputerIdIndex.
	 */
	public AssetDescriptor nextAsset() {
		AssetDescriptor asset = null;
		if (computerIds == null) {
			try {
				computerIds = maxReportIdsKeyedByComputerId(jdbcConnection()).allKeys();
				computerIdsCount = computerIds.count();
				currentComputerIdIndex = 0;
			} catch (Exception e) {
				throw new RuntimeException("Error while getting report and location IDs: " + e, e);
			}
			_attributeMapper = new AttributeMapper(this,discoveryConnection());
		}
		
		// Once the index reaches the count, every call returns null; an empty database returns
		// null on the very first call.
		if (currentComputerIdIndex == computerIdsCount) {
			asset = null; // Set to null to signal completion
		} else {
			// Do the regular thing to find the next asset.
			try {
				boolean isQuerySuccessful = false;
				// Tries computers until one yields a row. With ids [5, 9] where 5 has no location,
				// 5 is skipped and 9 is returned, and the next call finds index 2 equal to the
				// count and returns null. If every remaining computer is skipped, the loop ends
				// with asset still null, which also signals completion.
				while (!isQuerySuccessful && currentComputerIdIndex < computerIdsCount) {
					Number computerId = computerIds.objectAtIndex(currentComputerIdIndex);
					// Advancing before any check means the continue statements below never revisit
					// the same id, so a bad computer cannot stall the loop.
					currentComputerIdIndex++; // Always advance the counter
					
					Number reportId = maxReportIdsKeyedByComputerId(jdbcConnection()).objectForKey(computerId);
					Number locationId = maxLocationIdsKeyedByComputerId(jdbcConnection()).objectForKey(computerId);

					// Both ids are needed for the per-computer clause. A computer in the report
					// cache without a location-history entry ends up here.
					if (reportId == null || locationId == null) {
						// No report or location, skip!
						_logger.error("Error: Null reportId or locationId for computerId " + computerId + "(reportId = " + reportId + " locationId = " + locationId + "). Skipping...");
						continue;
					}
					
					String queryFromClause = queryFromClauseForComputerReportAndLocation(computerId, reportId, locationId);
					Statement stmt = jdbcConnection().createStatement();
					try {
					String query = querySelectClause() + " " + queryFromClause;
					_logger.debug("Searching for next asset with query: " + query);

					ResultSet rs = stmt.executeQuery(query);
					if (rs == null) {
						String msg = "Received null result set when executing query: " + query; 
						_logger.error(msg);
						throw new RuntimeException(msg);
					} else {
						// Only the first row is read; any further rows from the join are ignored.
						if (rs.next()) {
							// Able to retrieve data
							isQuerySuccessful = true;
						} else {
							// Unable to retrieve data
							_logger.error("Error: Unable to get asset info for computer id " + computerId + " (reportId = " + reportId + ", locationId = " + locationId + ") Skipping...");
							// continue inside the try still runs the finally below, so the
							// statement is closed before the next id is tried.
							continue;
						}
					}
					
					// Actually construct the asset now

					NSMutableDictionary<String, Object> args = new NSMutableDictionary<String, Object>();
					// Query-backed accessors read the current row from the resultSet key. They
					// must finish, including the extra queries of the derived accessors, before
					// the finally closes the statement and with it this result set.
					args.setObjectForKey(rs, "resultSet");
					AccessedValuesStore resultsStore = new AccessedValuesStore();
					resultsStore.addValuesAccessedByDiscoveryAttributes(availableAttributes(), args);

					_logger.debug("Found asset: " + resultsStore.valueForTag(syncIdAttribute.attributeTag()));
					
					// isQuerySuccessful is already true, so the while loop ends after this
					// iteration and the filled descriptor is returned.
					asset = new AssetDescriptor();
					_attributeMapper.populateAssetDescriptorWithAccessedValues(asset,resultsStore);
					} finally {
						stmt.close();
					}
				}
				
			} catch (Exception e) {
				// Any failure, including those rethrown by the accessors, ends the call with a
				// RuntimeException. The index has already been advanced, so calling again
				// continues with the next computer.
				throw new RuntimeException("Error while getting next asset: " + e, e);
			}
		}
		return asset;
	}
	
	
	/**
	 * Returns number of computers in Casper Suite Server.
	 */
	public int getAssetCount() {

      String COUNT_LABEL = "COUNT";
      int count = 0;
        try {
	      // Counts computers that have at least one report, using and filling the same cache as
	      // nextAsset. Computers that nextAsset later skips for lacking a location or a joined row
	      // are still counted.
	      count = maxReportIdsKeyedByComputerId(jdbcConnection()).count();
        } catch (Exception e) {
          throw new RuntimeException("Error while querying assets: " + e, e);
        }
        return count;
	}
	
	
	
}
