/*
 * Renders a navigation button whose label, selection state, CSS classes and action are all pulled
 * from bindings on each access instead of being copied into fields. Its action comes either
 * straight from the "action" binding or from a parent method named by "parentAction". The CSS
 * class is a fixed base class followed by either the selected or the not-selected class, depending
 * on "isSelected".
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ClientNavigationButton extends ERXComponent {

	// Set one or the other of these bindings to indicate where the button should navigate:
	private final static String _PARENT_ACTION_KEY = "parentAction";
	private final static String _ACTION_KEY = "action";

	// Set both of these to indicate the text of the button AND whether it is currently selected
	private final static String _LABEL_KEY = "label";
	private final static String _IS_SELECTED_KEY = "isSelected";
	
	private final static String _SELECTED_BUTTON_CLASS_KEY = "selectedButtonClass";
	private final static String _NOT_SELECTED_BUTTON_CLASS_KEY = "notSelectedButtonClass";
	
    public ClientNavigationButton(WOContext context) {
        super(context);
    }
    
    @Override
    public boolean synchronizesVariablesWithBindings() {
    	// Returning false stops bindings from being pushed into fields, so every accessor below
    	// reads its value through valueForBinding on each call.
    	return false;
    }
    
    // access methods
    // --------------
    public String label() {
    	return (String)valueForBinding(_LABEL_KEY);
    }
    public Boolean isSelected() {
    	return (Boolean)valueForBinding(_IS_SELECTED_KEY);
    }
    public WOComponent buttonAction() {
        // When both bindings are present, "action" wins. When neither is bound, a RuntimeException
        // is thrown.
        if (hasBinding(_ACTION_KEY)) {
            return (WOComponent)valueForBinding(_ACTION_KEY);
        } else if (hasBinding(_PARENT_ACTION_KEY)) {
            // The binding's value is a method name, which is performed on the parent component.
            // The result is cast to WOComponent.
            return (WOComponent)performParentAction((String)valueForBinding(_PARENT_ACTION_KEY));
        } else
            throw new RuntimeException("INTERNAL ERROR: Either '" + _ACTION_KEY + "' or '" + _PARENT_ACTION_KEY + "' " + 
                    "bindings must be provided for " + getClass().getName());
    }
    public String selectedButtonClass() {
    	return (String)valueForBinding(_SELECTED_BUTTON_CLASS_KEY);
    }
    public String notSelectedButtonClass() {
    	return (String)valueForBinding(_NOT_SELECTED_BUTTON_CLASS_KEY);
    }

    public String buttonClass() {
    	String buttonClass = "clientNavButton ";

    	// isSelected() is unboxed here, so the binding must give a non-null Boolean. For example,
    	// selected with class "on" gives "clientNavButton on"; the trailing space in the base
    	// keeps the two classes apart.
    	return isSelected() ? 
    			buttonClass + selectedButtonClass() :
    				buttonClass + notSelectedButtonClass();
    }

}
