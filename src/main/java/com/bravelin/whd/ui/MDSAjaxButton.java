/*
 * Button component whose only logic is its CSS class: the "buttonClass" binding, or
 * "roundRectButton" when that binding yields null.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class MDSAjaxButton extends WOComponent {

  //------------------------------------------------------------------------------------------
  //  Constructor
  //------------------------------------------------------------------------------------------
  public MDSAjaxButton(WOContext aContext) { 
    super(aContext); 
  }

  //------------------------------------------------------------------------------------------
  //  Overridden Methods
  //------------------------------------------------------------------------------------------
  @Override
  public boolean synchronizesVariablesWithBindings() {
    // Bindings are not synchronized, so buttonClass() reads its binding directly each time it is
    // called.
    return false;
  }

  //------------------------------------------------------------------------------------------
  //  Public Methods, Actions, etc...
  //------------------------------------------------------------------------------------------
  public String buttonClass() {
    String buttonClass = (String)valueForBinding("buttonClass"); 
    // Only null triggers the default; an empty string from the binding is returned as-is.
    if (buttonClass == null)buttonClass = "roundRectButton";
    return buttonClass;
  }
  
} // End of MDSAjaxButton class declaration
