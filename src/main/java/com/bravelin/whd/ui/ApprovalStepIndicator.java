/*
 * Shows one ticket approval step, passed in through the "aTicketApprovalStep" binding, as a
 * three-part colored token. The status decides the color: yellow when unset, green when approved
 * or overridden, red when denied, and no class otherwise. Admin techs see an override variant on
 * the right part, and can call overrideApprovalStep. That method runs TicketApprovalHandler
 * against a local copy of the step in this component's own editing context, then saves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketApprovalStep;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

public class ApprovalStepIndicator extends ERXComponent {

	public ApprovalStepIndicator(WOContext context) {
		super(context);
	}
	
	/**
	 * The initializer runs during construction, after super(context), and reads the current tech
	 * once per component instance.
	 */
	public Tech currentTech = ((Session)session()).currentTech();
	public TicketApprovalHandler ticketApprovalHandler;
	
	private static final String _TICKET_APPROVAL_STEP = "aTicketApprovalStep"; 

	/**
	 * With sync off, the bound step is read on demand through valueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings(){
	    return false;
	}
	
	public TicketApprovalStep aTicketApprovalStep(){
	    // Each call makes a local instance of the bound step in ec, so overrideApprovalStep
	    // fetches it twice.
	    return MDSUtils.localInstanceOfObject(ec(),ticketApprovalStep());
	}
	
	private EOEditingContext _ec = null;
	public EOEditingContext ec(){
	    if(_ec == null){
	        _ec = MDSEditingContext.newEditingContext("ApprovalStepIndicatorEc");
	    }
	    return _ec;
	}
	
	public WOComponent overrideApprovalStep(){
	    // The handler gets the ticket through the local step, so its changes land in ec, which the
	    // next lines save.
	    ticketApprovalHandler = new TicketApprovalHandler(ec(), aTicketApprovalStep().ticketApproval().jobTicket(), currentTech);
	    ticketApprovalHandler.overrideApprovalStep(aTicketApprovalStep());
	    ec().saveChanges();
	    return null;
	}
	
	public TicketApprovalStep ticketApprovalStep() {
	    return (TicketApprovalStep)valueForBinding(_TICKET_APPROVAL_STEP);
	}
	
	public String stepNumber(){
	    // A negative step number marks a deleted step. For example, -2 shows as "D" and 3 shows as
	    // "3".
	    return ticketApprovalStep().stepNumber().intValue() < 0 ? "D" : ticketApprovalStep().stepNumber().toString();
	}
	
	public String indicatorLeftClass(){
	    // A null status means no decision has been made yet, which shows as yellow.
	    if(ticketApprovalStep().status() == null){
	        return "yellowAlertTokenLeft";
	    }else if(new Integer(TicketApprovalStep._APPROVED).equals(ticketApprovalStep().status()) || new Integer(TicketApprovalStep._OVERRIDDEN).equals(ticketApprovalStep().status()) ){
	        return "greenAlertTokenLeft";
	    }else if(new Integer(TicketApprovalStep._DENIED).equals(ticketApprovalStep().status())){
	        return "redAlertTokenLeft";
	    }else{
	        return null;
	    }
	}
	
	public String indicatorMiddleClass(){
	    if(ticketApprovalStep().status() == null){
	        return "yellowAlertTokenMiddle";
	    }else if(new Integer(TicketApprovalStep._APPROVED).equals(ticketApprovalStep().status()) || new Integer(TicketApprovalStep._OVERRIDDEN).equals(ticketApprovalStep().status()) ){
	        return "greenAlertTokenMiddle";
	    }else if(new Integer(TicketApprovalStep._DENIED).equals(ticketApprovalStep().status())){
	        return "redAlertTokenMiddle";
	    }else{
	        return null;
	    }
	}
	
	public String indicatorRightClass(){
	    if(ticketApprovalStep().status() == null){
	        // Only the right part differs by user: admins get the override token on pending steps,
	        // which matches allowOverride.
	        if(currentTech == null){
	            return "yellowAlertTokenRight";
	        }else if(currentTech.isAdmin()){
	            return "yellowOverrideTokenRight";
	        }else{
	            return "yellowAlertTokenRight";
	        }
	    }else if(new Integer(TicketApprovalStep._APPROVED).equals(ticketApprovalStep().status()) || new Integer(TicketApprovalStep._OVERRIDDEN).equals(ticketApprovalStep().status()) ){
	        return "greenAlertTokenRight";
	    }else if(new Integer(TicketApprovalStep._DENIED).equals(ticketApprovalStep().status())){
	        return "redAlertTokenRight";
	    }else{
	        return null;
	    }
	}

	public boolean allowOverride(){
	    // This is the same admin check used in indicatorRightClass for pending steps.
	    return currentTech != null && currentTech.isAdmin();
	}
	
}
