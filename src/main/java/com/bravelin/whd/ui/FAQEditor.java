package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * Holds only the selected tab, as both an index and a name, for its template.
 */
public class FAQEditor
    extends ERXComponent {

  public int selectedTabIndex;
  public String selectedTabName;
  
  /**
   * Public constructor
   * @param context the session's context
   */
  public FAQEditor(WOContext context) {
    super(context);
  }

}
