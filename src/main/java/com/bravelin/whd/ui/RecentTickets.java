/*
 * Builds the recent-ticket list for the signed-in tech by running three separate JobTicket fetches
 * and merging them without duplicates into the display group. The fetches cover tickets the tech
 * logged, tickets with a history entry by the tech, and tickets with a tech note by the tech, each
 * dated on or after the tech's saved time period. updateTicketDisplay drives a refresh: it runs
 * the three fetches, filters by company, sets the fetch-limit flag, restores the batch page and
 * saves the period back to the tech. The fetch methods share the inherited qualifierArray,
 * fromDate and ticketFetchSpec fields, rebuilding each from scratch, so they run strictly one
 * after another.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class RecentTickets extends TicketSearch {
	
	protected static Logger _logger = LoggerUtils.getLogger(RecentTickets.class);

	/**
	 * Field initializers run before the constructor body, so the tech is resolved from the session
	 * at construction; fromTimePeriod below reads it and must stay declared after it.
	 */
	public Tech currentTech = ((Session)(session())).currentTech();
	public String host;
	public Number id;
	public Number calendarType;
	public Number subscriberId;
	public NSTimestamp currentDate;

	/**
	 * Starts from the tech's saved recent-ticket period; every fetch measures its cutoff from
	 * this, and updateTicketDisplay writes it back to the tech.
	 */
	public MDSTimePeriod fromTimePeriod = currentTech.recentTicketTimePeriod();

	/**
	 * Shows the list, hides bulk actions and fills the display group right away, so the first
	 * render already has tickets.
	 */
	public RecentTickets(WOContext context) {
		super(context);
		setListVisible(true);
		showBulkActionComponent = false;

		listPanel = new ListPanel("RecentTickets",currentTech(), ticketDG, (Session)session());

		updateTicketDisplay();

	}

	public void appendToResponse(WOResponse response, WOContext context){
		super.appendToResponse(response,context);
		// Cleared only after the response is built, so a message set during this request is shown
		// once and gone on the next render.
		showMessage = false;
	}



	/**
	 * Sets the display group ticket objects and updates the display
	 */
	public WOComponent updateTicketDisplay() {

		_logger.debug("RecentTickets.updateTicketDisplay()...");
		fetchLimitReached = false;
		// The batch the user was viewing is saved here and set again after updateBatching, keeping
		// the same page across a refresh.
		int currentBatchIndex = ticketDG.currentBatchIndex();
		ticketDG.setNumberOfObjectsPerBatch(0);

		// Each fetch overwrites qualifierArray, fromDate and ticketFetchSpec, so afterwards the
		// shared ticketFetchSpec holds the tech-notes fetch.
		NSArray ticketsCreatedByTech = ticketsCreatedByTech();
		NSArray historyEntryTickets = ticketsWithUpdatedHistoryEntries();
		NSArray techNoteTickets = ticketsWithUpdatedTechNotes();;
		
		//	 join the tickets from the three fetches without duplicates
		NSArray combinedTickets = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(ticketsCreatedByTech,historyEntryTickets);
		combinedTickets = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(combinedTickets,techNoteTickets);

		// The company filter runs in memory after the merge, so the fetch limits below count
		// tickets of every company.
		if (selectedCompany != null)
			combinedTickets = ERXQ.filtered(combinedTickets, ERXQ.equals("location.company", selectedCompany));

		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null) {
			// Each of the three fetches is capped at the limit separately. The flag is set when
			// any one of them reached the limit.
			int limit = fetchLimit.intValue();
			// With a limit of 100, fetch counts of 100, 40 and 12 set the flag even though the
			// merged list may end up shorter after duplicates are dropped or the company filter
			// runs.
			if (ticketsCreatedByTech.count() >= limit || historyEntryTickets.count() >= limit
					|| techNoteTickets.count() >= limit)
				fetchLimitReached = true;
		}

		ticketDG.setObjectArray(combinedTickets);
		ticketDG.qualifyDisplayGroup();
		updateBatching();
		ticketDG.setCurrentBatchIndex(currentBatchIndex);

		// Stores the period used by this refresh on the tech; see updateTechRecentTicketPrefs for
		// when it actually saves.
		updateTechRecentTicketPrefs(fromTimePeriod);

		return null;
	}
	/**
	 * Fetches non-deleted tickets the current tech logged with reportDate on or after the cutoff,
	 * newest lastUpdated first, narrowed by any selected problem type and status type.
	 */
	public NSArray ticketsCreatedByTech() {

		qualifierArray = new NSMutableArray();

		if (selectedProblemType != null) {
			// A leaf problem type matches exactly; a parent matches itself or any of its children
			// through an OR qualifier.
			if (selectedProblemType.isLeafChild())
				addEqualsQualifierToArray("problemtype",selectedProblemType);
			else
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}
		if (selectedStatusType != null)
			addEqualsQualifierToArray("statustype",selectedStatusType);

		NSMutableArray openDateArgs = new NSMutableArray();		
		openDateArgs.addObject("reportDate");
		// No period or a Never period falls back to a cutoff one hour before now, since the fourth
		// argument of timestampByAddingGregorianUnits is hours; at 14:00 the cutoff is 13:00.
		if (fromTimePeriod != null && !fromTimePeriod.isNever() ) {
			// Also stored in the inherited fromDate field, which each of the three fetches
			// overwrites with its own current time.
			fromDate = fromTimePeriod.timeBeforeNow();
			openDateArgs.addObject(fromDate);
		}
		else {
			NSTimestamp defaultSearchTimestamp = new NSTimestamp();
			openDateArgs.addObject(defaultSearchTimestamp.timestampByAddingGregorianUnits(0,0,0,-1,0,0));
		}
		EOQualifier openDateQual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@",openDateArgs);
		qualifierArray.addObject(openDateQual);

		NSMutableArray techLoggedByArgs = new NSMutableArray("techLoggedBy");		
		techLoggedByArgs.addObject(currentTech);
		EOQualifier techLoggedByQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", techLoggedByArgs);
		qualifierArray.addObject(techLoggedByQual);

		// A deleted flag of 0 or null both count as not deleted.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("" +
				"(deleted=0) or (deleted=nil)",null);
		qualifierArray.addObject(notDeletedQual);

		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

		ticketFetchSpec = new EOFetchSpecification("JobTicket",fetchQualifier,null,false,false,null);

		// Refetched tickets already in the editing context take the database values, so changes
		// saved elsewhere show on refresh; tech and client notes load in the same round.
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"technotes","clientnotes"}));

		EOSortOrdering ticketOrder =  EOSortOrdering.sortOrderingWithKey("lastUpdated",EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);

		// A null maxFetchResults preference leaves the fetch unlimited.
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null)
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());

		// Refaults the ActiveSession information
		MDSDatabaseUtils.objectsForEntityNamed(ec(),ActiveSession.class);

		return ec().objectsWithFetchSpecification(ticketFetchSpec);

	}
	/**
	 * Same filters, ordering, prefetching and limit as ticketsCreatedByTech, but matches tickets
	 * with a history entry by the current tech dated on or after the cutoff.
	 */
	public NSArray ticketsWithUpdatedHistoryEntries() {

		qualifierArray = new NSMutableArray();

		if (selectedProblemType != null) {
			if (selectedProblemType.isLeafChild())
				addEqualsQualifierToArray("problemtype",selectedProblemType);
			else
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}
		if (selectedStatusType != null)
			addEqualsQualifierToArray("statustype",selectedStatusType);

		NSMutableArray historyEntryDateArgs = new NSMutableArray();		
		historyEntryDateArgs.addObject("historyentries.date");
		if (fromTimePeriod != null && !fromTimePeriod.isNever() ) {
			fromDate = fromTimePeriod.timeBeforeNow();
			historyEntryDateArgs.addObject(fromDate);
		}
		else {
			NSTimestamp defaultSearchTimestamp = new NSTimestamp();
			historyEntryDateArgs.addObject(defaultSearchTimestamp.timestampByAddingGregorianUnits(0,0,0,-1,0,0));
		}
		EOQualifier historyDateQual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@",historyEntryDateArgs);
		// The date and tech conditions on historyentries are grouped into one nested AND, which is
		// then added to the outer qualifier list.
		NSMutableArray historyEntriesQualArray = new NSMutableArray(historyDateQual);
		
		NSMutableArray techHistoryEntriesArgs = new NSMutableArray("historyentries.tech");		
		techHistoryEntriesArgs.addObject(currentTech);
		EOQualifier techHistoryEntriesQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", techHistoryEntriesArgs);
		historyEntriesQualArray.addObject(techHistoryEntriesQual);
		
		EOAndQualifier historyEntriesQual = new EOAndQualifier(historyEntriesQualArray);
		qualifierArray.addObject(historyEntriesQual);

		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("" +
				"(deleted=0) or (deleted=nil)",null);
		qualifierArray.addObject(notDeletedQual);

		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

		ticketFetchSpec = new EOFetchSpecification("JobTicket",fetchQualifier,null,false,false,null);

		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"technotes","clientnotes"}));

		EOSortOrdering ticketOrder =  EOSortOrdering.sortOrderingWithKey("lastUpdated",EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);

		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null)
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());

		// Refaults the ActiveSession information
		MDSDatabaseUtils.objectsForEntityNamed(ec(),ActiveSession.class);

		return ec().objectsWithFetchSpecification(ticketFetchSpec);

	}
	/**
	 * Same as the history-entry fetch, but keyed on technotes.date and technotes.clientTech.
	 */
	public NSArray ticketsWithUpdatedTechNotes() {

		qualifierArray = new NSMutableArray();

		if (selectedProblemType != null) {
			if (selectedProblemType.isLeafChild())
				addEqualsQualifierToArray("problemtype",selectedProblemType);
			else
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}
		if (selectedStatusType != null)
			addEqualsQualifierToArray("statustype",selectedStatusType);

		NSMutableArray techNoteDateArgs = new NSMutableArray();		
		techNoteDateArgs.addObject("technotes.date");
		if (fromTimePeriod != null && !fromTimePeriod.isNever() ) {
			fromDate = fromTimePeriod.timeBeforeNow();
			techNoteDateArgs.addObject(fromDate);
		}
		else {
			NSTimestamp defaultSearchTimestamp = new NSTimestamp();
			techNoteDateArgs.addObject(defaultSearchTimestamp.timestampByAddingGregorianUnits(0,0,0,-1,0,0));
		}
		EOQualifier techNoteDateQual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@",techNoteDateArgs);
		NSMutableArray techNotesQualArray = new NSMutableArray(techNoteDateQual);
		
		NSMutableArray techNotesArgs = new NSMutableArray("technotes.clientTech");		
		techNotesArgs.addObject(currentTech);
		EOQualifier techNotesForTechQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", techNotesArgs);
		techNotesQualArray.addObject(techNotesForTechQual);
		
		EOAndQualifier techNotesQual = new EOAndQualifier(techNotesQualArray);
		qualifierArray.addObject(techNotesQual);

		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("" +
				"(deleted=0) or (deleted=nil)",null);
		qualifierArray.addObject(notDeletedQual);

		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

		ticketFetchSpec = new EOFetchSpecification("JobTicket",fetchQualifier,null,false,false,null);

		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"technotes","clientnotes"}));

		EOSortOrdering ticketOrder =  EOSortOrdering.sortOrderingWithKey("lastUpdated",EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);

		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null)
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());

		// Refaults the ActiveSession information
		MDSDatabaseUtils.objectsForEntityNamed(ec(),ActiveSession.class);

		return ec().objectsWithFetchSpecification(ticketFetchSpec);

	}
	public void updateTechRecentTicketPrefs(MDSTimePeriod timePeriod) {
		// Saves only when the amount or unit differs from the tech's stored values, so a refresh
		// with an unchanged period writes nothing.
		if (!timePeriod.amount().equals(currentTech.recentTicketAmount()) || 
				!timePeriod.unit().equals(currentTech.recentTicketUnit()) ) {
			currentTech.setRecentTicketAmount(timePeriod.amount());
			currentTech.setRecentTicketUnit(timePeriod.unit());
			session().defaultEditingContext().saveChanges();
		}
	}

	public void setRefreshRate(Number the_value) {
		_logger.debug("Setting refresh rate to " + the_value);
		// Stores the rate on the tech and saves at once through the session's default editing
		// context.
		currentTech.setMyTicketsRefreshRate(the_value);
		session().defaultEditingContext().saveChanges();
	}

	public Integer refreshRate() {
		// With no tech, returns the disabled constant so the page does not auto-refresh.
		if (currentTech == null)
			return Tech.PAGE_REFRESH_DISABLED;
		return (Integer)currentTech.myTicketsRefreshRate();
	}
		
	/**
	 * Returns from a ticket detail to the list; a new selected ticket, or one whose status is
	 * hidden from the home list, is removed from the display group before requalifying.
	 */
	public WOComponent hideDetail() {
		cancelDatabaseRefresh = true;		
		setListVisible(true);
		showBulkActionComponent = false;

		if (ticketDG.selectedObject() != null) {
			if (((JobTicket)ticketDG.selectedObject()).isNew())
				ticketDG.deleteSelection();
			else if (((JobTicket)ticketDG.selectedObject()).statustype() != null)
				if (((JobTicket)ticketDG.selectedObject()).statustype().isHiddenFromHomeListView())
					ticketDG.deleteSelection();
		}
		ticketDG.qualifyDisplayGroup();
		return null;
	}	

	public WOComponent clearFilterSelections() {
		// Clears the display group's query values and the inherited search parameters, then
		// refetches with no filters.
		ticketDG.queryMatch().removeAllObjects();
		resetSearchParameters();
		updateTicketDisplay();
		return null;
	}



}
