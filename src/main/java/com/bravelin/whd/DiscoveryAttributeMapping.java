/*
 * Holds one mapping row as keyed stored values, linking a discovery attribute tag to a whd
 * attribute tag, or instead to a fixed text or relationship value. The fixed value type is stored
 * as a FixedValueType ordinal under "fixedValueTypeId". fixedValueType() turns that number back
 * into a constant, and both mapping tests build on it. The overwrite flag is stored as the number
 * 1 or 0.
 */
package com.bravelin.whd;

/**
 * Value object used to map a discovery attribute type to a HelpDesk attribute type.
 */
public class DiscoveryAttributeMapping extends MDSGenericRecord {
    public static final String WHD_ATTRIBUTE_TAG_PROPERTY = "whdAttributeTag";
    public static final String DISCOVERY_ATTRIBUTE_TAG_PROPERTY = "discoveryAttributeTag";

    /**
     * Stored ids are these ordinals, so reordering or inserting constants changes what saved rows
     * mean.
     */
    public enum FixedValueType {
        NONE, 
        TEXT,
        RELATIONSHIP
    };


    public Number whdAttributeTag() {
        return (Number) storedValueForKey(WHD_ATTRIBUTE_TAG_PROPERTY);
    }
    

    public void setWhdAttributeTag(Number value) {
        takeStoredValueForKey(value, WHD_ATTRIBUTE_TAG_PROPERTY);
    }    
    

    public Number discoveryAttributeTag() {
        return (Number) storedValueForKey(DISCOVERY_ATTRIBUTE_TAG_PROPERTY);
    }
    

    public void setDiscoveryAttributeTag(Number value) {
        takeStoredValueForKey(value, DISCOVERY_ATTRIBUTE_TAG_PROPERTY);
    }
    
    
    /**
     * True only when no fixed type is chosen and a nonzero discovery tag exists; with type TEXT
     * and tag 5 it is false.
     */
    public boolean isMappedToDiscoveredAttribute(){
        return fixedValueType().equals(FixedValueType.NONE) && discoveryAttributeTag() != null && discoveryAttributeTag().intValue()!=0 ;
    }
    
    /**
     * True if any fixed type is chosen or the discovery tag is nonzero; a tag of 0 counts the same
     * as no tag.
     */
    public boolean isMappingDefined(){
        boolean value = !fixedValueType().equals(FixedValueType.NONE) || 
            (discoveryAttributeTag() != null && discoveryAttributeTag().intValue()!=0);
        return value;
    }
    
    
    public Number isOverwritingSelected() {
        return (Number) storedValueForKey("isOverwritingSelected");
    }
    

    public void setIsOverwritingSelected(Number value) {
        takeStoredValueForKey(value, "isOverwritingSelected");
    }
    
    /**
     * Integer.equals matches only an Integer holding 1, so a null, a Long 1 or any other number
     * gives false.
     */
    public boolean isOverwritingSelectedBoolean(){
        return new Integer(1).equals(isOverwritingSelected());
    }

    public void setIsOverwritingSelectedBoolean(boolean value) {
        setIsOverwritingSelected(new Integer(value?1:0));
    }
    
    public Number fixedRelationshipForeignKey() {
        return (Number) storedValueForKey("fixedRelationshipForeignKey");
    }
    

    public void setFixedRelationshipForeignKey(Number value) {
        takeStoredValueForKey(value, "fixedRelationshipForeignKey");
    }
    
    /**
     * A missing id is reported as NONE's ordinal, 0, so callers such as fixedValueType never get
     * null.
     */
    public Number fixedValueTypeId(){
        Number value = (Number)storedValueForKey("fixedValueTypeId");
        if(value == null){
            value = new Integer(FixedValueType.NONE.ordinal());
        }
        return value;
    }

    public void setFixedValueTypeId(Number value){
        takeStoredValueForKey(value, "fixedValueTypeId");
    }
    
    /**
     * Any id that is neither TEXT's nor RELATIONSHIP's ordinal, such as 7, falls back to NONE.
     */
    public FixedValueType fixedValueType(){
        int fixedValueTypeId = fixedValueTypeId().intValue();
        FixedValueType valueType;
        if(FixedValueType.RELATIONSHIP.ordinal() == fixedValueTypeId){
            valueType = FixedValueType.RELATIONSHIP;
        }else if (FixedValueType.TEXT.ordinal() == fixedValueTypeId){
            valueType = FixedValueType.TEXT;
        }else{
            valueType = FixedValueType.NONE;
        }
        return valueType;
    }

    /**
     * The value must not be null, since its ordinal is read.
     */
    public void setFixedValueType(FixedValueType value){
        setFixedValueTypeId(new Integer(value.ordinal()));
    }
    
    public String fixedValueText() {
        return (String) storedValueForKey("fixedValueText");
    }
    

    public void setFixedValueText(String value) {
        takeStoredValueForKey(value, "fixedValueText");
    }

    
    public DiscoveryConnection discoveryConnection() {
        return (DiscoveryConnection) storedValueForKey("discoveryConnection");
    }
    

    public void setDiscoveryConnection(DiscoveryConnection value) {
        takeStoredValueForKey(value, "discoveryConnection");
    }    
}
