/*
 * Renders one small navigation tab whose look and action come from its bindings. Bindings are not
 * copied into fields, so each accessor reads its binding when called. Before each render,
 * appendToResponse picks one of three sets of CSS ids from the selected and disabled flags.
 * Clicking the tab passes the bound parentAction name to the parent component.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class SmallTab extends ERXComponent {

    /**
     * Returning false turns off automatic binding sync, so the boolean accessors below read their
     * bindings fresh on each call.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public SmallTab(WOContext context) {
        super(context);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public String leftCssId;
    public String centerCssId;
    public String rightCssId;
    public String shadowCssId;

    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // Disabled outranks selected: a tab that is both selected and disabled falls to the third
        // branch. The three conditions cover every combination, so one full set of ids is always
        // assigned before rendering.
        if (selected() & !disabled()) {
            leftCssId = "navSmallLeftDown";
            centerCssId = "navSmallCenterDown";
            rightCssId = "navSmallRightDown";
            shadowCssId = "smallTabShadow";
        } else if (!selected() & !disabled()){
            leftCssId = "navSmallLeftUp";
            centerCssId = "navSmallCenterUp";
            rightCssId = "navSmallRightUp";
            shadowCssId = "smallTabShadow";
        } else if (disabled()) {
            leftCssId = "navSmallLeftDisabled";
            centerCssId = "navSmallCenterDisabled";
            rightCssId = "navSmallRightDisabled";
            shadowCssId = "smallTabShadowDisabled";
        }
        super.appendToResponse(response, context);
    }

    /**
     * True only when the binding is Boolean.TRUE; a null or missing binding gives false.
     */
    public boolean omitLink() {
        return Boolean.TRUE.equals(valueForBinding("omitLink"));
    }

    public boolean doSubmit() {
        boolean doSubmit = false;
        Object doSubmitValue = valueForBinding("doSubmit");
        if (Boolean.TRUE.equals(doSubmitValue)) {
            doSubmit = true;
        }

        return doSubmit;
    }

    /**
     * A null binding counts as false; a bound value that is not a Boolean fails the cast.
     */
    public boolean disabled() {
        Boolean binding = (Boolean) valueForBinding("disabled");
        if (binding != null && binding == true) {
            return true;
        }
        return false;
    }

    public boolean selected() {
        Boolean binding = (Boolean) valueForBinding("selected");
        if (binding != null && binding == true) {
            return true;
        }
        return false;
    }

    public String parentAction() {
        return (String) valueForBinding("parentAction");
    }

    /**
     * Returning null redisplays the current page after the parent action has run.
     */
    public WOComponent tabAction() {
        performParentAction(parentAction());
        return null;
    }
}
