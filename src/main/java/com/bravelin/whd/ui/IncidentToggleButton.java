package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A toggle-button component used to switch a job ticket between the incident, problem and service-request types.
 */
public class IncidentToggleButton extends ERXComponent {
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(IncidentToggleButton.class);
    
    /** The key for the aJobTicket binding. */
	private static final String _JOB_TICKET_KEY = "aJobTicket";
    
    /** The key for the ec binding. */
    private static final String _EC_KEY = "ec";
    
    /**
     * These labels are looked up once per instance during construction, so the session's
     * translation dictionary must hold every key. A missing key makes toString throw a
     * NullPointerException.
     */
    private final String _TICKET_TYPE_LBL = ((Session)session()).translationDict().objectForKey("lbl.ticketType").toString();
    private final String _SERVICE_REQUEST_LBL = ((Session)session()).translationDict().objectForKey("lbl.serviceRequest").toString();
    private final String _PROBLEM_LBL = ((Session)session()).translationDict().objectForKey("lbl.problem").toString();
    private final String _INCIDENT_LBL = ((Session)session()).translationDict().objectForKey("lbl.incident").toString();
    private final String _LINKED_LBL = ((Session)session()).translationDict().objectForKey("lbl.linked").toString();
    private final String _UNLINKED_LBL = ((Session)session()).translationDict().objectForKey("lbl.unlinked").toString();

    /** Button up image name */
    public static final String TOGGLE_UP = "toggleButtonUp";
    
    /** Button down image name */
    public static final String TOGGLE_DOWN = "toggleButtonDown";
    
    private Tech currentTech() { return ((Session)session()).currentTech(); }
    
    /** 
     * Default constructor.
     * 
     * @param context The current context.
     */
    public IncidentToggleButton(WOContext context) { super(context); }

    /** 
     * @return Flag indicating whether the receiving object synchronizes its variables with the bindings.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

	/**
	 * Called when user wishes to change a job ticket's status to 'service request'.
	 * @return Always returns null.
	 */
	public WOComponent serviceRequestAction()
	{
	    // Returning before any change means a no-op click writes no history entry.
	    if (aJobTicket().isServiceRequest()) {
	       return null;  //ignore if already set to 'service request'
	    }
	    
	    /* Write change to job ticket's history: */
	    aJobTicket().createHistoryEntry(ec(),
	            _TICKET_TYPE_LBL + " changed to " + _SERVICE_REQUEST_LBL, ((Session)session()).currentUser());
	    
	    // Children are unlinked because the ticket stops being a problem. The loop runs over a
	    // clone because removeObjectFromPropertyWithKey shrinks childTickets during the iteration.
	    if (aJobTicket().isProblem()) {
	        /* We have changed a problem ticket to a 'service request'; therefore, we must unlink all of the
	         * problem's child incidents.
	         */
	        for (JobTicket aChildTicket : (Collection<JobTicket>)aJobTicket().childTickets().clone()) {
	            // Null entries in the copied array are skipped.
	            if (aChildTicket != null) {
	                /* Write disassociation to both child and parent: */
	                aChildTicket.createHistoryEntry(ec(),
	                        _UNLINKED_LBL + " " + _PROBLEM_LBL + " " + aJobTicket().jobTicketId(), currentTech());
	                // Each unlink is recorded on both tickets, matching the entries written in
	                // incidentAction.
	                aJobTicket().createHistoryEntry(ec(),
	                        _UNLINKED_LBL + " " + _INCIDENT_LBL + " " + aChildTicket.jobTicketId(), currentTech());
	                
	                /* Disassociate incident from parent problem ticket: */
	                aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
	                // The child's own pointer and type are cleared too, since removing it from
	                // childTickets changes only the parent's side.
	                aChildTicket.setParent(null);
	                aChildTicket.setIsHot(null);
	            }
	        }
	    }
	    else if (aJobTicket().isIncident() && (aJobTicket().parent() != null)) {
	        /* We have changed an incident ticket to a 'service request' and an 
	         * association with a parent problem exists, so disassociate: 
	         */
            /* Write disassociation to both child and parent: */
            aJobTicket().parent().createHistoryEntry(ec(),
                    _UNLINKED_LBL + " " + _INCIDENT_LBL + " " + aJobTicket().jobTicketId(), currentTech());
            // Both entries read parent(), so they come before the ticket's parent pointer is
            // cleared below.
            aJobTicket().createHistoryEntry(ec(),
                    _UNLINKED_LBL + " " + _PROBLEM_LBL + " " + aJobTicket().parent().jobTicketId(), currentTech());

            /* Disassociate incident from parent problem ticket: */
            aJobTicket().parent().removeObjectFromPropertyWithKey(aJobTicket(), "childTickets");
	    }
	    
	    /* Always disassociate ticket from parent-ticket pointer if present, even if it's not a problem ticket: */
	    aJobTicket().setParent(null);
	    /* Set the ticket's status to 'service request': */
	    aJobTicket().setIsHot(JobTicket.SERVICE_REQUEST);
	  
        return null;
	}
	
	/**
	 * Called when the user has changed the job ticket's status to 'problem'.
	 * @return Always returns null.
	 */
	public WOComponent problemAction()
	{
	    // Converting to a problem leaves existing children in place; only an incident's own parent
	    // link is removed.
	    if (aJobTicket().isProblem()) {
	       return null;  //ignore if already set to 'problem'
	    }
	    
	    /* Write change to job ticket's history: */
	    aJobTicket().createHistoryEntry(ec(),
	            _TICKET_TYPE_LBL + " changed to " + _PROBLEM_LBL, ((Session)session()).currentUser());

        // The history entries read parent(), so they are written before the ticket is removed from
        // the parent's childTickets.
        if (aJobTicket().isIncident() && (aJobTicket().parent() != null)) {
            /* We have converted the ticket to a problem, but it already has a parent, so
             * disassociate from parent.
             */
            /* Write disassociation to both child and parent: */
            aJobTicket().parent().createHistoryEntry(ec(),
                    _UNLINKED_LBL + " " + _INCIDENT_LBL + " " + aJobTicket().jobTicketId(), currentTech());
            aJobTicket().createHistoryEntry(ec(),
                    _UNLINKED_LBL + " " + _PROBLEM_LBL + " " + aJobTicket().parent().jobTicketId(), currentTech());

            /* Disassociate incident from parent problem ticket: */
            aJobTicket().parent().removeObjectFromPropertyWithKey(aJobTicket(), "childTickets");
            aJobTicket().setParent(null);
        }
        
	    aJobTicket().setIsHot(JobTicket.PROBLEM);
	    return null;
	}
	
	/**
	 * Called when the user has changed the job ticket's status to 'incident'.
	 * @return Always returns null.
	 */
	public WOComponent incidentAction()
	{
	    if (aJobTicket().isIncident()) {
	       return null;  //ignore if already set to 'incident'
	    }
	    
	    /* Write change to job ticket's history: */
	    aJobTicket().createHistoryEntry(ec(),
	            _TICKET_TYPE_LBL + " changed to " + _INCIDENT_LBL, currentTech());
	    
	    // Same unlinking as in serviceRequestAction: a copy is iterated because the loop removes
	    // from childTickets.
	    if (aJobTicket().isProblem()) {
	        /* We have changed a problem into an incident, therefore we must unlink
             * the problem's child incidents.
             */
            for (JobTicket aChildTicket : (Collection<JobTicket>)aJobTicket().childTickets().clone()) {
                if (aChildTicket != null) {
                    /* Write disassociation to both child and parent: */
                    aChildTicket.createHistoryEntry(ec(),
                            _UNLINKED_LBL + " " + _PROBLEM_LBL + " " + aJobTicket().jobTicketId(), currentTech());
                    aJobTicket().createHistoryEntry(ec(),
                            _UNLINKED_LBL + " " + _INCIDENT_LBL + " " + aChildTicket.jobTicketId(), currentTech());
                    
                    /* Disassociate incident from parent problem ticket: */
                    aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
                    aChildTicket.setParent(null);
                    aChildTicket.setIsHot(null);
                }
            }
	    }

	    aJobTicket().setIsHot(JobTicket.INCIDENT);
	    return null;
	} 

	/**
	 * Accessor for this component's 'aJobTicket' binding.
	 * @return The value assigned to this component's 'aJobTicket' binding.
	 */
	public JobTicket aJobTicket() { return (JobTicket)valueForBinding(_JOB_TICKET_KEY); }

	/** 
     * Fetches the editing context from the 'ec' binding.
     * 
     * @return Editing context assigned to the 'ec' binding.
     */
	public EOEditingContext ec() { return (EOEditingContext)valueForBinding(_EC_KEY); }

	/**
	 * @return Localized label for WHD concept 'service request'
	 */
	public String serviceRequestLbl() { return _SERVICE_REQUEST_LBL; }
	
    /**
     * @return Localized label for WHD concept 'incident'
     */
    public String incidentLbl() { return _INCIDENT_LBL; }

    /**
     * @return Localized label for WHD concept 'problem'
     */
    public String problemLbl() { return _PROBLEM_LBL; }

    /**
     * @return Image filename of the appropriate image for the receiver's 'service-request'
     * state based on the state of the ticket object.
     */
	public String serviceRequestLeftEdge() {
	    // The left edge follows the service-request state and the right edge follows the problem
	    // state, so the buttons run service request, incident, problem from left to right.
	    return (aJobTicket().isServiceRequest()) ? "toggleButtonLeftDown" : "toggleButtonLeftUp"; }

	/**
	 * @return Image filename of the appropriate image for the receiver's 'service-request'
	 * state based on the state of the ticket object.
	 */
    public String serviceRequestMiddle() { return (aJobTicket().isServiceRequest()) ? TOGGLE_DOWN : TOGGLE_UP; }

    /**
     * @return Image filename of the appropriate image for the receiver's 'incident'
     * state based on the state of the ticket object.
     */
    public String incidentMiddle() { return (aJobTicket().isIncident()) ? TOGGLE_DOWN : TOGGLE_UP; }
    
    /**
     * @return Image filename of the appropriate image for the receiver's 'problem'
     * state based on the state of the ticket object.
     */
    public String problemMiddle() { return (aJobTicket().isProblem()) ? TOGGLE_DOWN : TOGGLE_UP; }

    /**
     * @return Image filename of the appropriate image for the problem ticket's
     * status-right edge.
     */
    public String problemRightEdge() {
        return (aJobTicket().isProblem()) ? "toggleButtonRightDown" : "toggleButtonRightUp"; }
}  //end IncidentToggleButton class definition
