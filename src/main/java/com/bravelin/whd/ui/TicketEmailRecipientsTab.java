/*
 * Tab component that reads its ticket straight from the parent's aJobTicket binding each time it
 * is asked.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class TicketEmailRecipientsTab extends WOComponent {
	// String constants
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	
    public TicketEmailRecipientsTab(WOContext context) {
        super(context);
	}
    
	@Override
	public boolean synchronizesVariablesWithBindings() {
		// Returning false turns off automatic binding sync, so aJobTicket() must fetch the value
		// itself.
		return false;
	}

	public JobTicket aJobTicket() {
		return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
	}
	

}
