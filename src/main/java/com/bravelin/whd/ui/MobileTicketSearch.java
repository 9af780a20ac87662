package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXSortOrdering;

/**
 * 
 * @binding ec An EC
 * @binding hideDetailsComponent A hide details component
 * @binding refreshList Used to tell list to refresh
 * @binding listVisible Toggles between the search panel and list panel
 * @binding hang Ignored
 * @binding ticketNumberStr Passed along to the parent
 * @binding mobileClientName Passed along to the parent
 * @binding statusTypeString Passed along to the parent
 * @binding searchText Passed along to the parent
 * @binding customFieldHandler Passed along to the parent
 */

public class MobileTicketSearch extends TicketSearch {

	public MobileTicketSearch(WOContext context) {
		super(context);
	}
	
	
	
	// Searchtypes
	private final int _TICKET_NUMBER = 1;
	/**
	 * These values must match the searchType choices offered in the template. searchType defaults
	 * to ticket number.
	 */
	private final int _CLIENT = 2;
	private final int _TICKET_TEXT = 3;
	
	
	
	public Number searchType = new Integer(_TICKET_NUMBER);
	public JobTicket aJobTicket;
	public boolean detailVisible;
	

	
	public boolean synchronizesVariablesWithBindings() { return false; }
	

	
	public boolean searchPanelVisible = true;
	public String mobileSearchText;
	public ERXSortOrdering lastUpdatedOrdering = ERXSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);


	
	public void appendToResponse(WOResponse response, WOContext context) {
		// refreshList is a one-shot flag: it shows the list once and is then cleared.
		if (booleanValueForBinding("refreshList")) {
			setValueForBinding(Boolean.TRUE, "listVisible");
			setValueForBinding(Boolean.FALSE, "refreshList");
		}

		super.appendToResponse(response, context);
	}
	

	
	public WOComponent toggleSearchAndQuery() {
		searchPanelVisible = !searchPanelVisible;
		
		return null;
	}



	public String toggleButtonLabel() {
		return (searchPanelVisible) ? translationDict().objectForKey("lbl.query") : translationDict().objectForKey("lbl.search");
	}



	public String headerLabel() {
		return (searchPanelVisible) ? translationDict().objectForKey("lbl.searchTickets") : translationDict().objectForKey("lbl.queryTickets");
	}



	public WOComponent mobileSearch() {
		// All three criteria are cleared first, so only the one for the chosen search type
		// applies. A null search text or an unknown type searches with none set.
		resetSearchValues();

		if (mobileSearchText != null) {
			switch (searchType.intValue()) {
			
				case _TICKET_NUMBER:
					ticketNumberStr = mobileSearchText;
					break;

				case _CLIENT:
					mobileClientName = mobileSearchText;
					break;
					
				case _TICKET_TEXT:
					searchText = mobileSearchText;
					break;
			}
		}

		searchTickets();

		// "No Results" is shown as an error message, but the empty list is still displayed.
		if (ticketDG.allObjects().isEmpty())
			dialogMessageObject().displayErrorMessage("No Results");

		return null;
	}

	
	
	private void resetSearchValues() {
		searchText = null;
		mobileClientName = null;
		ticketNumberStr = null;
	}

	
	
	// Shows the selected ticket's detail in place of the list
	public WOComponent editTicket() {
		try {	// Refresh ticket from db in case another user has deleted it
			aJobTicket = JobTicket.refreshedJobTicketForId(ec(), aJobTicket.jobTicketId().intValue());
		} catch (EOObjectNotAvailableException ex) {
			// aJobTicket still holds the stale object here, so its id can still be read for the
			// message.
			dialogMessageObject().displayWarningMessage("Ticket " + aJobTicket.jobTicketId() + " was already deleted by another user.");
			return null;
		}

		setValueForBinding(Boolean.FALSE, "listVisible");		// Flip view to the edit ui
		setValueForBinding(Boolean.TRUE, "ticketDetailSelected");
		setValueForBinding(aJobTicket.jobTicketId(), "selectedTicketNumber");
		// firstView makes the detail component reset its panels for the newly opened ticket.
		firstView = true;
		detailVisible = true;
		// The ticket is selected in the display group so hideDetail can find it and drop it if it
		// is still unsaved.
		ticketDG.setSelectedObject(aJobTicket);

		return null;
	}

	
	
	public WOComponent hideDetail() {
		cancelDatabaseRefresh = true;
		// cancelDatabaseRefresh is set before the view flips back to the list.
		setValueForBinding(Boolean.TRUE, "listVisible");		// Flip view back to the list
		setValueForBinding(Boolean.FALSE, "ticketDetailSelected");
		showBulkActionComponent = false;
		
		// Remove a still unsaved (isNew) ticket from the list and refresh it
		if ((ticketDG.selectedObject() != null) && (((JobTicket)ticketDG.selectedObject()).isNew())) {
			ticketDG.deleteSelection();
			ticketDG.updateDisplayedObjects();
		}

		// The list is re-sorted by most recently updated after any unsaved ticket has been
		// removed.
		ticketDG.setSortOrderings(new NSArray(lastUpdatedOrdering));
		ticketDG.updateDisplayedObjects();
				
		return null;
	}

	
	
	// Reset batch back to 10
	public void updateBatching() {
		// The batch size goes back to 10, undoing any growth from nextTenTickets.
		ticketDG.setNumberOfObjectsPerBatch(10);
	}
	

	
	public WOComponent nextTenTickets() {
		// Each call grows the batch by 10, so 10 shown becomes 20 shown.
		ticketDG.setNumberOfObjectsPerBatch(ticketDG.numberOfObjectsPerBatch() + 10);		
		
		return null;
	}
	
	
	
	public boolean hasMoreTickets() {
		return (ticketDG.allObjects().count() > ticketDG.displayedObjects().count()) ? true : false;
	}
	
	
	
	public Number moreTicketsCount() {
		// The count of remaining tickets is capped at 10 to match nextTenTickets. With 27 total
		// and 20 shown it returns 7; with 45 total and 20 shown it returns 10.
		if ((ticketDG.allObjects().count() - ticketDG.displayedObjects().count()) < 10)
			return new Integer(ticketDG.allObjects().count() - ticketDG.displayedObjects().count());
		else
			return new Integer(10);
	}
}
