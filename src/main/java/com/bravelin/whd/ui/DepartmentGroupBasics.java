package com.bravelin.whd.ui;

import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * The DepartmentGroupBasics class represents the UI for editing the basic 
 * details of a WHD Department Group. Basically, you are editing the name 
 * of the Department Group.
 * 
 *  @see DepartmentGroup
 */
public class DepartmentGroupBasics extends DepartmentGroupContainer {

    /**
     * aTech repetition object is declared in this class.
     */
    public Tech aTech;

    /**
     * Constructor that simply calls the super.
     */
    public DepartmentGroupBasics(WOContext context) {
        super(context);
    }

    /**
     * This is an override of appendToResponse() from the superclass.
     *  The code enables editMode if the DepartmentGroup is a new object.
     */
    @Override
    public void appendToResponse(WOResponse aResponse,WOContext aContext)
    {
        // A new group opens in edit mode so it can be named before its first save. Otherwise
        // editMode keeps its current value. It is set before super renders the page.
        if ((aDepartmentGroup()).isNew()){
            editMode = true;
        }
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Delete the Department Group.
     */
    public WOComponent delete() {

        try {
            // The delete is committed at once. If it fails, the session cache and refresh flag
            // below are left untouched.
            ec().deleteObject(aDepartmentGroup());
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage(
            "Error deleting the Department Group: " + ex);
            return null;
        }
        (((Session)session()))._departmentGroupArray = null;
        // This runs only after a successful commit, so the session's group list is rebuilt and the
        // subscriber's refresh flag changes only for persisted deletes.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(),false);
        cancel();
        return null;
    }

    /**
     * Saves entity to database and refreshes the group EOs.
     */
    @Override
    public WOComponent save()  {
        // Only a null name is rejected. An empty string passes on to saveChanges().
        if ((aDepartmentGroup()).groupName() == null) {
            dialogMessageObject().displayErrorMessage(
            "The Department Group must have a Name.");
            return null;
        }
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage(
            "Error saving the Department Group: " + ex);
            return null;
        }
        (((Session)session()))._departmentGroupArray = null;
        // The cache is cleared and the flag updated only once the commit has succeeded.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(),false);
        refreshGroupEOs();
        dialogMessageObject().displayInfoMessage(
        "The Department Group was saved successfully.");
        return null;
    } // End of save().

    /**
     * Saves entity to database and initializes the UI for editing a 
     * new entity.
     */
    public WOComponent saveAndNew() {
        // save() always returns null, so success is judged by whether it left an error message
        // showing. After a failure the current group stays selected.
        save();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newDepartmentGroup();
            dialogMessageObject().appendInfoMessage(
            "<br>Editing new Department Group.");
        }
        return null;
    } // End of saveAndNew().

    /**
     * Initializes the UI for editing a new entity.
     */
    public WOComponent newDepartmentGroup() {
        // The new group exists only in the editing context until save() commits it.
        DepartmentGroup aDepartmentGroup = new DepartmentGroup();
        ec().insertObject(aDepartmentGroup);
        // The new group is tied to the current subscriber before it is shown for editing.
        aDepartmentGroup.setSubscriber(subscriber());
        (detailItemDG()).setSelectedObject(aDepartmentGroup);
        return null;
    }

}
