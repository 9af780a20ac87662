/*
 * Gives typed get and set access to one session history record's fields, each kept under a string
 * key in the storage inherited from MDSGenericRecord. Every getter reads the value stored under
 * its key and casts it to the declared type, and the matching setter writes under that same key.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public class SessionHistoryEntry extends MDSGenericRecord {
    public Tech tech() {
        // The key must match the one used in setTech; a stored value of another type makes this
        // cast throw ClassCastException, while null passes through as null.
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    public NSTimestamp sessionStartTime() {
        return (NSTimestamp)storedValueForKey("sessionStartTime");
    }

    public void setSessionStartTime(NSTimestamp value) {
        takeStoredValueForKey(value, "sessionStartTime");
    }

    public NSTimestamp sessionEndTime() {
        return (NSTimestamp)storedValueForKey("sessionEndTime");
    }

    public void setSessionEndTime(NSTimestamp value) {
        takeStoredValueForKey(value, "sessionEndTime");
    }

    /**
     * Numeric fields are typed as Number, so callers pick the primitive view they need, such as
     * intValue().
     */
    public Number concurrent() {
        return (Number)storedValueForKey("concurrent");
    }

    public void setConcurrent(Number value) {
        takeStoredValueForKey(value, "concurrent");
    }

    public Number userLoggedIn() {
        return (Number)storedValueForKey("userLoggedIn");
    }

    public void setUserLoggedIn(Number value) {
        takeStoredValueForKey(value, "userLoggedIn");
    }

    public Number loginBlockedCount() {
        return (Number)storedValueForKey("loginBlockedCount");
    }

    public void setLoginBlockedCount(Number value) {
        takeStoredValueForKey(value, "loginBlockedCount");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
}
