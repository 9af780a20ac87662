package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

/**
 * An EO class representing a part_location_part join entity.
 *
 */
public class PartLocationPart extends MDSGenericRecord {

    /** 
     * Count of the number of part instances in this location.
     */
    public Number count() {
        // A null count reads as 0, so the count helpers below start from 0 instead of failing.
        return
            (Number)storedValueForKey("count") == null ?
            new Integer(0) :
            (Number)storedValueForKey("count");
    }

    /**
     * updateCount subtracts its argument and addCount adds it. For example, a count of 5 becomes 3
     * after updateCount(2), and 7 after addCount(2). Neither checks for a result below 0.
     */
    public void setCount(Number value) { takeStoredValueForKey(value, "count"); }

    public Part part() {
        return (Part)storedValueForKey("part");
    }

    public void setPart(Part value) {
        takeStoredValueForKey(value, "part");
    }

    public Location partLocation() {
        return (Location)storedValueForKey("partLocation");
    }

    public void setPartLocation(Location value) {
        takeStoredValueForKey(value, "partLocation");
    }

    /** Convenience method */
    public String locationAndCount() { return partLocation().locationName() + ": " + count(); }

    /** Convenience method for updating counts */
    public void updateCount(int value) { setCount(new Integer(count().intValue() - value)); }

    /** Convenience method for updating counts */
    public void addCount(int value) { setCount(new Integer(count().intValue() + value)); }

    /**
     * Latest inventory alert date accessor.
     */
    public NSTimestamp latestInventoryAlertDate() {
        return (NSTimestamp)storedValueForKey("latestInventoryAlertDate");
    }

    public void setLatestInventoryAlertDate(NSTimestamp value) {
        takeStoredValueForKey(value, "latestInventoryAlertDate");
    }

}
