/*
 * Gives a technician preference panel the bound per-tech properties and an edit-mode flag, both
 * read from bindings on each call.
 */
package com.bravelin.whd.discovery.ard;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

public class ARDTechPrefPanelExtensions extends MDSPlugInComponent
{
  public ARDTechPrefPanelExtensions(WOContext context) {
    super(context);
  }
  
  /**
   * False turns off automatic binding sync, so the accessors below read bindings directly.
   */
  public boolean synchronizesVariablesWithBindings()
  {
    return false;
  }
  
  public ARDDiscoveryEngine.ARDTechProperties perTechProperties()
  {
    return (ARDDiscoveryEngine.ARDTechProperties) valueForBinding("perTechProperties");
  }
  
  public boolean isEditMode()
  {
    // Edit mode holds unless the binding is exactly Boolean.FALSE; null counts as editable.
    return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
  }
}
