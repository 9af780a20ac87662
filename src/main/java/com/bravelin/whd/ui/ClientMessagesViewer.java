package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * Chooses the starting tab once per component, on the first render, from whether the session has
 * new client messages.
 */
public class ClientMessagesViewer extends MessageViewer {

	// The first time this component renders, we check whether the current
	// Client has any new messages. If so, "selectedTabName" is set to the
	// 'New Messages' label; otherwise we use the 'All Messages' label.
	
    public ClientMessagesViewer(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// The tab is picked only on the first render, so later renders keep whatever tab the user
    	// has since selected.
    	if (!initialized) {
    		if (((Session)session()).newClientMessages().count() > 0) {
    			selectedTabName = (String) translationDict.objectForKey("lbl.newMessages");
    		} else
    			selectedTabName = (String) translationDict.objectForKey("lbl.allMessages");
    		
    		initialized = true;
    	}
    	super.appendToResponse(aResponse, aContext);
    }

    public Client aClient;
    public String callBackAction;
        
    // Access Methods
    // --------------
    private boolean _defaultAction;
    
    public boolean defaultAction() { return _defaultAction; }
    /**
     * Setting true stores true, then the nested call stores false, so defaultAction() reads false
     * after any call. The nesting stops after one level because the inner call passes false.
     */
    public void setDefaultAction(boolean newDefaultAction) {
    	_defaultAction = newDefaultAction;
    	
		// -the default action flag is reset right after it has been set
    	if (_defaultAction) setDefaultAction(false);
    }

}
