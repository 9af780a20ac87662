package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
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

/**
 * Group ticket list, restricted to the tickets visible to the current tech's groups.
 */
public class GroupJobs extends TicketSearch {
	/** hostname */
	public String host;
    /** id */
    public Number id;
    /** calendar type */
    public Number calendarType;
    /** subscriber id */
    public Number subscriberId;
    /** current date */
    public NSTimestamp currentDate;
    /** current technician */
    public Tech currentTech;
    /** column span for rows */
	public int colspan;

    /**
     * Public constructor.
     * @param context the context
     */
    public GroupJobs(WOContext context) {
        super(context);
        // The tech is read once when the page is built, so the group filter and refresh rate
        // follow this tech for the life of the page.
        currentTech = ((Session) session()).currentTech();
		this.setListVisible(true);
        this.showBulkActionComponent = false;
		this.listPanel = new ListPanel("GroupJobs", this.currentTech(), this.ticketDG, (Session) this.session());
    }
    
	/**
	 * Append to response.
	 * @param aResponse the response
	 * @param aContext the context
	 */
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		// The row colspan is one more than the selected column count; for example, 6 selected
		// columns give a colspan of 7.
		this.colspan = this.columnSelectionsHandler().columnCount().intValue() + 1;
		super.appendToResponse(aResponse, aContext);
	}
	
	/**
	 * Override updateTicketDisplay from TicketSearch so we can restrict the result set. Fetch tickets based on current tech group.
	 * @return the next page, defaults to null i.e. same page
	 */
	public WOComponent updateTicketDisplay() {
		_logger.debug("GroupJobs.updateTicketDisplay()...");
		this.fetchLimitReached = false;
		// The batch index is saved before batching is switched off and is restored at the end, so
		// a refetch keeps the user on the same page of results.
		int currentBatchIndex = this.ticketDG.currentBatchIndex();
		this.ticketDG.setNumberOfObjectsPerBatch(0);
		// The filter list is rebuilt on every call so that filters from an earlier call never pile
		// up.
		this.qualifierArray = new NSMutableArray();

		if (this.selectedProblemType != null) {// problemtype qualifier
			this.qualifierArray.addObject(this.selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}

		// status type qualfier
		if (this.selectedStatusType == null) {
			// The default status filter is used only when neither a status type nor a saved query
			// is selected.
			if (this.selectedQuery == null) {// defaults: list filter status types
				this.qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(this.qualifierArray, this.listFilterStatusTypes(), "statustype");
			}
		} else { // status quailfier
			this.qualifierArray.addObject(ERXQ.equals("statustype", this.selectedStatusType));
		}

		// company qualifier
		if (this.selectedCompany != null) {// company qualifier
			this.qualifierArray = MDSUtils.addEqualsQualifierToArray(this.qualifierArray, "location.company", this.selectedCompany);
		}

		EOQualifier qual;
		if (this.qualifierArray.count() > 0) {
			// The group restriction is always ANDed onto the user's filters. With no filters, the
			// group restriction alone is the qualifier.
			qual = ERXQ.and(new EOQualifier[] { ERXQ.and(this.qualifierArray), groupTicketsQualifier(this.currentTech) });
		} else {
			qual = groupTicketsQualifier(this.currentTech);
		}

		Number fetchLimit = ((Session) this.session()).aPreference().maxFetchResults();
		NSArray<JobTicket> fetchedObjects;
		if (this.selectedQuery == null) {
			this.ticketFetchSpec = new EOFetchSpecification("JobTicket", qual, null, false, false, null);
			// Tickets already in the editing context take the database values, so rows changed
			// elsewhere show their current state.
			this.ticketFetchSpec.setRefreshesRefetchedObjects(true);
			// Notes and task runs are fetched along with the tickets instead of being faulted in
			// one row at a time.
			this.ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] { "technotes", "clientnotes", "taskRun" }));
			// Newest updates come first, so when the fetch limit cuts the list, the most recently
			// updated tickets are the ones kept.
			EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
			NSArray orderings = new NSArray(ticketOrder);
			this.ticketFetchSpec.setSortOrderings(orderings);
			if (fetchLimit != null) {
				this.ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
			}
			MDSDatabaseUtils.objectsForEntityNamed(this.ec(), ActiveSession.class);
			fetchedObjects = this.ec().objectsWithFetchSpecification(this.ticketFetchSpec);
		} else {
			fetchedObjects = this.resultsForQuery(this.selectedQuery, new EOAndQualifier(this.qualifierArray.arrayByAddingObject(groupTicketsQualifier(this.currentTech))));
		}

		// A result exactly the size of the limit is flagged too, since more tickets may exist. For
		// example, a limit of 500 with 500 rows fetched sets the flag.
		if (fetchLimit != null && fetchedObjects != null && fetchLimit.intValue() == fetchedObjects.count()) {
			this.fetchLimitReached = true;
		}

		this.ticketDG.setObjectArray(fetchedObjects);
		_logger.debug("GroupJobs.updateticketDisplay(): Fetched " + ((fetchedObjects == null) ? "0" : Integer.valueOf(fetchedObjects.count())) + " objects.");
		// The order matters here: set the objects, qualify them, rebatch, then restore the saved
		// batch index.
		this.ticketDG.qualifyDisplayGroup();
		this.updateBatching();
		this.ticketDG.setCurrentBatchIndex(currentBatchIndex);
        return null;
	}
	
    /**
     * Qualifier for tickets, fetches everything a tech needs to see in group ticket list.
     * @param aTech the Tech
     * @return the qualifier
     */
    private static EOQualifier groupTicketsQualifier(Tech aTech) {
		// The result is basics AND (essentials OR assigned to this tech). A tech's own tickets
		// skip the group, location and department checks, but never the subscriber and deleted
		// checks.
		NSMutableArray<EOQualifier> essentials = new NSMutableArray();
		NSMutableArray<EOQualifier> basics = new NSMutableArray();
		
		basics.add(ERXQ.equals("subscriberId", aTech.subscriber().id()));
		// A null deleted value counts as not deleted, the same as 0.
		basics.add(ERXQ.or(new EOQualifier[] { ERXQ.isNull("deleted"), ERXQ.equals("deleted", Integer.valueOf(0)) }));

		// restrict tickets accessible by tech group level
		essentials.add(ERXQ.or(new EOQualifier[] {
			ERXQ.or(new EOQualifier[] {// if ticket's tech group level is one of techgrouplevels for query
				ERXQ.in("techGroupLevel", aTech.techGroupLevelsForQuery()),
				ERXQ.in("techGroupLevel", aTech.techGroupLevelsIgnoringLocation()) }),
			ERXQ.in("problemtype", aTech.problemtypes()) //	or problemtype is one of the tech's assigned problemtypes
		}));

		// filter based on assigned locations
		if (aTech.locations().count() > 0) {// if tech assigned certain locations
			// The location filter applies only when the tech has locations assigned. An empty list
			// leaves tickets unrestricted by location.
			MDSUtils.addOrQualifierUsingArrayAndAttribute(essentials, aTech.locations(), "location");
		}

		// filter based on assigned departments
		if (aTech.departments().count() > 0) { // if tech assigned certain departments
			// The department filter works the same way: an empty department list adds no
			// restriction.
			MDSUtils.addOrQualifierUsingArrayAndAttribute(essentials, aTech.departments(), "department");
		}
		
		EOQualifier basicsQualifier = ERXQ.and(basics);
		EOQualifier essentialsQualifier = ERXQ.and(essentials);
		EOQualifier groupTicketsQualifier = ERXQ.and(new EOQualifier[] {
			basicsQualifier,
			ERXQ.or(new EOQualifier[] { // tickets assigned to the tech are always included
				essentialsQualifier,
				ERXQ.equals("clientTech", aTech)
			})
		});
        return groupTicketsQualifier;
    }
    
    /**
     * Queries disabled on this page.
     * @return the next page, defaults to null i.e. same page
     */
    public WOComponent executeQuery() {
    	// This returns null without running anything, so the search action does nothing on this
    	// page.
    	return null;
    }

    public void setRefreshRate(Number value) {
    	this.currentTech.setGroupTicketsRefreshRate(value);
    	// The new rate is saved at once. Saving the session's default editing context also commits
    	// any other pending changes in it.
    	this.session().defaultEditingContext().saveChanges();
    }
    
    public Integer refreshRate() {
		// With no current tech, refresh is reported as disabled.
		if (this.currentTech == null) return Tech.PAGE_REFRESH_DISABLED;
		return (Integer) this.currentTech.groupTicketsRefreshRate();
	}
    
    /**
     * Hide detail action - handle unsaved new tickets and hidden statustype tickets.
     * @return the next page, defaults to null i.e. same page
     */
	public WOComponent hideDetail() {
		this.cancelDatabaseRefresh = false;
		this.setListVisible(true);
        this.showBulkActionComponent = false;
		if (this.ticketDG.selectedObject() != null) {
			// A new ticket that was never saved is dropped from the list when the detail view
			// closes.
			if (((JobTicket) this.ticketDG.selectedObject()).isNew()) { 
				this.ticketDG.deleteSelection(); // if new, delete
			} else if (((JobTicket) this.ticketDG.selectedObject()).statustype() != null && ((JobTicket) this.ticketDG.selectedObject()).statustype().isHiddenFromHomeListView()) {
				this.ticketDG.deleteSelection(); // if hidden statustype, deselect & remove from list
			}
		}
		// The list is requalified so that the removed rows disappear from the display.
		this.ticketDG.qualifyDisplayGroup();
        return null;
    }
	
	/**
	 * Override for TicketSearch.clearFilterSelections, clears the filters and refreshes the ticket list.
	 * @return the result page, defaults to null
	 */
	public WOComponent clearFilterSelections() {
		// Match values are cleared before the reset and refetch, so the old search no longer
		// filters the new result.
		this.ticketDG.queryMatch().removeAllObjects();
		this.resetSearchParameters();
		this.updateTicketDisplay();
		return null;
    }
}
