/*
 * Chooses the CSS classes, title and DOM id for an approval's status indicator. Each class
 * accessor reads the bound ticket approval and picks a token by whether it is pending, approved or
 * denied, and returns null for any other state. showSteps, flipped by toggleAction, changes only
 * the left class and the toggle title.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import java.util.Random;

public class ApprovalProcessIndicator extends ERXComponent {

	public TicketApprovalStep aTicketApprovalStep;
	public boolean showSteps;

	public ApprovalProcessIndicator(WOContext context) {
		super(context);
	}
	
	Random generator = new Random();
	/**
	 * Drawn once per instance, from 0 to 999, so approvalProcessId stays the same across this
	 * component's renders and usually differs between instances.
	 */
	private Integer randomInt = generator.nextInt(1000);

	private static final String _TICKET_APPROVAL_KEY = "aTicketApproval";
	private static final String _VOTE_KEY = "aVote";

	public void appendToResponse(WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
	}

	/**
	 * Bindings are read on demand through valueForBinding instead of being copied into fields.
	 */
	public boolean synchronizesVariablesWithBindings(){
	    return false;
	}
	
	public TicketApproval aTicketApproval(){
	    return (TicketApproval)valueForBinding(_TICKET_APPROVAL_KEY);
	}
	
	public TicketApprovalStepClientVote aVote(){
	    return (TicketApprovalStepClientVote)valueForBinding(_VOTE_KEY);
	}
	
	public String approvalProcessName(){
	    // Without a bound ticket approval, the indicator is labelled as an ad hoc approval.
	    if(aTicketApproval() != null){
	        return aTicketApproval().approvalProcess().name();
	    }else{
	        return "Ad Hoc Approval";
	    }
	}
	
	public String indicatorLeftClass(){
	    if(aTicketApproval().isPending()){
	        // The class ends in Less while the steps are shown and in More while they are hidden.
	        return showSteps ? "pendingLeftLess" : "pendingLeftMore";
	    }else if(aTicketApproval().isApproved()){
	        return showSteps ? "approvedLeftLess" : "approvedLeftMore";
	    }else if(aTicketApproval().isDenied()){
	        return showSteps ? "deniedLeftLess" : "deniedLeftMore";
	    }else{
	        return null;
	    }
	}
	
	public String indicatorMiddleClass(){
	    if(aTicketApproval().isPending()){
	        return "yellowAlertTokenMiddle";
	    }else if(aTicketApproval().isApproved()){
	        return "greenAlertTokenMiddle";
	    }else if(aTicketApproval().isDenied()){
	        return "redAlertTokenMiddle";
	    }else{
	        return null;
	    }
	}
	
	public String indicatorRightClass(){
	    if(aTicketApproval().isPending()){
	        return "yellowAlertTokenRight";
	    }else if(aTicketApproval().isApproved()){
	        return "greenAlertTokenRight";
	    }else if(aTicketApproval().isDenied()){
	        return "redAlertTokenRight";
	    }else{
	        return null;
	    }
	}
	
	
	private String uniqueId(){
	    if(aTicketApproval() != null){
	        return aTicketApproval().jobTicket().jobTicketId().toString();
	    }else{
	        return null;
	    }
	}
	
	public String approvalProcessId(){
	    // Ticket id 1234 with randomInt 56 gives APPROVAL_123456.
	    return "APPROVAL_" + uniqueId() + randomInt;  
	}
	
	public WOComponent toggleAction(){
	    // Returning null keeps the current page, which renders again with the flipped state.
	    showSteps = !showSteps;
	    return null;
	}
	
	public String titleString(){
	    return showSteps ? "Hide Steps" : "Show Steps";
	}
}
