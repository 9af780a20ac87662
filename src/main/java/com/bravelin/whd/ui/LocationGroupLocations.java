/*
 * Manages which locations belong to the current location group. On every render it refetches the
 * locations that can still be added, using the `UnassignedLocations` fetch specification. It can
 * add a chosen set of locations to the group or remove one. After each successful change it calls
 * `refreshGroupEOs()`.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Location;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LocationGroupLocations extends LocationGroupContainer {
    protected static Logger _logger = LoggerUtils.getLogger(LocationGroupLocations.class);
    public Location aLocation;
    public boolean showEditor;
    /**
     * Set to an empty array by `addLocation()`; `save()` iterates over it.
     */
    public NSMutableArray selectedLocations;
    public NSArray filteredLocations;

    public LocationGroupLocations(WOContext context) {
        super(context);
    }

    /**
     * Refetches the candidate list on every render, so locations added in the last save drop out
     * of it.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        qualifyLocations();
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * `aLocation` is the row the action was invoked on; its `locationgroup` link is cleared on
     * both sides and then saved.
     */
    public WOComponent deleteLocation() {
        try {
            aLocation.removeObjectFromBothSidesOfRelationshipWithKey(aLocationGroup(), "locationgroup");
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Error removing location from group: " + ex);
            _logger.error("Error removing location from the group: " + ex);
            return null;
        }
        refreshGroupEOs();
        return null;
    }
    
    /**
     * `addLocation()` must run first so that `selectedLocations` is non-null. If a later step
     * throws, links already made in this loop remain in the editing context.
     */
    public WOComponent save() {
        try {
            Enumeration enumerator = selectedLocations.objectEnumerator();
            while (enumerator.hasMoreElements()) {
                Location aLocation = (Location)enumerator.nextElement();
                aLocation.addObjectToBothSidesOfRelationshipWithKey(aLocationGroup(), "locationgroup");
            }
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Error adding locations: " + ex);
            _logger.error("Error inserting locations: " + ex);
            return null;
        }
        refreshGroupEOs();
        showEditor = false;
        return null;
    }

    public void qualifyLocations() {
        filteredLocations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),"Location","UnassignedLocations",bindings());
    }

    public WOComponent cancelEdit() {
        showEditor = false;
        return null;
    }

    public WOComponent addLocation() {
        selectedLocations = new NSMutableArray();
        showEditor = true;
        return null;
    }

 
}
