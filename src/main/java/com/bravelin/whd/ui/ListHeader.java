/*
 * Drives a list page header with a home button, a parent-defined right button and a two-segment
 * switch. All state lives in the parent's bindings, which are read and written explicitly because
 * automatic synchronisation is turned off. The segment value defaults to 0 when unbound; 0 marks
 * the left segment as selected and any other value marks the right one. Each action returns null
 * so the current page is rendered again.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class ListHeader extends ERXComponent {
    
    private static final String _RIGHT_BUTTON_ACTION_KEY = "rightButtonAction";
    private static final String SELECTED_SEGMENT_VALUE_KEY = "selectedSegmentValue";
    
    /* **************************************************
    Constructors
    ************************************************** */
    public ListHeader(WOContext context) {
        super(context);
    }
    
    /**
     * Because this returns false, each binding is read and pushed on demand through
     * valueForBinding and setValueForBinding, not copied on every request phase.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public WOComponent goHome() {
        setValueForBinding(1, "selectedComponent");
        
        // Sets refreshView to TRUE alongside selectedComponent so the parent knows to redraw after
        // the switch.
        setValueForBinding(Boolean.TRUE,  "refreshView");
        
        return null;
    }
    
    public WOComponent rightButtonAction()	{
        // The parent decides what the right button does by binding the name of the action to run.
        performParentAction(((String)valueForBinding(_RIGHT_BUTTON_ACTION_KEY)));
        return null;
    }
    
    public Number selectedSegmentValue() {
        Number value = (Number)valueForBinding(SELECTED_SEGMENT_VALUE_KEY);
        if(value == null)	{
            value = new Integer(0);
        }
        return value;
    }
    
    public boolean isLeftSegmentSelected() {
        Number selectedValue = selectedSegmentValue();
        // Only the value 0 counts as the left segment; a value of 1 or 2 both select the right
        // segment.
        return new Integer(0).equals(selectedValue);
    }
    
    public String leftSegmentClass() {
        String className = "up";
        if(isLeftSegmentSelected()) {
            className = "down";
        }
        return className;
    }
    
    /**
     * Mirrors leftSegmentClass: "down" for any value other than 0. Example: a value of 1 gives
     * left "up" and right "down".
     */
    public String rightSegmentClass() {
        String className = "up";
        if(isLeftSegmentSelected()) {
            className = "up";
        }
        else	{
            className = "down";
        }
        return className;
    }
    
    public WOComponent leftSegmentAction() {
        setValueForBinding(new Integer(0), SELECTED_SEGMENT_VALUE_KEY);
        return null;
    }
    
    public WOComponent rightSegmentAction() {
        setValueForBinding(new Integer(1), SELECTED_SEGMENT_VALUE_KEY);
        return null;
    }
    
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return super.invokeAction(aRequest, aContext);
    }
    
    /* **************************************************
    Overriden parent methods
      ************************************************** */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }
    
}
