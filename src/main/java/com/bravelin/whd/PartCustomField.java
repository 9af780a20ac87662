package com.bravelin.whd;

/**
 * Class representing a custom field for a Part entity.
 */
public class PartCustomField extends CustomField {
  
  /**
   * Binds this custom field to the part definitions.
   */
  protected Integer _entityType() {
    return CustomFieldDefinitionAccessor.PART_TYPE;
  }
  
}
