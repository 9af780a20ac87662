/*
 * Holds a parentId and childId pair as Number values, each read by casting storedValueForKey and
 * written with takeStoredValueForKey.
 */
package com.bravelin.whd;

public class AssetParentChild extends MDSGenericRecord {
    public Number parentId() {
        return (Number)storedValueForKey("parentId");
    }
    
    public void setParentId(Number value) {
        takeStoredValueForKey(value, "parentId");
    }
    
    public Number childId() {
        return (Number)storedValueForKey("childId");
    }
    
    public void setChildId(Number value) {
        takeStoredValueForKey(value, "childId");
    }
}
