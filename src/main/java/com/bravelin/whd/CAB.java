/*
 * A persistent record with a deleted flag, a name, a minimum approver count, a to-many list of
 * clients and a to-one subscriber, each read and written through its stored-value key. When the
 * record is inserted into an editing context it gets a deleted value of 0 and is marked new. Save
 * validation then fills in a default name if none was set and clears the new mark.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class CAB extends MDSGenericRecord {

    protected static Logger _logger = LoggerUtils.getLogger(CAB.class);
    /**
     * This is true from insertion until the next validateForSave, unless setIsNew changes it.
     */
    private boolean _isNew = false;

    public CAB() {
    }

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        this._isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        // A null name becomes "Undefined" here, so after validation the name is never null.
        if (name() == null) {
            setName("Undefined");
        }
        this._isNew = false;
    }

    public boolean isNew() {
        return this._isNew;
    }

    public void setIsNew(boolean newIsNew) {
        this._isNew = newIsNew;
    }

    // ==================================================
    // Stored attributes
    // ==================================================

    public java.lang.Number deleted() {
        return (java.lang.Number)storedValueForKey("deleted");
    }

    public void setDeleted(java.lang.Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public java.lang.String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(java.lang.String value) {
        takeStoredValueForKey(value, "name");
    }

    public java.lang.Number minimumApprovers() {
        return (java.lang.Number)storedValueForKey("minimumApprovers");
    }

    public void setMinimumApprovers(java.lang.Number value) {
        takeStoredValueForKey(value, "minimumApprovers");
    }

    // ==================================================
    // Relationships
    // ==================================================

    public NSArray clients() {
        return (NSArray)storedValueForKey("clients");
    }

    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }

    public void addToClients(Client object) {
        // The cast expects the clients relationship to hold a mutable array. willChange is called
        // before the mutation so the editing context sees the change.
        NSMutableArray array=(NSMutableArray)clients();
        willChange();
        array.addObject(object);
    }

    public void removeFromClients(Client object) {
        NSMutableArray array=(NSMutableArray)clients();
        willChange();
        array.removeObject(object);
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }


    // ==================================================
    // Computed properties, computed attributes
    // ==================================================

    public NSArray sortedClients() {
        // This orders clients by lastName, ascending, into a new array and leaves the clients
        // relationship as it was.
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), orderings);
    }
}
