/*
 * Component holding a 12px font size that is never synchronized with bindings, since automatic
 * synchronization is turned off.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class FeedbackSection extends WOComponent {
    public String fontSize = "12px";

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public FeedbackSection(WOContext context) {
    super(context);
  }

}
