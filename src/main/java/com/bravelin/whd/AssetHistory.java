/*
 * Typed accessors over a generic record for an asset id, a history entry text, an entry timestamp
 * and a Tech. Each getter casts what storedValueForKey returns for one key, and each setter writes
 * that key through takeStoredValueForKey.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public class AssetHistory extends MDSGenericRecord {
    /**
     * Cast to Number, so any numeric subclass stored under the key is returned as-is; a
     * non-numeric value throws ClassCastException.
     */
    public Number assetId() {
        return (Number)storedValueForKey("assetId");
    }
    
    public void setAssetId(Number value) {
        takeStoredValueForKey(value, "assetId");
    }
    
    public String historyEntry() {
        return (String)storedValueForKey("historyEntry");
    }
    
    public void setHistoryEntry(String value) {
        takeStoredValueForKey(value, "historyEntry");
    }
    
    public NSTimestamp entryDate() {
        return (NSTimestamp)storedValueForKey("entryDate");
    }
    
    public void setEntryDate(NSTimestamp value) {
        takeStoredValueForKey(value, "entryDate");
    }
    
    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }
    
    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
}
