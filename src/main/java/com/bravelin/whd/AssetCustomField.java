/*
 * A CustomField whose entity type is fixed to CustomFieldDefinitionAccessor.ASSET_TYPE.
 */
package com.bravelin.whd;

public class AssetCustomField extends CustomField {
    
    protected Integer _entityType() {
        return CustomFieldDefinitionAccessor.ASSET_TYPE;
    }

}
