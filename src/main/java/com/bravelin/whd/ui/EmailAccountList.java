package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * Lists the subscriber's e-mail accounts. Creating or editing an account hides the list so the
 * detail component is shown instead.
 */
public class EmailAccountList extends ListComponent {

	public EmailAccountList(WOContext context) {
		super(context);
	}
	
	/**
	 * The list is reloaded, localized into this editing context, only while it is visible, so
	 * accounts added or deleted in the detail view appear.
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// this will get called on every page render, so do a partial refresh
		if (listVisible()) {
			//re-set the display group contents on every rendering (partial ec refresh)
			listDG().setObjectArray(MDSUtils.localInstancesOfObjects(ec(), subscriber.emailAccounts()));
		}
		
		super.appendToResponse(aResponse, aContext);
	}

	@Override
	public void setDialogMessageObject(DialogMessage dialogMessageObject) {
		_dialogMessageObjectCache = dialogMessageObject;
	}

	public EmailAccount anEmailAccount;

	public WOActionResults newEmailAccount() {
		listDG().setSelectedObject(null); // so this component knows to use a fresh, unexisting e-mail account now
		setListVisible(false); // hide this listcomponent and show the detail component instead
		return null;
	}

	public WOActionResults editEmailAccount() {
		// Selecting this row's account makes the detail component edit it instead of creating a
		// new one.
		listDG().setSelectedObject(anEmailAccount);
		setListVisible(false); 
		return null;
	}
}
