/*
 * Builds and caches the fixed list of helpdesk attributes that every discovery engine can fill on
 * an asset, and gives lookup by tag. Each attribute pairs an integer tag with a label key, a help
 * message key, a value type, a number and sometimes a descriptor. attributes() creates the array
 * once on first call and keeps it in a static field. attributesKeyedByTag() builds a dictionary
 * from that same array, so both methods share one set of attribute objects.
 */
package com.bravelin.whd.discovery;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/**
 * This factory provides helpdesk attributes common to all Discovery Engines:  data fields on the
 * AssetDescriptor object.
 *
 */
public class AssetHelpdeskAttributesFactory {

	/**
	 * Zero is outside the tags 1 to 21 given to the attributes listed below, so this value cannot
	 * match any of their tags.
	 */
	public static final int NO_DEFAULT_MAPPING_TAG = 0;
	
	/**
	 * Tags are the integer keys of attributesKeyedByTag(), so each attribute in the list must have
	 * a different tag or two entries would share one dictionary key. The values skip 17, so a
	 * number being absent from these constants does not mean the list is shorter.
	 */
	public static final int SYNC_ID_TAG = 1;
	public static final int ASSET_NUMBER_TAG = 2;
	public static final int MODEL_NAME_TAG = 3;
	public static final int MANUFACTURER_TAG = 4;
	public static final int MANUFACTURER_SHORT_NAME_TAG = 5;
	public static final int ASSET_TYPE_TAG = 6;
	public static final int ASSET_STATUS_TAG = 7;
	public static final int NETWORK_NAME_TAG = 8;
	public static final int SERIAL_NUMBER_TAG = 9;
	public static final int IP_ADDRESS_TAG = 10;
	public static final int MAC_ADDRESS_TAG = 11;
	public static final int VERSION_TAG = 12;
	public static final int LOCATION_NAME_TAG = 13;
	public static final int ROOM_NAME_TAG = 14;
	public static final int DEPARTMENT_NAME_TAG = 15;
	public static final int PURCHASE_DATE_TAG = 16;
	public static final int NOTES_TAG = 18;
	public static final int LINKED_PERIPHERALS_TAG = 19;
	public static final int INSTALLED_SOFTWARE_TAG = 20;

	/**
	 * Set apart from the other tags, but listed and keyed the same way as them.
	 */
	public static final int CLIENT_USERNAMES_TAG = 21;

	/**
	 * Null until attributes() is first called, then holds the array that every later call returns.
	 */
	private static NSArray<HelpdeskAttribute> attributes = null;
	
	/**
	 * Builds the array only while the cached field is null, so the descriptors and attributes are
	 * created once and callers receive the same instances each time.
	 */
	public static NSArray<HelpdeskAttribute> attributes()
	{
		if ( attributes == null ) {
			// The order of entries here is the order of the returned array, and
			// attributesKeyedByTag() relies on that order matching the order of the tags it reads
			// back. Entries differ only in the optional sixth argument: some pass a new
			// FixedValueDescriptor, some pass the shared TextValueOnly instance, and some pass
			// none.
			attributes = new NSArray(
			    new HelpdeskAttribute[]{
			            new HelpdeskAttribute(
			                SYNC_ID_TAG,
			                "lbl.discoverySyncId",
			                "helpMsg.assets.basics.discoverySyncId",
			                DiscoveryValueType.STRING,
			                5
			            ),
			            
			            new HelpdeskAttribute(
			                ASSET_NUMBER_TAG,
			                "lbl.assetNumber",
			                "helpMsg.assets.basics.assetNo",
			                DiscoveryValueType.STRING,
			                3
			            ),
			            
			            new HelpdeskAttribute(
			                ASSET_TYPE_TAG,
			                "lbl.assetType",
			                "helpMsg.pref.assets.model.assetType",
			                DiscoveryValueType.STRING,
			                1,
			                new HelpdeskAttribute.FixedValueDescriptor("AssetType", "model.assettype", "assetType", false)
			            ),

			            new HelpdeskAttribute(
			                MODEL_NAME_TAG,
			                "lbl.model",
			                "helpMsg.assets.model.name",
			                DiscoveryValueType.STRING,
			                1,
			                new HelpdeskAttribute.FixedValueDescriptor("Model", "model", "modelName", false)
			            ),

			            new HelpdeskAttribute(
			                LOCATION_NAME_TAG,
			                "lbl.location",
			                "helpMsg.assets.basics.location",
			                DiscoveryValueType.STRING,
			                0,
			                new HelpdeskAttribute.FixedValueDescriptor("Location", "location", "locationName", false)
			            ),

			            new HelpdeskAttribute(
			                ROOM_NAME_TAG,
			                "lbl.room",
			                "helpMsg.assets.basics.room",
			                DiscoveryValueType.STRING,
			                0,
			                HelpdeskAttribute.FixedValueDescriptor.TextValueOnly

			            ),

			            new HelpdeskAttribute(
			                DEPARTMENT_NAME_TAG,
			                "lbl.department",
			                "helpMsg.assets.basics.depmt",
			                DiscoveryValueType.STRING,
			                0,
			                new HelpdeskAttribute.FixedValueDescriptor("Department", "department", "name", false)
			             ),
		
						new HelpdeskAttribute(
						    CLIENT_USERNAMES_TAG,
						    "lbl.clientUsernames",
						    "helpMsg.assets.details.clients",
						    DiscoveryValueType.STRING_ARRAY,
						    0
						),
			            new HelpdeskAttribute(
						                ASSET_STATUS_TAG,
						                "lbl.assetStatus",
						                "helpMsg.assets.details.assetStatus",
						                DiscoveryValueType.STRING,
						                0,
						                new HelpdeskAttribute.FixedValueDescriptor("AssetStatus", "assetstatus", "name", false)

						            ),
			                    
			            new HelpdeskAttribute(
			                SERIAL_NUMBER_TAG,
			                "lbl.serialNumber",
			                "helpMsg.assets.details.serialNo",
			                
			                DiscoveryValueType.STRING,
			                0
			            ),


			            new HelpdeskAttribute(
			                VERSION_TAG,
			                "lbl.version",
			                "helpMsg.assets.details.version",
			                DiscoveryValueType.STRING,
			                0
			            ),

			            new HelpdeskAttribute(
			                IP_ADDRESS_TAG,
			                "lbl.ipAddress",
			                "helpMsg.assets.details.ipAddress",
			                DiscoveryValueType.STRING,
			                0
			            ),
			                    
			            new HelpdeskAttribute(
			                NETWORK_NAME_TAG,
			                "lbl.networkName",
			                "helpMsg.assets.details.networkName",
			                DiscoveryValueType.STRING,
			                0
			            ),
			                    
			            new HelpdeskAttribute(
			                MAC_ADDRESS_TAG,
			                "lbl.macAddress",
			                "helpMsg.assets.details.macAddr",
			                DiscoveryValueType.STRING,
			                0
			            ),
			                    
			            new HelpdeskAttribute(
			                MANUFACTURER_TAG,
			                "lbl.manufacturer",
			                "helpMsg.assets.model.manufac.fullName",
			                DiscoveryValueType.STRING,
			                1,
			                new HelpdeskAttribute.FixedValueDescriptor("Manufacturer", "model.manufacturer", "fullName", false)
			                
			            ),

			            new HelpdeskAttribute(
			                MANUFACTURER_SHORT_NAME_TAG,
			                "lbl.manufacturerShortName",
			                "helpMsg.assets.model.manufac.shortName",
			                DiscoveryValueType.STRING,
			                1,
			                new HelpdeskAttribute.FixedValueDescriptor("Manufacturer", "model.manufacturer", "name", false)
			                
			            ),

			            new HelpdeskAttribute(
			                PURCHASE_DATE_TAG,
			                "lbl.purchaseDate",
			                "helpMsg.assets.details.purchaseDate",
			                DiscoveryValueType.DATE,
			                0,
			                HelpdeskAttribute.FixedValueDescriptor.TextValueOnly
			            ),
			            
			            new HelpdeskAttribute(
				                NOTES_TAG,
				                "lbl.notes",
								"helpMsg.ticket.detail.noteText",
				                DiscoveryValueType.STRING,
				                0,
				                HelpdeskAttribute.FixedValueDescriptor.TextValueOnly

				            ),
			                    
			            new HelpdeskAttribute(
				                LINKED_PERIPHERALS_TAG,
				                "lbl.linkedPeripherals",
				                "helpMsg.assets.details.linkedPeripherals",
				                DiscoveryValueType.STRING_ARRAY,
				                0
				            ),

			            
			            new HelpdeskAttribute(
				                INSTALLED_SOFTWARE_TAG,
				                "lbl.installedSoftware",
				                "helpMsg.assets.details.installedSoftware",
				                DiscoveryValueType.STRING_ARRAY,
				                0
				            )
				            
			    }
			);
		}
		// After the first call this is the cached array, so callers see one shared instance.
		return attributes;
	}
	
	/**
	 * Null until attributesKeyedByTag() is first called, then holds the dictionary built from the
	 * cached attribute array.
	 */
	private static NSDictionary<Integer,HelpdeskAttribute> attributesKeyedByTag = null;
	
	/**
	 * Builds the dictionary with the attribute array as objects and, as keys, the array that
	 * key-value coding returns for "whdAttributeTag" read from each attribute. The two arrays line
	 * up by index. For example, the first entry in attributes() was built with SYNC_ID_TAG, so
	 * under key 1 the dictionary holds the sync id attribute.
	 */
	public static NSDictionary<Integer,HelpdeskAttribute> attributesKeyedByTag()
	{
		// Calling attributes() here fills the array cache first if needed, so this method can be
		// called before attributes() with the same result.
		if ( attributesKeyedByTag == null )
			attributesKeyedByTag = new NSDictionary( attributes(), (NSArray)attributes().valueForKey( "whdAttributeTag" ) );
		// Returns the cached dictionary, which holds the same attribute objects as the array from
		// attributes().
		return attributesKeyedByTag;
	}
}
