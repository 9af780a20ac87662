/*
 * Renders a popup of comparison operators and passes the chosen one back through the
 * selectedOperator binding. On each render, appendToResponse reads the five use flags from
 * bindings, treating a missing flag as false, and then reads the current selection. An empty
 * selection defaults to the first enabled operator. operatorHtmlLabels and operatorStringValues
 * build parallel lists in the same fixed order, with HTML entities as labels and plain operator
 * strings as values. On submit, takeValuesFromRequest lets the superclass take form values and
 * then writes selectedOperator back to the binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class OperatorPopupButton extends ERXComponent {

    static protected Logger _logger = 
        LoggerUtils.getLogger(OperatorPopupButton.class);
    
    // These are the html-displayed characters for less-than, greater-than, etc.
    // They are used only as display labels; the plain operator strings are the values.
    public static final String LESS_THAN_OR_EQUAL_TO_HTML = "&#8804;";
    public static final String LESS_THAN = "&lt;";
    public static final String GREATER_THAN_OR_EQUAL_TO_HTML = "&#8805;";
    public static final String GREATER_THAN = "&gt;";
    
    
    /**
     * The list is built on the first call and cached in _operatorHtmlLabels, so later flag changes
     * are not reflected. The first call must therefore come after appendToResponse has read the
     * flags.
     */
    public NSMutableArray operatorHtmlLabels() {
        if (_operatorHtmlLabels == null) {
            _operatorHtmlLabels = new NSMutableArray();
            if (useEquals)
                _operatorHtmlLabels.addObject("=");
            if (useLessThanOrEqualTo)
                _operatorHtmlLabels.addObject(LESS_THAN_OR_EQUAL_TO_HTML);
            if (useLessThan)
                _operatorHtmlLabels.addObject(LESS_THAN);
            if (useGreaterThanOrEqualTo)
                _operatorHtmlLabels.addObject(GREATER_THAN_OR_EQUAL_TO_HTML);
            if (useGreaterThan)
                _operatorHtmlLabels.addObject(GREATER_THAN);
        }
        return _operatorHtmlLabels;
    }
    private NSMutableArray _operatorHtmlLabels = null;
    
    
    /**
     * Same order as operatorHtmlLabels. Example: useEquals and useLessThan on give labels "=",
     * "&lt;" and values "=", "<".
     */
    public NSMutableArray operatorStringValues() {
        // Cached like the label list, so it too keeps the flags seen on its first call.
        if (_operatorStringValues == null) {
            _operatorStringValues = new NSMutableArray();
            if (useEquals)
                _operatorStringValues.addObject("=");
            if (useLessThanOrEqualTo)
                _operatorStringValues.addObject("<=");
            if (useLessThan)
                _operatorStringValues.addObject("<");
            if (useGreaterThanOrEqualTo)
                _operatorStringValues.addObject(">=");
            if (useGreaterThan)
                _operatorStringValues.addObject(">");
        }
        return _operatorStringValues;
    }
    private NSMutableArray _operatorStringValues = null;
    
    /**
     * Holds the plain operator string, such as "<=", never the HTML label: first the bound value
     * during render, then the submitted value after takeValuesFromRequest.
     */
    public String selectedOperator;
    
    /**
     * Each flag decides whether its operator appears in both lists; appendToResponse sets all of
     * them from bindings.
     */
    public boolean useEquals;
    public boolean useLessThanOrEqualTo;
    public boolean useLessThan;
    public boolean useGreaterThanOrEqualTo;
    public boolean useGreaterThan;
    
    
    
    public OperatorPopupButton(WOContext context) {
        super(context);
    }
    
    
    // Bindings are read and written manually in appendToResponse and takeValuesFromRequest.
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        selectedOperator = 
            (String)valueForBinding("selectedOperator");
        
        // A missing or null binding becomes false instead of throwing on unboxing; the same
        // pattern repeats for each flag below.
        Boolean useEqualsObj = (Boolean)valueForBinding("useEquals");
        useEquals = (useEqualsObj == null) ?
                false : useEqualsObj.booleanValue();
        
        Boolean useLessThanOrEqualToObj = (Boolean)valueForBinding("useLessThanOrEqualTo");
        useLessThanOrEqualTo = (useLessThanOrEqualToObj == null) ?
                false : useLessThanOrEqualToObj.booleanValue();

        Boolean useLessThanObj = (Boolean)valueForBinding("useLessThan");
        useLessThan = (useLessThanObj == null) ?
                false : useLessThanObj.booleanValue();

        Boolean useGreaterThanOrEqualToObj = (Boolean)valueForBinding("useGreaterThanOrEqualTo");
        useGreaterThanOrEqualTo = (useGreaterThanOrEqualToObj == null) ?
                false : useGreaterThanOrEqualToObj.booleanValue();

        Boolean useGreaterThanObj = (Boolean)valueForBinding("useGreaterThan");
        useGreaterThan = (useGreaterThanObj == null) ?
                false : useGreaterThanObj.booleanValue();
        
        // Example: with only useLessThan and useGreaterThan bound true, an empty selection becomes
        // "<". At least one flag must be true here, because objectAtIndex(0) on an empty list
        // throws.
        if (MDSUtils.isEmptyOrNullString(selectedOperator)) {
            selectedOperator = (String)operatorStringValues().objectAtIndex(0);
        }
        
        // Called last so the template renders with the flags and default selection already set.
        super.appendToResponse(aResponse, aContext);
    }
    
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        
        // Runs after super, so selectedOperator already holds the value taken from the form; the
        // binding is written even when the selection is unchanged.
        setValueForBinding(selectedOperator, "selectedOperator");
    }
}
