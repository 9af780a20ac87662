/*
 * Gives a preference panel the bound per-subscriber properties and an edit-mode flag, both read
 * from bindings on each call.
 */
package com.bravelin.whd.discovery.ard;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

public class ARDPrefPanelExtensions extends MDSPlugInComponent
{
  public ARDPrefPanelExtensions(WOContext context) {
    super(context);
  }

  /**
   * False turns off automatic binding sync, so values are read only through valueForBinding.
   */
  public boolean synchronizesVariablesWithBindings()
  {
    return false;
  }

  public ARDDiscoveryEngine.ARDSubscriberProperties perSubscriberProperties()
  {
    return (ARDDiscoveryEngine.ARDSubscriberProperties) valueForBinding("perSubscriberProperties");
  }

  public boolean isEditMode()
  {
    // A missing or null binding counts as edit mode; only Boolean.FALSE turns it off.
    return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
  }
}
