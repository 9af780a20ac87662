package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechPermission;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

/**
 * List of tech permissions kept in its own editing context, which is created on first use.
 */
public class TechPermissions extends ListComponent {

  public TechPermission aTechPermission;
  public Tech aTech;

  public TechPermissions(WOContext context) {
    super(context);
  }


  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse(WOResponse res, WOContext context) {
    // The list loads only when it is visible and empty. hideDetail empties it, so returning from
    // the detail reloads current data.
    if (listVisible() && MDSUtils.isEmptyOrNullArray(listDG().allObjects())) {
      // Load the tech permissions into the list's editing context when the list is empty.
      listDG().setObjectArray(MDSUtils.localInstancesOfObjects(ec(), techPermissionsArray()));
    }
    super.appendToResponse(res, context);
  }

  private EOEditingContext _ecCache = null;
  @Override
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = MDSEditingContext.newEditingContext("techPermissionsEc");
    }
    return _ecCache;
  }

  /**
   * Hides the detail component, shows the list component, and clears the list's objects
   * so they are reloaded.
   * @return <code>null</code>.
   */
  @Override
  public WOComponent hideDetail() {
    setListVisible(true);
    listDG().setObjectArray(null);
    return null;
  }
  
  public WOComponent newPermission() {
    // With no selection, the detail editor creates a new permission.
    listDG().setSelectedObject(null);
    setListVisible(false);
    return null;
  }
  
  public WOComponent editPermission() {
    listDG().setSelectedObject(aTechPermission);
    setListVisible(false);
    return null;
  }

}
