/*
 * Searches the session subscriber's hot tickets and lets the user attach one of them as parent,
 * either to the ticket selected in a list or to a bulk action. The first constructor ties the
 * component to a ticket list display group, an editing context, a dialog message object and the
 * parent Ticket component. The second ties it to an editing context and a TicketBulkAction
 * instead. problemTicketSearch builds qualifierArray, fetches through ec() and fills
 * searchResults, whose row item is aProblemTicket. link, view and linkToBulkAction then act on
 * aProblemTicket, taken into ec() as a local instance, against the selection returned by
 * aJobTicket().
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Department;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBulkAction;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HotTicket extends ERXComponent {
	protected static Logger _logger = LoggerUtils.getLogger(HotTicket.class);

	public NSArray problemTickets;
	/**
	 * Current row of the search results; link, view and linkToBulkAction all read it to know which
	 * hot ticket the user picked.
	 */
	public JobTicket aProblemTicket;
	public Preference aPreference = ((Session) session()).aPreference();
	/**
	 * True only when built by the bulk action constructor, where _listDG, _dialogMessageObject and
	 * _parentTicketComponent stay null.
	 */
	public boolean isForTicketBulkAction;
	public EOFetchSpecification ticketFetchSpec;
	/**
	 * Collects the parts of the search; it is rebuilt at the start of each problemTicketSearch,
	 * and the add helpers append to whatever array is current.
	 */
	public NSMutableArray qualifierArray;
	public RowColorGenerator problemTicketRowColorGenerator = new RowColorGenerator();
	public String ticketNumber;
	public Location selectedLocation;
	public Location aLocation;
	public ProblemType searchProblemType;
	public Department selectedDepartment;
	public Department aDepartment;
	public StatusType selectedStatusType;
	public StatusType aStatusType;
	public String searchText;
	
	/**
	 * Translated labels read once at construction and joined with spaces into the history and
	 * warning texts built by link().
	 */
	private final String _PROBLEM_LBL = ((Session) session()).translationDict().objectForKey("lbl.problem").toString();
	private final String _INCIDENT_LBL = ((Session) session()).translationDict().objectForKey("lbl.incident").toString();
	private final String _LINKED_LBL = ((Session) session()).translationDict().objectForKey("lbl.linked").toString();
	private WODisplayGroup _listDG;	
	private EOEditingContext _ec;
	private DialogMessage _dialogMessageObject;
	private TicketBulkAction _bulkTicket;
	private Ticket _parentTicketComponent;
	/**
	 * Shows the search hits five per batch, so 12 hits give three batches.
	 */
	public WODisplayGroup searchResults = new WODisplayGroup();
	
	private static final String _JOB_TICKET_KEY = "aJobTicket";

	public HotTicket(WOContext context, WODisplayGroup listDG, EOEditingContext ec, 
			DialogMessage dialogMessageObject, Ticket parentTicketComponent)
	{
		super(context);
		_listDG = listDG;
		_ec = ec;
		_dialogMessageObject = dialogMessageObject;
		isForTicketBulkAction = false;
		_parentTicketComponent = parentTicketComponent;
	}

	public HotTicket(WOContext context, EOEditingContext ec, TicketBulkAction bulkTicket) 
	{
		super(context);
		_ec = ec;
		_bulkTicket = bulkTicket;
		isForTicketBulkAction = true;
	}

	/*
	 * Returns 'false' so that bindings are not synchronized automatically
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	@Override
	public void appendToResponse(WOResponse r, WOContext c) {
		super.appendToResponse(r, c);
	}

	//================================================================================
	// Search Form Methods
	//================================================================================
	
	public WOComponent resetSearchForm() {
		// Returning null from this action redisplays the same page with the cleared criteria and
		// an empty result list.
		ticketNumber = null;
		selectedDepartment = null;
		selectedLocation = null;
		searchProblemType = null;
		selectedStatusType = null;
		searchText = null;
		searchResults.setObjectArray(NSArray.EmptyArray);
		return null;
	}

	public WOComponent problemTicketSearch() {
		qualifierArray = new NSMutableArray();
		
		// Set the root qualifiers on this search
		addEqualsQualifierToArray("subscriberId", ((Session) session()).subscriber().id());
		// Only tickets with isHot equal to 1 are found, so a ticket that link() sets to 2 drops
		// out of later searches.
		addEqualsQualifierToArray("isHot", new Integer(1));
		// A ticket counts as not deleted when the flag is 0 or has no value.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		
		if (ticketNumber != null) {
			try {
				// Surrounding spaces are trimmed, so " 42 " searches ticket 42; text such as "4a"
				// throws and ends the search with an empty result instead of an error.
				addEqualsQualifierToArray("jobTicketId", Integer.valueOf(ticketNumber.trim()));
			} catch (NumberFormatException e) {
				searchResults.setObjectArray(NSArray.EmptyArray);
				return null;
			}
		}
		
		if (selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		}
		
		if (selectedLocation != null) {
			addEqualsQualifierToArray("location", selectedLocation);
		}
		
		if (selectedStatusType != null) {
			addEqualsQualifierToArray("statustype", selectedStatusType);
		}
		
		if (searchText != null) {
			addAsteriskedEqualsOrLikeQualifierToArray("questionText", searchText);
		}
		
		// If a location hasn't been set for search yet.
		if (selectedLocation == null) {
			
			// If the 'locationGroupLimit' boolean is checked in the tech's profile...
			if (currentTech().locationGroupLimitBoolean()) {
				// Tech limits apply only when the user left the matching criterion empty, so an
				// explicit location or problem type choice overrides the profile limit.
				addOrQualifierUsingArrayAndAttribute(currentTech().locations(), "location");
			}
		}
		
		// If the problem type for the search hasn't been defined...
		if (searchProblemType == null) {
			
			// If the 'techGroupLimit' boolean is checked in the tech's profile....
			if (currentTech().techGroupLimitBoolean()) {
				addOrQualifierUsingArrayAndAttribute(currentTech().problemTypes(), "problemtype");
			}
		}
		
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, false, false, null);
		// Objects already held in ec() are updated with the fetched values, so the list shows
		// current data rather than stale snapshots.
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		EOSortOrdering ticketOrder = 
			EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		
		// Resets row shading so each new result list starts on an unshaded row.
		problemTicketRowColorGenerator.setStartRowShaded(false);
		searchResults.setObjectArray(ec().objectsWithFetchSpecification(ticketFetchSpec));

		/* Filter the results with an or qualifier for the parent problem type and its children.
		 */
		if (searchProblemType != null) {
			// The problem type filter runs in memory on the fetched rows, using a qualifier that
			// matches the chosen type or any of its children.
			WODisplayGroup problemTypeResults = new WODisplayGroup();
			problemTypeResults.setObjectArray(searchResults.allObjects());
			problemTypeResults.setQualifier(
					searchProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			problemTypeResults.updateDisplayedObjects();
			searchResults.setObjectArray(problemTypeResults.displayedObjects());
		}
		searchResults.setNumberOfObjectsPerBatch(5);
		return null;
	}

	public void addEqualsQualifierToArray(String searchField, Object value) {
		NSMutableArray args = new NSMutableArray();
		args.addObject(searchField);
		args.addObject(value);
		// The field name is passed as the first argument, so ("location", loc) yields location =
		// loc.
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args); 
		qualifierArray.addObject(qual);
	}
	
	/**
	 * Takes an array of objects and adds the objects to an OR qualifier.  The attribute specified
	 * represents the object's attribute that is compared to the object passed.
	 * @param array - The array of objects
	 * @param attribute - The attribute to compare with the object passed
	 */
	public void addOrQualifierUsingArrayAndAttribute(NSArray array, String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		
		// For locations [A, B] this builds (location = A) or (location = B) or (location = nil);
		// an empty array leaves only the nil test.
		for (Enumeration enumerator = array.objectEnumerator(); enumerator.hasMoreElements();) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args);
			qualArray.addObject(qual);
		}
		
		// Also match records where this attribute is nil
		EOQualifier nilQual = EOQualifier.qualifierWithQualifierFormat(attribute + "= nil", new NSArray());
		qualArray.addObject(nilQual);
		
		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}

	/**
	 * Wraps a search string with asterisks and adds an equals-or-like qualifier for it
	 * @param searchField the field to search on
	 * @param value the search string
	 */
	public void addAsteriskedEqualsOrLikeQualifierToArray(String searchField, String value) {
		// The text is wrapped in asterisks before building the qualifier, so it can match anywhere
		// in the field.
		qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField, 
				MDSUtils.wrapWithAsterisks(value)));
	}
	
	public NSArray statusTypesArray() {
		return ((Session) session()).statusTypeArray();
	}
	
	public NSArray departmentArray() {
		return ((Session) session()).departmentArray();
	}
	
	public NSArray locationArray() {
		return ((Session) session()).locationArray();
	}

	private JobTicket _aJobTicketLocalInstance = null;
	private Object _prevSelectedObject = null;

    /**
     * Returns the list selection as a local instance in ec(), or null when the component has no
     * list, as in bulk mode.
     */
    public JobTicket aJobTicket() {
    	if (_listDG == null)
    		return null;
       Object selectedObject = _listDG.selectedObject();
       // Only create a new local instance when the selection has changed
       if (selectedObject != _prevSelectedObject) {
           // A new local instance is made only when the selection object changes by reference, so
           // repeated calls during one request reuse the same instance.
           _aJobTicketLocalInstance = EOUtilities.localInstanceOfObject(ec(), ((JobTicket)selectedObject));
           _prevSelectedObject = selectedObject;
       }
       return _aJobTicketLocalInstance;
    }
    
	/**
	 * Gets the value of the dialogMessageObject value
	 * @return Returns the dialogMessageObject.
	 */
	public DialogMessage dialogMessageObject() {
		return _dialogMessageObject;
	}	
	
	/**
	 * Gets the value of the ec value
	 * @return Returns the ec.
	 */
	public EOEditingContext ec() {
		return _ec;
	}	
	
	public JobTicket aHotTicketLocalInstance() {
		return MDSUtils.localInstanceOfObject(ec(), aProblemTicket);
	}
	
	public WOComponent linkToBulkAction() {
		// Sets the picked hot ticket, as a local instance in ec(), as the bulk action's parent.
		_bulkTicket.setParent(aHotTicketLocalInstance());
		return null;
	}

	public WOComponent link() {
		// Taken into ec() once and reused, so every check and change below acts on the same
		// instance.
		JobTicket aHotTicketLocalInstance = aHotTicketLocalInstance();
		if (aJobTicket().isNew()) {
			dialogMessageObject().displayErrorMessage("The ticket cannot be linked until it is saved.");
			return null;
		}
		
		// The checks run in order and stop at the first failure, showing one error and leaving
		// ec() unchanged.
		if (MDSUtils.eoEqualsEo(aJobTicket(), aHotTicketLocalInstance)) {
			dialogMessageObject().displayErrorMessage("You cannot link a ticket to itself.");
			return null;
		}
		
		if (aJobTicket().isProblem()) {
			dialogMessageObject().displayErrorMessage("A problem ticket cannot be linked to another problem.");
			return null;
		}

		if (aJobTicket().isIncident() && aJobTicket().parent() != null) {
			dialogMessageObject().displayErrorMessage("The ticket is already a linked Incident.");
			return null;
		}
		
		// Setting both sides makes the selected ticket a child of the hot ticket and the hot
		// ticket its parent in one step.
		aHotTicketLocalInstance.addObjectToBothSidesOfRelationshipWithKey(aJobTicket(), 
				"childTickets");

		// Create history entries
		aHotTicketLocalInstance.createHistoryEntry(ec(), _LINKED_LBL + " " + _INCIDENT_LBL + " " + 
				aJobTicket().jobTicketId(), currentTech());
		// Each side gets its own history entry naming the other ticket's number, for example the
		// labels followed by 57.
		aJobTicket().createHistoryEntry(ec(), _LINKED_LBL + " " + _PROBLEM_LBL + " " + 
				aHotTicketLocalInstance.jobTicketId(), currentTech());

		// Changes stay in ec() unsaved, as the warning says; view() reverts them if the user moves
		// on without saving.
		aJobTicket().setIsHot(new Integer(2));
		dialogMessageObject().displayWarningMessage(_LINKED_LBL + " " + _PROBLEM_LBL + " " + 
				aHotTicketLocalInstance.jobTicketId() + ", but not been saved.");
		return null;
	}
	
	/**
	 * Reverts unsaved changes and selects the problem ticket in the list.
	 */
	public WOComponent view() {
		removeTicketLock();
		
		// Remove any changed objects
		_logger.debug("HotTicket.view() ec = " + _ec);
		// Discards unsaved changes in ec(), including a link made by link() that was never saved.
		_ec.revert();
		
		// Runs after removeTicketLock, because aJobTicket() follows the list selection and must
		// still name the ticket being left.
		_listDG.setSelectedObject(aProblemTicket); 
		
		// Update the ticket information
		_parentTicketComponent.refreshTicketInfo();
		
		return null; 
	}

	/**
	 * Removes the ticket lock in the database for the ticket currently selected
	 */
	protected void removeTicketLock() {
		// Nothing is done when there is no selected ticket; the lock itself is looked up from the
		// session's current ticket.
		JobTicket jobTicket = aJobTicket();
		
		if (jobTicket != null) {
	    	try {
	    		TicketLockManager.removeTicketLockForSession(
	    				(EOObjectStoreCoordinator) ec().rootObjectStore(),
	    				((Session) session()).activeSessionRecord(), ((Session) session()).currentTicket());
				((Session) session()).setCurrentTicket(null);
	    	} catch (Throwable e) {
				// Any failure is only logged, so view() still goes on; the session's current
				// ticket is cleared only when removal succeeds.
				_logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e);
			}
		}
	}
	
	public boolean isLinkable() {
		// In bulk mode linking is always offered; otherwise only once the selected ticket is
		// saved, matching the first check in link().
		return isForTicketBulkAction || !aJobTicket().isNew();
	}
	
	/**
	 * Supplies the tech whose limits shape the search and who is recorded on link history entries.
	 */
	public Tech currentTech() {
		return ((Session) session()).currentTech();
	}
}
