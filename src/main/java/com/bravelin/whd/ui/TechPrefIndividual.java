package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;

public class TechPrefIndividual extends TechBasics {
  
  public String selectedSubtabName;
  public int selectedSubtabIndex;

  public TechPrefIndividual(WOContext context) {
    super(context);
  }

  /**
   * Returns the width of the data to display in the detail component.  The width
   * grows when departments are being used, as reported by the session's
   * <code>useDepartments()</code>.
   * @return The width of the detail data region.
   */
  @Override
  public int dataWidth() {
    // The base width is 475. With departments in use it becomes 575.
    int width = 475;
    if (((Session) session()).useDepartments()) {
      width += 100;
    }
    return width;
  }
  
}
