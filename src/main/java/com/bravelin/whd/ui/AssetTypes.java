/*
 * Edits and lists the asset types of the current subscriber, using a separate editing context from
 * ec() for the editor and a list data group (listDG) that refreshList() rebuilds. Action methods
 * toggle showEditor: editAssetType() and newAssetType() open the editor on aAssetTypeToEdit, and
 * save(), delete() and cancel() close it. After a successful save or delete, the session's cached
 * asset type array is cleared, the subscriber's refresh flag is updated and the list is rebuilt.
 * aAssetTypeToEdit must be set before save(), delete() or isNew() is called.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class AssetTypes extends DetailComponent {

  protected static Logger _logger = LoggerUtils.getLogger(AssetTypes.class);

  public boolean showEditor; 
  public AssetType aAssetType, aAssetTypeToEdit;
  public CustomFieldDefinition aCustomFieldDefinition;
  
  public AssetTypes(WOContext context) {
      super(context);
  }

  @Override
  public void appendToResponse(WOResponse res, WOContext context) {
    // Rebuilds the list on each response while it is empty or null, so the first response fills
    // it.
    if(MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
      refreshList();
    }

    // The ListPanel is created only once, on the first response.
    if(listPanel == null) {
      listPanel = new ListPanel("AssetTypes", currentTech(), listDG, (Session)session());
    }
    super.appendToResponse(res, context);
  }
  
  private EOEditingContext _ec = null;
  /**
   * Created lazily and kept for the life of the component, so edits not yet saved or reverted stay
   * in this context between requests.
   */
  public EOEditingContext ec() {
    if(_ec == null) {
      _ec = MDSEditingContext.newEditingContext("assetTypesEc");
    }
    return _ec;
  }
  
  public boolean synchronizesVariablesWithBindings() { 
    return false; 
  } 

  /**
   * Returns copies of the preference's asset custom field definitions that live in ec(), or null
   * when there are none.
   */
  public NSArray customFieldDefArray() {
    NSArray customFieldDefs = this.aPreference().customFieldDefinitionAccessors().assetDefsAccessor().definitions();
    if(!MDSUtils.isEmptyOrNullArray(customFieldDefs)) {
      return EOUtilities.localInstancesOfObjects(ec(), customFieldDefs);
    }
    return null;
  }
  
  public WOComponent editAssetType() {
    // aAssetType is edited in place inside its own editing context, so cancel() only discards
    // changes made in ec().
    aAssetTypeToEdit = aAssetType;
    showEditor = true;
    return null;
  }
  
  @Override
  public WOComponent cancel() {
    // Reverting also drops an AssetType inserted by newAssetType() that has not been saved.
    ec().revert();
    showEditor = false;
    return null;
  }
  
  @Override
  public WOComponent save() {
    // A blank name stops the save before any database work and leaves the editor open.
    if(MDSUtils.isEmptyOrNullString(aAssetTypeToEdit.assetType())) {
      dialogMessageObject().displayErrorMessage("You must provide a name for the Asset Type.");
      return null;
    }
    try {
      ec().saveChanges();
    } catch (Exception ex) {
      dialogMessageObject().displayErrorMessage("Problem saving Asset Type: " + ex);
      _logger.error("Problem saving Asset Type: "+ex);
      return null;
    }
    dialogMessageObject().displayInfoMessage("The Asset Type was saved successfully.");
    // Null-out the session's cached asset type array:
    ((Session)session())._assetTypeArray = null;

    // The flag is updated only after saveChanges() succeeds; a failed save returns early above.
    RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
    
    refreshList();
    showEditor = false;
    return null;
  }
    
  public WOComponent saveAndNew() {
    // save() reports failure only through the dialog message, so its error state decides whether a
    // new asset type is started.
    save();
    if(! dialogMessageObject().isShowingErrorMessage()) {
      newAssetType();
      dialogMessageObject().appendInfoMessage("<br>Editing new Asset Type.");
    }
    return null;
  }

  public WOComponent delete() {
    // The row is marked as deleted rather than removed. If saving fails, an error is shown, the
    // unsaved changes in ec() are reverted and the editor is closed.
    aAssetTypeToEdit.setDeleted(new Integer(1));
    try {
      ec().saveChanges();
    } catch (Exception ex) {
      dialogMessageObject().displayErrorMessage("Problem deleting Asset Type: " + ex);
      _logger.error("Problem deleting Asset Type: "+ex);
      ec().revert();
      showEditor = false;
      return null;
    }
    showEditor = false;
    ((Session)session())._assetTypeArray = null;
    RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
    refreshList();
    return null;
  }

  public WOComponent newAssetType() {
    // The new object is inserted into ec() before its subscriber is set, so a later save() or
    // cancel() covers both.
    aAssetTypeToEdit = new AssetType();
    ec().insertObject(aAssetTypeToEdit);
    aAssetTypeToEdit.setSubscriber(subscriber());
    showEditor = true;
    return null;
  }

  @Override
  public boolean isNew() {
    // Throws a NullPointerException if no asset type is being edited.
    return aAssetTypeToEdit.isNew();
  }

  public void refreshList() {
    buildList("AssetType", "AssetTypes", 25);
  }

}
