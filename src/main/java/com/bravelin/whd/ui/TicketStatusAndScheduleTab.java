/*
 * Component holding public status type and priority type fields, which are set from outside
 * because nothing here assigns them, and which opts out of automatic binding synchronization.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.PriorityType;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * Ticket view Status and Schedule Tab main component
 */
public class TicketStatusAndScheduleTab extends WOComponent {

	// NS Vars
	public StatusType aStatusType;
	public PriorityType aPriorityType;
	
	public TicketStatusAndScheduleTab(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
		return false;
	}
}
