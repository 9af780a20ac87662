package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

/**
 * This is the email message "Ticket Approval Requested" using plain HTML
 */

public class TicketApprovalMessagePlainHTML extends TicketApprovalMessageHTML {


    // ===========================================================================	
    // Constructor  
    // ===========================================================================

    public TicketApprovalMessagePlainHTML(WOContext aContext) {
        // This differs from the HTML message only by forcing usePlainHtml() to true. Links, vote
        // lookup, greeting and attachment choice are all inherited.
        super(aContext);
    }


    // ===========================================================================	
	// Public Accessors (KVC)
    // ===========================================================================
    

    /** 
     * Always uses plain HTML.
     */
    @Override
    protected boolean usePlainHtml() { return true; }


} // End TicketApprovalMessagePlainHTML
