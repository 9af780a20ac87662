/*
 * Persistent record holding an id, the last host name and an activity count, each read and written
 * by key; the count reads as zero when none is stored.
 */
package com.bravelin.whd;

public class SystemInfo extends MDSGenericRecord {
  // Custom Instance Methods
  public Number id() {
    return (Number) storedObjectForKey("id");
  }

  public void setId(Number value) {
    takeStoredValueForKey(value, "id");
  }

  public String lastHostName() {
    return (String) storedObjectForKey("lastHostName");
  }

  public void setLastHostName(String value) {
    takeStoredValueForKey(value, "lastHostName");
  }

  public Number activityCount() {
    Number value = (Number) storedObjectForKey("activityCount");
    // A missing count becomes 0, so callers can do arithmetic without a null check.
    if (value == null)
      value = new Integer(0);
    return value;
  }

  public void setActivityCount(Number value) {
    takeStoredValueForKey(value, "activityCount");
  }
}
