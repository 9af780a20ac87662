/*
 * Component whose accessors pull the confirm message, submit and div flags, action and title from
 * its parent's bindings on every call. It does not keep synchronized instance variables. Request
 * and response handling pass straight through to ERXComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MDSHyperlink extends ERXComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(MDSHyperlink.class);
    
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    private static final String _CONFIRM_MESSAGE_KEY = "confirmMessage";
    private static final String _ACTION_KEY          = "action";
    private static final String _DO_SUBMIT_KEY       = "doSubmit";
    private static final String _TITLE_KEY           = "title";
    private static final String _USE_DIV_KEY         = "useDiv";

    public MDSHyperlink(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding sync, so each accessor below calls
     * valueForBinding itself and nothing is pushed back to the parent.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
	}

    public String confirmMessage() {
        return (String)valueForBinding(_CONFIRM_MESSAGE_KEY);
    }

    /**
     * Only an exact Boolean.TRUE gives TRUE; an unbound null, a String "true" or any other object
     * gives FALSE, so the result is never null.
     */
    public Boolean doSubmit() {
        Boolean doSubmit = Boolean.FALSE;
        if (Boolean.TRUE.equals(valueForBinding(_DO_SUBMIT_KEY)))
            doSubmit = Boolean.TRUE;
        return doSubmit;
    }
    
    /**
     * Same rule as doSubmit: anything but Boolean.TRUE reads as FALSE.
     */
    public Boolean useDiv() {
        Boolean useDiv = Boolean.FALSE;
        if (Boolean.TRUE.equals(valueForBinding(_USE_DIV_KEY)))
            useDiv = Boolean.TRUE;
        return useDiv;
    }

    /**
     * Throws ClassCastException if the binding yields a non-component; null passes through.
     */
    public WOComponent action() {
        return (WOComponent)valueForBinding(_ACTION_KEY);
    }

    public String title() {
        return (String)valueForBinding(_TITLE_KEY);
    }

}
