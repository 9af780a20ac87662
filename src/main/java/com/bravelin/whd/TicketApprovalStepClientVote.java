/*
 * Stores one client's vote within an approval step as a persisted record, with the vote code,
 * explanation, vote date and last-update time. The vote code is 0 for no, 1 for yes and 2 for
 * defer, and a null code means the client has not voted yet. jobTicket() reaches the ticket
 * through the step and its approval, and updateContainerId() builds a per-vote id string from the
 * record id.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * This represents the client's vote as a part of a step in the ticket
 * approval process.
 * 
 */

public class TicketApprovalStepClientVote extends MDSGenericRecord {
	
	protected static Logger _logger = LoggerUtils.getLogger(TicketApprovalStepClientVote.class);

	// ===========================================================================	
	// Class Constants
    // ===========================================================================
    
    public static final int _NO_VOTE = 0;
    public static final int _YES_VOTE = 1;
    /**
     * Defer is a third state, distinct both from a no vote and from not having voted (null).
     */
    public static final int _DEFER_VOTE = 2;
    

    // ===========================================================================	
	// Instance Variables
    // ===========================================================================
    
	public boolean resetComponent;
	

    // ===========================================================================	
	// Public Accessors (KVC)
    // ===========================================================================
   
    public Number id() {
        return (Number) storedValueForKey("id");
    }

    public void setId(Number value) {
        takeStoredValueForKey(value, "id");
    }

    public Number vote() {
        return (Number) storedValueForKey("vote");
    }

    public void setVote(Number value) {
        takeStoredValueForKey(value, "vote");
    }

    public TicketApprovalStep ticketApprovalStep() {
        return (TicketApprovalStep) storedValueForKey("ticketApprovalStep");
    }

    public void setTicketApprovalStep(TicketApprovalStep value) {
        takeStoredValueForKey(value, "ticketApprovalStep");
    }

    public Client client() {
        return (Client) storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public String explanation() {
        return (String) storedValueForKey("explanation");
    }

    public void setExplanation(String value) {
        takeStoredValueForKey(value, "explanation");
    }

    public JobTicket jobTicket() {
    	TicketApprovalStep step = ticketApprovalStep();
        // Walks from the step to its ticket approval to the job ticket, so the vote needs a step
        // and the step needs an approval.
        return step.ticketApproval().jobTicket();
    }

    public NSTimestamp voteDate() {
        return (NSTimestamp) storedValueForKey("voteDate");
    }

    public void setVoteDate(NSTimestamp value) {
        takeStoredValueForKey(value, "voteDate");
    }

    public boolean isYes() {
    	// Integer.equals matches only an Integer-typed stored value, so a vote of 1 held as
    	// another Number type would not count as yes.
    	return new Integer(_YES_VOTE).equals(vote());    	
    }
    
    public boolean isNo() {
		return new Integer(_NO_VOTE).equals(vote());    	    	
    }
    
    public boolean isDeferred() {
		return new Integer(_DEFER_VOTE).equals(vote());    	    	
    }
    
    /**
     * True only while vote is null; a stored 0 is a no vote, not an absence of one.
     */
    public boolean notVoted() {
		return vote() == null;    	    	
    }
    
    private String uniqueId() {
    	return id().toString();
    }
    
    public String updateContainerId() {
        // For id 42 this gives VOTE_42; with no id, string concatenation gives VOTE_null.
        return "VOTE_"+id();
    }

    public NSTimestamp lastUpdated() {
        return (NSTimestamp) storedValueForKey("lastUpdated");
    }

    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }
    
}
