/*
 * Edits one LocationGroup, the inherited detail display group's selection, through delete, save,
 * save-and-new and new actions. Each action returns null so the page redraws with a dialog
 * message. Successful saves and deletes clear the session's cached location group list and reset
 * the subscriber refresh flag. Failures are caught and shown as error messages. Delete removes the
 * group from the editing context rather than flagging it deleted.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class LocationGroupBasics extends LocationGroupContainer {
    public Tech aTech;

    public LocationGroupBasics(WOContext aContext) {
        super(aContext);
    }   
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (aLocationGroup().isNew())
            editMode = true;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * On failure the editing context is reverted, so the pending deletion is not carried into a
     * later save. Only success clears the cache and calls cancel().
     */
    public WOComponent delete() {
        try{
            ec().deleteObject(aLocationGroup());
            ec().saveChanges();
        } catch (Exception ex) {
            ec().revert();
            dialogMessageObject().displayErrorMessage("Error deleting the Location Group: " + ex);
            return null;
        }

        ((Session)session())._locationGroupArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
    	cancel();    
        return null;
    }
    
    /**
     * Only a null name is rejected. A failed save keeps the edits pending rather than reverting
     * them. After a successful save, the inherited refreshGroupEOs() runs.
     */
    public WOComponent save() {
        if (aLocationGroup().name() == null) {
            dialogMessageObject().displayErrorMessage("The Location Group must have a Name.");
            return null;
        }        
        
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Error saving the Location Group: " + ex);
            return null;
        }
        
        ((Session)session())._locationGroupArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        refreshGroupEOs();
        dialogMessageObject().displayInfoMessage("The Location Group was saved successfully.");
        return null;
    }    

    /**
     * A new group is started only when save left no error message showing.
     */
    public WOComponent saveAndNew() {
        save();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newLocationGroup();
            dialogMessageObject().appendInfoMessage("<br>Editing new Location Group.");
        }           
        return null;
    }    
         
    /**
     * Inserts the group and selects it; because it isNew, appendToResponse then turns on edit
     * mode.
     */
    public WOComponent newLocationGroup() {
        LocationGroup aLocationGroup = new LocationGroup();	
        ec().insertObject(aLocationGroup);
        aLocationGroup.setSubscriber(subscriber());
        detailItemDG().setSelectedObject(aLocationGroup);
        return null;
    }
}
