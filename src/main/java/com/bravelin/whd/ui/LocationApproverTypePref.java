/*
 * Lets a user list, create, edit, save and delete the approver roles (LocationApproverType
 * records) belonging to the current subscriber. The list shown is built lazily on first render and
 * rebuilt after each successful save or delete. Edits go through the component's editing context,
 * and `showEditor` decides whether the editor is visible. The field `aLocationApproverTypeToEdit`
 * holds the record being edited, and all the action methods read or set it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LocationApproverType;
import com.bravelin.whd.RefreshFlagHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class LocationApproverTypePref extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(LocationApproverTypePref.class);
    /**
     * The record the editor works on. It is set by `edit()`, by `newLocationApproverType()` or
     * through the setter, and `save`, `delete` and `isNew` read it.
     */
    public LocationApproverType aLocationApproverTypeToEdit;
    
    /**
     * The row the list is currently on; `edit()` copies it into the record being edited.
     */
    public LocationApproverType aLocationApproverType;
    public boolean showEditor;
    

    public LocationApproverTypePref(WOContext aContext) {
        super(aContext);
    }
    
    public boolean synchronizesVariablesWithBindings() { return false; }

    
    /**
     * Builds the list only when the list display group is empty, so it is not refetched on every
     * render; after that, `save` and `delete` rebuild it.
     */
    public void appendToResponse(WOResponse aWOResponse, WOContext aContext) {
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()))
            buildList("LocationApproverType","LocationApproverTypes",10);

        super.appendToResponse(aWOResponse, aContext);
    }


    public void setALocationApproverTypeToEdit(LocationApproverType newALocationApproverTypeToEdit) {
        aLocationApproverTypeToEdit = newALocationApproverTypeToEdit;
    }

    public WOComponent edit() {
        aLocationApproverTypeToEdit = aLocationApproverType;
        showEditor = true;
        return null;
    }


    /**
     * The new record is inserted into the editing context before its subscriber is set, so
     * `cancel()` discards it through `revert()`.
     */
    public WOComponent newLocationApproverType() {
        aLocationApproverTypeToEdit = new LocationApproverType();
        ec().insertObject(aLocationApproverTypeToEdit);
        aLocationApproverTypeToEdit.setSubscriber(subscriber());
        showEditor = true;
        return null;
    }
    
    public boolean isNew() {
        return aLocationApproverTypeToEdit.isNew();
    }

    /**
     * Only a null name is rejected, so an empty string passes this check. After a successful save
     * the editor closes, the subscriber's refresh flag is updated and the list is rebuilt.
     */
    public WOComponent save() {
        if (aLocationApproverTypeToEdit.name() == null){
            dialogMessageObject().displayErrorMessage("You must give the Approver Role a name.");
            return null;
        }
        
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Problem saving the Approver Role: " + ex, ex);
            dialogMessageObject().displayErrorMessage("Problem saving the Approver Role: " + ex);
            return null;
        }
                
        dialogMessageObject().displayInfoMessage("The Approver Role was saved successfully.");
        setShowEditor(false);
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        buildList("LocationApproverType","LocationApproverTypes",10);
        return null;
    }
    
    /**
     * Relies on `save()` leaving an error message showing when it fails; only when no error shows
     * does it open a fresh record.
     */
    public WOComponent saveAndNew() {
        save();        
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newLocationApproverType();
            dialogMessageObject().appendInfoMessage("<br>Editing new Approver Role.");
        }
        return null;        
    }

    /**
     * If the save throws, the error is shown and the editor stays open with the deletion still
     * pending in the editing context.
     */
    public WOComponent delete() {        
        try {
            ec().deleteObject(aLocationApproverTypeToEdit);
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Problem deleting the Location Approver Type: " + ex, ex);
            dialogMessageObject().displayErrorMessage("Problem deleting the Approver Role: " + ex);
            return null;
        }
        dialogMessageObject().displayInfoMessage("The Approver Role was deleted successfully.");
        setShowEditor(false);
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        buildList("LocationApproverType","LocationApproverTypes",10);        
        return null;
    }

    /**
     * `revert()` discards every unsaved change in the editing context, including a newly inserted
     * record.
     */
    public WOComponent cancel()    {
        ec().revert();
        showEditor = false;
        return null;
    }

    public void setShowEditor(boolean newShowEditor) {
        showEditor = newShowEditor;
    }

}
