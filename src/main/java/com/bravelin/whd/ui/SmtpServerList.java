/*
 * Shows the current subscriber's SMTP servers and hides that list when one is to be created or
 * edited. Each render reloads the servers into the display group while the list is visible. The
 * two actions clear or set the group's selection before hiding the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.SmtpServer;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class SmtpServerList extends ListComponent {

    public SmtpServer anSmtpServer;
    public EmailAccount anEmailAccount;

    public SmtpServerList(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The fetch only runs while the list is visible.
        if(listVisible()) {
            // The subscriber is passed through MDSUtils.localInstanceOfObject with ec() before the
            // servers are looked up.
            NSArray<SmtpServer> servers = SmtpServer.smtpServersForSubscriber(MDSUtils.localInstanceOfObject(ec(), subscriber));
            listDG().setObjectArray(servers);
        }
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Set the DialogMessage object.
     */
    @Override
    public void setDialogMessageObject(DialogMessage dialogMessageObject) {
        // This only stores the object in _dialogMessageObjectCache and does not call the
        // superclass.
        _dialogMessageObjectCache = dialogMessageObject;
    }
    
	public WOActionResults newSmtpServer() {
		// A null selection is what sets this action apart from editSmtpServer, which selects
		// anSmtpServer.
		listDG().setSelectedObject(null);
        setListVisible(false);
        return null;
    }
    
    public WOActionResults editSmtpServer() {
    	listDG().setSelectedObject(anSmtpServer);
    	setListVisible(false);
    	return null;
    }
}
