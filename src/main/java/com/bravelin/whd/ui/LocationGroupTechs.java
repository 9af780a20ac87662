/*
 * Shows and edits which technicians are attached to the current location group. Assignments are
 * edited in an editor toggled by `showEditor` and then saved as a whole. Single technicians can be
 * unassigned from the group.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class LocationGroupTechs extends LocationGroupContainer {

    protected static Logger _logger = LoggerUtils.getLogger(LocationGroupTechs.class);
    public Tech aTechnician;
    public boolean showEditor;
    
    public LocationGroupTechs(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }

    public WOComponent editTechs() {
    	showEditor = true;
    	return null;
    }
    
    /**
     * Only calls `saveChanges()`, so it persists whatever the editor changed in the editing
     * context. It then refreshes the group's objects and closes the editor.
     */
    public WOComponent save() {
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Error adding technicians: " + ex);
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        refreshGroupEOs();
        showEditor = false;
        return null;
    }

    public WOComponent cancelAdd() {
        showEditor = false;
        return null;
    }

    /**
     * Removes the group from the row technician's `locationGroups` relationship, on both sides,
     * and saves.
     */
    public WOComponent unassignTech() {
        try {
            aTechnician.removeObjectFromBothSidesOfRelationshipWithKey(aLocationGroup(), "locationGroups");
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Error removing location from group: " + ex);
            _logger.error("Error removing location from the group: " + ex);
            return null;
        }
        refreshGroupEOs();
        return null;
    }




}
