/*
 * A custom field whose entity type is CustomFieldDefinitionAccessor's client type.
 */
package com.bravelin.whd;

public class ClientCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomFieldDefinitionAccessor.CLIENT_TYPE;
    }

}
