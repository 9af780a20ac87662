/*
 * Shows a checkbox whose state is stored either in an Integer binding or in a Boolean binding, and
 * the negate binding can invert that state. When the page is drawn, the cached binding values are
 * cleared and checked is worked out again. When the form is submitted, checked is written back
 * through updateComponentBindings, either while form values are taken or, if lateBinding is true,
 * just before the action runs. displayString gives a translated yes/no label for the same value.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class IntegerCheckbox extends ERXComponent {

    // Binding keys
    private static final String LATE_BINDING_KEY = "lateBinding";
    private static final String NEGATE_KEY = "negate";
    private static final String EDIT_MODE_KEY = "editMode";
    private static final String BOOLEAN_OBJECT_KEY = "booleanObject";
    private static final String BOOLEAN_INTEGER_KEY = "booleanInteger";
    
    private Integer booleanInteger;
    private Boolean booleanObject;
    
    /**
     * Returning false means bindings are read and written only through the explicit
     * valueForBinding and setValueForBinding calls below.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    /**
     * Holds the state as displayed, with negate already applied; updateComponentBindings undoes
     * the negation before writing back.
     */
    public boolean checked;

    
    public IntegerCheckbox(WOContext context) {
        super(context);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        if (!lateBinding()) {
            super.takeValuesFromRequest(aRequest, aContext);
            updateComponentBindings();
        }
    }
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        // With lateBinding true, the form value and the write-back wait until this phase, so the
        // bound value does not change during takeValuesFromRequest.
        if (lateBinding()) {
            super.takeValuesFromRequest(aRequest, aContext);
            updateComponentBindings();
        }
        return super.invokeAction(aRequest, aContext);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the caches forces a fresh read of the bindings, so a value written back in the
        // previous request is not shown stale.
        booleanInteger = null;
        booleanObject = null;
        checked = calculatedBoolean();
        super.appendToResponse(aResponse, aContext);
    }
    
    public boolean lateBinding() {
        return Boolean.TRUE.equals(valueForBinding(LATE_BINDING_KEY));
    }
    
    public boolean negate() {
        return Boolean.TRUE.equals(valueForBinding(NEGATE_KEY));
    }
    
    public boolean editMode() {
        // edit mode is the default (in other words, if binding isn't specified)
        return !Boolean.FALSE.equals(valueForBinding(EDIT_MODE_KEY));
    }
    
    public Integer booleanInteger() {
        if (booleanInteger == null) {
            booleanInteger = (Integer) valueForBinding(BOOLEAN_INTEGER_KEY);
        }
        return booleanInteger;
    }
    
    public Boolean booleanObject() {
        if (booleanObject == null) {
            booleanObject = (Boolean) valueForBinding(BOOLEAN_OBJECT_KEY);
        }
        return booleanObject;
    }
    
    public String displayString() {
        if (calculatedBoolean()) {
            return ((Session) session()).translationDict().valueForKey("lbl.yes").toString();
        } else {
            return ((Session) session()).translationDict().valueForKey("lbl.no").toString();
        }
    }
    
    private boolean calculatedBoolean() {
        boolean value = false;
        if (hasBinding(BOOLEAN_INTEGER_KEY)) {
            // Only exactly 1 counts as true; 0, 2 or a null Integer all give false. For example, a
            // bound 1 with negate true gives checked false.
            value = (new Integer(1).equals(booleanInteger()));
        } else {
            value = Boolean.TRUE.equals(booleanObject());
        }
        if (negate()) {
            value = !value;
        }
        return value;
    }
    
    public void updateComponentBindings() {
        // In read-only mode nothing is written back, so the bound value is left untouched.
        if (!editMode()) {
            return;
        }
        // Applies negate again so the stored value matches how calculatedBoolean reads it: checked
        // true with negate writes 0 or false.
        boolean bindingValue = negate() ? !checked : checked;
        // When the Integer binding is present it takes precedence, the same choice
        // calculatedBoolean makes.
        if (hasBinding(BOOLEAN_INTEGER_KEY)) {
            setValueForBinding(new Integer(bindingValue ? 1 : 0), BOOLEAN_INTEGER_KEY);
        } else {
            setValueForBinding(Boolean.valueOf(bindingValue), BOOLEAN_OBJECT_KEY);
        }
    }

    

}
