/*
 * Web component that reads its "editMode" and optional "negateEditMode" bindings on each call and
 * combines them into the effective edit mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MDSTextField extends ERXComponent {
  private static Logger _logger = LoggerUtils.getLogger(MDSTextField.class);
  
  public MDSTextField(WOContext context)
  {
    super(context);
  }
  
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }
  
  /**
   * Returning false stops automatic binding sync, so values are fetched through valueForBinding
   * each time they are needed.
   */
  public boolean synchronizesVariablesWithBindings() {
    return Boolean.FALSE;
  }
  
  private boolean _editMode() {
    // Requires editMode bound to a non-null Boolean.
    return ((Boolean)valueForBinding("editMode")).booleanValue();
  }
  
  public boolean effectiveEditMode() {
    boolean editMode = _editMode();
    // Example: editMode true with negateEditMode true yields false.
    if (_negateEditMode()) {
      editMode = ! editMode;
    }
    return editMode;
  }
  
  private boolean _negateEditMode() {
    Boolean negate = (Boolean)valueForBinding("negateEditMode");
    // An unbound or null negateEditMode means no negation.
    if (negate == null) negate = new Boolean(false);
    return negate.booleanValue();
  }
}
