/*
 * Gives an admin list of warranty types with an inline editor, and all edits run in this
 * component's own editing context. The list is rebuilt from the WarrantyType entity before every
 * render, ten rows per page. Edit, new, save, cancel and delete toggle showEditor around the type
 * in aWarrantyTypeToEdit. A save or delete that succeeds clears the session's cached warranty type
 * array and updates the subscriber's refresh flag. Deletion only sets the deleted flag and keeps
 * the row.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.WarrantyType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class WarrantyTypes extends DetailComponent {

  public WarrantyTypes(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public void refreshList() {
    buildList(       "WarrantyType", // entityName
                     "WarrantyTypes", // Classname
                     10); // list row count
  }
  
  public WarrantyType aWarrantyType;
  @Override
  public void appendToResponse(WOResponse res, WOContext context) {
    refreshList();
    // The list panel is made once and kept; refreshList still runs on each render.
    if(listPanel==null){
      listPanel = new ListPanel("WarrantyTypes",currentTech(),listDG, (Session)session());
    }
    super.appendToResponse(res, context);
  }

  public boolean showEditor;
  public WarrantyType aWarrantyTypeToEdit;
  public WOComponent editWarrantyType() {
    aWarrantyTypeToEdit = aWarrantyType;
    showEditor = true;
    return null;
  }
  
  @Override
  public WOComponent cancel() {
    // Reverting drops every unsaved change in this context, including an object inserted by
    // newWarrantyType.
    ec().revert();
    showEditor = false;
    return null;
  }

  @Override
  public WOComponent save() {
    // Both the name and the expiration amount must be set, or an error is shown and nothing is
    // saved.
    if (aWarrantyTypeToEdit.warrantyName() == null || aWarrantyTypeToEdit.timePeriodAmount() == null) {
      dialogMessageObject().displayErrorMessage("You must provide both Warranty Name and Expiration.");
    }
    else { 
      try {
        ec().saveChanges();
      }
      catch (Exception ex) {
        _logger.error("Problem saving Warranty Type: " + ex);
        dialogMessageObject().displayErrorMessage("The Warranty Type could not be saved.");
        return null;
      }
      dialogMessageObject().displayInfoMessage("The Warranty Type was saved successfully.");
      ((Session)session())._warrantyTypeArray = null;
      RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
      refreshList();
      showEditor = false;
    }   
    return null;
  }
  
  public WOComponent saveAndNew() {
    save();
    // A new type is started only when the save showed no error, so a failed save leaves its edit
    // open.
    if(!dialogMessageObject().isShowingErrorMessage()){
      newWarrantyType();
      dialogMessageObject().appendInfoMessage("<br>Editing new Warranty Type.");
    }
    return null;
  }

  public WOComponent delete() {
    aWarrantyTypeToEdit.setDeleted(new Integer(1)); /* don't actually delete it, just flag it as deleted */
    try {
      ec().saveChanges();
    }
    catch (Exception ex) {
      _logger.error("Problem deleting Warranty Type: " + ex); 
      // Reverting here also undoes the deleted flag set above, so the object stays as it was in
      // the store.
      ec().revert();
      dialogMessageObject().displayErrorMessage("The Warranty Type could not be deleted.");
      return null;
    }
    showEditor = false;
    ((Session)session())._warrantyTypeArray = null;
    RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
    return null;
  }


  public WOComponent newWarrantyType() {
    aWarrantyTypeToEdit = new WarrantyType();
    ec().insertObject(aWarrantyTypeToEdit);
    aWarrantyTypeToEdit.setSubscriber(subscriber());
    showEditor = true;
    return null;
  }

  private EOEditingContext _ec = null;
  @Override
  public EOEditingContext ec() {
    if(_ec == null) {
      // Created on first use with its own name, so edits here stay apart from other editing
      // contexts until saveChanges.
      _ec = MDSEditingContext.newEditingContext("warrantyTypesEc");
    }
    return _ec;
  }

  protected static Logger _logger = LoggerUtils.getLogger(WarrantyTypes.class);

}
