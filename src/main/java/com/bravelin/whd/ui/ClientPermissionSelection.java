package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Permission;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/** This component displays the HIDE, VIEW, EDIT or REQUIRED permissions for client / location 
 * fields.
 *
 * Parameters:
 * 	 hideLabels 		-- Hides all radio labels:
 *                      HIDE / VIEW / EDIT / REQUIRED
 * 	 showLabelsOnly	  -- Using this flag assumes that the relevant radio 
 *                      selection properties have been manually set on parent.
 * 	 required 	      -- When set to true, disables the "Edit" radio selection. 
 *                      Refer to section below, that describes mandatory Client
 *                      fields.
 *   selection        -- Integer value of the currently selected state.
 *   hideRequiredRadio -- When true, disables the REQUIRED selection.
 *   enabled          -- Disables the entire component when false.
 *
 * The use of 'required = true', which disables the EDIT selection, should not be used to
 * indicate mandatory fields of a Client.  This user interface component is only used for the
 * assignment of access permissions.  The REQUIRED setting in the UI should be used instead.
 * When a client permission is set to 'Required', the ClientPermission class validates the
 * fields and throws an exception when they are missing.
 */
public class ClientPermissionSelection extends ERXComponent {

    /** holds the logger reference. */
    protected static Logger _logger = LoggerUtils.getLogger(ClientPermissionSelection.class);
    
    public final Integer HIDE = Permission.HIDE; 
    public final Integer VIEW = Permission.VIEW; 
    public final Integer EDIT = Permission.EDIT; 
    public final Integer REQUIRED = Permission.REQUIRED;
    public static int radioGroupNumber = 0; // used for unique instantiation/grouping
    
 	public Integer selection;  // The selected value to display as checked (See permission variables above).
 	public Boolean hideLabels; /* For some implementations, the radio button label is not desired */
    public Boolean showLabelsOnly; /* Only set when used with manually bound WOString objects for the labels*/
    private boolean _editableDisabled; /* When true, the editable selection state is disabled */
    public boolean hideRequiredRadio;
    public boolean disabled;

    public ClientPermissionSelection(WOContext context) {
        super(context);
    }
    
	/* Allow the ability to set 'selection' as an instance variable */
    public boolean synchronizesVariablesWithBindings() {return false;}

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        selection 	= (Integer)valueForBinding("selection");
        hideLabels  = (Boolean)valueForBinding("hideLabels");
        showLabelsOnly = (Boolean)valueForBinding("showLabelsOnly");
        _editableDisabled = valueForBinding("required") == null 
                ? false : ((Boolean)valueForBinding("required")).booleanValue();
        hideRequiredRadio = booleanValueForBinding("hideRequiredRadio", false);
        Boolean enabled = (Boolean)valueForBinding("enabled");
        disabled = enabled == null ? false : !enabled.booleanValue();
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        if (!disabled) {
            super.takeValuesFromRequest(aRequest, aContext);
            setValueForBinding(selection, "selection");
        }
    }
    
    /** Caches a unique radio group name for this instance.
     *
     * @return String
     */
    private String _radioGroupName = null;
    public String radioGroupName() {
        if (_radioGroupName == null) {
            _radioGroupName = "clientPermission"+radioGroupNumber++;
        }
        return _radioGroupName;
    }
    
    public String labelWidth() {
        return (showLabelsOnly != null && showLabelsOnly) ? "25%" : "";
    }
    
    public String labelClass() {
        return (showLabelsOnly != null && showLabelsOnly) ? "inactiveHeader" : "";
    }
    
    public boolean editableDisabled() {
        return disabled || _editableDisabled;
    }
    
    public boolean requiredDisabled() {
        return disabled || hideRequiredRadio;
    }
}
