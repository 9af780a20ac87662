/*
 * Renders one navigation tab whose left, center and right CSS ids switch between down and up
 * styles from the "selected" binding. Clicking the tab runs the parent action named by the
 * "parentAction" binding and then returns the page bound to "nextPage".
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class LargeTab extends ERXComponent {
    public String centerCssId;
    public String leftCssId;
    public String rightCssId;

    public LargeTab(WOContext context) {
        super(context);
    }

    /**
     * With false, bindings are not pushed into fields, so each accessor reads its binding when
     * called.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The ids are set again on every render, so they follow the current value of the binding.
        if (selected()) {
            centerCssId = "navCenterDown";
            leftCssId   = "navLeftDown";
            rightCssId  = "navRightDown";
        }
        else {
            centerCssId = "navCenterUp";
            leftCssId   = "navLeftUp";
            rightCssId  = "navRightUp";
        }
        super.appendToResponse(aResponse, aContext);
    }

    public boolean omitLink() {
        // A missing or null binding gives false.
        return Boolean.TRUE.equals(valueForBinding("omitLink"));
    }

    public boolean selected() {
        Boolean ssl = (Boolean)valueForBinding("selected");
        return ((ssl != null) && (ssl.booleanValue() == true));
    }

    public String parentAction() {
        return (String)valueForBinding("parentAction");
    }

    public WOComponent tabAction() {
        // The nextPage binding is read only after the parent action has run.
        performParentAction(parentAction());
        return nextPage();
    }

    public WOComponent nextPage() {
        return (WOComponent)valueForBinding("nextPage");
    }
}
