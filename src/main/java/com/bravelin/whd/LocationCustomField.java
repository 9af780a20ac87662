/*
 * Custom field whose entity type is the location type constant.
 */
package com.bravelin.whd;

public class LocationCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomFieldDefinitionAccessor.LOCATION_TYPE;
    }
    
}
