/*
 * Extends TicketAssetDetail with an approval step read from the aTicketApprovalStep binding, the
 * session's translation dictionary, and a popup script placed in the page head.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import er.ajax.AjaxUtils;

public class ApprovalStepTipComponent extends TicketAssetDetail {

	private static final String _TICKET_APPROVAL_STEP_KEY = "aTicketApprovalStep";
	public TicketApprovalStepClientVote aVote;
	
	public ApprovalStepTipComponent(WOContext context) {
		super(context);
	}

	public TicketApprovalStep aTicketApprovalStep(){
	    return (TicketApprovalStep)valueForBinding(_TICKET_APPROVAL_STEP_KEY);
	}
	
	public NSDictionary translationDict() {
        return ((Session)session()).translationDict();
    }
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	    super.appendToResponse(aResponse, aContext);
	    // Runs on every render, after the superclass has appended its own output.
	    AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/popup.js");
	}
}
