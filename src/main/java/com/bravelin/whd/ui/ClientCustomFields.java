/*
 * A web component on ERXComponent that turns off automatic binding synchronization.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ClientCustomFields extends ERXComponent {
    public ClientCustomFields(WOContext aContext){
    	super(aContext);
    	
    }

    /**
     * Returning false stops bound values from being copied to and from this component
     * automatically.
     */
    public boolean synchronizesVariablesWithBindings(){return false;}
	
}
