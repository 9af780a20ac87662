/*
 * Supplies save, cancel and delete buttons for a panel, with all behaviour coming from bindings
 * set by the enclosing page. Automatic binding synchronisation is off, so each accessor reads its
 * binding through valueForBinding on every call. The has-methods report whether an action is
 * bound, and the action methods return the component that the bound action yields. editMode and
 * isNewItem turn their bindings into booleans with opposite defaults.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class PanelSaveCancelDeleteButtons extends ERXComponent {

	static protected Logger _logger = LoggerUtils.getLogger(
    		PanelSaveCancelDeleteButtons.class);
    
    /*=
     * 
     * Bindings
     * 
     =*/
    public static final String _SAVE_ACTION_KEY = "saveAction";
    /**
     * These keys are the binding names passed to hasBinding and valueForBinding below.
     */
    public static final String _SHIFT_SAVE_ACTION_KEY = "shiftSaveAction";
    public static final String _ALT_SHIFT_SAVE_ACTION_KEY = "altShiftSaveAction";
    public static final String _ALT_SAVE_ACTION_KEY = "altSaveAction";
    public static final String _CANCEL_ACTION_KEY = "cancelAction";
    public static final String _DELETE_ACTION_KEY = "deleteAction";
    public static final String _SHIFT_DELETE_ACTION_KEY = "shiftDeleteAction";
    public static final String _EDIT_MODE_KEY = "editMode";
    public static final String _IS_NEW_ITEM_KEY = "isNewItem";
    
    /*=
     * 
     * Constructor code
     * 
     =*/
    public PanelSaveCancelDeleteButtons(WOContext context) {
        super(context);
    }
    
    
    // Bindings are read manually through valueForBinding.
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /*=
     * 
     * Code common to all forms
     * 
     =*/
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }
    
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    
    // Note: default value is TRUE.
    public boolean editMode() {
    	// Only a Boolean.FALSE value turns edit mode off, so null, an unbound key, or the String
    	// "false" all give true.
    	return !Boolean.FALSE.equals(valueForBinding(_EDIT_MODE_KEY));
    }
    
    
    // Note: returns true only if the binding is TRUE.
    public boolean isNewItem() {
    	// The default is the reverse of editMode: null, an unbound key, or any non-Boolean value
    	// gives false.
    	return Boolean.TRUE.equals(valueForBinding(_IS_NEW_ITEM_KEY));
    }
    /*=
     * 
     * Actions
     * 
     =*/
    public boolean hasSaveAction() {
    	// This checks only whether the binding is present, so a bound action that yields null
    	// still counts as present.
    	return hasBinding(_SAVE_ACTION_KEY);
    }
    
    
    public boolean hasCancelAction() {
    	return hasBinding(_CANCEL_ACTION_KEY);
    }
    
    
    public boolean hasDeleteAction() {
    	return hasBinding(_DELETE_ACTION_KEY);
    }

    
    public WOComponent saveAction() {
    	// Returns whatever the binding yields: null passes through, and a non-component value
    	// throws ClassCastException.
    	return (WOComponent)valueForBinding(_SAVE_ACTION_KEY);
    }
    
    
    public WOComponent cancelAction() {
    	return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
    }
    
    
    public WOComponent deleteAction() {
    	return (WOComponent)valueForBinding(_DELETE_ACTION_KEY);
    }

    
    public WOComponent shiftDeleteAction() {
    	return (WOComponent)valueForBinding(_SHIFT_DELETE_ACTION_KEY);
    }
    
}
