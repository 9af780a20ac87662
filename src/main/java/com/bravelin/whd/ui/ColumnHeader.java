/*
 * Renders a sortable column header driven only by its bindings. Two accessors map Boolean bindings
 * to CSS class names, and sort() forwards the click to the parent and marks this header as
 * selected.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ColumnHeader extends ERXComponent {
    public ColumnHeader(WOContext context) {
        super(context);
    }

   
    public boolean synchronizesVariablesWithBindings() {return false;}


/*
 * Bindings:
 * 	parentAction
 * 	selected
 * 	sortDescending 
 */
    
    public String parentAction() {
    	return (String)valueForBinding("parentAction");
    }
    
    public String cssColumnSelection() {
        // Expects a non-null Boolean bound to selected: true gives columnDown and false gives
        // columnUp.
        return(((Boolean)valueForBinding("selected")).booleanValue()) ? "columnDown" : "columnUp";
    }
    
    public String cssSortDirection() {
        return(((Boolean)valueForBinding("sortDescending")).booleanValue()) ? "sortDescending" : "sortAscending";
    }
    
    public WOComponent sort() {
    	if(parentAction() != null) {
    		performParentAction(parentAction());
    		setValueForBinding(Boolean.TRUE, "selected");
    	}
    	return null;
    }
}
