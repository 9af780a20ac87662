/*
 * Direct actions that return the AppStatus page, set to report either helpdesk status or database
 * status depending on which action is called.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WORequest;

import er.extensions.appserver.ERXDirectAction;

public class Status extends ERXDirectAction {
    
    public Status(WORequest r) {
        super(r);
    }
    
    public WOActionResults helpdeskAction() {
        AppStatus page = pageWithName(AppStatus.class);
        page.setRequestType(AppStatus.RequestType.Helpdesk);
        return page;
    }
	
    public WOActionResults dbAction() {
        AppStatus page = pageWithName(AppStatus.class);
        page.setRequestType(AppStatus.RequestType.DB);
        return page;
    }
	
}
