/*
 * Discovers hardware assets from a SQL Server configuration-management database over JDBC. One
 * main query joins the system view with its memory, processor, operating-system, BIOS and C: disk
 * views, and nextAsset walks that query one row per call. The attribute list drives the query: its
 * result-set accessors supply the select columns, and the derived accessors run extra queries for
 * each resource (network adaptors, software, printers) keyed by the resource ID already placed in
 * that row's AccessedValuesStore. Calling init drops any open cursor, so the next nextAsset runs
 * the query again. Two schema probes run lazily, and their answers are cached per engine.
 */
package com.bravelin.whd.discovery.sccm;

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
import com.bravelin.whd.discovery.DiscoveryValueType;
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.bravelin.whd.discovery.util.AttributeMapper;
import com.bravelin.whd.discovery.util.ByteCountAttributeAccessor;
import com.bravelin.whd.discovery.util.FixedAttributeAccessor;
import com.bravelin.whd.discovery.util.ResultSetQueriedAttributeAccessor;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class SCCMDiscoveryEngine extends JdbcDiscoveryEngine {
	private static Logger _logger = LoggerUtils.getLogger(SCCMDiscoveryEngine.class);
	
	/**
	 * Runs super.init first, then closes the statement behind any cursor left from an earlier run.
	 * Setting _rs to null makes the next nextAsset rerun the main query and build a new
	 * AttributeMapper. A failed close is only logged, so the reset still happens.
	 */
	@Override
	public void init(DiscoveryConnection connection) {
		super.init(connection);				
		if (_rs != null) {
			try {
				_rs.getStatement().close();
			} catch (Exception e) {
				_logger.error("Error closing previous asset query: " + e, e);
			}
		}
		_rs = null;
	}	

	/**
	 * Per-tech settings whose only changes are a narrowed subscriberProperties type and an empty
	 * native tool button list for both assets and IP addresses.
	 */
	public static class SCCMTechProperties extends PerTechProperties {
		public SCCMTechProperties(Tech aTech, SCCMSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
			super(aTech, subscriberProps, descriptor);
		}
		public SCCMSubscriberProperties subscriberProperties() {
			return (SCCMSubscriberProperties)super.subscriberProperties();
		}
		@Override
		public NSArray<NativeToolButton> nativeToolButtonsForAsset(Asset asset) {
			return NSArray.EmptyArray;
		}
		@Override
		public NSArray<NativeToolButton> nativeToolButtonsForIpAddress(String ipAddress) {
			return NSArray.EmptyArray;
		}
	}
		
	/**
	 * Adds nothing to the superclass beyond logging the preference's argument dictionary when it
	 * is created.
	 */
	public static class SCCMSubscriberProperties extends PerSubscriberProperties {
		public SCCMSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
			super(aPluginPreference, descriptor);
			_logger.info("Creating new SCCMSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
		}
	}
	
	@Override
	public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
		return new SCCMSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
	}

	/**
	 * Casts the subscriber properties back to SCCMSubscriberProperties, so callers must pass the
	 * object built by perSubscriberProperties; any other subclass fails with ClassCastException.
	 */
	@Override
	public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties) {
		return new SCCMTechProperties(aTech, (SCCMSubscriberProperties)perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
	}

	@Override
	public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
		super.initSubscriberPluginPreference(aPluginPreference);
	}

	@Override
	public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, PerSubscriberProperties subscriberProperties) {
		super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference,aTech,subscriberProperties);
	}
	
	/**
	 * 1433 is SQL Server's usual TCP port. It is returned as a boxed Integer to fit the Number
	 * return type.
	 */
	@Override
	public Number defaultPort() {
		return new Integer(1433);
	}

	@Override
	public String jdbcDriverClassName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
	
	@Override
	public void initDiscoveryConnection(DiscoveryConnection connection) {
		super.initDiscoveryConnection(connection);
	}

	/**
	 * Checks database name, user name and password in that order and throws on the first empty
	 * one, so the message names a single missing field. The database name is checked here but not
	 * put into the properties, because jdbcUrl carries it.
	 */
	@Override
	public Properties jdbcProperties() throws MDSDiscoveryException {
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName()))
			throw new MDSDiscoveryException("Database name is required.");
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName()))
			throw new MDSDiscoveryException("Username is required.");
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().passwordDES()))
			throw new MDSDiscoveryException("Password is required.");
		
		Properties props = new Properties();
		props.put("user", discoveryConnection().userName());
		props.put("password", discoveryConnection().passwordDES());
		return props;
	}

	@Override
	public String jdbcUrl() {
		return "jdbc:sqlserver://" + discoveryConnection().host() + ":" + discoveryConnection().port()
				+ ";Databasename=" + discoveryConnection().databaseName() 
				+ ";SelectMethod=direct;logging=true";
	}

	/**
	 * Left joins keep systems that lack inventory rows, and their joined columns come back null.
	 * The processor filter keeps either the CPU0 row or no processor row, so a multi-CPU machine
	 * still gives one row. The decommissioned0 test is added only when the caller says the column
	 * exists, because naming a missing column would make the whole query fail. A system passes the
	 * obsolete/client test when either column is null, or else only when obsolete0 is 0 and
	 * client0 is 1. getAssetCount and nextAsset both use this clause, so the count and the rows
	 * walked follow the same rules.
	 */
	private String queryFromClause(boolean includeDecommissionedCheck) {
		return "FROM v_R_System SYS"
		+ " LEFT JOIN v_GS_X86_PC_MEMORY MEM"
		+ " ON SYS.ResourceID = MEM.ResourceID"
		+ " LEFT JOIN v_GS_COMPUTER_SYSTEM CSYS"
		+ " ON SYS.ResourceID = CSYS.ResourceID"
		+ " LEFT JOIN v_GS_PROCESSOR Processor"
		+ " on Processor.ResourceID = SYS.ResourceID"
		+ " LEFT JOIN v_GS_OPERATING_SYSTEM OPSYS"
		+ " on SYS.ResourceID = OPSYS.ResourceID"
		+ " LEFT JOIN v_GS_PC_BIOS BIOS" // For serial number
		+ " on SYS.ResourceID = BIOS.ResourceID"
		+ " LEFT JOIN v_GS_LOGICAL_DISK LD" // For drive C data
		+ " on SYS.ResourceID = LD.ResourceID AND LD.DriveType0 = 3 AND LD.DeviceID0 = 'C:'"
		+ " WHERE (Processor.DeviceID0 is null or Processor.DeviceID0 = 'CPU0')"
		// There is often more than one processor, but we only need one lookup record.
		+ (includeDecommissionedCheck ? " AND (SYS.decommissioned0 is null or SYS.decommissioned0 = 0)" : "")
		+ " AND ((SYS.obsolete0 is null or SYS.client0 is null) or (SYS.obsolete0 = 0 AND SYS.client0 = 1))"
		+ " AND ((LD.DriveType0 is null or LD.DeviceID0 is null) or (LD.DriveType0 = 3 AND LD.DeviceID0 = 'C:'))"
		;
	}
	
	/**
	 * Cached select list, built once per engine instance from availableAttributes.
	 */
	private String _querySelectClause;
	
	/**
	 * The static helper turns the attribute list into the select clause. The result is cached on
	 * first use, so changing the attribute list afterwards has no effect on the query.
	 */
	private String querySelectClause() {
		if (_querySelectClause == null)
			_querySelectClause = ResultSetQueriedAttributeAccessor.queryClauseForResultSetQueriedAttributeAccessorsInDiscoveryAttributes(availableAttributes());
		return _querySelectClause;
	}
			
	/**
	 * Set inside the availableAttributes initializer to the Resource ID attribute. The software
	 * and printer accessors read this field when they run, so availableAttributes must have been
	 * called before any row is processed.
	 */
	private DiscoveryAttribute syncIdAttribute;
	private NSArray<DiscoveryAttribute> availableAttributes;
	
	@Override
	public NSArray<DiscoveryAttribute> availableAttributes() {
		if (availableAttributes == null) {
			// Java evaluates array initializer elements left to right, so syncIdAttribute is
			// already assigned when the IP and MAC accessors are constructed with it.
			// softwareAccessor and printersAccessor are instance fields, initialized at
			// construction, so they are non-null here. Tags run from 1 to 27, and each value is
			// stored under its attribute's tag.
			availableAttributes = new NSArray<DiscoveryAttribute>(new DiscoveryAttribute[] {
				syncIdAttribute = DiscoveryAttribute.assetNumberCandidate(1, "Resource ID", new int[] { 1 }, new int[] { 1 }, new ResultSetQueriedAttributeAccessor("SYS.ResourceID")),
				// Do we need NetBios Name and Resource ID?
				DiscoveryAttribute.assetNumberCandidate(2, "Name", 8, new ResultSetQueriedAttributeAccessor("SYS.Name0")),
				new DiscoveryAttribute(3, "NetBIOS Name", new ResultSetQueriedAttributeAccessor("SYS.Netbios_Name0")),
				new DiscoveryAttribute(4, "Operating System", new ResultSetQueriedAttributeAccessor("SYS.Operating_System_Name_and0")),
				new DiscoveryAttribute(5, "OS Name", new ResultSetQueriedAttributeAccessor("OPSYS.Caption0")),
				new DiscoveryAttribute(6, "OS Version", new ResultSetQueriedAttributeAccessor("OPSYS.Version0")),
				new DiscoveryAttribute(7, "OS Service Pack", new ResultSetQueriedAttributeAccessor("OPSYS.CSDVersion0")),
				new DiscoveryAttribute(8, "User Name", 21, new ResultSetQueriedAttributeAccessor("SYS.User_Name0")),
				new DiscoveryAttribute(9, "User Domain", new ResultSetQueriedAttributeAccessor("SYS.User_Domain0")),
				new DiscoveryAttribute(10, "Domain or Workgroup", new ResultSetQueriedAttributeAccessor("SYS.Resource_Domain_OR_Workgr0")),
				new DiscoveryAttribute(11, "Creation Date", DiscoveryValueType.DATE, 0, new ResultSetQueriedAttributeAccessor("SYS.Creation_Date0")),
				new DiscoveryAttribute(12, "Total Memory", new ResultSetQueriedAttributeAccessor("MEM.TotalPhysicalMemory0", new ByteCountAttributeAccessor(1024.0f))),
				new DiscoveryAttribute(13, "IP Address", 10, new IPAddressAttributeAccessor(syncIdAttribute)),
				// Must follow IP Address, whose accessor stores the network adaptor used here
				DiscoveryAttribute.assetNumberCandidate(14, "MAC Address", 11, new MACAddressAttributeAccessor(syncIdAttribute)),
				new DiscoveryAttribute(15, "Processor Manufacturer", new ResultSetQueriedAttributeAccessor("Processor.Manufacturer0")),
				new DiscoveryAttribute(16, "Processor Name", new ResultSetQueriedAttributeAccessor("Processor.Name0")),
				new DiscoveryAttribute(17, "Processor Speed", new ResultSetQueriedAttributeAccessor("Processor.MaxClockSpeed0")),
				new DiscoveryAttribute(18, "Processor Count", new ResultSetQueriedAttributeAccessor("CSYS.NumberOfProcessors0")),
				new DiscoveryAttribute(19, "Manufacturer", new int[] { 4, 5 }, new ResultSetQueriedAttributeAccessor("CSYS.Manufacturer0")),
				new DiscoveryAttribute(20, "Model", 3, new ResultSetQueriedAttributeAccessor("CSYS.Model0")),
				new DiscoveryAttribute(21, "System Type", new ResultSetQueriedAttributeAccessor("CSYS.SystemType0")),
				new DiscoveryAttribute(22, "System Status", new ResultSetQueriedAttributeAccessor("CSYS.Status0")),
				new DiscoveryAttribute(23, "Installed Software", 20, softwareAccessor),
				new DiscoveryAttribute(24, "Printers (must be enabled in sms_def.mof)", 19, printersAccessor),
				// Every discovered asset is given the asset type "Hardware".
				new DiscoveryAttribute(25, "Asset Type", 6, new FixedAttributeAccessor("Hardware")),
				DiscoveryAttribute.assetNumberCandidate(26, "Serial Number", 9, new ResultSetQueriedAttributeAccessor("BIOS.SerialNumber0")),
				// Only the C: drive is queried.
				new DiscoveryAttribute(27, "Free Disk Space (C:)", new ResultSetQueriedAttributeAccessor("LD.FreeSpace0", new ByteCountAttributeAccessor(1048576.0f))),
			});
		}
		return availableAttributes;
	}
	
	/**
	 * Open cursor of the main asset query, shared across nextAsset calls. Null means the query has
	 * not run since construction or the last init. The mapper is rebuilt each time the query is
	 * opened.
	 */
	private ResultSet _rs = null;
	private AttributeMapper _attributeMapper = null;
	
	/**
	 * One adaptor row, holding its first IP address, its MAC address and a heuristic score that
	 * starts at 0. It is an inner class, so each instance belongs to an engine instance.
	 */
	public class NetworkAdaptorWeighting {
		public String ipAddress = null;
		public String macAddress = null;
		public int weight = 0;
	}

	private String firstElement(String commaDelimitedList) {
		String elt = commaDelimitedList;
		if (commaDelimitedList != null) {
			int commaIdx = commaDelimitedList.indexOf(',');
			if (commaIdx != -1)
				elt = commaDelimitedList.substring(0, commaIdx);
			elt = elt.trim();
		}
		return elt;
	}
	
	private NetworkAdaptorWeighting networkAdaptorForResurceId(Object resourceId) {
		NetworkAdaptorWeighting networkAdaptor = null;
		final String IP_ADDRESS_LABEL = "IP Address";
		final String MAC_ADDRESS_LABEL = "MAC Address";
		NSMutableArray<NetworkAdaptorWeighting> networkAdaptors = new NSMutableArray<NetworkAdaptorWeighting>();
		try {
			String query = "select IPAddress0 \"" + IP_ADDRESS_LABEL + "\", MACAddress0 \"" + MAC_ADDRESS_LABEL + "\"" +
				" from v_GS_NETWORK_ADAPTER_CONFIGUR" +
				" where ResourceID = " + resourceId + " and IPAddress0 is not null";
			
			Statement stmt = jdbcConnection().createStatement();
			ResultSet resultSet = stmt.executeQuery(query);
			if (resultSet == null)
				_logger.error("Error: ResultSet is null");
			else {
				try {
					while (resultSet.next()) {
						NetworkAdaptorWeighting adaptor = new NetworkAdaptorWeighting();
						adaptor.ipAddress = firstElement(resultSet.getString(IP_ADDRESS_LABEL));
						adaptor.macAddress = resultSet.getString(MAC_ADDRESS_LABEL);
						networkAdaptors.addObject(adaptor);
					}
				} finally {
					if (resultSet != null)
						resultSet.close();
					stmt.close();
				}
			}
		} catch (Exception e) {
			// Any JDBC failure becomes a RuntimeException carrying the resource ID, which ends
			// processing of the current row.
			throw new RuntimeException("Error while querying network adaptors for asset with ResourceID " + resourceId  + ": " + e, e);
		}
		if (networkAdaptors.count() == 1)
			networkAdaptor = networkAdaptors.objectAtIndex(0);
		else if (networkAdaptors.count() > 1) {
			// Heuristic: Try to discover the 'best' address
			for (NetworkAdaptorWeighting anAdaptor : networkAdaptors) {
				if (anAdaptor.ipAddress != null) {
					anAdaptor.weight++;
					if (!"0.0.0.0".equals(anAdaptor.ipAddress)) {
						anAdaptor.weight++;
						if (!"127.0.0.1".equals(anAdaptor.ipAddress)) {
							anAdaptor.weight++;
							// De-weight local gateway addresses
							if (!anAdaptor.ipAddress.endsWith(".1"))
									anAdaptor.weight++;
						}
					}
				}
			}
			// Sorts the mutable array in place on the public "weight" field, in descending order.
			EOSortOrdering.sortArrayUsingKeyOrderArray(networkAdaptors, 
					new NSArray<EOSortOrdering>(new EOSortOrdering("weight", EOSortOrdering.CompareDescending)));
			networkAdaptor = networkAdaptors.objectAtIndex(0);
		}	
		return networkAdaptor;
	}
	
	/**
	 * Store slot that carries the chosen adaptor object from the IP accessor to the MAC accessor
	 * within one row's store. It lies outside the attribute tags 1 to 27, so it does not overwrite
	 * an attribute value.
	 */
	private final int NETWORK_ADAPTOR_TAG = 9999;
	
	public class IPAddressAttributeAccessor implements DiscoveryAttributeAccessor {
		
		private DiscoveryAttribute syncAttribute;
		
		/**
		 * The sync attribute's tag is used to read the resource ID that the main query already
		 * placed in the store.
		 */
		public IPAddressAttributeAccessor(DiscoveryAttribute syncAttribute) {
			this.syncAttribute = syncAttribute;
		}
		
		/**
		 * When no adaptor is found, nothing is stored, so both the IP and the MAC values stay
		 * unset for that asset.
		 */
		@Override
		public void addToStore (
			DiscoveryAttribute attribute,
			AccessedValuesStore store,
			NSDictionary<String,Object> args) {		
			NetworkAdaptorWeighting networkAdaptor = networkAdaptorForResurceId(store.valueForTag(syncAttribute.attributeTag()));
			if (networkAdaptor != null) {
				store.setValueForTag(networkAdaptor.ipAddress, attribute.attributeTag());
				store.setValueForTag(networkAdaptor, NETWORK_ADAPTOR_TAG);
			}
		}
		
		public boolean isDerivedAttribute() { return true; }	
	}
	
	public class MACAddressAttributeAccessor implements DiscoveryAttributeAccessor {
		
		/**
		 * The argument is ignored. This accessor reads only the adaptor that the IP accessor saved
		 * under NETWORK_ADAPTOR_TAG.
		 */
		public MACAddressAttributeAccessor(DiscoveryAttribute syncAttribute) {
		}
		
		@Override
		public void addToStore (
			DiscoveryAttribute attribute,
			AccessedValuesStore store,
			NSDictionary<String,Object> args) {		
			// The IP address attribute should have looked up and saved the network adaptor
			NetworkAdaptorWeighting networkAdaptor = (NetworkAdaptorWeighting)store.valueForTag(NETWORK_ADAPTOR_TAG);
			if (networkAdaptor != null)
				store.setValueForTag(networkAdaptor.macAddress, attribute.attributeTag());
		}
		
		public boolean isDerivedAttribute() { return true; }
	}
	
	// Emulates a left-outer join
	public class FirstMatchingRowAttributeAccessor implements DiscoveryAttributeAccessor {
		private String tableName;
		private String columnName;
		private String pkColumnName;
		private DiscoveryAttribute syncAttribute;
		
		public FirstMatchingRowAttributeAccessor(String tableName, String columnName, String pkColumnName, DiscoveryAttribute syncAttribute) {
			this.tableName = tableName;
			this.columnName = columnName;
			this.pkColumnName = pkColumnName;		
			this.syncAttribute = syncAttribute;
		}
		
		/**
		 * Runs a "select top 1" for the given column where the key column equals the resource ID,
		 * and stores the first value. With no matching row it stores null, which gives
		 * left-outer-join behaviour for a single value. Failures are rethrown as RuntimeException
		 * naming the attribute and the resource.
		 */
		@Override
		public void addToStore (
			DiscoveryAttribute attribute,
			AccessedValuesStore store,
			NSDictionary<String,Object> args) {
			String value = null;
			final String VALUE_LABEL = "Value";
			Object resourceId = store.valueForTag(syncAttribute.attributeTag());
			try {				
				String query = "select top 1 " + columnName + " \"" + VALUE_LABEL + "\"" +
				" from " + tableName + " where " +
				pkColumnName + " = " + resourceId;
								
				Statement stmt = jdbcConnection().createStatement();
				ResultSet resultSet = stmt.executeQuery(query);
				if (resultSet == null)
					_logger.error("Error: ResultSet is null");
				else {
					try {
						while (resultSet.next()) {
							value = resultSet.getString(VALUE_LABEL);
							// Only need the first value
							break;
						}
					} finally {
						if (resultSet != null)
							resultSet.close();
						stmt.close();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("Error while querying first " + attribute.attributeName() 
						+ " for asset with ResourceID " + resourceId  + ": " + e, e);
			}
			store.setValueForTag(value, attribute.attributeTag());
		}
		
		public boolean isDerivedAttribute() { return true; }
	}
	
	/**
	 * Collects one entry per installed product for the resource, ordered by product name. Rows
	 * with an empty name are skipped. A non-empty version is appended in gray markup, so "Editor"
	 * with version "2.1" becomes "Editor [color=gray](2.1)[/color]". If the resource has no rows,
	 * an empty list is still stored.
	 */
	private DiscoveryAttributeAccessor softwareAccessor = new DiscoveryAttributeAccessor() {
		@Override
		public void addToStore (
			DiscoveryAttribute attribute,
			AccessedValuesStore store,
			NSDictionary<String,Object> args) {
			NSMutableArray<String> softwareNames = new NSMutableArray<String>();
			final String SOFTWARE_NAME_LABEL = "Software Name";
			final String SOFTWARE_VERSION_LABEL = "Software Version";
			try {			
				String query = "select s.ProductName \"" + SOFTWARE_NAME_LABEL + "\", s.ProductVersion \"" + SOFTWARE_VERSION_LABEL + "\"" +
					" from v_GS_SoftwareProduct s" +
					" where s.ResourceID = " + store.valueForTag(syncIdAttribute.attributeTag()) +
					" order by s.ProductName asc"; 
								
				Statement stmt = jdbcConnection().createStatement();
				ResultSet resultSet = stmt.executeQuery(query);
				if (resultSet == null)
					_logger.error("Error: ResultSet is null");
				else {
					try {
						while (resultSet.next()) {
							String softwareName = resultSet.getString(SOFTWARE_NAME_LABEL);
							if (!MDSUtils.isEmptyOrNullString(softwareName)) {
								String version = resultSet.getString(SOFTWARE_VERSION_LABEL);
								if (!MDSUtils.isEmptyOrNullString(version))
									softwareName = softwareName + " [color=gray](" + version + ")[/color]";
								softwareNames.addObject(softwareName);
							}
						}
					} finally {
						if (resultSet != null)
							resultSet.close();
						stmt.close();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("Error while querying software for asset with ResourceID " 
						+ store.valueForTag(syncIdAttribute.attributeTag())  + ": " + e, e);
			}
			store.setValueForTag(softwareNames, attribute.attributeTag());
		}

		public boolean isDerivedAttribute() { return true; }
	};
	
	/**
	 * Null means not probed yet. The synchronized block makes the probe run once per engine, even
	 * with concurrent callers. The flag is set to false before probing, so a failed probe is
	 * logged, left as false and never retried. The probe reads column names from a one-row select
	 * and compares them case-insensitively.
	 */
	private Boolean isDatabaseConfiguredForDecommissioning = null;
	/**
	 * @return true if the database has the column 'decommissioned0' in v_R_System.
	 */
	private boolean isDatabaseConfiguredForDecommissioning() {
		synchronized (this) {
			if (isDatabaseConfiguredForDecommissioning == null) {
				isDatabaseConfiguredForDecommissioning = false;
				try {
					Statement stmt = jdbcConnection().createStatement();
					ResultSet rs = stmt.executeQuery("select top 1 * from v_R_System"); 
					ResultSetMetaData rsmd = rs.getMetaData();
					int colCount = rsmd.getColumnCount();
					final String colName = "decommissioned0";
					for (int colNum = 1; colNum <= colCount; colNum++) {
						if (colName.equalsIgnoreCase(rsmd.getColumnName(colNum))) {
							isDatabaseConfiguredForDecommissioning = true;
							break;
						}
					}
					stmt.close();
				} catch (Exception e) {
					_logger.error("Error occurred while checking whether database supports decommissioned0 column in v_R_System table: " + e, e);
				}
			}
		}
		return isDatabaseConfiguredForDecommissioning;
	}
	
	/**
	 * Same caching scheme as the decommissioning flag, but it asks DatabaseMetaData for a view
	 * named v_GS_PRINTER_DEVICE. Any returned row counts as present.
	 */
	private Boolean isDatabaseConfiguredForPrinterData = null;
	/**
	 * @return true if the database has the v_GS_PRINTER_DEVICE view defined.
	 */
	private boolean isDatabaseConfiguredForPrinterData() {
		synchronized (this) {
			if (isDatabaseConfiguredForPrinterData == null) {
				isDatabaseConfiguredForPrinterData = false;
				try {
					DatabaseMetaData dbm = jdbcConnection().getMetaData();
					ResultSet rs = dbm.getTables(null, null, "v_GS_PRINTER_DEVICE", new String[] { "VIEW" });
					if (rs.next())
						isDatabaseConfiguredForPrinterData = true;
					rs.close();
				} catch (Exception e) {
					_logger.error("Error occurred while checking whether SCCM has been configured to detect printers: " + e, e);
				}
			}
		}
		return isDatabaseConfiguredForPrinterData;
	}
	
	// Requires that printers be enabled in the SCCM client MOF file
	private DiscoveryAttributeAccessor printersAccessor = new DiscoveryAttributeAccessor() {
		@Override
		public void addToStore (
			DiscoveryAttribute attribute,
			AccessedValuesStore store,
			NSDictionary<String,Object> args) {			
			NSMutableArray<String> printers = new NSMutableArray<String>();
			if (isDatabaseConfiguredForPrinterData()) {
				final String PRINTER_NAME_LABEL = "Printer Name";
				final String PRINTER_DRIVER_LABEL = "Printer Driver";
				try {			
					String query = 
						"select distinct PRT.Name0 \"" + PRINTER_NAME_LABEL + "\", PRT.DriverName0 \"" + PRINTER_DRIVER_LABEL + "\", PRT.DeviceID0, PRT.PortName0" +
						" from v_GS_PRINTER_DEVICE PRT" +
						" where PRT.ResourceID = " + store.valueForTag(syncIdAttribute.attributeTag()) +
						" and (PRT.PortName0 like 'ip%' or PRT.PortName0 like 'com%' or PRT.PortName0 like 'lpt%' or PRT.PortName0 like 'usb%')" +
						" order by PRT.Name0 asc"; 
					
					Statement stmt = jdbcConnection().createStatement();
					ResultSet resultSet = stmt.executeQuery(query);
					if (resultSet == null)
						_logger.error("Error: ResultSet is null");
					else {
						try {
							while (resultSet.next()) {
								String printerName = resultSet.getString(PRINTER_NAME_LABEL);
								String driverName = resultSet.getString(PRINTER_DRIVER_LABEL);
								printers.addObject(printerName + " [color=gray](" + driverName + ")[/color]");
							}
						} finally {
							if (resultSet != null)
								resultSet.close();
							stmt.close();
						}
					}
				} catch (Exception e) {
					throw new RuntimeException("Error while querying printers for asset with ResourceID " 
							+ store.valueForTag(syncIdAttribute.attributeTag())  + ": " + e, e);
				}
				store.setValueForTag(printers, attribute.attributeTag());
			}
		}

		public boolean isDerivedAttribute() { return true; }
	};
	
	/**
	 * Uses the same FROM and WHERE clause, and the same decommissioning flag, as nextAsset, so the
	 * count matches the rows nextAsset will walk unless the data changes in between. It returns 0
	 * only if the driver gives no result set. Failures are rethrown as RuntimeException.
	 */
	public int getAssetCount() {
		final String COUNT_LABEL = "COUNT";
		int count = 0;
		try {
			String query = "select count(*) \"" + COUNT_LABEL + "\" " + queryFromClause(isDatabaseConfiguredForDecommissioning());
			_logger.debug("SCCMDiscoveryEngine.getAssetCount(): Executing query: " + query);
			Statement stmt = jdbcConnection().createStatement();
			ResultSet rs = stmt.executeQuery(query);
			if (rs == null)
				_logger.error("Error: ResultSet is null");
			else {
				rs.next();
				count = rs.getInt(COUNT_LABEL);
			}
			stmt.close();
		} catch (Exception e) {
			throw new RuntimeException("Error while querying assets: " + e, e);
		}
		return count;
	}
	
	/**
	 * Resource ID of the previous row, used only to warn about repeats. The main query has no
	 * ORDER BY, so only back-to-back duplicates are caught.
	 */
	private String lastResourceId = null;
	
	/**
	 * The first call after construction or init opens the main query and builds a new mapper. Each
	 * call moves forward one row, fills a new store through every attribute accessor with the
	 * cursor passed under "resultSet", and maps the values onto a new AssetDescriptor. After the
	 * last row it returns null, and it keeps doing so until init resets the cursor. Derived
	 * accessors run their own statements on the same connection while this cursor is open.
	 */
	public AssetDescriptor nextAsset() {
		AssetDescriptor asset = null;
		if (_rs == null) {
			try {
				_attributeMapper = new AttributeMapper(this, discoveryConnection());
				Statement stmt = jdbcConnection().createStatement();
				String query = querySelectClause() + " " + queryFromClause(isDatabaseConfiguredForDecommissioning());
				_logger.debug("Executing query to get assets: " + query);
				_rs = stmt.executeQuery(query);
				if (_rs == null)
					_logger.error("Error: ResultSet is null");
				lastResourceId = null;
			} catch (Exception e) {
				throw new RuntimeException("Error while querying assets: " + e, e);
			}
		}
		try {
			if (_rs.next()) {
				NSMutableDictionary<String, Object> args = new NSMutableDictionary<String, Object>();
				args.setObjectForKey(_rs, "resultSet");
				AccessedValuesStore resultsStore = new AccessedValuesStore();
				resultsStore.addValuesAccessedByDiscoveryAttributes(availableAttributes(), args);
				
				// Requires the Resource ID accessor to have stored a non-null String. Anything
				// else fails here and is rethrown as a RuntimeException by the catch below.
				String resourceId = (String)resultsStore.valueForTag(syncIdAttribute.attributeTag());
				if (resourceId.equals(lastResourceId))
					_logger.warn("Resource " + resourceId + " returned more than one record.");
				lastResourceId = resourceId;
				
				_logger.debug("Found asset: " + resultsStore.valueForTag(syncIdAttribute.attributeTag()));
				asset = new AssetDescriptor();
				// The mapper is created with this engine and its connection. It copies the row's
				// accessed values into the descriptor.
				_attributeMapper.populateAssetDescriptorWithAccessedValues(asset, resultsStore);
			}

		} catch (Exception e) {
			throw new RuntimeException("Error while getting next asset: " + e, e);
		}
		return asset;
	}
}
