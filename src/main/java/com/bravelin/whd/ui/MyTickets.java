/*
 * Narrows the job list to a view that shows ten tickets at a time, with a way to reveal ten more,
 * and an all-or-updated segment kept in a browser cookie. It talks to its parent through the
 * listVisible, ticketDetailSelected, selectedTicketNumber and refreshView bindings. The parent
 * sets refreshView to force a refetch, and editTicket and hideDetail flip the list and detail
 * flags. After each fetch done by MyJobs, the updated segment filters the results down to updated
 * or reassigned tickets.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.eof.ERXSortOrdering;

public class MyTickets extends MyJobs {

	public MyTickets(WOContext context) {
		super(context);
	}
	private static String MY_TICKETS_SEGMENT_KEY = "MyTicketsSegmentFilter";
	public static Integer ALL_TICKETS_SEGMENT = new Integer(0);
	public static Integer UPDATED_TICKETS_SEGMENT = new Integer(1);

	public JobTicket aJobTicket;
	public boolean detailVisible;
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public ERXSortOrdering lastUpdatedOrdering = ERXSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
	private Number selectedSegmentValue;

	/**
	 * Drops the cached segment at the start of each action phase, so the next read goes back to
	 * the request cookie.
	 */
	public WOActionResults invokeAction(WORequest request, WOContext context) {
		selectedSegmentValue = null;
		return super.invokeAction(request, context);
	}
	
	public void appendToResponse(WOResponse response, WOContext context) {
		// Refetches once, then clears refreshView so later renders do not fetch again until the
		// parent sets it.
		if(booleanValueForBinding("refreshView")) {
			updateTicketDisplay();
			setValueForBinding(Boolean.TRUE, "listVisible");
			setValueForBinding(Boolean.FALSE, "refreshView");
		}
		super.appendToResponse(response, context);
	}
	
	public WOComponent editTicket() {
		try {
			// The ticket is refetched by id so the detail view shows current data; if another user
			// deleted it, a warning is shown and the list stays visible.
			aJobTicket = JobTicket.refreshedJobTicketForId(ec(), aJobTicket.jobTicketId().intValue());
		} catch(EOObjectNotAvailableException ex) {
			dialogMessageObject().displayWarningMessage("Ticket " + aJobTicket.jobTicketId() + " was already deleted by another user.");
			return null;
		}
		setValueForBinding(Boolean.FALSE, "listVisible");
		setValueForBinding(Boolean.TRUE, "ticketDetailSelected");
		setValueForBinding(aJobTicket.jobTicketId(), "selectedTicketNumber");

		firstView = true;
		ticketDG.setSelectedObject(aJobTicket);
		return null;
	}

	public WOComponent hideDetail() {
		cancelDatabaseRefresh = true;
		setValueForBinding(Boolean.TRUE, "listVisible");
		setValueForBinding(Boolean.FALSE, "ticketDetailSelected");
		showBulkActionComponent = false;
		if(ticketDG.selectedObject() != null) {
			if(((JobTicket) ticketDG.selectedObject()).isNew()) {
				ticketDG.deleteSelection();
				ticketDG.updateDisplayedObjects();
			} 
		}
		// Returning to the list always re-sorts by lastUpdated, newest first.
		ticketDG.setSortOrderings(new NSArray(lastUpdatedOrdering));
		ticketDG.updateDisplayedObjects();
		return null;
	}

	/**
	 * Replaces the batch size that MyJobs.updateTicketDisplay applies after fetching, so each
	 * fetch starts at ten tickets.
	 */
	public void updateBatching() {
		ticketDG.setNumberOfObjectsPerBatch(10);
	}

	public WOComponent nextTenTickets() {
		// More tickets are shown by growing the single batch by ten, for example from 10 to 20,
		// rather than by paging.
		ticketDG.setNumberOfObjectsPerBatch(ticketDG.numberOfObjectsPerBatch()+10);
		return null;
	}

	public boolean hasMoreTickets() {
		return ticketDG.allObjects().count() > ticketDG.displayedObjects().count();
	}

	public Number moreTicketsCount() {
		// Gives the number of tickets the next click will add, capped at ten: 23 total with 20
		// shown gives 3; 45 with 20 shown gives 10.
		if(ticketDG.allObjects().count() - ticketDG.displayedObjects().count() < 10) {
			return new Integer(ticketDG.allObjects().count() - ticketDG.displayedObjects().count());
		} else {
			return new Integer(10);
		}
	}

	public WOComponent updateTicketDisplay() {
		WOComponent component = super.updateTicketDisplay();
		// The updated segment filters in memory after the fetch, replacing ticketDG's objects with
		// those whose isUpdatedOrReassigned is true.
		if(UPDATED_TICKETS_SEGMENT.equals(selectedSegmentValue())) {
			NSArray<JobTicket> tickets = ticketDG.allObjects();
			tickets = EOQualifier.filteredArrayWithQualifier(tickets, ERXQ.equals("isUpdatedOrReassigned", Boolean.TRUE));
			ticketDG.setObjectArray(tickets);
		}
		return component;
	}

	public void setSelectedSegmentValue(Number value) {
		selectedSegmentValue = value;
		// The cookie is set on path / and expires 25 years from now, so the choice outlasts the
		// session; the final false does not restrict it to secure connections. The list is then
		// refetched so the new segment applies to this response.
		WOCookie cookie = new WOCookie(MY_TICKETS_SEGMENT_KEY, String.valueOf(selectedSegmentValue), "/", null, 
				new NSTimestamp().timestampByAddingGregorianUnits(25, 0, 0, 0, 0, 0), false);
		context().response().addCookie(cookie);
		updateTicketDisplay();
	}
	
	public Number selectedSegmentValue() {
		// The segment is read from the cookie only when nothing is cached and then kept in the
		// field; a cookie of 1 selects the updated segment.
		if(selectedSegmentValue == null) {
			String segmentPref = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(context().request(), MY_TICKETS_SEGMENT_KEY);
			if(MDSUtils.isEmptyOrNullString(segmentPref)) {
				// A missing or empty cookie means ALL_TICKETS_SEGMENT. A value that is not numeric
				// also falls back to ALL_TICKETS_SEGMENT.
				segmentPref = "0";
			}
			try {
				selectedSegmentValue = new Integer(segmentPref);
			} catch(NumberFormatException ex) {
				selectedSegmentValue = ALL_TICKETS_SEGMENT;
			}
		}
		return selectedSegmentValue;
	}
}
