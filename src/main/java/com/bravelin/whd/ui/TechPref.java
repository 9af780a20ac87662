/*
 * Permission editor subclass that only turns off automatic binding synchronization and inherits
 * all other behavior unchanged.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class TechPref extends TechPermissionEditor {

  public TechPref(WOContext context) {
    super(context);
  }

  @Override
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

}
