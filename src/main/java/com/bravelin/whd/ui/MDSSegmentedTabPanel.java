/*
 * Tab panel that computes the column span for its content cell.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MDSSegmentedTabPanel extends MDSTabPanel {

  public MDSSegmentedTabPanel(WOContext aContext) { super( aContext ); }

  public int contentColspan() {
    // E.g. 4 tabs: 4 * 2 + 3 = 11 columns.
    return tabs().count() * 2 + 3;
  }
}
