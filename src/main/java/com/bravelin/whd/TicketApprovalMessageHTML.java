/*
 * Sends the approval-request message as HTML, inheriting all vote-link and greeting logic from
 * TicketApprovalMessage. The one change is that the ticket-info attachments listed in the message
 * are the ticket's non-note attachments only.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

/**
 * This is the HTML email message "Ticket Approval Requested".
 */

public class TicketApprovalMessageHTML extends TicketApprovalMessage {


    // ===========================================================================	
    // Constructor  
    // ===========================================================================

    public TicketApprovalMessageHTML(WOContext aContext) {
        super(aContext);
    }


    // ===========================================================================	
	// Public Accessors (KVC)
    // ===========================================================================
    

    @Override
    public NSArray<TicketAttachment> ticketInfoAttachments() {
        return nonNoteAttachments();
    }


} // End TicketApprovalMessageHTML
