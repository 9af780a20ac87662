package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * Main container page for managing parts information.
 */
public class PartManager extends ERXComponent {
    
    /**
     * Holds the selected tab state; this class has no logic of its own.
     */
    public int selectedTabIndex;
    public String selectedTabName;
    
    /** Creates new PartManager. */
    public PartManager(WOContext context) {
        super(context);
    }


}
