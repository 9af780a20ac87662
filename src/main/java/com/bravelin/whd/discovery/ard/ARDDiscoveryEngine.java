/*
 * Reads computer inventory rows from a systeminformation table and turns each computer's rows into
 * an AssetDescriptor. It connects over JDBC to either a SQLite file or a PostgreSQL server,
 * depending on a flag stored on the discovery connection. nextAsset runs one ordered query and
 * keeps it open across calls; each call consumes rows until the computer id changes, and the first
 * row of the next computer is kept in savedResultSetRecord for the following call. One computer's
 * rows are gathered into a multimap keyed by object name and property name. The accessors of the
 * attributes from availableAttributes read that multimap, two derived attributes compute values
 * from others, and the AttributeMapper copies the results onto the descriptor. init discards the
 * open query, so the next nextAsset call starts a new pass.
 */
package com.bravelin.whd.discovery.ard;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bravelin.util.LoggerUtils;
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
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.bravelin.whd.discovery.util.AttributeMapper;
import com.bravelin.whd.discovery.util.FixedAttributeAccessor;
import com.bravelin.whd.discovery.util.MacModelInfo;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds the open inventory query and its carry-over row between nextAsset calls, so one engine
 * instance serves one pass over the table at a time, and init resets that pass.
 */
public class ARDDiscoveryEngine extends JdbcDiscoveryEngine {

    /**
     * Static, so the nested accessor and property classes log through the same logger.
     */
    private static Logger _logger = LoggerUtils.getLogger(ARDDiscoveryEngine.class);
    
    /** Preference key for the WHD/Remote Desktop Bridge port. */
    public static final String PREF_ARD_BRIDGE_PORT_KEY = "ardBridgePort";
    
    /** The default number of the WHD Remote Desktop Bridge Port. */
    public static final Number PREF_ARD_BRIDGE_PORT_DEFAULT = new Integer(23081);
	
    /** Preference key indicating whether the database is a SQLite database. */
    public static final String PREF_IS_SQLITE_DB_KEY = "isSqliteDatabase";
    
    /** By default a SQLite database is used. */
    public static final Boolean PREF_IS_SQLITE_DB_DEFAULT = Boolean.TRUE;
    
    /** Indicates whether virtual machines should be included in discovery */
    public static final String PREF_INCLUDE_VIRTUAL_MACHINES = "includeVirtualMachines";
	
    /** Default for indicating whether virtual machines should be included in discovery */
    public static final Boolean PREF_INCLUDE_VIRTUAL_MACHINES_DEFAULT = Boolean.FALSE;
	
    /** Preference key for the name of the sqlite database file. */
    public static final String PREF_SQLITE_DATABASE_FILENAME_KEY = "sqliteDatabaseFilename";
    
    /** Default name of the sqlite database file. */
    public static final String PREF_SQLITE_DATABASE_FILENAME_DEFAULT = "/var/db/RemoteManagement/RMDB/rmdb.sqlite3";
	
    /**
     * A simple data object that holds ARD preference values.
     */
    public static class ARDSubscriberProperties extends PerSubscriberProperties {
        
		/**
		 * Logs the preference's argument dictionary at info level on every construction;
		 * perSubscriberProperties creates a new instance each time it is called.
		 */
		public ARDSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
			super(aPluginPreference, descriptor);
			_logger.info("Creating new ARDSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
		}
		
		/**
		 * Falls back to PREF_ARD_BRIDGE_PORT_DEFAULT only when the stored argument is null; any
		 * stored value is cast to Number.
		 */
		public Number ardBridgePort() {
			Number port = (Number) subscriberPluginPreference().argForKey(PREF_ARD_BRIDGE_PORT_KEY);
			if (port == null) {
				port = PREF_ARD_BRIDGE_PORT_DEFAULT;
			}
			return port;
		}

		/**
		 * Writes into the subscriber preference's arguments under PREF_ARD_BRIDGE_PORT_KEY, the
		 * same key ardBridgePort reads back.
		 */
		public void setArdBridgePort(Number value) {
			subscriberPluginPreference().setArgForKey(value, PREF_ARD_BRIDGE_PORT_KEY);
		}

    }


    /**
     * Per-tech properties that expect their subscriber properties to be an
     * ARDSubscriberProperties, which perTechProperties ensures by casting on the way in.
     */
    public static class ARDTechProperties extends PerTechProperties {
		public ARDTechProperties(Tech aTech, ARDSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
			super(aTech, subscriberProps, descriptor);
		}
		/**
		 * The cast succeeds for instances built through perTechProperties, or for any built with
		 * an ARDSubscriberProperties passed directly.
		 */
		private Number ardBridgePort() {
			return ((ARDSubscriberProperties) subscriberProperties()).ardBridgePort();
		}

		/**
		 * Appended to the button's tooltip text; it begins with a newline to separate it from the
		 * title.
		 */
		private static String _helpDesc = "\n(Requires WHD/Remote Desktop Bridge to be running)";
		
		// --- Native Tools Support ---------------------------

		public NSArray nativeToolButtonsForAsset(Asset asset) {
			// Passes networkAddressOrName() on unchanged, so whatever string it returns ends up in
			// the button URL's InternetAddress parameter.
			return nativeToolButtonsForIpAddress(asset.networkAddressOrName());
		}

		/**
		 * Returns NSArray.EmptyArray, not null, for a null or empty address, so callers get no
		 * buttons instead of one with a blank target.
		 */
		public NSArray nativeToolButtonsForIpAddress (String ipAddress) {
			NSArray buttons = NSArray.EmptyArray;
			if (!MDSUtils.isEmptyOrNullString(ipAddress)) {		
				// The address is concatenated as is onto the InternetAddress query parameter of a
				// whdbridge URL on localhost, with app=ard and action=observe fixed; the result is
				// an array of exactly one button.
				buttons = new NSArray(new NativeToolButton[] { new NativeToolButton("/helpdesk/tools/remote_desktop_button.gif", "Observe with Remote Desktop" + _helpDesc, "whdbridge://localhost?app=ard&action=observe&InternetAddress=" + ipAddress) });
			}
			return buttons;
		}

    }

    /**
     * Builds a fresh ARDSubscriberProperties on every call; nothing is cached here.
     */
    public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
        return new ARDSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
    }
    
    public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties) {
        // The cast requires the argument to come from perSubscriberProperties; any other
        // PerSubscriberProperties subtype throws ClassCastException here.
        return new ARDTechProperties(aTech, (ARDSubscriberProperties) perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
    }
    

    
    @Override
    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
        // The two settings below run after the superclass defaults, so they take effect even if
        // the superclass sets the same keys.
        super.initSubscriberPluginPreference(aPluginPreference);
        // New subscriber preferences store the default bridge port explicitly, and they start with
        // the plugin disabled.
        aPluginPreference.setArgForKey(PREF_ARD_BRIDGE_PORT_DEFAULT, PREF_ARD_BRIDGE_PORT_KEY);
        aPluginPreference.setEnabledBoolean(false);
    }


    @Override
    public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech,
            PerSubscriberProperties subscriberProperties) {
        // Adds nothing to the superclass behaviour.
        super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech, subscriberProperties);
    }
    
	
    
    @Override
    public void initDiscoveryConnection(DiscoveryConnection connection) {
    	super.initDiscoveryConnection(connection);
    	// The database name and user name set here only feed the PostgreSQL path; jdbcUrl and
    	// jdbcProperties ignore both when the SQLite flag is on.
    	connection.setDatabaseName("ard");
    	connection.setUserName("ard");
    	// New connections are marked as SQLite explicitly. A connection that never went through
    	// this method has no flag, and isSqliteDatabase reads that as false.
    	connection.setArgForKey(PREF_IS_SQLITE_DB_DEFAULT, PREF_IS_SQLITE_DB_KEY);
    }

    
	
    public Number defaultPort() {
    	// Returns a new Integer on each call; jdbcUrl builds the PostgreSQL URL from
    	// discoveryConnection().port(), not from this method.
    	return new Integer(5433);
    }
	
	

    public String jdbcDriverClassName() {
        // The class name must match the URL form that jdbcUrl builds for the same flag, so both
        // read isSqliteDatabase and switch together.
        return isSqliteDatabase() ? "org.sqlite.JDBC" : "org.postgresql.Driver";
    }

    
    public boolean isSqliteDatabase() {
    	// A missing key defaults to FALSE, and Boolean.TRUE.equals also treats null or any
    	// non-Boolean value as false rather than throwing.
    	return Boolean.TRUE.equals(discoveryConnection().argForKey(PREF_IS_SQLITE_DB_KEY, Boolean.FALSE));
    }
    
    public void setIsSqliteDatabase(boolean value) {
    	// Stored as a Boolean so that the equals check against Boolean.TRUE in isSqliteDatabase
    	// matches.
    	discoveryConnection().setArgForKey(new Boolean(value), PREF_IS_SQLITE_DB_KEY);
    }

    
    public String sqliteDatabaseFilename() {
    	String value = (String) discoveryConnection().argForKey(PREF_SQLITE_DATABASE_FILENAME_KEY);
    	// A null or empty stored name falls back to the default path, so the SQLite URL and the
    	// file checks always get a non-empty path.
    	if (MDSUtils.isEmptyOrNullString(value)) {
    		value = PREF_SQLITE_DATABASE_FILENAME_DEFAULT;
    	}
        return value;
    }
    
    public void setSqliteDatabaseFilename(String filename) {
    	// Stores the value as given; an empty string here later reads back as the default path.
    	discoveryConnection().setArgForKey(filename, PREF_SQLITE_DATABASE_FILENAME_KEY);
    }
    
    
    
    public Properties jdbcProperties() throws MDSDiscoveryException {
    	// For SQLite the returned Properties is empty, because the file URL carries everything the
    	// driver needs.
    	Properties props = new Properties();
    	if (! isSqliteDatabase()) {
    		// In PostgreSQL mode the database name, user name and password must each be non-empty.
    		// They are checked in that order, so the first missing one decides the exception
    		// message.
    		if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName())) {
    			throw new MDSDiscoveryException("Database name is required.");
    		}
    		if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName())) {
    			throw new MDSDiscoveryException("Username is required.");
    		}
    		if (MDSUtils.isEmptyOrNullString(discoveryConnection().passwordDES())) {
    			throw new MDSDiscoveryException("Password is required.");
    		}
            // JDBC drivers read the standard user and password keys from these properties.
            props.put("user", discoveryConnection().userName());
            props.put("password", discoveryConnection().passwordDES());
    	}
    	return props;
    }
    
    public String jdbcUrl() {
    	String url;
    	if (isSqliteDatabase()) {
    		// example: jdbc:sqlite:/home/foo/data/baz.db
    		url =  "jdbc:sqlite:" + sqliteDatabaseFilename();
    	} else {
            // Host, port and database name are concatenated without checks here; jdbcProperties is
            // what rejects a missing database name.
            url = "jdbc:postgresql://" + discoveryConnection().host() + ":" + discoveryConnection().port() + "/" + discoveryConnection().databaseName();
    	}
        return url;
    }
    

    
    
    @Override
    public void validateConnectionSettings() throws MDSDiscoveryException {
        // File checks run only in SQLite mode and before the superclass checks, so a missing or
        // unreadable file gets its own message instead of a driver error.
        if (isSqliteDatabase()) {
        	File databaseFile = new File(sqliteDatabaseFilename());
        	if (! databaseFile.exists()) {
        		throw new MDSDiscoveryException("Database not found. Did you run a System Overview report from the Web Help Desk server?");
        	}
        	if (! databaseFile.canRead()) {
        		// Names the process user from the user.name system property, the account whose
        		// file permissions canRead tested.
        		throw new MDSDiscoveryException("Database is not readable by user '" + System.getProperty("user.name") + "': " + sqliteDatabaseFilename());
        	}
        }
        super.validateConnectionSettings();
    }    

 	
    
    /**
     * Reads one key from the per-computer multimap that nextAsset passes in args under
     * COMPUTER_VALUES_MULTIMAP. The key is either an objectname-propertyname pair built there or
     * computerid.
     */
    public static class DictionaryAccessor implements DiscoveryAttributeAccessor {
    	
    	/**
    	 * Key under which nextAsset places the multimap in args; both sides use this constant.
    	 */
    	public static final String COMPUTER_VALUES_MULTIMAP = "computerValuesMultimap";
    	
    	private String key;
    	
    	public DictionaryAccessor(String key) {
    		this.key = key;
    	}

    	/**
    	 * Zero values leave the tag unset and one value is stored as is. Two or more become an
    	 * NSArray in the multimap's insertion order, which follows the query's itemseq ordering.
    	 * Example: a computer with two PrimaryIPAddress rows yields an NSArray of both strings.
    	 */
    	public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
    		Multimap<String, Object> assetPropsMap = (Multimap) args.objectForKey(COMPUTER_VALUES_MULTIMAP);
    		// A Guava multimap returns an empty collection, not null, for a missing key, so the
    		// size checks below need no null test.
    		Collection<Object> values = assetPropsMap.get(key);
    		if (_logger.isDebugEnabled()) {
        		_logger.debug("Setting values '"+ values +"' (key = '"+ key +"') for attribute tag "+ attribute.attributeTag() + " (assetPropsMap = " + assetPropsMap + ")");
    		}
    		if (values.size() > 0) {
        		if (values.size() == 1) {
        			store.setValueForTag(values.toArray()[0], attribute.attributeTag());
        		} else {
        			store.setValueForTag(new NSArray(values.toArray()), attribute.attributeTag());
        		}
    		}
    	}
    	
    	/**
    	 * The value comes straight from the row data, not from other attributes.
    	 */
    	public boolean isDerivedAttribute() {
    		return false;
    	}
    }
	
    public void refreshAvailableAttributes() {
    	// Clearing the cache makes the next availableAttributes() call rebuild the list and
    	// reassign syncIdAttribute.
    	availableAttributes = null;
    }

    /**
     * Set while the attribute list is built. nextAsset reads its tag to log the computer id, and
     * calls availableAttributes() just before, so it is set by then.
     */
    private DiscoveryAttribute syncIdAttribute;
    /**
     * Lazily built cache for availableAttributes(); null means the list has not been built yet.
     */
    public NSArray<DiscoveryAttribute> availableAttributes;
    public NSArray<DiscoveryAttribute> availableAttributes() {
    	// Built once and reused. Each DictionaryAccessor key has the form objectname-propertyname,
    	// matching the keys nextAsset assembles, while FixedAttributeAccessor entries supply
    	// constant values whatever the rows hold.
    	if (availableAttributes == null) {
    		// source attributes for the derived "Machine Model" and "Primary IP Address" attributes
    		DiscoveryAttribute machineModelIdentifierAttribute;
    		// Both locals are assigned inside the array initializer, whose elements are evaluated
    		// left to right, so they hold their attributes before the anonymous derived accessors
    		// that capture them are created.
    		DiscoveryAttribute ipAddressesAttribute;
    		availableAttributes = new NSArray(new DiscoveryAttribute[] {
    				new DiscoveryAttribute(1, "Asset Type", 6, new FixedAttributeAccessor("Hardware")),
    				DiscoveryAttribute.assetNumberCandidate(2, "Computer Info #1", new DictionaryAccessor("Mac_SystemInfoElement-ARDComputerInfo1")),
    				DiscoveryAttribute.assetNumberCandidate(3, "Computer Info #2", new DictionaryAccessor("Mac_SystemInfoElement-ARDComputerInfo2")),
    				DiscoveryAttribute.assetNumberCandidate(4, "Computer Info #3", new DictionaryAccessor("Mac_SystemInfoElement-ARDComputerInfo3")),
    				DiscoveryAttribute.assetNumberCandidate(5, "Computer Info #4", new DictionaryAccessor("Mac_SystemInfoElement-ARDComputerInfo4")),
    				new DiscoveryAttribute(6, "ATA Device Count", new DictionaryAccessor("Mac_SystemInfoElement-ATADeviceCount")),
    				new DiscoveryAttribute(7, "Active Processor Count", new DictionaryAccessor("Mac_SystemInfoElement-ActiveProcessorCount")),
    				new DiscoveryAttribute(8, "Apple Talk Is Active", new DictionaryAccessor("Mac_SystemInfoElement-AppleTalkIsActive")),
    				new DiscoveryAttribute(9, "Boot ROM Version", new DictionaryAccessor("Mac_SystemInfoElement-BootROMVersion")),
    				new DiscoveryAttribute(10, "Bus Data Size", new DictionaryAccessor("Mac_SystemInfoElement-BusDataSize")),
    				new DiscoveryAttribute(11, "Bus Speed", new DictionaryAccessor("Mac_SystemInfoElement-BusSpeed")),
    				new DiscoveryAttribute(12, "Bus Speed String", new DictionaryAccessor("Mac_SystemInfoElement-BusSpeedString")),
    				DiscoveryAttribute.assetNumberCandidate(13, "Computer Name", new DictionaryAccessor("Mac_SystemInfoElement-ComputerName")),
    				new DiscoveryAttribute(14, "Data Date", new DictionaryAccessor("Mac_SystemInfoElement-DataDate")),
    				new DiscoveryAttribute(15, "En0 Address", new DictionaryAccessor("Mac_SystemInfoElement-En0Address")),
    				new DiscoveryAttribute(16, "FTP Is Enabled", new DictionaryAccessor("Mac_SystemInfoElement-FTPIsEnabled")),
    				new DiscoveryAttribute(17, "File Sharing Is Enabled", new DictionaryAccessor("Mac_SystemInfoElement-FileSharingIsEnabled")),
    				new DiscoveryAttribute(18, "FireWire Device Count", new DictionaryAccessor("Mac_SystemInfoElement-FireWireDeviceCount")),
    				new DiscoveryAttribute(19, "Has Keyboard Connected", new DictionaryAccessor("Mac_SystemInfoElement-HasKeyboardConnected")),
    				new DiscoveryAttribute(20, "Has Lights Out Controller", new DictionaryAccessor("Mac_SystemInfoElement-HasLightsOutController")),
    				new DiscoveryAttribute(21, "Has Mouse Connected", new DictionaryAccessor("Mac_SystemInfoElement-HasMouseConnected")),
    				new DiscoveryAttribute(22, "Has Vector Processing Unit", new DictionaryAccessor("Mac_SystemInfoElement-HasVectorProcessingUnit")),
    				new DiscoveryAttribute(23, "Kernel Version", new DictionaryAccessor("Mac_SystemInfoElement-KernelVersion")),
    				new DiscoveryAttribute(24, "Level 2 Cache Size", new DictionaryAccessor("Mac_SystemInfoElement-Level2CacheSize")),
    				new DiscoveryAttribute(25, "Machine Class", new DictionaryAccessor("Mac_SystemInfoElement-MachineClass")),
    				new DiscoveryAttribute(26, "Machine Is Net Booted", new DictionaryAccessor("Mac_SystemInfoElement-MachineIsNetBooted")),
    				machineModelIdentifierAttribute = new DiscoveryAttribute(27, "Machine Model Identifier", new DictionaryAccessor("Mac_SystemInfoElement-MachineModel")),
    				DiscoveryAttribute.assetNumberCandidate(28, "Machine Serial Number", new int[] { 9, 2 }, new DictionaryAccessor("Mac_SystemInfoElement-MachineSerialNumber")),
    				new DiscoveryAttribute(29, "Main Monitor Depth", new DictionaryAccessor("Mac_SystemInfoElement-MainMonitorDepth")),
    				new DiscoveryAttribute(30, "Main Monitor Height", new DictionaryAccessor("Mac_SystemInfoElement-MainMonitorHeight")),
    				new DiscoveryAttribute(31, "Main Monitor Type", new DictionaryAccessor("Mac_SystemInfoElement-MainMonitorType")),
    				new DiscoveryAttribute(32, "Main Monitor Width", new DictionaryAccessor("Mac_SystemInfoElement-MainMonitorWidth")),
    				new DiscoveryAttribute(33, "Modem Installed", new DictionaryAccessor("Mac_SystemInfoElement-ModemInstalled")),
    				new DiscoveryAttribute(34, "Optical Drive Type", new DictionaryAccessor("Mac_SystemInfoElement-OpticalDriveType")),
    				new DiscoveryAttribute(35, "PCI Slots Used Count", new DictionaryAccessor("Mac_SystemInfoElement-PCISlotsUsedCount")),
    				new DiscoveryAttribute(36, "Physical Memory Size", new DictionaryAccessor("Mac_SystemInfoElement-PhysicalMemorySize")),
    				ipAddressesAttribute = new DiscoveryAttribute(37, "IP Addresses", new DictionaryAccessor("Mac_NetworkInterfaceElement-PrimaryIPAddress")),
    				new DiscoveryAttribute(38, "Primary Network Collisions", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkCollisions")),
    				new DiscoveryAttribute(39, "Primary Network Flags", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkFlags")),
    				new DiscoveryAttribute(40, "Primary Network Hardware Address", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkHardwareAddress")),
    				new DiscoveryAttribute(41, "Primary Network Input Errors", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkInputErrors")),
    				new DiscoveryAttribute(42, "Primary Network Input Packets", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkInputPackets")),
    				new DiscoveryAttribute(43, "Primary Network Output Errors", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkOutputErrors")),
    				new DiscoveryAttribute(44, "Primary Network Output Packets", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkOutputPackets")),
    				new DiscoveryAttribute(45, "Primary Network Type", new DictionaryAccessor("Mac_SystemInfoElement-PrimaryNetworkType")),
    				new DiscoveryAttribute(46, "Printer Sharing Enabled", new DictionaryAccessor("Mac_SystemInfoElement-PrinterSharingEnabled")),
    				new DiscoveryAttribute(47, "Processor Count", new DictionaryAccessor("Mac_SystemInfoElement-ProcessorCount")),
    				new DiscoveryAttribute(48, "Processor Speed", new DictionaryAccessor("Mac_SystemInfoElement-ProcessorSpeed")),
    				new DiscoveryAttribute(49, "Processor Speed String", new DictionaryAccessor("Mac_SystemInfoElement-ProcessorSpeedString")),
    				new DiscoveryAttribute(50, "Processor Type", new DictionaryAccessor("Mac_SystemInfoElement-ProcessorType")),
    				new DiscoveryAttribute(51, "Remote Apple Events Enabled", new DictionaryAccessor("Mac_SystemInfoElement-RemoteAppleEventsEnabled")),
    				new DiscoveryAttribute(52, "Remote Login Enabled", new DictionaryAccessor("Mac_SystemInfoElement-RemoteLoginEnabled")),
    				new DiscoveryAttribute(53, "SCSI Device Count", new DictionaryAccessor("Mac_SystemInfoElement-SCSIDeviceCount")),
    				new DiscoveryAttribute(54, "Secondary Monitor Depth", new DictionaryAccessor("Mac_SystemInfoElement-SecondaryMonitorDepth")),
    				new DiscoveryAttribute(55, "Secondary Monitor Height", new DictionaryAccessor("Mac_SystemInfoElement-SecondaryMonitorHeight")),
    				new DiscoveryAttribute(56, "Secondary Monitor Type", new DictionaryAccessor("Mac_SystemInfoElement-SecondaryMonitorType")),
    				new DiscoveryAttribute(57, "Secondary Monitor Width", new DictionaryAccessor("Mac_SystemInfoElement-SecondaryMonitorWidth")),
    				new DiscoveryAttribute(58, "Selected Printer Name", 19, new DictionaryAccessor("Mac_SystemInfoElement-SelectedPrinterName")),
    				new DiscoveryAttribute(59, "Selected Printer PostScript Version", new DictionaryAccessor("Mac_SystemInfoElement-SelectedPrinterPostScriptVersion")),
    				new DiscoveryAttribute(60, "Selected Printer Type", new DictionaryAccessor("Mac_SystemInfoElement-SelectedPrinterType")),
    				new DiscoveryAttribute(61, "Sleep Display When Inactive", new DictionaryAccessor("Mac_SystemInfoElement-SleepDisplayWhenInactive")),
    				new DiscoveryAttribute(62, "Sleep When Inactive", new DictionaryAccessor("Mac_SystemInfoElement-SleepWhenInactive")),
    				new DiscoveryAttribute(63, "Spin Down Hard Drive", new DictionaryAccessor("Mac_SystemInfoElement-SpinDownHardDrive")),
    				new DiscoveryAttribute(64, "System Version", new DictionaryAccessor("Mac_SystemInfoElement-SystemVersion")),
    				new DiscoveryAttribute(65, "System Version String", 20, new DictionaryAccessor("Mac_SystemInfoElement-SystemVersionString")),
    				new DiscoveryAttribute(66, "Total Free Hard Drive Space", new DictionaryAccessor("Mac_SystemInfoElement-TotalFreeHardDriveSpace")),
    				new DiscoveryAttribute(67, "Total Hard Drive Space", new DictionaryAccessor("Mac_SystemInfoElement-TotalHardDriveSpace")),
    				new DiscoveryAttribute(68, "Total RAM Slots", new DictionaryAccessor("Mac_SystemInfoElement-TotalRAMSlots")),
    				new DiscoveryAttribute(69, "Total Swap File Size", new DictionaryAccessor("Mac_SystemInfoElement-TotalSwapFileSize")),
    				new DiscoveryAttribute(70, "Trash Size", new DictionaryAccessor("Mac_SystemInfoElement-TrashSize")),
    				new DiscoveryAttribute(71, "USB Device Count", new DictionaryAccessor("Mac_SystemInfoElement-USBDeviceCount")),
    				DiscoveryAttribute.assetNumberCandidate(72, "Unix Host Name", 8, new DictionaryAccessor("Mac_SystemInfoElement-UnixHostName")),
    				new DiscoveryAttribute(73, "Unused RAM Slots", new DictionaryAccessor("Mac_SystemInfoElement-UnusedRAMSlots")),
    				new DiscoveryAttribute(74, "User Memory Size", new DictionaryAccessor("Mac_SystemInfoElement-UserMemorySize")),
    				new DiscoveryAttribute(75, "Wake On LAN Enabled", new DictionaryAccessor("Mac_SystemInfoElement-WakeOnLanEnabled")),
    				new DiscoveryAttribute(76, "Web Sharing Is Enabled", new DictionaryAccessor("Mac_SystemInfoElement-WebSharingIsEnabled")),
    				new DiscoveryAttribute(77, "Windows File Sharing Enabled", new DictionaryAccessor("Mac_SystemInfoElement-WindowsFileSharingEnabled")),
    				new DiscoveryAttribute(78, "Wireless Card Installed", new DictionaryAccessor("Mac_SystemInfoElement-WirelessCardInstalled")),
    				new DiscoveryAttribute(79, "Manufacturer Name (Short)", 5, new FixedAttributeAccessor("Apple")),
    				new DiscoveryAttribute(80, "Manufacturer Name (Long)", 4, new FixedAttributeAccessor("Apple, Inc.")),
    				syncIdAttribute = DiscoveryAttribute.assetNumberCandidate(81, "Computer ID", new int[] { 1 }, new int[] { 1 }, new DictionaryAccessor("computerid")),
    				new DiscoveryAttribute(82, "MAC Address", 11, new DictionaryAccessor("computerid")),
    				new DiscoveryAttribute(83, "Machine Model", 3, new DiscoveryAttributeAccessor() {
    					// Turns the model identifier already in the store into a model name
    					// through MacModelInfo; because it depends on another attribute's value,
    					// isDerivedAttribute returns true.
    					public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
    						// Reads the identifier by the Machine Model Identifier attribute's tag
    						// from the store, not from the row multimap in args.
    						String modelIdentifier = (String) store.valueForTag(machineModelIdentifierAttribute.attributeTag());
    						String modelName = MacModelInfo.nameForModelId(modelIdentifier); 
    						store.setValueForTag(modelName, attribute.attributeTag());
    					}
    					// Marks this value as computed from other attributes rather than read from
    					// rows.
    					public boolean isDerivedAttribute() {
    						return true;
    					}
    				}),
    				DiscoveryAttribute.assetNumberCandidate(84, "Primary IP Address", 10, new DiscoveryAttributeAccessor() {
    					// Picks one address from the IP Addresses attribute: the first element
    					// when several were stored as an NSArray, the value itself when there is
    					// one, and nothing when there is none.
    					public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
    						Object ipAddresses = store.valueForTag(ipAddressesAttribute.attributeTag()); 
    						if (ipAddresses != null) {
    							if (ipAddresses instanceof NSArray) {
    								// Element 0 is the first PrimaryIPAddress row in query order,
    								// which is the lowest itemseq within that object name.
    								store.setValueForTag(((NSArray) ipAddresses).objectAtIndex(0), attribute.attributeTag());
    							} else {
    								store.setValueForTag(ipAddresses, attribute.attributeTag());
    							}
    						}
    					}
    					// Derived from IP Addresses, not from the rows directly.
    					public boolean isDerivedAttribute() {
    						return true;
    					}	
    				}),
    				new DiscoveryAttribute(98, "Modem Country Info", new DictionaryAccessor("Mac_SystemInfoElement-ModemCountryInfo")),
    				new DiscoveryAttribute(85, "Modem Description", new DictionaryAccessor("Mac_SystemInfoElement-ModemDescription")),
    				new DiscoveryAttribute(86, "Modem Driver Info", new DictionaryAccessor("Mac_SystemInfoElement-ModemDriverInfo")),
    				new DiscoveryAttribute(87, "Modem Firmware Version", new DictionaryAccessor("Mac_SystemInfoElement-ModemFirmwareVersion")),
    				new DiscoveryAttribute(88, "Modem Interface Type", new DictionaryAccessor("Mac_SystemInfoElement-ModemInterfaceType")),
    				new DiscoveryAttribute(89, "Wireless Card Firmware Version", new DictionaryAccessor("Mac_SystemInfoElement-WirelessCardFirmwareVersion")),
    				new DiscoveryAttribute(90, "Wireless Card Hardware Address", new DictionaryAccessor("Mac_SystemInfoElement-WirelessCardHardwareAddress")),
    				new DiscoveryAttribute(91, "Wireless Card Is Active", new DictionaryAccessor("Mac_SystemInfoElement-WirelessCardIsActive")),
    				new DiscoveryAttribute(92, "Wireless Card Locale", new DictionaryAccessor("Mac_SystemInfoElement-WirelessCardLocale")),
    				new DiscoveryAttribute(93, "Wireless Card Type", new DictionaryAccessor("Mac_SystemInfoElement-WirelessCardType")),
    				new DiscoveryAttribute(94, "Wireless Channel Number", new DictionaryAccessor("Mac_SystemInfoElement-WirelessChannelNumber")),
    				new DiscoveryAttribute(95, "Wireless Is Computer To Computer", new DictionaryAccessor("Mac_SystemInfoElement-WirelessIsComputerToComputer")),
    				new DiscoveryAttribute(96, "Wireless Network Available", new DictionaryAccessor("Mac_SystemInfoElement-WirelessNetworkAvailable")),
    				new DiscoveryAttribute(97, "Wireless Network Name", new DictionaryAccessor("Mac_SystemInfoElement-WirelessNetworkName"))
    		});
    	}
    	// Returns the same array instance until refreshAvailableAttributes clears it.
    	return availableAttributes;
    }
    
    
    
    /**
     * Open result set of the asset query, shared across nextAsset calls; null means the next call
     * starts a new query.
     */
    private ResultSet _rs = null;
    /**
     * Created with each new query in nextAsset and used to copy the accessed values onto every
     * descriptor of that pass.
     */
    private AttributeMapper _attributeMapper = null;
    
    @Override
    public void init(DiscoveryConnection connection) {
    	if (_rs != null) {
    		try {
    			// Under JDBC, closing the statement also closes its result set, so a restarted
    			// pass does not leave the old query open.
    			_rs.getStatement().close();
    		} catch (Exception e) {
    			// A close failure is only logged, so reinitialising still goes ahead.
    			_logger.debug("Error while closing asset query: " + e, e);
    		}
    	}
    	super.init(connection);
    	// Cleared after super.init, so the next nextAsset call reruns the query against the newly
    	// initialised connection.
    	_rs = null;
    }

	/**
	 * Used both as the SQL alias and as the column label read back, so the two must stay equal.
	 */
	private static final String COUNT_KEY = "Count";
    
    public int getAssetCount() {
    	int count = 0;
    	Statement stmt = null;
    	try {
    		// Counting distinct computerid matches how nextAsset groups rows, one asset per id.
    		// The alias is quoted so PostgreSQL keeps its capital letter instead of folding it to
    		// lower case, which lets getInt(COUNT_KEY) find it.
    		String query = "select count(distinct computerid) as \"" + COUNT_KEY + "\" from systeminformation";
    		stmt = jdbcConnection().createStatement();
    		ResultSet rs = stmt.executeQuery(query);
    		if (rs == null) {
    			_logger.error("Error: ResultSet is null");
    		} else {
    			// An aggregate query without GROUP BY yields exactly one row, so the result of
    			// next() is not checked.
    			rs.next();
    			count = rs.getInt(COUNT_KEY);
    		}
    		return count;
    	} catch (Exception e) {
    		// FIXME: Do something intelligent here.
    		throw new RuntimeException("Error while querying assets: " + e, e);
    	} finally {
    		// The statement is closed on both success and failure; close errors are only logged so
    		// they do not replace the result or the original exception.
    		if (stmt != null) {
    			try {
    				stmt.close();
    			} catch (Exception e) {
    				_logger.debug("Error while closing count query: " + e, e);
    			}
    		}
    	}
    }
    
	/**
	 * Separator between objectname and propertyname in the multimap keys; the two prefixes below
	 * equal the object-name part of the attribute keys in availableAttributes.
	 */
	private static final String _COMPOUND_KEY_SEPARATOR = "-";
	private static final String _SYS_INFO_PREFIX = "Mac_SystemInfoElement" + _COMPOUND_KEY_SEPARATOR;
	private static final String _NET_INTERFACE_PREFIX = "Mac_NetworkInterfaceElement" + _COMPOUND_KEY_SEPARATOR;

	/**
	 * One row held over between nextAsset calls: the first row of the next computer, with its key
	 * already joined.
	 */
	public static class ResultSetRecord {
    	public String computerId;
    	public String key;
    	public String value;
    }
    
    /**
     * Non-null only between two nextAsset calls, when the previous call stopped on a new computer
     * id; it is reset whenever a new query starts.
     */
    private ResultSetRecord savedResultSetRecord;
    
    /**
     * Find the next asset in the discovery space. 
     * @return an asset descriptor whose asset properties are populated. 
     * Returns null when no more assets can be found.
     */
    public AssetDescriptor nextAsset() throws MDSDiscoveryException {
    	AssetDescriptor asset = null;
    	// True only while no row has been read in a freshly started pass. It lets an empty table
    	// be reported as an error on the first call, while later exhaustion just returns null.
    	boolean isFirstAsset = false;
    	if (_rs == null) {
        	try {
        		// A new mapper for each pass, built from the connection as it is at that moment.
        		_attributeMapper = new AttributeMapper(this, discoveryConnection());
        		
        		// Sorting by computerid keeps each computer's rows contiguous, which the grouping
        		// below depends on; itemseq within an object name fixes the order of repeated
        		// properties such as several network interfaces.
        		String query = "select computerid, objectname, propertyname, value from systeminformation order by computerid asc, objectname asc, itemseq asc, propertyname asc";
        		Statement stmt = jdbcConnection().createStatement();
        		// The statement is not kept in a field; init reaches it through _rs.getStatement()
        		// to close it.
        		_rs = stmt.executeQuery(query);
        		_logger.debug("Executing query to get assets: " + query);
        		if (_rs == null) {
        			_logger.error("Error: ResultSet is null");
        		}
        		isFirstAsset = true;
        	} catch (Exception e) {
        		// FIXME: Do something intelligent here.
        		throw new RuntimeException("Error while querying assets: " + e, e);
        	}
    		// Clears any carry-over row from an earlier pass so it does not leak into the new one.
    		savedResultSetRecord = null;
    	}
    	try {
    		String curComputerId = null;
    		// ArrayListMultimap keeps repeated keys as separate values in insertion order, which
    		// DictionaryAccessor turns into arrays.
    		Multimap<String, Object> assetPropsMap = ArrayListMultimap.create();
    		boolean foundNextComputer = false;
    		while (! foundNextComputer) {
    			// Replay the row that ended the previous call, so it is not lost. It is the first
    			// row of this call's computer, whose id it carries.
    			if (savedResultSetRecord != null) {
    				curComputerId = savedResultSetRecord.computerId;
    				// computerid is put once per asset, either here or at the first row below,
    				// never both, since curComputerId is already set after this replay.
    				assetPropsMap.put("computerid", curComputerId);
    				// A null value is dropped, but the row still marks the start of this computer.
    				if (savedResultSetRecord.value != null) {
        				assetPropsMap.put(savedResultSetRecord.key, savedResultSetRecord.value);
    				}
    				savedResultSetRecord = null;
    				isFirstAsset = false;
    			}
    			// Example: rows A/p, A/q, B/p. The first call reads A/p and A/q, stops at B/p,
    			// saves it and returns A. The second call replays B/p, finds no more rows and
    			// returns B. A third call finds no rows and no saved record, and returns null.
    			if (_rs.next()) {
    				isFirstAsset = false;
    				String computerId = _rs.getString("computerid");
    				// The equals comparison that detects the next computer needs a non-null id, so
    				// a null id aborts the pass with a discovery exception.
    				if (computerId == null) {
    					throw new MDSDiscoveryException("Found systeminformation record with no value for primary key 'computerid'");
    				}
    				if (curComputerId == null) {
    					curComputerId = computerId;
        				assetPropsMap.put("computerid", computerId);
    				}
    				// Example: objectname Mac_SystemInfoElement and propertyname ComputerName give
    				// Mac_SystemInfoElement-ComputerName, the key the Computer Name attribute
    				// reads.
    				String propKey = _rs.getString("objectname") + _COMPOUND_KEY_SEPARATOR + _rs.getString("propertyname");
    				String propValue = _rs.getString("value");
    				if (! computerId.equals(curComputerId)) {
    					// first record of the next computer; keep it for the next call
    					savedResultSetRecord = new ResultSetRecord();
    					savedResultSetRecord.computerId = computerId;
    					savedResultSetRecord.key = propKey;
    					savedResultSetRecord.value = propValue;
    					// The loop ends without adding this row to the current computer.
    					foundNextComputer = true;
    				} else {
    					if (propValue != null) {	
    						_logger.debug("For property '"+ propKey +"', read value '"+ propValue +"'");
    						assetPropsMap.put(propKey, propValue);
    					}
    				}
    			} else {
    				// True here only on the first call of a pass, when the query returned no rows
    				// at all.
    				if (isFirstAsset) {
    					throw new MDSDiscoveryException("Database is empty. Have you run a System Overview report in Remote Desktop?");
    				}
    				// End of data; the computer collected so far, if any, is still returned below.
    				break;
    			}
    		}
    		// curComputerId stays null only when the pass is exhausted with nothing saved, and
    		// then nextAsset returns null.
    		if (curComputerId != null) {
    			NSMutableDictionary<String, Object> args = new NSMutableDictionary<String, Object>();
    			// The multimap reaches each DictionaryAccessor through this dictionary.
    			args.setObjectForKey(assetPropsMap,DictionaryAccessor.COMPUTER_VALUES_MULTIMAP);
    			AccessedValuesStore resultsStore = new AccessedValuesStore();
    			// Applies every attribute to the same store; the two derived accessors read values
    			// that other attributes have put there.
    			resultsStore.addValuesAccessedByDiscoveryAttributes(availableAttributes(), args);
    			_logger.debug("Found asset: "+ resultsStore.valueForTag(syncIdAttribute.attributeTag()));
    			
    			asset = new AssetDescriptor();
    			// The mapper built at the start of the pass decides how the store's values land on
    			// the descriptor.
    			_attributeMapper.populateAssetDescriptorWithAccessedValues(asset, resultsStore);
    			
    		}
    	} catch(MDSDiscoveryException de) {
    		// Discovery exceptions are rethrown unchanged so callers see their messages; anything
    		// else is logged and wrapped in a RuntimeException.
    		throw de;
    	} catch(Exception e) {
    		_logger.error("Error while getting next asset: " + e, e);
    		// FIXME: Do something intelligent here.
    		throw new RuntimeException("Error while getting next asset: " + e, e);
    	}
    	return asset;
    }
    
    
}
