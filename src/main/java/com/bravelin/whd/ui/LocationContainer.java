/*
 * Hosts the tabbed Location editor around the detail display group's selected location and reads
 * initialCompany from its own binding. It disables the rooms and service time block editors when
 * their preference is off, nothing is selected, or the location is still unsaved.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Company;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class LocationContainer extends DetailComponent {

    public Company initialCompany;
    
    public LocationContainer(WOContext context) {
        super(context);
    }


    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // An unsaved location opens on the info tab; selectedTabName holds the translated label
        // found under the key lbl.locationInfo.
        if (selectedLocation() != null && selectedLocation().isNew())
            selectedTabName = ((Session)session()).translationDict().objectForKey("lbl.locationInfo");
        super.appendToResponse(aResponse, aContext);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    /**
     * Is true if any of three holds: rooms are off in the session preference, no location is
     * selected, or the selected location is new.
     */
    public boolean roomEditorDisabled() {  
        return !((Session)session()).aPreference().useRoomsBoolean() || selectedLocation() == null || selectedLocation().isNew();
    }

    public boolean serviceTimeBlocksDisabled() {
        return !((Session)session()).aPreference().serviceTimeEnabledBoolean() || selectedLocation() == null || selectedLocation().isNew();
    }
    
    public Location selectedLocation() {
        return (Location)detailItemDG().selectedObject();
    }
    
    public Company initialCompany() {
        return (Company)objectValueForBinding("initialCompany");
    }

    
}
