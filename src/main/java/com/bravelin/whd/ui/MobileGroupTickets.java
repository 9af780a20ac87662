/*
 * Drives a mobile ticket list that pages through a display group ten tickets at a time and
 * switches between list and ticket detail by writing flags to the parent's bindings. A segment
 * value picks all tickets or only updated/reassigned ones; it is read once from a cookie and
 * rewritten to the cookie whenever it changes. Any refresh goes through updateTicketDisplay, which
 * applies the segment filter on top of the inherited fetch.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.eof.ERXSortOrdering;

/** mobile version of GroupJobs
 * 
 */
public class MobileGroupTickets extends GroupJobs {
	private static String GROUP_TICKETS_SEGMENT_KEY = "GroupTicketsSegmentFilter";
	
	public static Integer ALL_TICKETS_SEGMENT = new Integer(0);
	public static Integer UPDATED_TICKETS_SEGMENT = new Integer(1);
	
	public JobTicket aJobTicket;
    public boolean detailVisible;

	public MobileGroupTickets(WOContext context) {
        super(context);
    }
        
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /**
     * Reapplied by hideDetail so the list comes back with the most recently updated tickets first.
     */
    public ERXSortOrdering lastUpdatedOrdering = ERXSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);

    public void appendToResponse(WOResponse response, WOContext context) {

		// The parent requests a reload by setting refreshView, and clearing it here stops the next
		// render from refetching again.
		if(booleanValueForBinding("refreshView")) {
			updateTicketDisplay();
			setValueForBinding(Boolean.TRUE,"listVisible");	
			setValueForBinding(Boolean.FALSE,"refreshView");	
		}
		super.appendToResponse(response, context);
    }
    
    public WOComponent editTicket() {
		try {  //  refetch the ticket; it may have been deleted meanwhile
			// If the refetch throws, the warning is shown and none of the flags below change, so
			// the list stays visible.
			aJobTicket = JobTicket.refreshedJobTicketForId(ec(), aJobTicket.jobTicketId().intValue());
		} catch(EOObjectNotAvailableException ex) {
			dialogMessageObject().displayWarningMessage("Ticket "+aJobTicket.jobTicketId()+" was already deleted by another user.");
			return null;
		}
    	setValueForBinding(Boolean.FALSE, "listVisible");
    	setValueForBinding(Boolean.TRUE, "ticketDetailSelected");
    	setValueForBinding(aJobTicket.jobTicketId(), "selectedTicketNumber");
    	// Sets the view state for the detail panel and selects the refetched ticket in the display
    	// group.
    	firstView = true;
    	detailVisible = true;
    	ticketDG.setSelectedObject(aJobTicket);
		return null;
	}

    public WOComponent hideDetail() {
		cancelDatabaseRefresh = true;
		setValueForBinding(Boolean.TRUE, "listVisible");
		setValueForBinding(Boolean.FALSE, "ticketDetailSelected");
		showBulkActionComponent = false;  //  reset bulk action component
		// A ticket that was never saved is deleted from the display group when leaving the detail
		// view.
		if (ticketDG.selectedObject()!=null && ((JobTicket)ticketDG.selectedObject()).isNew()) {
			ticketDG.deleteSelection();  //removes new object from edc
			ticketDG.updateDisplayedObjects();
		}
    	
		ticketDG.setSortOrderings(new NSArray(lastUpdatedOrdering));
		ticketDG.updateDisplayedObjects();
		
		return null;
	}


    public void updateBatching() { 
    	// Resets the page size to ten, undoing growth from nextTenTickets.
    	ticketDG.setNumberOfObjectsPerBatch(10);
    }

    public WOComponent nextTenTickets() {
    	// Grows the batch instead of moving to the next batch, so the previously shown tickets
    	// stay on screen.
    	ticketDG.setNumberOfObjectsPerBatch(ticketDG.numberOfObjectsPerBatch()+10);
    	return null;
    }

    public boolean hasMoreTickets() {
    	return (ticketDG.allObjects().count() > ticketDG.displayedObjects().count());
    }

    /**
     * Caps the count at ten, matching the step in nextTenTickets: with 23 tickets and 20 shown it
     * returns 3, and with 35 and 20 it returns 10.
     */
    public Number moreTicketsCount() {
    	if ((ticketDG.allObjects().count()-ticketDG.displayedObjects().count())<10)
    		return new Integer(ticketDG.allObjects().count()-ticketDG.displayedObjects().count());
    	else
    		return new Integer(10);
 	}
    
@Override 
	public WOComponent updateTicketDisplay() {
		WOComponent component = super.updateTicketDisplay();
		// Segment 1 narrows the freshly fetched set to tickets whose isUpdatedOrReassigned is
		// true; any other value leaves the fetched set unchanged.
		if (UPDATED_TICKETS_SEGMENT.equals(selectedSegmentValue())) {
			NSArray<JobTicket> tickets = ticketDG.allObjects();
			tickets = EOQualifier.filteredArrayWithQualifier(tickets, ERXQ.equals("isUpdatedOrReassigned", Boolean.TRUE));
		    ticketDG.setObjectArray(tickets);
		}
		return component;
	}
	
	private Number selectedSegmentValue;

	public void setSelectedSegmentValue(Number value) {
		selectedSegmentValue = value;
		// Persists the choice for later requests by adding the cookie to the current response,
		// then refilters the list right away.
		WOCookie cookie = new WOCookie(GROUP_TICKETS_SEGMENT_KEY, String.valueOf(selectedSegmentValue), "/", null, new NSTimestamp().timestampByAddingGregorianUnits(25,0,0,0,0,0), false);
		context().response().addCookie(cookie);	    
		updateTicketDisplay();
	}
	
	/**
	 * Read from the cookie once, defaulting to 0 (all tickets), also when the cookie value does not
	 * parse as an integer.
	 */
	public Number selectedSegmentValue() {
		// A null field means the cookie has not been read yet in this component, so later calls
		// return the cached value.
		if (selectedSegmentValue==null) {
	    	String segmentPref = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(context().request(), GROUP_TICKETS_SEGMENT_KEY);
	    	if (MDSUtils.isEmptyOrNullString(segmentPref))
	    		segmentPref = "0";
	    	try {
	    		selectedSegmentValue = new Integer(segmentPref);
	    	} catch(NumberFormatException ex) {
	    		selectedSegmentValue = ALL_TICKETS_SEGMENT;
	    	}
		}	
		return selectedSegmentValue;
	}
	
}
