/*
 * Permission editor variant carrying a public Tech field, with automatic binding synchronization
 * turned off.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;

public class TechPermissionTechs extends TechPermissionEditor {

  public Tech aTechnician;

  public TechPermissionTechs(WOContext context) {
    super(context);
  }

  @Override
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  
}
