/*
 * Component that adds no state or actions of its own to ERXComponent, only turning off automatic
 * binding synchronization.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class AssetCustomFields extends ERXComponent {
  /**
   * Public constructor
   * @param context the context
   */
  public AssetCustomFields(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

}
