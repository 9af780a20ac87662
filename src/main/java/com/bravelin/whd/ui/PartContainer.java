/*
 * Switches the part view between a detail tab and an inventory history tab by setting a tab flag
 * and a subcomponent name, and steps through parts with an inherited display group; each action
 * hides the message and returns null so the current page redraws.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Part;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * Container for the parts module; controls tab swapping.
 */
public class PartContainer extends DetailComponent {
    
    public String componentName;
    public Part aPart;
    
    /** Creates new PartContainer. */
    public PartContainer(WOContext context) {
        super(context);
    }
    
    public WOComponent goPartDetails() {
        // Runs before the flag is set so resetting cannot undo the chosen tab.
        resetTabs();
        tab1 = true;
        componentName = "PartDetail";
        showMessage = false;
        return null;
    }
    
    public WOComponent goInventoryHistory() {
        resetTabs();
        tab2 = true;
        componentName = "InventoryHistory";
        showMessage = false;
        return null;
    }
    
    public void setAPart(Part newAPart) {
        aPart = newAPart;
    }
    
    public WOComponent nextItem() {
        detailItemDG.selectNext();
        // Reads the selection only after moving it, so aPart matches the group's new current
        // object.
        setAPart((Part)detailItemDG.selectedObject());
        showMessage = false;
        return null;
    }
    
    public WOComponent previousItem() {
        detailItemDG.selectPrevious();
        setAPart((Part)detailItemDG.selectedObject());
        showMessage = false;
        return null;
    }    

}
