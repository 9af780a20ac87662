package com.bravelin.whd.ui;

import com.bravelin.whd.BillingRate;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TechNote;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class TicketNewDetails extends TicketDetailsTab { 
	public TicketNewDetails(WOContext context) {
        super(context);
    }
	
	 public boolean newTicketDetailsVisible = true;
	 private Number _assignToTechCreator;
	 private static final String _INITIAL_TECH_NOTE_KEY = "initialTechNote";
	 public Boolean _overrideVisibleToTech;
	 public BillingRate aBillingRate;
	 public StatusType aStatusType;
	 
	 /**
	  * Both cached values are reset on each render so they reflect the current ticket.
	  */
	 public void appendToResponse(WOResponse response, WOContext context) {
	    	_assignToTechCreator = null;
	    	_overrideVisibleToTech = null;
	    	super.appendToResponse(response, context);
	    }


	public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
	
    public TechNote initialTechNote() {
    	return (TechNote)valueForBinding(_INITIAL_TECH_NOTE_KEY);
    }

    /**
     * When the ticket has no tech group, the ticket must have a problem type, because its client
     * is shown as lead tech.
     */
    public String ruleAssigneeString() {
    	return aJobTicket().techGroup() != null ? "<b>" + ((Session)session()).translationDict().objectForKey("lbl.techGroup").toString() + "</b>: " + aJobTicket().techGroup().name() : 
    		"<b>" + ((Session)session()).translationDict().objectForKey("lbl.leadTech").toString() + "</b>: " + aJobTicket().problemtype().client().displayName();
    }
    
    /**
     * When the override applies, the tech's saved selection is written into the ticket. This
     * happens at most once until the cache is reset.
     */
    public Number assignToTechCreator() {
    	// Defaults the ticket's assignment to the currently logged in tech's latest saved
    	// assign-to selection.
    	if (_assignToTechCreator == null) {
    		final Number savedAssignmentValue = currentTech().latestAssignToSelection();
    		if (savedAssignmentValue != null &&			// make sure there's a previously saved value ...
    			overrideVisibleToTech())                // ... and that the assignment override applies to this ticket
    			aJobTicket().setAssignToTechCreator(savedAssignmentValue);
    		_assignToTechCreator = aJobTicket().assignToTechCreator();
    	}
    	return _assignToTechCreator;
    }
    
    public ProblemType problemType() {
    	return aJobTicket().problemtype();
    }
    
    public void setProblemType(ProblemType type) {
    	aJobTicket().setProblemtype(type);
    	// Both values depend on the problem type, so both are recomputed after it changes.
    	_assignToTechCreator = null;      // forces reload on next access
	    _overrideVisibleToTech = null;    // do it for this too just to be consistent
    }
    
    public boolean overrideVisibleToTech() {
    	if (_overrideVisibleToTech == null)
    		_overrideVisibleToTech = TicketNewDetails.overrideVisibleForTicket(aJobTicket());
    	return _overrideVisibleToTech;
    }
    
    public void setAssignToTechCreator(Number newAssignToTechCreator) {
    	aJobTicket().setAssignToTechCreator(newAssignToTechCreator);
    }
    
    /**
     * Requires a problem type and a logging tech whose assignmentOverride is exactly 1. Then each
     * limit must pass. With a tech group limit, the problem type must be in the tech's problem
     * types or have no tech group. The location and department limits apply only when the ticket
     * has that value and the tech's limit flag is set.
     */
    public static boolean overrideVisibleForTicket(JobTicket aJobTicket) {
		boolean techGroup = false;
		boolean locationGroup = false;
		boolean departmentGroup = false;
		
		// See if the ticket is assigned to a problem type
		if (aJobTicket.problemtype() != null) {
			// Check to see if the tech entering the ticket has the override flag set
			if (aJobTicket.techLoggedBy() != null &&
				new Integer(1).equals(aJobTicket.techLoggedBy().assignmentOverride())) {
				// Assignment override is set, now check to see if we have a tech group limit
				if (aJobTicket.techLoggedBy().techGroupLimitBoolean() == true) {
					// Containing array must have problem type in it
					techGroup = aJobTicket.techLoggedBy().problemTypes().containsObject(aJobTicket.problemtype()) ||
								aJobTicket.problemtype().techgroup() == null;
				}
				else
					techGroup = true;
				if (aJobTicket.location() != null &&
					aJobTicket.techLoggedBy().locationGroupLimitBoolean()) {
					// Containing array must have location in it
					locationGroup = aJobTicket.techLoggedBy().locations().containsObject(aJobTicket.location());
				}
				else
					locationGroup = true;
				if (aJobTicket.department() != null &&
					aJobTicket.techLoggedBy().departmentGroupLimitBoolean()) {
					// Containing array must have department in it
					departmentGroup = aJobTicket.techLoggedBy().departments().containsObject(aJobTicket.department());
				}
				else
					departmentGroup = true;
				if (techGroup == true &&
					locationGroup == true &&
					departmentGroup == true)
					return true;
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}
    
}
