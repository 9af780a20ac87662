/*
 * Persistent discovery connection record holding connection settings, a plugin id that selects a
 * discovery plugin through DiscoveryRegistry, a sync schedule, removal and client policies, and
 * mappings between helpdesk asset attributes and discovery attributes. Plugin-specific arguments
 * live in the serialized "args" data attribute and are exposed as a cached dictionary that is
 * rebuilt with the plugin descriptor's class loader. Custom field selections live the same way in
 * customFieldAttributes, with their own cached dictionary and data snapshot. awakeFromInsertion
 * and updateFromSnapshot drop the args cache, and validateForSave writes both cached dictionaries
 * back into their data attributes before a save. Many numeric accessors return a default for null
 * without storing it.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.whd.discovery.AssetHelpdeskAttributesFactory;
import com.bravelin.whd.discovery.CustomFieldAttributeSelection;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.DiscoveryRegistry.DiscoveryDescriptor;
import com.bravelin.whd.discovery.HelpdeskAttribute;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSValidation;

import org.apache.log4j.Logger;

/**
 * EO Subclass for "DiscoveryConnection" database table.
 */
public class DiscoveryConnection
	extends MDSGenericRecord
	implements PluginSelector
{
	/**
	 * Shared by every instance; several messages below go through error() even on normal paths.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(DiscoveryConnection.class);

	/**
	 * True from insertion until the first validateForSave, unless setIsNew overrides it.
	 */
	private boolean _isNew = false;
	
	@Override
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		_isNew = true;
		// A new record has no args data yet, so the cache is dropped and argsDict() rebuilds it
		// from the current args and descriptor.
		_argsDict = null;	// Ensure args dictionary gets reinitialized on next access.
	}
	
	@Override
	public void updateFromSnapshot(NSDictionary snapshot)
	{
		super.updateFromSnapshot(snapshot);
		// Refreshed data may no longer match the cached dictionary; clearing it makes the next
		// argsDict() call deserialize the new args data.
		_argsDict = null;	// Ensure args dictionary gets regenerated from snapshot args data
	}
	
	/**
	 * Updates args data with current contents of args dictionary.
	 * @see com.bravelin.whd.MDSGenericRecord#validateForSave()
	 */
	@Override
	public void validateForSave() throws NSValidation.ValidationException
	{
		// Base validation runs first; if it throws, _isNew stays set and no dictionary is written
		// back.
		super.validateForSave();
		
		// From the first save attempt on, the record no longer counts as new.
		_isNew = false;
		
		// If custom field attributes were changed in the snapshot, update the customFieldAttributesDict to
		// reflect, otherwise... update the attributes data to reflect the customFieldAttributesDict.
		if (changesFromSnapshot(editingContext().committedSnapshotForObject(this)).objectForKey(CUSTOM_FIELD_ATTRIBUTES_KEY) != null)
		{
			// Reached when the raw data differs from the committed snapshot. The dictionary is
			// rebuilt from that raw data, so direct writes to the data win over edits made through
			// the cached dictionary.
			_logger.debug("Custom field attributes were changed in the database snaphsot; updating custom field attributes to reflect...");
			// Create new dictionary and fill with current ones..
			_customFieldAttributesDict = new NSMutableDictionary();
			// The stored bytes must deserialize to an NSDictionary, or the cast fails.
			NSDictionary dictFromDb = (NSDictionary) MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
			_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
		}
		else if (_customFieldAttributesDict != null)
		{
			_logger.debug("Updating customFieldAttributes to reflect customFieldAttributesDict...");
			// The whole cached dictionary is serialized back, so in-place edits to it get
			// persisted here.
			setCustomFieldAttributes(MDSDictionaryConverter.dataForSerializableObject(customFieldAttributesDict()));
			// Recording the written bytes as the snapshot keeps customFieldAttributesDict() from
			// treating them as an outside change and rebuilding.
			_customFieldAttributesSnapshot = customFieldAttributes();
		}

		// Plugin-specific values need the plugin's class loader to serialize, so without a
		// descriptor the args data is left as it is.
		if (descriptor() != null)
		{
			// Update serialized args from argsDict if necessary
			DictionaryDataAttributeUtils.updateDictionaryData(
					this, "args", "argsDict", _dataSnapshots, descriptor().classLoader);
		}
	}
	
	public boolean isNew() { return _isNew; }
	public void setIsNew(boolean value) { _isNew = value; }

	/**
	 * Fetches through the "Connections" fetch specification of the DiscoveryConnection entity,
	 * bound to the subscriber's id; subscriber must not be null.
	 */
	public static NSArray activeDiscoveryConnectionsForSubscriber(EOEditingContext ec, Subscriber subscriber)
	{
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriber.id(), "subscriberId");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "DiscoveryConnection", "Connections", bindings);
	}

// ---- Begin Property Accessors ----
// ----------------------------------

	// Integer
	public static String DAEMON_TIMEOUT_COUNTER_KEY = "daemonTimeoutCounter";

	/**
	 * Unset counters read as 0 without being stored.
	 */
	public Number daemonTimeoutCounter()
	{
		Number value = (Number) storedValueForKey(DAEMON_TIMEOUT_COUNTER_KEY);
		if (value == null)
		{
			value = new Integer(0);
		}
		return value;
	}
	
	public void setDaemonTimeoutCounter(Number value)
	{
		takeStoredValueForKey(value, DAEMON_TIMEOUT_COUNTER_KEY);
	}

	/**
	 * Plugin id for which _prevDescriptor was last looked up.
	 */
	private Number _prevPluginId;
	private DiscoveryDescriptor _prevDescriptor;
	/**
	 * Looks up the registry only when the plugin id differs from the cached one or no descriptor
	 * is cached. For example, id 5 then 5 again reuses the cache, and a change to 7 triggers a new
	 * lookup. A missing descriptor is looked up again on every call. On an exception the error is
	 * logged and null returned; the cached id is left alone, so the next call retries.
	 */
	public DiscoveryDescriptor descriptor()
	{
		try
		{
			// Update the descriptor if the plugin id has changed
			if (_prevDescriptor == null || _prevPluginId == null
				|| !_prevPluginId.equals(pluginId()))
			{
				if (pluginId() == null)
				{
					_prevDescriptor = null;
				}
				else
				{
					_prevDescriptor = (DiscoveryDescriptor) DiscoveryRegistry.getDefaultInstance().getDescriptor(pluginId());
				}
				// Stored even when it is null, so a cleared plugin id stays cached as null.
				_prevPluginId = pluginId();
			}
		}
		catch (Exception e)
		{
			_logger.error("Unable to obtain descriptor for plugin id " + pluginId() + ": " + e, e);
			_prevDescriptor = null;
		}
		return _prevDescriptor;
	}
	
	/**
	 * Returns null when no plugin id is set; otherwise takes the engine the registry gives for the
	 * id and calls init with this connection before returning it.
	 */
	public DiscoveryEngine createDiscoveryEngine()
	{
		DiscoveryEngine engine = null;
		if (pluginId() != null)
		{
			engine = (DiscoveryEngine) DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId(pluginId());
			engine.init(this);
		}
		return engine;
	}
	
	/**
	 * Values of connectionStatus; connectionStatus() reads an unset status as FAILURE.
	 */
	public static final Integer FAILURE = new Integer(0);
	public static final Integer SUCCESS = new Integer(1);
	
	// Timestamp, can be null
	public static String LAST_SYNC_DATE_KEY = "lastSyncDate";

	// Number, null is treated as DELETE
	public static String ON_REMOVAL_ACTION_KEY = "onRemovalAction";
	/**
	 * Stored codes are DELETE 0, NO_ACTION 1 and SET_STATUS 2, so the numeric order differs from
	 * the declaration order.
	 */
	public static final Integer DELETE = new Integer(0);
	public static final Integer SET_STATUS = new Integer(2);
	public static final Integer NO_ACTION = new Integer(1);
	public Number onRemovalAction()
	{
		// A null stored value reads as DELETE.
		return (Number) storedValueForKey(ON_REMOVAL_ACTION_KEY) == null ? DELETE : (Number) storedValueForKey(ON_REMOVAL_ACTION_KEY);
	}
	
	public void setOnRemovalAction(Number value)
	{
		takeStoredValueForKey(value, ON_REMOVAL_ACTION_KEY);
	}
	
	/**
	 * Any value other than NO_ACTION or SET_STATUS, including unknown numbers, is shown as "Delete
	 * Asset". For example, 2 with no status set gives "Set Status to Nothing".
	 */
	public String onRemovalActionString()
	{
		Number onRemovalAction = onRemovalAction(); 
		String str;
		if (DiscoveryConnection.NO_ACTION.equals(onRemovalAction))
		{
			str = "No Action";
		}
		else if (DiscoveryConnection.SET_STATUS.equals(onRemovalAction))
		{
			str = "Set Status to " + (onRemovalAssetStatus() == null ? "Nothing" : onRemovalAssetStatus().name());
		}
		else
		{
			str = "Delete Asset";
		}
		return str;
	}
	
	// Relationship to an Asset Status, only used when SET_STATUS is the onRemovalAction
	public static String ON_REMOVAL_ASSET_STATUS_KEY = "onRemovalAssetStatus";
	/**
	 * Only consulted when onRemovalAction() is SET_STATUS, as in onRemovalActionString().
	 */
	public AssetStatus onRemovalAssetStatus()
	{
		return (AssetStatus) storedValueForKey(ON_REMOVAL_ASSET_STATUS_KEY);
	}
	
	public void setOnRemovalAssetStatus(AssetStatus value)
	{
		takeStoredValueForKey(value, ON_REMOVAL_ASSET_STATUS_KEY);
	}
	
	/**
	 * @return NSArray of all assets synchronized with this discovery connection
	 */
	public NSArray<Asset> synchronizedAssets()
	{
		// Binds this record into the "AssetsForDiscoveryConnection" fetch specification, so the
		// result comes from a database fetch rather than from the assets() relationship in memory.
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(this, "discoveryConnection");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Asset", "AssetsForDiscoveryConnection", bindings);
	}
	
	/**
	 * Codes for clientRelationshipsAction; ADD_CLIENTS is 0 and also stands in for null.
	 */
	public static final Integer REPLACE_CLIENTS = new Integer(1);
	public static final Integer ADD_CLIENTS = new Integer(0);
	public static final Integer IGNORE_CLIENTS = new Integer(2);

	public static String CLIENT_RELATIONSHIPS_ACTION_KEY = "clientRelationshipsAction";
	public String clientRelationshipsActionString()
	{
		// Unknown or unset values fall through to "Add clients".
		String str = "Add clients";
		Number clientRelationshipsAction = clientRelationshipsAction(); 
		if (DiscoveryConnection.IGNORE_CLIENTS.equals(clientRelationshipsAction))
		{
			str = "Ignore clients";
		}
		else if (DiscoveryConnection.REPLACE_CLIENTS.equals(clientRelationshipsAction))
		{
			str = "Replace clients";
		}
		return str;
	}
	
	// Number, null is treated as ADD_CLIENTS
	public Number clientRelationshipsAction()
	{
		Number value = (Number) storedValueForKey(CLIENT_RELATIONSHIPS_ACTION_KEY);
		if (value == null)
		{
			value = ADD_CLIENTS;
		}
		return value;
	}
	
	public void setClientRelationshipsAction(Number value)
	{
		takeStoredValueForKey(value, CLIENT_RELATIONSHIPS_ACTION_KEY);
	}
	
	


// ---- Begin Auto Sync Properties ----
// ------------------------------------

	// Integer flags
	public static String SYNC_DAYS_KEY = "syncDaysFlags";
	
	/**
	 * Zero or null means no sync days are selected; isAutoSyncEnabled treats that as disabled.
	 */
	public Number syncDaysFlags()
	{
		return (Number) storedValueForKey(SYNC_DAYS_KEY);
	}
	
	public void setSyncDaysFlags(Number value)
	{
		takeStoredValueForKey(value, SYNC_DAYS_KEY);
	}
	
	// Interval Trigger
	public static final String SYNC_USES_INTERVAL_KEY = "syncUsesInterval";
	
	/**
	 * Exactly 1 selects interval scheduling; any other value, including the default 0, selects the
	 * day and minute-of-day schedule.
	 */
	public Number syncUsesInterval()
	{
		Number value = (Number) storedValueForKey(SYNC_USES_INTERVAL_KEY);
		if (value == null) value = new Integer(0);	// Default when not set
		return value;
	}
	
	public void setSyncUsesInterval(Number value)
	{
		takeStoredValueForKey(value, SYNC_USES_INTERVAL_KEY);
	}
	
	// Interval Trigger
	public static final String SYNC_INTERVAL_KEY = "syncInterval";
	
	public Number syncInterval()
	{
		Number value = (Number) storedValueForKey(SYNC_INTERVAL_KEY);
		// The value goes unchanged to ScheduleCalculator.isTriggerDue, so the unit of this default
		// is set there.
		if (value == null) value = new Integer(60);	// Default when not set
		return value;
	}
	
	public void setSyncInterval(Number value)
	{
		takeStoredValueForKey(value, SYNC_INTERVAL_KEY);
	}

    public static String SYNC_MINUTE_OF_DAY_KEY = "syncMinuteOfDay";

    public Number syncMinuteOfDay()
    {
        return (Number) storedValueForKey(SYNC_MINUTE_OF_DAY_KEY);
    }

    /**
     * Despite its name, this setter writes the same key that syncMinuteOfDay() reads.
     */
    public void setAutoSyncMinuteOfDay(Number value)
    {
        takeStoredValueForKey(value, SYNC_MINUTE_OF_DAY_KEY);
    }

    	

// ------------------------------------
// ---- End Auto Sync Properties ----


	
	
	
	public static String CONNECTION_STATUS_KEY = "connectionStatus";
	
	public Number connectionStatus()
	{
		Number value = (Number) storedValueForKey(CONNECTION_STATUS_KEY);
		// A connection never checked reads as FAILURE, so statusIcon() shows the red icon.
		if (value == null) value = FAILURE;
		return value;
	}
	
	public void setConnectionStatus(Number value)
	{
		takeStoredValueForKey(value, CONNECTION_STATUS_KEY);
	}
	
	public String statusIcon()
	{
		return SUCCESS.equals(connectionStatus()) ? "/helpdesk/status_green.gif" : "/helpdesk/status_red.gif";
	}
	
	public boolean isConnectionStatusSuccessful()
	{
		return SUCCESS.equals(connectionStatus());
	}
	
	/**
	 * Interval mode needs a positive interval; an unset interval reads as 60, so it counts as
	 * enabled. Day mode needs day flags that are neither null nor 0.
	 */
	public boolean isAutoSyncEnabled()
	{
		boolean isEnabled = false;
		// Integer.equals only matches Integer instances, so a stored Long 1 would select day mode
		// here.
		if (new Integer(1).equals(syncUsesInterval()))
		{
			if (syncInterval().intValue() > 0) isEnabled = true;
		}
		else
		{
			if (syncDaysFlags() != null && !new Integer(0).equals(syncDaysFlags())) isEnabled = true;
		}
		return isEnabled;
	}
	
	/**
	 * @return boolean value indicating whether this connection is due for discovery synchronization
	 */
	public boolean isDueForSync()
	{
		boolean isDue;
		// isAutoSyncEnabled is not checked here; callers decide whether a disabled connection may
		// still be due.
		if (new Integer(1).equals(syncUsesInterval()))
		{
			isDue = ScheduleCalculator.isTriggerDue(syncInterval(), lastSyncDate());
		}
		else
		{
			// Day schedules are evaluated in the subscriber's default business zone, so this needs
			// a subscriber, its preference and a default zone.
			isDue = ScheduleCalculator.isTriggerDue(syncDaysFlags(), syncMinuteOfDay(), lastSyncDate(), subscriber().preference().defaultBusinessZone().timeZoneObject());
		}
		return isDue; 
	}
	
	public void setLastSyncDate(NSTimestamp date)
	{
		takeStoredValueForKey(date, LAST_SYNC_DATE_KEY);
	}
	
	public NSTimestamp lastSyncDate()
	{
		return (NSTimestamp) storedValueForKey(LAST_SYNC_DATE_KEY);
	}
	
	/**
	 * @return Failure message if the connection settings could not be validated, otherwise null.
	 */
	public String validateConnectionAndReturnFailureMessage()
	{
		// Null means the engine accepted the settings. Only MDSDiscoveryException is turned into a
		// message; other exceptions reach the caller.
		String msg = null;
		try
		{
			DiscoveryEngine engine = createDiscoveryEngine();
			if (engine == null) msg = "No discovery plugin is selected for this connection.";
			else engine.validateConnectionSettings();
		}
		catch (MDSDiscoveryException e)
		{
			_logger.error("Error while validating discovery connection '" + name() + "' (pluginId = " + pluginId() + "): " + e, e);
			// The message shown to the user comes from MDSUtils rather than the raw exception
			// text.
			msg = MDSUtils.beautifiedMessageForThrowable(e);
		}
		return msg;
	}

	// Integer
	public static String INCLUDE_VIRTUAL_MACHINES_KEY = "includeVirtualMachines";

	public boolean includeVirtualMachinesBoolean()
	{
		// Only exactly Integer 1 counts as true; null and other values read as false.
		return new Integer(1).equals(includeVirtualMachines());
	}
	
	public Number includeVirtualMachines()
	{
		return (Number) storedValueForKey(INCLUDE_VIRTUAL_MACHINES_KEY);
	}
	
	public void setIncludeVirtualMachines(Number value)
	{
		takeStoredValueForKey(value, INCLUDE_VIRTUAL_MACHINES_KEY);
	}	

	// Integer
	public static String CLEAR_UNMAPPED_ATTRIBUTES_KEY = "clearUnmappedAttributes";

	public boolean clearUnmappedAttributesBoolean()
	{
		return new Integer(1).equals(clearUnmappedAttributes());
	}
	
	public Number clearUnmappedAttributes()
	{
		Number value = (Number) storedValueForKey(CLEAR_UNMAPPED_ATTRIBUTES_KEY);
		// Unset reads as 0, so clearUnmappedAttributesBoolean() is false by default.
		if (value == null) value = new Integer(0);	// Default when not set
		return value;
	}
	
	public void setClearUnmappedAttributes(Number value)
	{
		takeStoredValueForKey(value, CLEAR_UNMAPPED_ATTRIBUTES_KEY);
	}
	
	// Integer
	public static String IGNORE_BLANK_VALUES_KEY = "ignoreBlankValues";

	public boolean ignoreBlankValuesBoolean()
	{
		return new Integer(1).equals(ignoreBlankValues());
	}
	
	public Number ignoreBlankValues()
	{
		Number value = (Number) storedValueForKey(IGNORE_BLANK_VALUES_KEY);
		// Unset reads as 1, so ignoreBlankValuesBoolean() is true by default.
		if (value == null) value = new Integer(1);	// Default when not set
		return value;
	}
	
	public void setIgnoreBlankValues(Number value)
	{
		takeStoredValueForKey(value, IGNORE_BLANK_VALUES_KEY);
	}

	// Integer
	public static String DELETED_KEY = "deleted";

	public Number deleted()
	{
		// Unset reads as 0.
		Number value = (Number) storedValueForKey(DELETED_KEY);
		if (value == null)
		{
			value = new Integer(0);
		}
		return value;
	}
	
	public void setDeleted(Number value)
	{
		takeStoredValueForKey(value, DELETED_KEY);
	}
	
	/**
	 * Returns name() when it is not empty. Otherwise it returns the plugin name from the registry,
	 * a bracketed placeholder with the id when the registry has no descriptor, or "" when no
	 * plugin id is set. It queries the registry directly instead of going through the descriptor()
	 * cache.
	 */
	public String displayName()
	{
		String displayName = name();
		if (MDSUtils.isEmptyOrNullString(displayName))
		{
			displayName = "";
			if (pluginId() != null)
			{
				DiscoveryDescriptor descriptor = (DiscoveryDescriptor) DiscoveryRegistry.getDefaultInstance().getDescriptor(pluginId());
				if (descriptor != null)
				{
					displayName += descriptor.pluginName;
				}
				else
				{
					displayName += "[Missing Discovery Plugin ID = " + pluginId() + "]";
				}
			}
		}
		return displayName;
	}

	// String
	public static String NAME_KEY = "name";

	public String name()
	{
		return (String) storedValueForKey(NAME_KEY);
	}

	public void setName(String value)
	{
		takeStoredValueForKey(value, NAME_KEY);
	}

	public static final String ASSETS_KEY = "assets";

	// To-many relationship, optional
	public NSArray assets()
	{
		return (NSArray) storedValueForKey(ASSETS_KEY);
	}

	public void setAssets(NSMutableArray value)
	{
		takeStoredValueForKey(value, ASSETS_KEY);
	}

	public void addToAssets(Asset object)
	{
		// The relationship array is cast to mutable and changed in place; willChange comes first
		// so the editing context records the change before it happens.
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object)
	{
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}
	
	public static final String DISCOVERY_ATTRIBUTE_MAPPINGS_KEY = "discoveryAttributeMappings";
	
	public void setDiscoveryAttributeMappings(NSMutableArray<DiscoveryAttributeMapping> value)
	{
		takeStoredValueForKey(value, DISCOVERY_ATTRIBUTE_MAPPINGS_KEY);
	}
	
	public NSArray<DiscoveryAttributeMapping> discoveryAttributeMappings()
	{
		return (NSArray) storedValueForKey(DISCOVERY_ATTRIBUTE_MAPPINGS_KEY);
	}
	
	public void addToDiscoveryAttributeMappings(DiscoveryAttributeMapping value)
	{
		// Same in-place pattern as addToAssets; only this side of the relationship is updated
		// here.
		NSMutableArray array = (NSMutableArray) discoveryAttributeMappings();
		willChange();
		array.addObject(value);
	}
	
	public void removeFromDiscoveryAttributeMappings(DiscoveryAttributeMapping value)
	{
		NSMutableArray array = (NSMutableArray) discoveryAttributeMappings();
		willChange();
		array.removeObject(value);
	}
	
	/**
	 * One row of the attribute mapping view. It pairs a helpdesk attribute with its persistent
	 * mapping and the discovery attribute that the mapping's tag resolves to.
	 */
	public static class AttributeDescriptor
	{
		public DiscoveryAttributeMapping mapping;
		public HelpdeskAttribute whdAttribute;
		public DiscoveryAttribute discoveryAttribute;
		// Syntactic sugar to return whdAttribute.whdAttributeTag() directly
		public int whdAttributeTag;
		// Will be 0 if discoveryAttribute is nil
		public int discoveryAttributeTag;
	}

	/**
	 * @return a dictionary containing default DiscoveryAttribute objects keyed by WHDAttribute tags.
	 * The DiscoveryAttribute objects will contain the default WHDAttribute tags to which they're mapped
	 */
	public NSDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByDefaultWhdTag()
	{
		// Needs a plugin id, because the engine from createDiscoveryEngine() is used without a
		// null check. Attributes are processed in order, so a later attribute replaces an earlier
		// one for the same tag. Because WhdGeneratedAssetNumber is placed first, any engine
		// attribute that shares one of its default tags wins that tag.
		NSMutableDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByDefaultWhdTag = new NSMutableDictionary<Number, DiscoveryAttribute>();

		// A mutable clone is made so that inserting WhdGeneratedAssetNumber does not touch the
		// engine's own array.
		NSMutableArray<DiscoveryAttribute> discoveryAttributes = createDiscoveryEngine().availableAttributes().mutableClone();
		discoveryAttributes.insertObjectAtIndex(DiscoveryAttribute.WhdGeneratedAssetNumber, 0);
		for (DiscoveryAttribute anAttribute : discoveryAttributes)
		{
			int[] defaultTags = anAttribute.defaultWhdAttributeTags();
			for (int tag : defaultTags)
			{
				// A tag of 0 means "no default" and is never used as a key.
				if (tag != 0)
				{
					discoveryAttributesKeyedByDefaultWhdTag.setObjectForKey(anAttribute, new Integer(tag));
					_logger.error("Setting attribute " + anAttribute.attributeName() + " as default for whd attribute tag " + tag);
				}
			}
		}
		return discoveryAttributesKeyedByDefaultWhdTag;
	}
	
	/**
	 * Returns an array of attribute descriptors, one for each asset helpdesk attribute.
	 * Missing mappings are created with default values.
	 * @see AttributeDescriptor
	 * @see AssetHelpdeskAttributesFactory
	 * @see HelpdeskAttribute
	 * @see DiscoveryAttributeMapping
	 */
	public NSArray<AttributeDescriptor> attributeDescriptors()
	{
		// Needs a plugin id, for the same reason as discoveryAttributesKeyedByDefaultWhdTag. It
		// builds one descriptor per helpdesk attribute, in the factory's order, and resolves each
		// mapping's discovery tag against the engine's attributes plus WhdGeneratedAssetNumber.
		NSMutableArray<AttributeDescriptor> mappings = new NSMutableArray<AttributeDescriptor>();

		NSArray<HelpdeskAttribute> whdAttributes = AssetHelpdeskAttributesFactory.attributes();
		NSMutableArray<DiscoveryAttribute> discoveryAttributes = createDiscoveryEngine().availableAttributes().mutableClone();
		discoveryAttributes.insertObjectAtIndex(DiscoveryAttribute.WhdGeneratedAssetNumber, 0);
		
		// Filling in first creates and attaches any missing mappings and applies the hard-coded
		// tags, so the lookup below normally finds a mapping for every helpdesk attribute.
		NSArray<DiscoveryAttributeMapping> currentMappings = discoveryAttributeMappingsFilledIn(); 
		// Built from parallel arrays, so each mapping is keyed by its own whdAttributeTag value.
		NSMutableDictionary<Number, DiscoveryAttributeMapping> currentMappingsKeyedByWhdTag = new NSMutableDictionary<Number, DiscoveryAttributeMapping>(
				currentMappings, (NSArray<Number>) currentMappings.valueForKey("whdAttributeTag"));
		NSDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByDefaultWhdTag = discoveryAttributesKeyedByDefaultWhdTag();
		// Keyed by each discovery attribute's own tag, so a mapping's discoveryAttributeTag
		// resolves directly to the attribute object.
		NSMutableDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByWhdTag = new NSMutableDictionary<Number, DiscoveryAttribute>(
				discoveryAttributes, (NSArray<Number>) discoveryAttributes.valueForKey("attributeTag"));
		
		for (HelpdeskAttribute aWhdAttribute : whdAttributes)
		{
			DiscoveryAttributeMapping aMapping = currentMappingsKeyedByWhdTag.objectForKey(new Integer(aWhdAttribute.whdAttributeTag()));
			if (aMapping == null)
			{
				// Create a new mapping with default values
				aMapping = (DiscoveryAttributeMapping) EOUtilities.createAndInsertInstance(editingContext(), "DiscoveryAttributeMapping");
				aMapping.setDiscoveryConnection(this);
				aMapping.setWhdAttributeTag(new Integer(aWhdAttribute.whdAttributeTag()));
				DiscoveryAttribute defaultDiscoveryAttribute = discoveryAttributesKeyedByDefaultWhdTag.objectForKey(new Integer(aWhdAttribute.whdAttributeTag())); 
				if (defaultDiscoveryAttribute != null)
				{
					aMapping.setDiscoveryAttributeTag(new Integer(defaultDiscoveryAttribute.attributeTag()));
				}
				aMapping.setIsOverwritingSelectedBoolean(true);
				aMapping.setFixedValueType(DiscoveryAttributeMapping.FixedValueType.NONE);
			}
			AttributeDescriptor newDescriptor = new AttributeDescriptor();
			newDescriptor.mapping = aMapping;
			newDescriptor.whdAttribute = aWhdAttribute;
			// Null when the mapping has no tag or the engine no longer offers that tag;
			// discoveryAttributeTag then becomes 0.
			newDescriptor.discoveryAttribute = discoveryAttributesKeyedByWhdTag.objectForKey(aMapping.discoveryAttributeTag());
			newDescriptor.whdAttributeTag = newDescriptor.whdAttribute.whdAttributeTag();
			newDescriptor.discoveryAttributeTag = (newDescriptor.discoveryAttribute == null) ? 0 : newDescriptor.discoveryAttribute.attributeTag();
			mappings.addObject(newDescriptor);
		}
		return mappings;
	}
	
	/**
	 * Returns a DiscoveryAttributeMapping record for each AssetHelpdeskAttribute, creating and adding
	 * to this connection any mapping that does not exist yet.
	 * 
	 * New mappings get default attribute selections based on the default tags of the available
	 * discovery attributes; hard-coded tags are applied to every mapping.
	 *  
	 * @return NSArray of DiscoveryAttributeMapping objects for this discovery connection
	 */	
	public NSArray<DiscoveryAttributeMapping> discoveryAttributeMappingsFilledIn()
	{
		// The engine's attributes are used without WhdGeneratedAssetNumber here, so neither the
		// default nor the hard-coded lookups below can select it. Existing mappings keep their
		// order and position among helpdesk attributes, new ones are inserted into the editing
		// context, and hard-coded tags are reapplied on every call.
		NSMutableArray<DiscoveryAttributeMapping> mappings = new NSMutableArray<DiscoveryAttributeMapping>();

		NSArray<HelpdeskAttribute> whdAttributes = AssetHelpdeskAttributesFactory.attributes();
		NSArray<DiscoveryAttribute> discoveryAttributes = createDiscoveryEngine().availableAttributes();
		
		NSArray<DiscoveryAttributeMapping> currentMappings = discoveryAttributeMappings(); 
		NSMutableDictionary<Number, DiscoveryAttributeMapping> currentMappingsKeyedByWhdTag = new NSMutableDictionary<Number, DiscoveryAttributeMapping>(
				currentMappings, (NSArray<Number>) currentMappings.valueForKey("whdAttributeTag"));

		NSMutableDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByDefaultWhdTag = new NSMutableDictionary<Number, DiscoveryAttribute>();
		NSMutableDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByHardCodedWhdTag = new NSMutableDictionary<Number, DiscoveryAttribute>();
		for (DiscoveryAttribute anAttribute : discoveryAttributes)
		{
			int[] defaultTags = anAttribute.defaultWhdAttributeTags();
			for (int tag : defaultTags)
			{
				// Zero default tags are skipped, while hard-coded tags below are used as keys
				// without that filter.
				if (tag != 0)
				{
					discoveryAttributesKeyedByDefaultWhdTag.setObjectForKey(anAttribute, new Integer(tag));
				}
			}
			int[] hardCodedTags = anAttribute.hardCodedWhdAttributeTags();
			for (int tag : hardCodedTags)
			{
				discoveryAttributesKeyedByHardCodedWhdTag.setObjectForKey(anAttribute, new Integer(tag));
			}
		}
		
		for (HelpdeskAttribute aWhdAttribute : whdAttributes)
		{
			DiscoveryAttributeMapping aMapping = currentMappingsKeyedByWhdTag.objectForKey(new Integer(aWhdAttribute.whdAttributeTag()));
			if (aMapping != null)
			{
				mappings.addObject(aMapping);
			}
			else
			{
				// Create a new mapping with default values
				DiscoveryAttributeMapping newMapping = (DiscoveryAttributeMapping) EOUtilities.createAndInsertInstance(editingContext(), "DiscoveryAttributeMapping");
				newMapping.setDiscoveryConnection(this);
				// Appending it to this record's array lets later discoveryAttributeMappings()
				// calls find the mapping, so a second call does not create a duplicate.
				addToDiscoveryAttributeMappings(newMapping);
				newMapping.setWhdAttributeTag(new Integer(aWhdAttribute.whdAttributeTag()));
				DiscoveryAttribute defaultDiscoveryAttribute = discoveryAttributesKeyedByDefaultWhdTag.objectForKey(new Integer(aWhdAttribute.whdAttributeTag())); 
				if (defaultDiscoveryAttribute != null)
				{
					newMapping.setDiscoveryAttributeTag(new Integer(defaultDiscoveryAttribute.attributeTag()));
				}
				// New mappings start with overwriting on and no fixed value.
				newMapping.setIsOverwritingSelectedBoolean(true);
				newMapping.setFixedValueType(DiscoveryAttributeMapping.FixedValueType.NONE);
				mappings.addObject(newMapping);
				aMapping = newMapping;
			}
			// This applies to existing mappings too and overrides any user choice. For example, an
			// attribute hard-coded to helpdesk tag 12 is written into the tag-12 mapping on every
			// call.
			DiscoveryAttribute hardCodedDiscoveryAttributeForWhdTag = discoveryAttributesKeyedByHardCodedWhdTag.objectForKey(aWhdAttribute.whdAttributeTag());
			if (hardCodedDiscoveryAttributeForWhdTag != null)
			{
				aMapping.setDiscoveryAttributeTag(hardCodedDiscoveryAttributeForWhdTag.attributeTag());
			}
		}
		return mappings;
	}
	
	/**
	 * Uses the defaults that include WhdGeneratedAssetNumber; a mapping without a default gets a
	 * null tag. Hard-coded tags written by discoveryAttributeMappingsFilledIn are then replaced by
	 * defaults until the next fill-in call reapplies them.
	 */
	public void resetAttributeMappings()
	{
		NSDictionary<Number, DiscoveryAttribute> discoveryAttributesKeyedByDefaultWhdTag = discoveryAttributesKeyedByDefaultWhdTag(); 
		NSArray<DiscoveryAttributeMapping> discoveryAttributeMappingsFilledIn = discoveryAttributeMappingsFilledIn();
		for (DiscoveryAttributeMapping mapping : discoveryAttributeMappingsFilledIn)
		{
			mapping.setIsOverwritingSelectedBoolean(true);
			DiscoveryAttribute defaultDiscAttr = discoveryAttributesKeyedByDefaultWhdTag.objectForKey(mapping.whdAttributeTag());
			mapping.setDiscoveryAttributeTag(defaultDiscAttr == null ? null : Integer.valueOf(defaultDiscAttr.attributeTag()));
			mapping.setFixedValueType(DiscoveryAttributeMapping.FixedValueType.NONE);
			_logger.error("Resetting mapping from whd attribute " + mapping.whdAttributeTag() + " to discovery attribute " + (defaultDiscAttr == null ? null : defaultDiscAttr.attributeName()));
		}
	}

	// String, can be null 
	public static String USER_NAME_KEY = "userName";

	public String userName()
	{
		return (String) storedValueForKey(USER_NAME_KEY);
	}

	public void setUserName(String value)
	{
		takeStoredValueForKey(value, USER_NAME_KEY);
	}

    /**
     * Stores the password encrypted if it is currently stored unencrypted.
     */
    public void encryptPasswordIfNecessary()
    {
    	// Reading returns plain text and writing encrypts it unless it is already encrypted, so a
    	// plain stored password ends up encrypted and an encrypted one gets the same handling.
    	setPasswordDES(passwordDES());
    }
    
    /**
     * Accessor for the password stored in the database field named "password".
     * @return The value for password, decrypted if it is stored encrypted.
     */
    public String passwordDES()
    {
    	// The key material comes from the subscriber's preference, so this needs a subscriber.
    	return MDSCryptString.decryptIfEncrypted(password(), preference().initCodeStringValue());
    }
    
    /**
     * Sets the password stored in the database field named "password".
     * @param value The new value for password, encrypted for storage unless it already is.
     */
    public void setPasswordDES(String value)
    {
    	setPassword(MDSCryptString.encryptIfUnencrypted(value, preference().initCodeStringValue()));
    }

	// String
    private static String PASSWORD_KEY = "password";

    /**
     * Kept private so the stored value is only reached through the passwordDES accessors.
     */
    private String password()
	{
		return (String) storedValueForKey(PASSWORD_KEY);
	}

	private void setPassword(String value)
	{
		takeStoredValueForKey(value, PASSWORD_KEY);
	}

	// String, can be null 
	public static String HOST_KEY = "host";

	public String host()
	{
		String value = (String) storedValueForKey(HOST_KEY);
		// Both null and the empty string count as unset and read as a loopback default.
		if (MDSUtils.isEmptyOrNullString(value))
		{
			// Default host when not set
			value = "127.0.0.1";
		}
		return value;
	}

	public void setHost(String value)
	{
		takeStoredValueForKey(value, HOST_KEY);
	}

	// Integer, can be null
	public static final String PORT_KEY = "port";

	public Number port()
	{
		Number value = (Number) storedValueForKey(PORT_KEY);
		// A stored 0 counts as unset, like null. A new engine is created on each such call, and
		// null is returned when no plugin is selected.
		if (value == null || new Integer(0).equals(value))
		{
			// Use the engine's default port when not set, without storing it to the database
			DiscoveryEngine engine = createDiscoveryEngine();
			if (engine != null) value = engine.defaultPort();
		}
		return value;
	}

	public void setPort(Number value)
	{
		takeStoredValueForKey(value, PORT_KEY);
	}

	// String, can be null
	public static String DATABASE_NAME_KEY = "databaseName";

	public String databaseName()
	{
		return (String) storedValueForKey(DATABASE_NAME_KEY);
	}

	public void setDatabaseName(String value)
	{
		takeStoredValueForKey(value, DATABASE_NAME_KEY);
	}

	// Integer, can be null
	public static final String PLUGIN_ID_KEY = "pluginId";

	public Number pluginId()
	{
		return (Number) storedValueForKey(PLUGIN_ID_KEY);
	}

	public void setPluginId(Number value)
	{
		takeStoredValueForKey(value, PLUGIN_ID_KEY);
	}
	
	public Preference preference()
	{
		// Needs a subscriber; password handling and customFieldDefinitions depend on it.
		return subscriber().preference();
	}

	// Integer, can be nil
	public static String SUBSCRIBER_ID_KEY = "subscriberId";
	public Number subscriberId()
	{
		return (Number) storedValueForKey(SUBSCRIBER_ID_KEY);
	}
	public void setSubscriberId(Number value)
	{
		takeStoredValueForKey(value, SUBSCRIBER_ID_KEY);
	}

	// Relationship to subscriber
	public static final String SUBSCRIBER_KEY = "subscriber";

	public Subscriber subscriber()
	{
		return (Subscriber) storedValueForKey(SUBSCRIBER_KEY);
	}
	
	public void setSubscriber(Subscriber value)
	{
		takeStoredValueForKey(value, SUBSCRIBER_KEY);
	}

// ----------------------------------------
// ---- Begin Dynamic Discovery Attribute Properties ----

	public static final String ARGS_KEY = "args";
	/**
	 * Transient cache of the deserialized args, cleared by the lifecycle hooks and written back in
	 * validateForSave.
	 */
	private transient NSMutableDictionary _argsDict = null;
	// Used for dictionary updates
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();
	
	public void setArgsDict(NSMutableDictionary dict)
	{
		// Replaces the cache directly; the args data only changes when validateForSave serializes
		// it.
		_argsDict = dict;
	}
	
	/**
	 * Each call asks DictionaryDataAttributeUtils to reconcile the cache with the current args
	 * data using _dataSnapshots. Without a descriptor, a fresh empty dictionary replaces the cache
	 * on every call, so values set then are lost on the next access. A deserialization failure is
	 * logged and also leaves an empty dictionary.
	 */
	public NSMutableDictionary argsDict()
	{
		if (descriptor() == null)
		{
			_argsDict = new NSMutableDictionary();
		}
		else
		{
			try
			{
				_argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(
						this, ARGS_KEY, _argsDict, _dataSnapshots, descriptor().classLoader);
			}
			catch (IllegalArgumentException e)
			{
				_logger.error("ERROR while attempting to deserialize report argsDict. Returning empty dictionary instead. " + e, e);
				_argsDict = new NSMutableDictionary();
			}
		}
		return _argsDict;
	}
	
	public NSData args()
	{
		return (NSData) storedValueForKey(ARGS_KEY);
	}

	public void setArgs(NSData value)
	{
		takeStoredValueForKey(value, ARGS_KEY);
	}

	// Dictionary data access methods

	public Object argForKey(Object key)
	{
		return _getDictValue(argsDict(), key);
	}
	
	public Object argForKey(Object key, Object defaultValue)
	{
		// The default applies both when the key is absent and when it holds a stored null.
		Object value = argForKey(key);
		if (value == null) value = defaultValue;
		return value;
	}
	
	public void setArgForKey(Object value, Object key)
	{
		_setDictValue(argsDict(), value, key);
	}
	
	private void _setDictValue(NSMutableDictionary dict, Object value, Object key)
	{
		// The args data attribute itself does not change until save, so willChange is what tells
		// the editing context that this record is dirty.
		willChange();
		_logger.debug("PluginPreference._setDictValue( '" + value + (value == null ? "" : (" (" + value.hashCode() + ")")) + "', '" + key + "' )...");
		// Null is stored as NullValue so that the key stays present in the dictionary.
		if (value == null) value = NSKeyValueCoding.NullValue;
		dict.setObjectForKey(value, key);
		_logger.debug("PluginPreference.argsDict = " + argsDict());
	}
	
	private Object _getDictValue(NSMutableDictionary dict, Object key)
	{
		// Lets the record's data be loaded before the dictionary is read.
		willRead();
		Object value = dict.objectForKey(key);
		_logger.debug("PluginPreference._getDictValue( '" + key + "' ) = " + value + (value == null ? "" : (" (" + value.hashCode() + ")")));
		// Nulls are stored using NullValue within the dictionary
		if (value == NSKeyValueCoding.NullValue) value = null;
		return value;
	}

	// Attribute for storing custom field selection attributes
	public static String CUSTOM_FIELD_ATTRIBUTES_KEY = "customFieldAttributes";

	// NSData can be null
	private transient NSMutableDictionary _customFieldAttributesDict = null;
	/**
	 * The raw bytes that _customFieldAttributesDict was last built from or written to; a mismatch
	 * means the data was changed from outside.
	 */
	private transient NSData _customFieldAttributesSnapshot = null;

	/**
	 * This method checks to see whether the raw customFieldAttributes data has been changed
	 * and updates the custom field attributes dictionary to reflect. 
	 * @return Custom field attributes for this field
	 */
	public NSMutableDictionary customFieldAttributesDict()
	{
		// Each time this method is called, the customFieldAttributes dictionary is checked
		// for unexpected changes to the raw data, such as resulting from a KeyValueCoding
		// compliant method such as takeStoredValuesFromRequest()
		if (
				_customFieldAttributesDict == null
				|| (customFieldAttributes() != null && !customFieldAttributes().equals(_customFieldAttributesSnapshot)))
		{
			// Reached when there is no cache or the raw data is not null and differs from the
			// snapshot. A raw value of null alone does not force a rebuild while a cache exists.
			_logger.debug("Creating new customFieldAttributesDict() [_customFieldAttributesDict = null? "
				+ (_customFieldAttributesDict == null) + ", _customFieldAttributesSnapshot == null? "
				+ (_customFieldAttributesSnapshot == null) + "]...");
			
			// Set snapshot to new data
			_customFieldAttributesSnapshot = customFieldAttributes();
			
			// Create a new dictionary and fill it from the stored data
			_customFieldAttributesDict = new NSMutableDictionary();
			NSDictionary dictFromDb = (NSDictionary) MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
			_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
		}
		// In any case, notify that we're changing
		willChange();
		// willChange runs even on reads because callers may change the returned dictionary in
		// place, as filteredCustomFieldAttributes does.
		return _customFieldAttributesDict;
	}

	public NSData customFieldAttributes()
	{
		return (NSData) storedValueForKey(CUSTOM_FIELD_ATTRIBUTES_KEY);
	}

	public void setCustomFieldAttributes(NSData value)
	{
		takeStoredValueForKey(value, CUSTOM_FIELD_ATTRIBUTES_KEY);
	}
	
	public NSArray<CustomFieldDefinition> customFieldDefinitions()
	{
		// Only the subscriber's asset custom field definitions are used; entries keyed by other
		// ids stay in the dictionary but are never returned by filteredCustomFieldAttributes.
		return subscriber().preference().customFieldDefinitionAccessors().assetDefsAccessor().definitions();
	}
	
	public NSDictionary<String, CustomFieldAttributeSelection> filteredCustomFieldAttributes()
	{
		// Returns only selections for current definitions. A legacy value that is a String holding
		// an integer is converted into a selection and written back into the cached dictionary;
		// any other value is removed from it. Those changes reach the stored data at the next
		// validateForSave.
		NSMutableDictionary<String, CustomFieldAttributeSelection> filteredDict =
			new NSMutableDictionary<String, CustomFieldAttributeSelection>();
		
		NSMutableDictionary dict = customFieldAttributesDict();
		for (CustomFieldDefinition def : customFieldDefinitions())
		{
			// Dictionary keys are the definition ids as strings.
			String key = def.id().toString();
			Object mappedValue = dict.objectForKey(key);
			if (mappedValue != null)
			{
				boolean isInvalidMapping = false;
				if (mappedValue instanceof CustomFieldAttributeSelection)
				{
					filteredDict.setObjectForKey((CustomFieldAttributeSelection) mappedValue, key);
				}
				else
				{
					try
					{
						// Legacy mappings must be a String holding an integer tag
						Integer.parseInt((String) mappedValue);
						
						// Migrate option
						CustomFieldAttributeSelection selection = new CustomFieldAttributeSelection();
						// For example, a legacy value "42" becomes a selection with tag string
						// "42" and overwriting turned on.
						selection.setOverwriteExistingValues(true);
						selection.setAttributeTagString((String) mappedValue);
						filteredDict.setObjectForKey(selection, key);
						// Writing the selection back means the migration happens only once for
						// each key.
						dict.setObjectForKey(selection, key);
					}
					catch (ClassCastException cce)
					{
						isInvalidMapping = true;
					}
					catch (NumberFormatException e)
					{
						isInvalidMapping = true;
					}
				}
				
				if (isInvalidMapping)
				{
					_logger.error("ERROR: Discovery connection '" + displayName()
						+ "' mapped custom field '" + def.label() + "' to '"
						+ mappedValue + "' (" + mappedValue.getClass().getName()
						+ "). Expected a mapping value of type String"
						+ " representing an integer, mapped "
						+ " to a WHD attribute tag as defined in "
						+ AssetHelpdeskAttributesFactory.class.getName()
						+ ". Mapping will be removed.");
					// An invalid entry is dropped from the cached dictionary, so it is gone from
					// the data once the record is saved.
					dict.removeObjectForKey(key);
				}
			}
		}

		return filteredDict;
	}

// ----------------------------------
// ---- End Property Accessors ----
}
