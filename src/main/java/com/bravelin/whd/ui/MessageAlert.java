package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MessageAlert
extends ERXComponent
{
	// The logger
	protected static Logger _logger = LoggerUtils.getLogger(MessageAlert.class);
	// instance vars
    public String messageDescriptor; // "message" or "messages"
    private Boolean _isVisible;
    
	public MessageAlert(WOContext context) { super(context); }
	
	public boolean synchronizesVariablesWithBindings() { return false; }

	/**
	 * @see er.extensions.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache makes visibility reflect unread messages at render time. It is
        // computed at most once per render.
        _isVisible = null;
	    // The singular word is used only for exactly one unread message. Zero gets "messages".
	    if (((Session)session()).currentTech().unreadMessages().count() == 1) {            
            messageDescriptor = "message";
        } else {
            messageDescriptor = "messages";
        }
		super.appendToResponse(aResponse, aContext);
	}
	
    public Boolean isVisible() {
        if (_isVisible == null) {
            _isVisible = new Boolean(((Session)session()).currentTech().hasUnreadMessages());            
        }
        return _isVisible;
    }
    
}
