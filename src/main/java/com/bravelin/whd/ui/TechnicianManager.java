/*
 * Component that only holds the selected tab's index and name as public fields for its template.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class TechnicianManager extends ERXComponent
{

    public int selectedTabIndex;
    public String selectedTabName;

    public TechnicianManager(WOContext context)
    {
      super(context);
    }

}
