package com.bravelin.whd.ui;

import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.foundation.ERXArrayUtilities;

/**
 * Component that allows a tech to manage the approvals of a ticket.
 * 
 */
public class TicketDetailApprovalManager extends WOComponent {
    
    public TicketDetailApprovalManager(WOContext context) {
        super(context);
    }

    
    /**
     * These names must match the bindings supplied by the parent component.
     */
    private static String _EC_KEY = "ec";    
    private static String _CURRENT_TECH_KEY = "currentTech";
    
    /** one of the ticket's approvals */
    public TicketApproval aTicketApproval;
    
    /**
     * Bindings are read through valueForBinding(), so variables are not
     * synchronized with bindings.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        // The editing context and tech are therefore read from the bindings on every call.
        return false;
    }


    
    /**
     * Sets the <code>deleted</code> column to <code>1</code>, deletes the
     * client votes of the approval's steps and adds a history entry.
     */
    public WOComponent deleteTicketApproval () {
        // The approval is only flagged, while its client votes are deleted outright. Nothing is
        // saved here; the changes stay in the bound editing context.
        aTicketApproval.setDeleted(new Integer(1));
        
        // cleanup all client votes in the approval's steps
        NSArray<TicketApprovalStep> approvalSteps = aTicketApproval.ticketApprovalSteps();
        for (TicketApprovalStep aStep : approvalSteps) {
            NSArray<TicketApprovalStepClientVote> votes = aStep.ticketApprovalStepClientVotes();
            for (TicketApprovalStepClientVote aVote : votes) {
                ec().deleteObject(aVote);
            }
        }
        
        // add a ticket-history entry for this deletion
        aTicketApproval.jobTicket().createHistoryEntry(
                ec(), 
                "Deleted Approval: " + aTicketApproval.approvalProcess().name(), 
                currentTech());
        
        return null;
    }
    
    
    private EOEditingContext ec () {
        return (EOEditingContext)valueForBinding(_EC_KEY);
    }
    
    private Tech currentTech() {
        return (Tech) valueForBinding(_CURRENT_TECH_KEY);
    }
    
    /**
     * Determines if the delete button is enabled or not.
     */
    public boolean deleteEnabled () {
        
        // Requires a pending approval, a ticket problem type outside the process's problem types,
        // and an admin tech. currentTech() is reached only if the first two hold.
        return aTicketApproval.isPending() && 
                
                // not when the ticket's problem type is one of the approval process's problem types
                !ERXArrayUtilities.arrayContainsAnyObjectFromArray(
                        aTicketApproval.approvalProcess().problemTypes(), 
                        new NSArray(
                                aTicketApproval.jobTicket().problemtype())) &&
                
                currentTech().isAdmin();
        
    }

}
