/*
 * Edits one manufacturer record in the editing context returned by ec(), and a record that isn't
 * saved yet opens straight in edit mode. save checks that a name is present, then commits or, on
 * failure, reverts. save, deleteManufacturer and saveAndNew then clear the session's cached
 * manufacturer array and update the subscriber's refresh flag so manufacturer lists reload.
 * Deleting sets the deleted flag to 1 on the manufacturer and on each of its models instead of
 * removing rows, and saveAndNew chains save with inserting a fresh record.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import java.util.Enumeration;

public class ManufacturerDetail extends ManufacturerContainer
{

    public ManufacturerDetail(WOContext context)
    {
        super(context);
    }

    /*----------------------------------------------------------------------------
     |  appendToResponse
     ---------------------------------------------------------------------------*/
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // editMode is set before super.appendToResponse so the inherited rendering already sees a
        // new record as editable.
        if (isNew()) {
            editMode = true;
        }
        super.appendToResponse(aResponse, aContext);
    }

    /*----------------------------------------------------------------------------
     |  save
     ---------------------------------------------------------------------------*/
    public WOComponent save()
    {
        // A null fullName stops the method before saveChanges, cache clearing or the refresh flag;
        // an empty string is not null and passes this check.
        if (aManufacturer().fullName() == null) {
            dialogMessageObject().displayErrorMessage("You must provide a Manufacturer name.");
            return null;
        }
        String msg = "";
        boolean saveFailed = false;
        try {
            // A failed save is reported through displayErrorMessage.
            ec().saveChanges();
            msg = "Changes have been saved.";
        } catch (Exception e) {
            saveFailed = true;
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("ManufacturerDetail: " + msg, e);
            // Reverting drops the uncommitted edits after a failed commit; a failure here is only
            // logged, so the user still sees the original save error.
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("ManufacturerDetail: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        // Ensure that the manufacturers array gets refreshed if the user
        // goes to another page
        ((Session)session())._manufacturerArray = null;
        // Update the subscriber's refresh flag so that the list gets refreshed
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        // The cache clearing and refresh flag above run whether the save succeeded or failed; only
        // the dialog style differs.
        if (saveFailed) {
            dialogMessageObject().displayErrorMessage(msg);
        } else {
            dialogMessageObject().displayInfoMessage(msg);
        }
        return null;
    }

    /*----------------------------------------------------------------------------
     |  deleteManufacturer
     ---------------------------------------------------------------------------*/
    public WOComponent deleteManufacturer()
    {
        // Both flags are set before the single saveChanges, so the manufacturer and all its models
        // are committed together.
        aManufacturer().setDeleted(new Integer(1));
        // Set deleted flag for all Models associated with Manufacturer to YES
        for (Enumeration enumerator = aManufacturer().models().objectEnumerator(); enumerator.hasMoreElements();) {
            Model aModel = (Model)enumerator.nextElement();
            aModel.setDeleted(new Integer(1));
        }
        ec().saveChanges();

        ((Session)session())._manufacturerArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
        cancel();
        return null;
    }

    /*----------------------------------------------------------------------------
     |  saveAndNew
     ---------------------------------------------------------------------------*/
    public WOComponent saveAndNew()
    {
        save();
        // save shows an error message for a missing name or a failed save, and either stops a new
        // record being created.
        if (!dialogMessageObject().isShowingErrorMessage()) {
            // The new record is inserted into the same editing context and tied to the current
            // subscriber before it is selected. The info message is appended to save's, for
            // example "Changes have been saved.<br>Editing new Manufacturer."
            Manufacturer aManufacturer = new Manufacturer();
            ec().insertObject(aManufacturer);
            aManufacturer.setSubscriber(subscriber());
            detailItemDG().setSelectedObject(aManufacturer);
            dialogMessageObject().appendInfoMessage("<br>Editing new Manufacturer.");
        }
        return null;
    }

}
