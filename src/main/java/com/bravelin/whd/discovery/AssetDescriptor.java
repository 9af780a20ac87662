/*
 * Holds the data for one discovered asset in public mutable fields that callers fill in directly.
 * The inner Model, Warranty and AssetStatus classes group related names, and their toString gives
 * readable text. String constants give the device asset entity keys and the asset type names.
 */
package com.bravelin.whd.discovery;

import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

/**
 * Represents information about an asset.
 */
public class AssetDescriptor
{
	/** The uid. */
	static final long serialVersionUID = 1;

    // Keys for device asset entity
    public static final String ASSET_ENTITY_NETWORK_ADDRESS_KEY = "networkAddress";
    /**
     * Key names for the device asset entity, listed beside the network address key.
     */
    public static final String ASSET_ENTITY_MAC_ADDRESS_KEY = "macAddress";
    public static final String ASSET_ENTITY_SYNC_ID_KEY = "syncId";
    public static final String ASSET_ENTITY_SERIAL_NUMBER_KEY = "serialNumber";

    /**
     * Values expected in Model.assetType.
     */
    public static final String ASSET_TYPE_HARDWARE = "Hardware";
    public static final String ASSET_TYPE_SOFTWARE = "Software";
    public static final String ASSET_TYPE_PRINTER = "Printer";

    /**
     * These inner classes are non-static, so each instance belongs to an enclosing
     * AssetDescriptor.
     */
    public class Warranty
    {
        public String name;

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    public class Model
    {
        public String name;
        public String manufacturerName;
        public String manufacturerShortName;
        public String assetType;

        @Override
        public String toString()
        {
            // Example: manufacturerName "M", name "T" and assetType "Printer" give "M T
            // (Printer)". Fields that are not set print as "null".
            return this.manufacturerName + " " + this.name + " (" + this.assetType + ")";
        }
    }

    public class AssetStatus
    {
        public String name;

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    public String syncId;

    public String assetNumber;

    /**
     * Created eagerly, so callers can set model fields without a null check.
     */
    public Model model = new Model();

    public NSMutableArray<String> clientUsernames = new NSMutableArray<String>();

    public String status;

    public String networkName;

    public String serialNumber;

    public String ipAddress;

    public String macAddress;

    public String version;

    public String locationName;
    public String roomName;

    public String departmentName;

    public NSTimestamp purchaseDate;

    /**
     * Keys are custom field definition ids, and values are the discovered values for those fields.
     */
    public NSMutableDictionary<String,Object> customFieldValuesKeyedByDefId = new NSMutableDictionary<String, Object>();

    /**
     * Created eagerly, like model.
     */
    public Warranty warranty = new Warranty();

    public String notes;

    public NSMutableArray<String> linkedPeripherals = new NSMutableArray<String>();

    // Names of the installed software.
    public NSMutableArray<String> installedSoftware = new NSMutableArray<String>();

    @Override
    public String toString()
    {
        // The model part uses Model.toString.
        return "syncId = " + this.syncId + " model = " + this.model + " macAddress = " + this.macAddress;
    }
}
