/*
 * Record tying a location, a location approver type and a client together, each read and written
 * as a stored value under a key of the same name, plus an in-memory flag marking an object as
 * inserted but not yet validated.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class LocationApproverTypeLocation extends MDSGenericRecord {
    protected static Logger _logger = LoggerUtils.getLogger(LocationApproverTypeLocation.class);
    
    private boolean _isNew = false;

    /**
     * Runs the superclass insertion handling first, then marks the record new.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }

    /**
     * Clears the flag only after superclass validation returns, so a validation that throws leaves
     * the record still marked new.
     */
    public void validateForSave() {
        super.validateForSave();
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public Location location() {
        return (Location) storedValueForKey("location");
    }
    
    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public LocationApproverType locationApproverType() {
        return (LocationApproverType) storedValueForKey("locationApproverType");
    }
    
    public void setLocationApproverType(LocationApproverType value) {
        takeStoredValueForKey(value, "locationApproverType");
    }

    public Client client() {
        return (Client) storedValueForKey("client");
    }
    
    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }
    
}
