/*
 * Lists the job tickets assigned to the session's current tech, building on TicketSearch's search
 * state and its ticket display group. updateTicketDisplay turns the selected problem type, company
 * and status type into qualifiers. With no selected query it adds subscriber, not-deleted and
 * clientTech limits and runs its own fetch; otherwise it passes the combined qualifier to
 * resultsForQuery. The results go into ticketDG, which is rebatched and returned to the batch the
 * user was viewing. hideDetail and clearFilterSelections return the page to the list, and the
 * refresh rate is read from and saved on the current tech.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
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

public class MyJobs extends TicketSearch {
	protected static Logger _logger = LoggerUtils.getLogger(MyJobs.class);

	public Tech currentTech;
	public String host;
	public Number id;
	public Number calendarType;
	public Number subscriberId;
	public NSTimestamp currentDate;

	public MyJobs(WOContext context) {
		super(context);
		// The tech is captured once at construction, so the clientTech limit and the refresh rate
		// follow the tech signed in when the page was created.
		currentTech = ((Session) session()).currentTech();
		setListVisible(true);
		showBulkActionComponent = false;
		listPanel = new ListPanel("MyJobs", currentTech(), ticketDG, (Session)session());
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
	}
	public void takeValuesFromRequest(WORequest request, WOContext context) {
		super.takeValuesFromRequest(request, context);
	}

	/****************************************************
	 * Update the WOTicket display group with current search parameters
	 ****************************************************/
	public WOComponent updateTicketDisplay() {
		_logger.debug("MyJobs.updateTicketDisplay()...");
		fetchLimitReached = false;
		// The batch index is saved before batching is turned off here and restored after
		// updateBatching, so a refresh keeps the user on the same page; a batch size of 0 puts all
		// objects in one batch.
		int currentBatchIndex = ticketDG.currentBatchIndex();
		ticketDG.setNumberOfObjectsPerBatch(0);
		qualifierArray = new NSMutableArray();

		// A leaf problem type matches only itself; a parent uses an OR over itself and its child
		// types, so tickets filed under a child also match.
		if(selectedProblemType != null) {
			if(selectedProblemType.isLeafChild()) {
				qualifierArray.addObject(ERXQ.equals("problemtype", selectedProblemType));
			} else {
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			}
		}

		if(selectedCompany != null) {
			qualifierArray = MDSUtils.addEqualsQualifierToArray(qualifierArray, "location.company",
					selectedCompany);
		}

		// A chosen status type always narrows the search; with none chosen, only the ad hoc search
		// is limited to the list filter status types, and a selected query keeps its own status
		// rules.
		if(selectedStatusType == null) {
			if(selectedQuery == null) { // no saved query: restrict to the list filter status types
				qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray, listFilterStatusTypes(),
						"statustype");
			}
		} else {
			qualifierArray.addObject(ERXQ.equals("statustype", selectedStatusType));
		}

		// A null preference leaves the fetch unlimited.
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		
		NSArray<JobTicket> fetchResults;
		// Only the ad hoc search adds the subscriber, deleted and tech limits; a selected query
		// gets just the qualifiers built above.
		if(selectedQuery == null) {
			qualifierArray.addObject(
					ERXQ.equals("subscriber", ((Session) session()).subscriber()));
			EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat(
					"(deleted=0) or (deleted=nil)", null);
			qualifierArray.addObject(notDeletedQual);
			qualifierArray.addObject(
					ERXQ.equals("clientTech", currentTech));
			EOAndQualifier fetchQualifier =	new EOAndQualifier(qualifierArray);
			ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, false, false, null);
			ticketFetchSpec.setRefreshesRefetchedObjects(true);
			// Prefetching the tech and client notes loads them with the tickets instead of
			// faulting them in one ticket at a time.
			ticketFetchSpec.setPrefetchingRelationshipKeyPaths(
					new NSArray(new String[] {"technotes", "clientnotes"}));

			EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
			NSArray orderings = new NSArray(ticketOrder);
			ticketFetchSpec.setSortOrderings(orderings);
			if(fetchLimit != null) {
				ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
			}
			MDSDatabaseUtils.objectsForEntityNamed(ec(), ActiveSession.class);

			fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
		}
		else {
			EOAndQualifier additionalQualifier;
			// An empty qualifier list is passed as null rather than as an empty AND; this happens
			// when a query is selected and no problem type, company or status type is chosen.
			if(!MDSUtils.isEmptyOrNullArray(qualifierArray)) {
				additionalQualifier = new EOAndQualifier(qualifierArray);
			} 
			else {
				additionalQualifier = null;
			}

			fetchResults = resultsForQuery(
					selectedQuery, additionalQualifier);
		}
		// Hitting the limit exactly counts as truncation: with a limit of 500, 500 results set the
		// flag and 499 do not.
		if(fetchLimit != null && fetchResults != null &&
				fetchLimit.intValue() == fetchResults.count()) {
			fetchLimitReached = true;
		}

		ticketDG.setObjectArray(fetchResults);
		ticketDG.qualifyDisplayGroup();
		updateBatching();
		ticketDG.setCurrentBatchIndex(currentBatchIndex);
		return null;
	}

	public WOComponent executeQuery() {
		return null;
	}

	public void setRefreshRate(Number value) {
		_logger.debug("Setting refresh rate to " + value);
		currentTech.setMyTicketsRefreshRate(value);
		// Saves the session's default editing context at once, so the new rate persists without a
		// separate save step.
		session().defaultEditingContext().saveChanges();
	}

	public Integer refreshRate() {
		// Without a tech the page reports refreshing as disabled.
		if(currentTech == null) return Tech.PAGE_REFRESH_DISABLED;
		return (Integer) currentTech.myTicketsRefreshRate();
	}

	/**
	 * Closing the detail view stops the pending database refresh. It drops a new ticket, or one
	 * whose status is hidden from the home list, then requalifies so the list reflects that.
	 */
	public WOComponent hideDetail() {
		cancelDatabaseRefresh = true;
		setListVisible(true);
		showBulkActionComponent = false;
		// if we're creating a new ticket, make sure to remove it
		// if we cancel
		if(ticketDG.selectedObject() != null) {
			if(((JobTicket) ticketDG.selectedObject()).isNew()) {
				ticketDG.deleteSelection();
			} 
			else {
				if(((JobTicket) ticketDG.selectedObject()).statustype() != null && 
						((JobTicket) ticketDG.selectedObject()).statustype().isHiddenFromHomeListView()) {
					ticketDG.deleteSelection();
				}
			}
		}

		ticketDG.qualifyDisplayGroup();
		return null;
	}

	public boolean showBulkActionComponent() {
		_logger.debug("showBulkActionComponent: " + showBulkActionComponent);
		return showBulkActionComponent;
	}

	/**
	 * Clears the display group's query match and the search parameters, then refetches so the list
	 * shows the unfiltered result.
	 */
	public WOComponent clearFilterSelections() {
		ticketDG.queryMatch().removeAllObjects();
		resetSearchParameters();
		updateTicketDisplay();

		return null;
	}
}
