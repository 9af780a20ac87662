/*
 * Edits the approver-role assignments of the Location that is currently selected in the detail
 * display group. aLocation detects a change of selection, discards pending edits and brings the
 * new Location into the component's own editing context. listDG then fills the list from that
 * Location's assignments. newRoleAssignment and edit open the editor on a new or an existing
 * assignment; save, cancelEdit and delete close it again after saving, reverting or deleting
 * through the same context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationApproverType;
import com.bravelin.whd.LocationApproverTypeLocation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class LocationApproverRoles
    extends DetailComponent {

  // ********************************************************************
  // Static Initialization
  // ********************************************************************

  protected static Logger _logger;
  static {
    _logger = LoggerUtils.getLogger(LocationApproverRoles.class);
  }

  // ********************************************************************
  // Constructor(s)
  // ********************************************************************

  public LocationApproverRoles(WOContext context) {
    super(context);
  }

  // ********************************************************************
  // * <span>Booleans</span>
  // ********************************************************************
  /**
   * @see com.brimemex.appserver.WOComponent#synchronizesVariablesWithBindings()
   */
  @Override
  public boolean synchronizesVariablesWithBindings() {
    // Returning false turns off automatic pushing and pulling of bindings, so the template reaches
    // state only through the public fields and methods.
    return false;
  }

  // ********************************************************************
  // Handling Overrides
  // ********************************************************************

  @Override
  public void appendToResponse(WOResponse response, WOContext context) {
    super.appendToResponse(response, context);
  }

  // ********************************************************************
  // Editing Context Management
  // ********************************************************************

  private EOEditingContext _ecCache = null;

  @Override
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = MDSEditingContext.newEditingContext("locationApproverRolesEc");
    }
    return _ecCache;
  }

  // ********************************************************************
  // * <span>WOComponent Bindings & Variables</span>
  // ********************************************************************
  public boolean showEditor;

  /**
   * Object from the list to be updated
   */
  public LocationApproverTypeLocation aLocationApproverTypeLocation,
      aLocationApproverTypeLocationToEdit;
  public LocationApproverType aLocationApproverType, selectedLocationApproverType;

  /**
   * Local instances
   */
  private Location _selectedLocationLocalInstance = null;
  /**
   * Holds the last detail selection, compared by identity to tell when the user has picked another
   * Location.
   */
  private Object _prevSelectedObject = null;

  public Location aLocation() {
    // Does not exist on the detail component, so get it from the detailItemDG()
    Object selectedObject = detailItemDG().selectedObject();

    // On a new selection, pending edits in the context are reverted, the editor is closed and the
    // new Location is localized, so work on one Location never carries over to the next.
    if (selectedObject != _prevSelectedObject) {
      ec().revert();
      _selectedLocationLocalInstance = MDSUtils.localInstanceOfObject(ec(),
          (Location) selectedObject);
      _prevSelectedObject = selectedObject;
      showEditor = false;
    }
    return _selectedLocationLocalInstance;
  }

  public WODisplayGroup listDG() {
    // The array is reset on every call, so the list always reflects the current Location's
    // assignments, including unsaved inserts in the context.
    listDG.setObjectArray(aLocation().locationApproverTypeLocations());
    return listDG;
  }

  public WOComponent newRoleAssignment() {
    // When every approver type is already assigned, only a warning is shown and no object is
    // created.
    if (aLocation().availableLocationApproverTypes().count() == 0) {
      dialogMessageObject().displayWarningMessage("All roles have been assigned for this Location");
      return null;
    }

    showEditor = true;
    aLocationApproverTypeLocationToEdit = new LocationApproverTypeLocation();
    ec().insertObject(aLocationApproverTypeLocationToEdit);
    // The relationship is set on both sides, so the new assignment shows in the Location's list
    // before it is saved.
    aLocationApproverTypeLocationToEdit.addObjectToBothSidesOfRelationshipWithKey(aLocation(),
        "location");
    return null;
  }

  @Override
  public WOComponent save() {
    // The type picked in the editor is applied only at save time. If the save fails, the error is
    // shown and the editor stays open with the context unreverted, so the user can retry.
    aLocationApproverTypeLocationToEdit.setLocationApproverType(selectedLocationApproverType);
    try {
      ec().saveChanges();
    }
    catch (Exception ex) {
      _logger.error("Problem saving the Approver Role: " + ex, ex);
      dialogMessageObject().displayErrorMessage("Problem saving the Approver Role: " + ex);
      return null;
    }

    dialogMessageObject().displayInfoMessage("The Approver Role was saved successfully.");
    showEditor = false;
    return null;
  }

  public WOComponent edit() {
    // Edits the row's object directly; cancelEdit is the way to undo changes made to it.
    aLocationApproverTypeLocationToEdit = aLocationApproverTypeLocation;
    selectedLocationApproverType = aLocationApproverTypeLocationToEdit.locationApproverType();
    showEditor = true;
    return null;
  }

  public WOComponent cancelEdit() {
    ec().revert();
    showEditor = false;
    return null;
  }

  /**
   * Selected Client from the menu, assigned to the role by assignClient()
   */
  public Client selectedClient;

  public WOComponent assignClient() {
    // A null selection leaves the assignment's current client unchanged.
    if (selectedClient != null)
      aLocationApproverTypeLocationToEdit.setClient(selectedClient);
    return null;
  }

  public WOComponent delete() {
    ec().deleteObject(aLocationApproverTypeLocationToEdit);
    try {
      ec().saveChanges();
    }
    catch (Exception ex) {
      dialogMessageObject().displayErrorMessage("Problem deleting the Approver Role: " + ex);
      return null;
    }

    // After a successful delete, the Location's global ID is invalidated so its cached data is
    // fetched again from the store on next access.
    ec().invalidateObjectsWithGlobalIDs(new NSArray(ec().globalIDForObject(aLocation())));

    dialogMessageObject().displayInfoMessage("The Approver Role was deleted successfully.");
    showEditor = false;
    return null;
  }

}
