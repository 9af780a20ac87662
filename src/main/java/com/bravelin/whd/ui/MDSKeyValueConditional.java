/*
 * Key-value conditional that moves value-taking from takeValuesFromRequest into invokeAction, just
 * before dispatch, when its "lateBinding" binding is Boolean.TRUE. Otherwise it behaves like
 * WOKeyValueConditional.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.woextensions.WOKeyValueConditional;

public class MDSKeyValueConditional extends WOKeyValueConditional {
	
    private boolean _condition;
	
    public MDSKeyValueConditional(WOContext context) {
        super(context);
    }

    /**
     * Only an exact Boolean.TRUE counts; an unbound value means false.
     */
    public boolean lateBinding() {
        return (Boolean.TRUE.equals(valueForBinding("lateBinding")));
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        if (!lateBinding())
            super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * With lateBinding, values are taken here, so they reach the parent before the condition is
     * read and the action dispatched.
     */
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        if (lateBinding())
            super.takeValuesFromRequest(aRequest, aContext);
        _condition = super.condition();
        return super.invokeAction(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _condition = super.condition();
        super.appendToResponse(aResponse, aContext);
    }

    public boolean condition() {
        return super.condition();
    }

}
