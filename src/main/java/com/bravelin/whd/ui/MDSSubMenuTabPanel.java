/*
 * Tab panel that turns off automatic binding synchronization, leaving bindings to be pulled
 * explicitly.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MDSSubMenuTabPanel extends MDSTabPanel {

  public MDSSubMenuTabPanel( WOContext aContext ) { super( aContext ); }
  public boolean synchronizesVariablesWithBindings() { return false; }
}
