/*
 * Per-connection mapper, built once for a discovery engine and connection. init indexes helpdesk
 * attributes and the connection's attribute mappings by helpdesk tag, then precomputes fixed
 * values while holding the editing context lock. populateAssetDescriptorWithAccessedValues
 * resolves each asset field by its numeric helpdesk tag through assetValueForWhdAttributeKey. That
 * method takes the precomputed fixed value when the mapping has one, otherwise the discovered
 * value for the mapping's discovery tag, and converts it to the attribute's value type. Custom
 * fields are filled last from the connection's filtered custom field attributes.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.DiscoveryAttributeMapping;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.discovery.AccessedValuesStore;
import com.bravelin.whd.discovery.AssetDescriptor;
import com.bravelin.whd.discovery.AssetHelpdeskAttributesFactory;
import com.bravelin.whd.discovery.CustomFieldAttributeSelection;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryValueType;
import com.bravelin.whd.discovery.HelpdeskAttribute;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * This class is a helper class used by the discovery process. It maps
 * values from the discovery tool to helpdesk attributes and populates
 * an "asset descriptor" with them.
 *
 */
public class AttributeMapper {

    private Logger _logger = LoggerUtils.getLogger(AttributeMapper.class);

    private DiscoveryEngine engine;

    private DiscoveryConnection connection;

    /**
     * Holds only non-null fixed values; a missing entry means the mapping has no fixed value or
     * its lookup failed.
     */
    private NSMutableDictionary<Number, Object> fixedValuesKeyedByWhdTag;

    /**
     * Built from the NSMutableDictionary(objects, keys) constructor, pairing each attribute with
     * its own whdAttributeTag.
     */
    private NSMutableDictionary<Number, HelpdeskAttribute> whdAttributesKeyedByWhdTag;

    private NSMutableDictionary<Number, DiscoveryAttributeMapping> attributeMappingsKeyedByWhdTag;

    public AttributeMapper(DiscoveryEngine engine, DiscoveryConnection connection) {
        this.engine = engine;
        this.connection = connection;

        // The lookup tables and fixed values must exist before any asset descriptor is populated,
        // so init runs in the constructor.
        init();
    }

    private void init() {
        final NSArray<DiscoveryAttributeMapping> mappings = connection.discoveryAttributeMappings();
        new NSMutableDictionary((NSArray) mappings.valueForKey("discoveryAttributeTag"), (NSArray) mappings.valueForKey("whdAttributeTag"));

        final NSArray<HelpdeskAttribute> whdAttributes = AssetHelpdeskAttributesFactory.attributes();
        whdAttributesKeyedByWhdTag = new NSMutableDictionary(whdAttributes, (NSArray) whdAttributes.valueForKey("whdAttributeTag"));
        attributeMappingsKeyedByWhdTag = new NSMutableDictionary(mappings, (NSArray) mappings.valueForKey("whdAttributeTag"));

        fixedValuesKeyedByWhdTag = new NSMutableDictionary();
        final EOEditingContext ec = connection.editingContext();

        // Fixed relationship lookups fetch through the shared editing context, so it is locked for
        // the whole loop. The finally block unlocks it even when a lookup or an unrecognized type
        // throws.
        ec.lock();
        try {
            for (final DiscoveryAttributeMapping aMapping : mappings) {
                // Mappings of type NONE take their value from the discovery data at populate time,
                // so nothing is precomputed for them.
                if (!DiscoveryAttributeMapping.FixedValueType.NONE.equals(aMapping.fixedValueType())) {
                    Object fixedValue = null;

                    final HelpdeskAttribute whdAttribute = whdAttributesKeyedByWhdTag.objectForKey(aMapping
                            .whdAttributeTag());

                    // The relationship branch needs both attribute support for fixed relationships
                    // and a mapping of type RELATIONSHIP.
                    if (whdAttribute.fixedValueDescriptor().isFixedRelationshipSupported() 
                            && DiscoveryAttributeMapping.FixedValueType.RELATIONSHIP.equals(aMapping.fixedValueType())) {
                        EOEnterpriseObject matchingObject = null;

                        final Object fixedRelationshipForeignKey = aMapping.fixedRelationshipForeignKey();

                        // A null foreign key is logged and leaves the fixed value null, so no
                        // entry is stored.
                        if (fixedRelationshipForeignKey == null) {
                            _logger.error("Attribute [" + whdAttribute.attributeLabelKey() + "] is mapped to a fixed relationship with " + whdAttribute.fixedValueDescriptor().fixedRelationshipEntityName() + " but the foreign key is null.");
                        } else {
                            // A failed primary key lookup is logged but not rethrown, so one bad
                            // mapping does not stop the others.
                            try {
                                matchingObject = EOUtilities.objectWithPrimaryKeyValue(ec,
                                        whdAttribute.fixedValueDescriptor().fixedRelationshipEntityName(),
                                        aMapping.fixedRelationshipForeignKey());
                            } catch (final Exception e) {
                                _logger
                                        .error("ERROR while getting fixed relationship object with PK '"
                                                + aMapping.fixedRelationshipForeignKey()
                                                + "'"
                                                + " in entity '"
                                                + whdAttribute.fixedValueDescriptor().fixedRelationshipEntityName()
                                                + "': " + e, e);
                            }
                        }

                        if (matchingObject != null) {
                            fixedValue = matchingObject.valueForKey(whdAttribute.fixedValueDescriptor().fixedRelatedAttributeName());
                        }
                    } else if (whdAttribute.fixedValueDescriptor().isFixedTextSupported() 
                            && DiscoveryAttributeMapping.FixedValueType.TEXT.equals(aMapping.fixedValueType())) {
                        fixedValue = aMapping.fixedValueText();
                    } else {
                        // Any other combination throws and aborts construction, for example a TEXT
                        // mapping on an attribute without fixed text support.
                        throw new RuntimeException("INTERNAL ERROR: Unrecognized fixed value type: "
                                + aMapping.fixedValueType());
                    }

                    // NSMutableDictionary does not accept null values
                    if (fixedValue != null) {
                        fixedValuesKeyedByWhdTag.setObjectForKey(fixedValue, aMapping.whdAttributeTag());
                    }
                }
            }
        } finally {
            ec.unlock();
        }
    }

    /**
     * Returns null when no mapping exists for the tag, and throws when the tag has no helpdesk
     * attribute.
     */
    private Object assetValueForWhdAttributeKey(final int whdAttributeKey, final AccessedValuesStore discoveredValues) {

        Object value;
        final HelpdeskAttribute whdAttribute = whdAttributesKeyedByWhdTag.objectForKey(whdAttributeKey);

        if (whdAttribute == null) {
            throw new RuntimeException("INTERNAL ERROR: No HelpdeskAttribute defined for whdAttributeKey "
                    + whdAttributeKey);
        }

        final DiscoveryAttributeMapping mapping = attributeMappingsKeyedByWhdTag.objectForKey(whdAttributeKey);

        value = null;
        if (mapping != null) {
            if (!DiscoveryAttributeMapping.FixedValueType.NONE.equals(mapping.fixedValueType())) {
                // A fixed-value mapping with no stored value yields null and does not fall back to
                // the discovered value.
                value = fixedValuesKeyedByWhdTag.objectForKey(whdAttributeKey);
            } else {
                // A mapping with a null discovery tag yields null.
                if (mapping.discoveryAttributeTag() != null) {
                    value = discoveredValues.valueForTag(mapping.discoveryAttributeTag().intValue());
                }
            }
        }

        if (value != null) {
            // Conversion targets the attribute's value type, using the default business zone's
            // date formatter for date values.
            value = DiscoveryValueType.convertObjectToType(value, whdAttribute.valueType(), connection.preference()
                    .defaultBusinessZone().dateFormatter());
        }

        return value;
    }

    /**
     * Populates the given asset descriptor with the accessed values of the 
     * mapped attributes and custom fields. 
     */
    public void populateAssetDescriptorWithAccessedValues(final AssetDescriptor asset, final AccessedValuesStore discoveredValues) {
        /*
         *  The Strings are cast here to enforce typing. None of the objects are 
         *  guaranteed to be of the specified type, but they must at least be 
         *  assignable to a field of the described type elsewhere. 
         */
        
        asset.syncId = (String) assetValueForWhdAttributeKey(1,
                discoveredValues);
        asset.serialNumber = (String) assetValueForWhdAttributeKey(9,
                discoveredValues);
        asset.macAddress = (String) assetValueForWhdAttributeKey(11,
                discoveredValues);
        asset.assetNumber = (String) assetValueForWhdAttributeKey(2,
                discoveredValues);
        asset.ipAddress = (String) assetValueForWhdAttributeKey(10,
                discoveredValues);
        asset.networkName = (String) assetValueForWhdAttributeKey(8,
                discoveredValues);

        // The model fields are set on asset.model, which must already be non-null.
        asset.model.name = (String) assetValueForWhdAttributeKey(3,
                discoveredValues);
        asset.model.manufacturerShortName = (String) assetValueForWhdAttributeKey(
                5, discoveredValues);
        asset.model.manufacturerName = (String) assetValueForWhdAttributeKey(
                4, discoveredValues);
        asset.model.assetType = (String) assetValueForWhdAttributeKey(6,
                discoveredValues);

        // Purchase date is the one non-String scalar here, so its converted value must be an
        // NSTimestamp.
        asset.purchaseDate = (NSTimestamp) assetValueForWhdAttributeKey(16,
                discoveredValues);
        asset.status = (String) assetValueForWhdAttributeKey(7,
                discoveredValues);
        asset.notes = (String) assetValueForWhdAttributeKey(18, discoveredValues);

        asset.version = (String) assetValueForWhdAttributeKey(12,
                discoveredValues);

        /*
         * The following values are arrays. 
         */
        asset.clientUsernames.addObjectsFromArray((NSArray) assetValueForWhdAttributeKey(21,
                discoveredValues));

        asset.roomName = (String) assetValueForWhdAttributeKey(14,
                discoveredValues);
        asset.locationName = (String) assetValueForWhdAttributeKey(13,
                discoveredValues);
        asset.departmentName = (String) assetValueForWhdAttributeKey(15,
                discoveredValues);

        // Array values are appended to the descriptor's existing arrays rather than replacing
        // them.
        asset.installedSoftware.addObjectsFromArray((NSArray) assetValueForWhdAttributeKey(20,
                discoveredValues));

        asset.linkedPeripherals.addObjectsFromArray((NSArray) assetValueForWhdAttributeKey(19,
                discoveredValues));

        // Custom fields are filled after all standard attributes.
        populateAssetDescriptorCustomFieldsWithAccessedValues(asset, discoveredValues);
    }

    private void populateAssetDescriptorCustomFieldsWithAccessedValues(final AssetDescriptor asset,
            final AccessedValuesStore discoveredValues) {

        final NSArray customFieldDefs = connection.preference().customFieldDefinitionAccessors().assetDefsAccessor().definitions();
        // Definitions are keyed by their id value, which is later looked up with the parsed
        // integer form of each custom field id.
        final NSDictionary<Number, CustomFieldDefinition> customFieldDefsKeyedById = new NSDictionary(customFieldDefs, (NSArray) customFieldDefs.valueForKey("id"));

        final NSDictionary<String, CustomFieldAttributeSelection> filteredCustomFieldAttributes = connection
                .filteredCustomFieldAttributes();

        // Keys are custom field ids as strings, and they are also the keys written into
        // customFieldValuesKeyedByDefId.
        final NSArray<String> mappedCustomFieldIds = filteredCustomFieldAttributes.allKeys();

        for (final String id : mappedCustomFieldIds) {
            final CustomFieldAttributeSelection selection = filteredCustomFieldAttributes.objectForKey(id);
            final String attributeTagString = selection.attributeTagString();

            // Selections with no attribute tag are skipped; a non-numeric tag makes
            // Integer.parseInt throw NumberFormatException.
            if (!MDSUtils.isEmptyOrNullString(attributeTagString)) {
                Object value = discoveredValues.valueForTag(Integer.parseInt(attributeTagString));

                // Array values are flattened for a single field, so ["a", "b"] becomes "a, b".
                if (value instanceof NSArray) {
                    value = ((NSArray) value).componentsJoinedByString(", ");
                }

                _logger.debug("AbstractDiscoveryEngine.nextAsset(): setting attribute value '" + value
                        + "' (tag = " + attributeTagString + ") for custom field id '" + id + "'");
                
                // Null values are not stored, so the field keeps any value it already had in the
                // dictionary.
                if (value != null) {
                    // The target type comes from the definition's display style, and dates use the
                    // date-time formatter.
                    final CustomFieldDefinition def = customFieldDefsKeyedById.objectForKey(Integer.parseInt(id));
                    value = DiscoveryValueType.convertObjectToType(value, DiscoveryValueType
                            .typeForDisplayStyle(def.displayStyle()), connection.preference().defaultBusinessZone()
                            .dateTimeFormatter(true));

                    ((NSMutableDictionary) asset.customFieldValuesKeyedByDefId).setObjectForKey(value, id);
                }
            }
        }
    }
}
