/*
 * Drives the technician ticket list page: it builds qualifiers from the search form fields,
 * fetches matching JobTicket records and puts them into ticketDG, which the page batches, filters
 * and shows. Saved queries either run a stored Query or pass a query-builder Qualifier through a
 * QueryEngine; the form search and the query-builder path both AND in essentialQualifierForTech,
 * so subscriber, deleted and group limits hold there. appendToResponse runs on each render: it
 * opens a pending ticket to view, rebuilds the saved query, bulk action and quick ticket display
 * groups, and reruns updateTicketDisplay unless hideDetail has just set cancelDatabaseRefresh. The
 * list, the ticket detail and the bulk editor are switched with listVisible and
 * showBulkActionComponent.
 */
package com.bravelin.whd.ui;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.bravelin.util.CollectionUtils;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.Company;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.CustomFieldsContainer;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Model;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.StorableQuery;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.TicketConditionDescriptor;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.whd.util.TicketLockManager;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyValueArchiver;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;
import er.extensions.qualifiers.ERXAndQualifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketSearch extends ListComponent implements ResettableComponent {

	private static final long serialVersionUID = 1L;
	protected static Logger _logger = LoggerUtils.getLogger(TicketSearch.class);	
	
	/**
	 * Holds the fetched tickets shown in the list. Searches replace its objects, updateBatching
	 * sets its batch size from the tech's ticketRowPref, and hideDetail requalifies it.
	 */
	public WODisplayGroup ticketDG = new MDSEODisplayGroup(); 
	public Tech aTechnician;
	public Location aLocation;
	public Company aCompany;
	public ProblemType aProblemType;
	public StatusType aStatusType;
	public String dateOperator;
	public JobTicket aTicketToEdit;
	public boolean showJobInfo;
	public PriorityType aPriorityType;
	public boolean editMode;

	public boolean showMessage;
	/**
	 * JavaScript handler text for the page. toggleFilterRow swaps it between focusing the ticket
	 * number field and updating the list and footer divs.
	 */
	public String filterFunction = "function(e) { document.ListForm.ticketNumberField.focus() }";
	public boolean firstView;
	public Model aModel;
	public Department aDepartment;
	public DepartmentGroup aDepartmentGroup;
	public TechGroup aTechGroup;
	public LocationGroup aLocationGroup;
	public NSArray<JobTicket> allTickets;
	public boolean showPrefs;
	
	/**
	 * Chooses the date attribute that fromDate and toDate are compared with in queryTicketsByType:
	 * 1 reportDate, 2 closeDate, 3 workStartDate, 4 lastUpdated.
	 */
	public Integer dateType = new Integer(1);
	
	public MDSUtils.BrowserInfo browserInfo;

	public StorableQuery aQuery;
	public String queryName;
	public Number allTechs;
	/**
	 * Rebuilt on every render by initQueryDG. saveQuery puts a new query at index 0 and
	 * deleteQuery removes the selected one.
	 */
	public WODisplayGroup queryDG = null;
	public WODisplayGroup queryResultsDG = new WODisplayGroup();
	public boolean tab1;
	public boolean tab2;

	public String componentName = "";

	public String scheduleOperator;
	
	public StorableQuery selectedQuery;

	/**
	 * Archived by saveQuery under the "queryFetchSpec" key of the stored Query.
	 */
	public EOFetchSpecification ticketFetchSpec;
	public boolean newTicketDefaultAction;
	public boolean allowPDFDownload;
	public String pdfAlertMessage;
	public boolean filterRowVisible;
	public String filterRowStyle = "display:none";

	/**
	 * When listVisible is false, true shows the bulk action editor instead of the ticket detail.
	 * editTicket, newTicket and hideDetail set it back to false.
	 */
	public boolean showBulkActionComponent = false;
	
	public boolean bulkActionWasRun = false;
	
	public WODisplayGroup bulkActionDG = null;
	
	public WODisplayGroup ticketColumnSetDG = null;
	
	/**
	 * Set by searchTickets when the result count equals the preference's maxFetchResults, so the
	 * page can show that results may be cut off. It is also passed to the print view.
	 */
	public boolean fetchLimitReached = false;
	
	public WODisplayGroup quickTicketDG = null;
	
	public WODisplayGroup bulkActionEditorDG = new WODisplayGroup();
	
	/**
	 * These four flags choose containsAll (true) or containsAny (false) for the request, history,
	 * client note and tech note text searches. TextPropertyType names them so that
	 * queryTicketsByType can set one by key.
	 */
	public boolean requestAndBoolean = true;

	public boolean historyAndBoolean = true;
	
	public boolean clientNoteAndBoolean = true;

	public boolean techNoteAndBoolean = true;

	
	/**
	 * Action names that formSubmitAction handles itself. Any other name is sent to the bulk action
	 * selector.
	 */
	private static final String _EXECUTE_QUERY = "executeQuery";
	private static final String _UPDATE_TICKET_DISPLAY = "updateTicketDisplay";
	private static final String _UPDATE_COLUMN_SET = "updateColumnSet";
	
	/**
	 * Represents the action method to call when a submit is initiated through
	 * a form component. 
	 */
	public String formSubmitActionMethodName = _EXECUTE_QUERY;
	
	/**
	 * Bulk action selector whose actions may be invoked through
	 * #formSubmitAction() and whose selected entities drive the reports.
	 */
	public BulkActionSelector bulkActionSelectorInstance = null;
	
	public NSMutableArray<JobTicket> ticketsForBulkAction = new NSMutableArray();
	
	/**
	 * Passed to queryTicketsByType to choose how selectedModel is matched: against the ticket's
	 * own model, against its assets' model, or not at all.
	 */
	public static final int _TICKET_MODEL = 1;
	public static final int _ASSET_MODEL = 2;
	public static final int _NO_MODEL = 0;
	
	public final int TICKET_COLUMN_TYPE = 1;
	
	public NSArray<TextPropertyType> textPropertyTypes = new NSArray<TextPropertyType>
	(TextPropertyType.values());
	public TextPropertyType aTextPropertyType;
	
	public String ticketNumberStr;
	public String ticketNumberOperator; // "=", "<", etc. 
	public Object selectedTech; // Object for compatibility with DB ID's
	public NSArray<Tech> selectedTechs;
	public TechGroup selectedTechGroup;
	public NSArray<TechGroup> selectedTechGroups;
	public ProblemType selectedProblemType;
	public NSArray<StatusType> selectedStatusTypes;
	public StatusType selectedStatusType;
	public NSArray<PriorityType> selectedPriorityTypes;
	public PriorityType selectedPriorityType;
	public Department selectedDepartment;
	public NSArray<Department> selectedDepartments;
	public NSArray<DepartmentGroup> selectedDepartmentGroups;
	public String orderOperator;
		
	public Object selectedLocation; // Object for compatibility with DB ID's
	public NSArray<Location> selectedLocations;	
	public LocationGroup selectedLocationGroup;
	public NSArray<LocationGroup> selectedLocationGroups;
	public Object selectedCompany; // Object for compatibility with DB ID's
	public NSArray<Company> selectedCompanies;
			
	public String assetNumber;
	public String room; 
	public String lastName; 
	public String firstName; 
	public String username; 
	public String mobileClientName; 
	public Model selectedModel;
	public Number jobTime; 
	public String poNumber; 
	public String searchText;
	public String noteText;
	public String clientNoteText;
	public NSTimestamp fromDate; 
	public NSTimestamp toDate;
	public EOQualifier customFieldsQualifier;
	public NSArray<InlineCustomFieldsSearch.CustomSearchField> customSearchFields;
	public String partNumber;
	
	/**
	 * Each constant ties a text search choice to a translation key and to the key-value coding
	 * names of its text field and AND flag. queryTicketsByType fills both fields when
	 * textPropertyText is set.
	 */
	public enum TextPropertyType {
		REQUEST("lbl.request","searchText","requestAndBoolean"), 
		HISTORY("lbl.history","historyText","historyAndBoolean"), 
		CLIENT_NOTE("lbl.clientNote","clientNoteText","clientNoteAndBoolean"),
		TECH_NOTE("lbl.techNote","noteText","techNoteAndBoolean");

		String tranlationDictKey;
		String textFieldKey;
		String andBooleanKey;
		
		TextPropertyType(String translationDictKey, String textFldKey, String andBoolKey) {
			tranlationDictKey = translationDictKey;
			textFieldKey = textFldKey;
			andBooleanKey = andBoolKey;
		}
	}
	
	/**
	 * Looks up a TextPropertyType's label in a translation dictionary. A missing key gives null.
	 */
	public static class TextPropertyTypeHelper {
		public String displayName(TextPropertyType type, NSDictionary<String,String> translationDict) {
			return translationDict.objectForKey(type.tranlationDictKey);
		}
	}
	
	/**
	 * Tri-state, null until first set. resetSearchParameters turns null into FALSE and any other
	 * value into TRUE. resetComponent, switchedTabsAction and clear set it to TRUE directly.
	 */
	public Boolean clearSearchFields = null;
	
	/**
	 * unassignedTickets and escalatedTickets are only tested for null. Any non-null value turns on
	 * the unassigned or the escalated filter in queryTicketsByType.
	 */
	public Integer unassignedTickets;
	public Integer hotTickets;
	public Integer escalatedTickets;
	
	public boolean filterVisible;
	public String creatorLastName;
	/**
	 * queryTicketsByType matches creatorLastName against the logging tech only for 1. Any other
	 * value searches client reporters on tickets that have no logging tech.
	 */
	public Integer creatorType = new Integer(1); // 1: Tech; 2: Client
	public String historyText;
	/**
	 * 1 matches tickets whose isHot is null, 2 matches JobTicket.INCIDENT and 3 matches
	 * JobTicket.PROBLEM. Other values add no filter.
	 */
	public Number ticketType;
	
	/**
	 * Choice for the single text box. When textPropertyText is non-empty, queryTicketsByType
	 * copies it and textPropertyAndBoolean into the fields named by this type and clears the other
	 * three text fields.
	 */
	public TextPropertyType selectedTextPropertyType = TextPropertyType.REQUEST;
	public String textPropertyText;
	public boolean textPropertyAndBoolean = true;

	/**
	 * Sender ID appended to the auto-refresh URL. invokeAction recognizes it and only reruns
	 * updateTicketDisplay.
	 */
	private static final String WOMetaRefreshSenderId = "WOMetaRefresh";
	
    /**
     * Parallel arrays: the label at each index belongs to the Tech refresh constant at the same
     * index.
     */
    public NSArray<?> refreshRateNames; 
    public NSArray<?> refreshRateValues;

    private ColumnSelectionsHandler _columnSelectionsHandler;
    private ConditionDescriptor _conditionDescriptor;
    
    /**
     * Created lazily from the session preference's ticket custom field accessor and the current
     * tech. appendToResponse clears it after each render and the updateColumnSet submit clears it
     * too, so the next call rebuilds it from the saved column preferences.
     */
    public ColumnSelectionsHandler columnSelectionsHandler() {
    	if (_columnSelectionsHandler == null) {
			_logger.debug("creating new selectionsHandler");
            _columnSelectionsHandler = new ColumnSelectionsHandler(((Session)session()).aPreference().customFieldDefinitionAccessors().ticketDefsAccessor(),currentTech,"ticketColumnPrefs",3);
    	}
    	return _columnSelectionsHandler;
    }    	
    
    /**
     * Built once per component from the editing context, the session and the translation
     * dictionary, then reused by resultsForQuery for query-builder searches.
     */
    public ConditionDescriptor conditionDescriptor() {
    	if (_conditionDescriptor == null)
    		_conditionDescriptor = new TicketConditionDescriptor(ec(), (Session)session(), translationDict());
    	return _conditionDescriptor;
    }
    
    /**
     * Creates the list panel over ticketDG for the current tech and fills the refresh rate
     * choices.
     */
    public TicketSearch(WOContext context) {
        super(context);
        
        listPanel = new ListPanel("TicketSearch", currentTech(), ticketDG, (Session)session());
        
        refreshRateNames = new NSArray<String>(
        		new String[] {"Disabled", "1 min", "5 min", "10 min", "30 min"}
        ); 
        refreshRateValues = new NSArray<Integer>(
        		new Integer[] {Tech.PAGE_REFRESH_DISABLED,
        				Tech.PAGE_REFRESH_1_MIN,
        				Tech.PAGE_REFRESH_5_MIN,
        				Tech.PAGE_REFRESH_10_MIN,
        				Tech.PAGE_REFRESH_30_MIN}
        );
    } 
        
    /**
     * Returning true keeps the component's public fields in sync with its bindings in both
     * directions.
     */
    @Override
	public boolean synchronizesVariablesWithBindings() { return true; }
	    
	/**
	 * Left empty, so syncing the currentResettableComponent binding back into this component has
	 * no effect. appendToResponse pushes this component into that binding instead.
	 */
	public void setCurrentResettableComponent(ResettableComponent dummy) {}
	
	/**
	 * Reads the binding directly, because the setter ignores values.
	 */
	public ResettableComponent currentResettableComponent() {
		return (ResettableComponent)valueForBinding("currentResettableComponent");
	}
	
	/**
	 * Set by hideDetail to skip one database refresh. appendToResponse reads it and resets it to
	 * false after rendering, so only the next render is affected.
	 */
	public boolean cancelDatabaseRefresh = false;
	private static final boolean _IS_ALPHA_NUMERIC = false;
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		browserInfo = MDSUtils.browserInfo(aContext.request());
		checkForViewTicketId();
		
        // In this class refreshRate() returns the disabled value, so the Refresh header is added
        // only when that method returns another rate.
        Integer refreshRate = refreshRate();
        if (listVisible() && !Tech.PAGE_REFRESH_DISABLED.equals(refreshRate)) {
            String modifiedDynamicUrl = aContext.urlWithRequestHandlerKey(WOApplication.application().componentRequestHandlerKey(), null, null);
            // The header value joins the rate, the component request URL, the session ID and the
            // context ID, and ends with the WOMetaRefresh sender ID, so the browser's reload
            // reaches invokeAction as a refresh.
            String header = ""+refreshRate+";url=" + modifiedDynamicUrl + "/" + aContext.session().sessionID() + "/" + aContext.contextID() + "." + WOMetaRefreshSenderId;
            aResponse.setHeader(header,"Refresh");
        }
        allowPDFDownload = true;
        // In hosted or demo mode, PDF download is blocked when both the batch size and the
        // displayed ticket count are above 50. For example, 100 per batch with 60 shown blocks it,
        // while 100 per batch with 40 shown does not.
        if ((AppProperties.isHosted() || AppProperties.isDemo()) && 
        		ticketDG.numberOfObjectsPerBatch() > 50 && ticketDG.displayedObjects().count() > 50) {
        	allowPDFDownload = false;
        	pdfAlertMessage = "Please limit the ticket display to 50 or less before downloading the PDF.";
        }        
       	initQueryDG();
       	_initBulkActionDG();
       	_initQuickTicketDG();
       	// The bulk action editor works on quick ticket actions or on bulk actions, depending on
       	// the session flag. The selection is matched into the new array so that it survives
       	// rebuilding the object array.
       	if (((Session)session()).quickTicket()) {
       		bulkActionEditorDG.setObjectArray(quickTicketDG.displayedObjects());
       		bulkActionEditorDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionEditorDG.allObjects(), (EOEnterpriseObject)quickTicketDG.selectedObject()));
       	} else {
       		bulkActionEditorDG.setObjectArray(bulkActionDG.displayedObjects());
       		bulkActionEditorDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionEditorDG.allObjects(), (EOEnterpriseObject)bulkActionDG.selectedObject()));       		
       	}
       	if (ticketColumnSetDG == null) _initTicketColumnSetDG();
       	
        // Gives the parent a handle to this component so the parent can call resetComponent.
        if (hasBinding("currentResettableComponent")) {
        		setValueForBinding(this,"currentResettableComponent");
		}
        
		// Run the query if we are not cancelling the database refresh.
		if (!cancelDatabaseRefresh && listVisible()) {
			updateTicketDisplay();
		}
		super.appendToResponse(aResponse, aContext);
		cancelDatabaseRefresh = false;
		_columnSelectionsHandler = null; // Clear stale selections
	}

	/**
	 * Selects the refreshed ticket with the given ID in the display group
	 * and checks that the tech may view it.
	 * @param ec
	 * @param ticketDG
	 * @param viewTicketId
	 * @param currentTech
	 * @param dialogMessageObject Receives the error message if the ticket
	 * 		cannot be found or viewed.
	 * @return true if the ticket was found and may be viewed.
	 */
	public static boolean selectRefreshedTicketInDisplayGroupForTicketIdAndCurrentTech(EOEditingContext ec,
				WODisplayGroup ticketDG, Number viewTicketId,  Tech currentTech, DialogMessage dialogMessageObject) {
		
		// The ticket is selected in the display group before the permission checks, so it stays
		// selected even when the method returns false.
		boolean foundTicket = false;
		
		if (viewTicketId != null) {
			JobTicket aJobTicket = null;
			try {
				// Any failure to fetch, such as a deleted ticket, is logged and reported through
				// the dialog message instead of being thrown.
				aJobTicket = JobTicket.refreshedJobTicketForId(ec,viewTicketId.intValue());
				ticketDG.setSelectedObject(aJobTicket);
				foundTicket = true;
			} catch(Exception e) {
				_logger.error("Error while fetching job ticket: " + e, e);
				dialogMessageObject.displayErrorMessage("Could not find ticket " + viewTicketId +
						". It may already have been deleted.");
			}
			
			if (foundTicket) {
				// The location group limit denies only when the ticket has a location with a
				// location group the tech is not in. A ticket with no location, or a location with
				// no group, passes.
				if (!currentTech.isAdmin() && currentTech.locationGroupLimitBoolean() && aJobTicket.location() != null &&
						aJobTicket.location().locationgroup() != null &&
						!currentTech.isMemberOfLocationGroup(aJobTicket.location().locationgroup())) { 
					dialogMessageObject.displayErrorMessage("Ticket " + viewTicketId +
							" may not be viewed because it is assigned to a " + 
							" location group to which you do not belong.");
					foundTicket = false;						
	              }
				// The tech group limit is stricter: a ticket whose problem type has no tech group
				// is denied as well. Both checks run, so a ticket that fails both gets two error
				// messages.
				if (!currentTech.isAdmin() && currentTech.techGroupLimitBoolean()) {
                  if (aJobTicket.problemtype().techgroup() == null || 
                    !currentTech.isMemberOfTechGroup(aJobTicket.problemtype().techgroup())) {
                      dialogMessageObject.displayErrorMessage("Ticket " + viewTicketId +
							" may not be viewed because it is assigned to a " + 
                          " tech group to which you do not belong.");
                      foundTicket = false;
                  }
              }				
			}
		}
		return foundTicket;
	}
	
	
	/**
	 * Uses the session's pending ticket ID once. On success it opens the ticket editor, and the ID
	 * is cleared either way so later renders do not reopen the ticket.
	 */
	public void checkForViewTicketId() {
		Integer viewTicketId = ((Session)session()).viewTicketId;
		
		if (selectRefreshedTicketInDisplayGroupForTicketIdAndCurrentTech(this.ec(), this.ticketDG, viewTicketId, ((Session)session()).currentTech(), this.dialogMessageObject())) {
			editTicket();
		}
		((Session)session()).viewTicketId = null;
	}

	private void checkForViewTicketIdOld() {
		Integer viewTicketId = ((Session)session()).viewTicketId;
		boolean foundTicket = false;
		
		if (viewTicketId != null) {
			JobTicket aJobTicket = null;
			try {
				aJobTicket = JobTicket.refreshedJobTicketForId(ec(),viewTicketId);
				ticketDG.setSelectedObject(aJobTicket);
				editTicket();
				foundTicket = true;
			} catch(Exception e) {
				_logger.error("Error while fetching job ticket: " + e, e);
				dialogMessageObject().displayErrorMessage("Could not find ticket " + viewTicketId +
						". It may already have been deleted.");
				showMessage = true;
			}
			
			if (foundTicket) {
				if (!((Session)session()).currentTech().isAdmin() && ((Session)session()).currentTech().locationGroupLimitBoolean() && aJobTicket.location() != null &&
						aJobTicket.location().locationgroup() != null &&
						!((Session)session()).currentTech().isMemberOfLocationGroup(aJobTicket.location().locationgroup())) { 
					dialogMessageObject().displayErrorMessage("Ticket " + viewTicketId +
							" may not be viewed because it is assigned to a " + 
							" location group to which you do not belong.");
					showMessage = true;						
	              }
				if (!((Session)session()).currentTech().isAdmin() && ((Session)session()).currentTech().techGroupLimitBoolean() 
					&& (aJobTicket.problemtype().techgroup() == null || !((Session)session()).currentTech().isMemberOfTechGroup(aJobTicket.problemtype().techgroup()))) {
					dialogMessageObject().displayErrorMessage("Ticket " + viewTicketId +
							" may not be viewed because it is assigned to a " + 
                          " tech group to which you do not belong.");
					showMessage = true;
				}				
			}
			((Session)session()).viewTicketId = null;
		}
	}

	/**
	 * Returns false only when the tech's column set uses the invoice PDF type and billing is
	 * enabled (value 1); jobsToPDF then sends the user to the invoice page. With no column set it
	 * returns true.
	 */
	public boolean downloadTicketPDF() {
		if (currentTech().ticketColumnSet() == null) return true;
		if (ColumnSet.INVOICE_PDF_TYPE.equals(currentTech().ticketColumnSet().pdfType()) && 
				new Integer(1).equals(((Session)session()).aPreference().billingEnabled())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the page to a fresh list: it marks the search fields for clearing, closes any open
	 * detail, releases the ticket lock, refreshes the display and reloads the bulk actions.
	 */
	public WOComponent resetComponent() {
		_logger.debug("In TicketSearch.resetComponent().,.");
		clearSearchFields = Boolean.TRUE;
		hideDetail();
		removeTicketLock();
		updateTicketDisplay();
		_initBulkActionDG();
		return null;
	}

	/**
	 * Remove the lock held on the session's current ticket and clear
	 * the current ticket.
	 */
	
	protected void removeTicketLock() {

		// Errors are logged and swallowed, so a failed lock release does not stop a reset. The
		// session's current ticket is cleared only when the release call does not throw.
		try {
			TicketLockManager.removeTicketLockForSession((EOObjectStoreCoordinator)(ec()).rootObjectStore(), 
				((Session)session()).activeSessionRecord(), ((Session)session()).currentTicket());  
			 ((Session)session()).setCurrentTicket(null);
		} catch (Throwable e) {
			_logger.error("Unable to remove lock for ticket.",e);
		}
		
	}
	
	/**
	 * Remove tickets flagged as deleted from the ticket display group.
	 */
	private void _removeDeletedTickets() {
		// Removes from a copy while enumerating the original array, so the enumeration is not
		// disturbed. Tickets whose deleted value is 1 are dropped; null and other values stay.
		NSMutableArray allObjects = ticketDG.allObjects().mutableClone();
		Enumeration objEnum = ticketDG.allObjects().objectEnumerator();
		while(objEnum.hasMoreElements()) {
			JobTicket aTicket = (JobTicket)objEnum.nextElement();
			if (new Integer(1).equals(aTicket.deleted())) {
				allObjects.removeObject(aTicket);
			}
		}
		ticketDG.setObjectArray(allObjects);
	}
	
	public NSArray<Location> locationArray() {
		NSArray<Location> availableLocations;
		// With a company chosen, the location choices narrow to that company's locations.
		// Otherwise the inherited list is used.
		if (selectedCompany != null) {
			availableLocations = ((Company)selectedCompany).locations();
		} else {
			availableLocations = super.locationArray();
		}
		return availableLocations;
	}

	
	public WOComponent updateTicketDisplay() {

		// Deleted tickets are pruned only when this exact class renders, not in subclasses.
		if (this.getClass().equals(TicketSearch.class)) {
			_logger.debug("TicketSearch.updateTicketDisplay(): remove deleted tickets...");
			_removeDeletedTickets();
		}
		
		// updateBatching resets the batch size, so the current page index is saved and put back to
		// keep the user on the same page.
		int currentBatchIndex = ticketDG.currentBatchIndex();
		updateBatching();
		ticketDG.setCurrentBatchIndex(currentBatchIndex);
		
		return null;
	}

	/**
	 * Reloads the saved ticket queries the tech may use: those of this subscriber and of the
	 * ticket type that are shared or were created by the current tech.
	 */
	public void initQueryDG() {
		queryDG = new WODisplayGroup();
		// Only display the ticket subset.
		EOQualifier qualifier = ERXQ.and(
				ERXQ.equals("subscriber", subscriber),
				ERXQ.equals("type",Qualifier.TICKET_TYPE),
				ERXQ.or(
						ERXQ.equals("shared",Integer.valueOf(1)),
						ERXQ.equals("techCreator", currentTech())));

			NSArray<Qualifier> qualifiers = MDSDatabaseUtils.objectsMatchingQualifier(savedQueryEc(), Qualifier.class,qualifier);

			queryDG.setObjectArray(qualifiers);
	}
	
	/**
	 * Overridable hook for the editing context used to read saved queries. Here it is the
	 * component's own context.
	 */
	protected EOEditingContext savedQueryEc() {
		return ec();
	}

	/**
	 * Reloads the session's bulk actions and keeps the previously selected one when an equal
	 * object is in the new array.
	 */
	private void _initBulkActionDG() {
		if (bulkActionDG == null) bulkActionDG = new WODisplayGroup();
		EOEnterpriseObject currentlySelectedObject = (EOEnterpriseObject)bulkActionDG.selectedObject();
		bulkActionDG.setObjectArray(((Session)session()).ticketBulkActions());
		bulkActionDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionDG.allObjects(), currentlySelectedObject));
	}

	/**
	 * Same reload-and-keep-selection step for the session's quick ticket actions.
	 */
	private void _initQuickTicketDG() {
		if (quickTicketDG == null) quickTicketDG = new WODisplayGroup();
		EOEnterpriseObject currentlySelectedObject = (EOEnterpriseObject)quickTicketDG.selectedObject();
		quickTicketDG.setObjectArray(((Session)session()).quickTicketActions());
		quickTicketDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(quickTicketDG.allObjects(), currentlySelectedObject));
	}
	
	/**
	 * Built once, on the first render, with the tech's current column set selected.
	 */
	private void _initTicketColumnSetDG() {
		ticketColumnSetDG = new WODisplayGroup();
		ticketColumnSetDG.setObjectArray(((Session)session()).ticketColumnSets());
		ticketColumnSetDG.setSelectedObject(currentTech().ticketColumnSet());
	}
	
	@Override
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		if (aContext.senderID().equals(WOMetaRefreshSenderId))
			return updateTicketDisplay();
		return super.invokeAction(aRequest, aContext);
	}

	public Integer refreshRate() {
    	return Tech.PAGE_REFRESH_DISABLED;
	}

	@Override
	public void takeValuesFromRequest(WORequest req, WOContext c) {
		dateOperator = req.stringFormValueForKey("dateOperator");
		scheduleOperator = req.stringFormValueForKey("scheduleOperator");
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest(req	,c);
	}
	
	/**
	 * Switching tabs clears the search fields, closes the detail and refreshes the list.
	 */
	public WOComponent switchedTabsAction() {
		_logger.debug("TicketSearch.switchedTabsAction(): setting clearSearchFields to TRUE...");
		clearSearchFields = Boolean.TRUE;
		hideDetail();
		updateTicketDisplay();
		return null;
	}

	/**
	 * Clears every search criterion and restores the defaults: creatorType 1, the REQUEST text
	 * type and AND matching. clearSearchFields goes from null to FALSE, or to TRUE if it was
	 * already set, so the first call after construction leaves it FALSE.
	 */
	public void resetSearchParameters() {
		
		_logger.debug("TicketSearch.resetSearchParameters(): clearSearchFields = " + clearSearchFields);
		if (clearSearchFields == null) {
			clearSearchFields = Boolean.FALSE;
		} else {
			clearSearchFields = Boolean.TRUE;
		}
		_logger.debug("TicketSearch.resetSearchParameters(): clearSearchFields = " + clearSearchFields);
		
		ticketNumberStr = null;
		selectedTech = null;
		selectedTechs = null;
		selectedTechGroup = null;
		selectedTechGroups = null;
		selectedProblemType = null;
		selectedStatusTypes = null;
		selectedStatusType = null;
		selectedPriorityTypes= null;
		selectedPriorityType = null;
		selectedLocation = null;
		selectedCompany = null;
		selectedCompanies = null;
		selectedLocations= null;
		selectedLocationGroup = null;
		selectedLocationGroups = null;
		selectedDepartments = null;
		selectedDepartmentGroups = null; 
		selectedDepartment = null;
		historyText = null;
		creatorLastName = null;
		mobileClientName = null; 
		partNumber = null; // Part number
		clientNoteText = null;
		noteText = null; // Tech note
		searchText = null; // Ticket request text.
		poNumber = null; // Ticket PO number
		username = null; // Client user name
		firstName = null; // Client first name
		lastName = null; // Client last name
		room = null; // Client room
		assetNumber = null;
		selectedModel = null; // Model of a ticket or associated asset.
		jobTime = null;
		fromDate = null; // Beginning date of one of the date types.
		toDate = null; // Ending date of one of the date types.
		unassignedTickets = null;
		hotTickets = null;
		escalatedTickets = null;
		creatorType = new Integer(1); // 1: Tech; 2: Client
		ticketType = null;

		selectedTextPropertyType = TextPropertyType.REQUEST;
		textPropertyText = null;
		textPropertyAndBoolean = true;
		
	}
	/**
	 * Runs the current search first, so the list is refreshed even when no query name was given,
	 * and returns early in that case. Otherwise it archives ticketFetchSpec, adds the selected
	 * problem type under "problemType", stores the dictionary as bytes in a new Query of type 1
	 * owned by the tech and subscriber, saves it, and puts it first in the query list.
	 */
	public WOComponent saveQuery() {

		searchTickets();
		if (queryName == null) return null;

		// Archive the fetch spec.
		EOKeyValueArchiver archiver = new EOKeyValueArchiver();
		archiver.encodeObject(ticketFetchSpec,"queryFetchSpec");

		Query query = new Query();
		aQuery = query;
		ec().insertObject(query); 
		query.setName(queryName);
		NSDictionary<String, ProblemType> queryDict = archiver.dictionary();
		_logger.debug("Query dict: "+ queryDict); 
		NSMutableDictionary<String, ProblemType> mutableQueryDict = queryDict.mutableClone();
		
		// Store the selected problem type alongside the archived fetch spec.
		if (selectedProblemType != null) {
			mutableQueryDict.setObjectForKey(selectedProblemType, "problemType");
		}

		query.setQueryObject(new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(mutableQueryDict).getBytes()));
		query.setType(new Integer(1));
		query.setTech(((Session)session()).currentTech());
		query.setSubscriberId(((Session)session()).subscriber().id());
		query.setAllTechs(allTechs);
		ec().saveChanges();
		// The name and sharing fields are reset after the save, so the next query starts empty.
		queryName = "";
		allTechs = null;
		queryDG.insertObjectAtIndex(query,0);
		queryDG.updateDisplayedObjects();
		return null;
	}

	/**
	 * Builds one AND qualifier from the search form fields, fetches tickets with it and applies
	 * custom field filtering. Each non-null criterion adds a term, and each multi-select array
	 * adds an OR term over its values. The essential tech qualifier is always first, so
	 * subscriber, deleted and permission limits apply to every result. queryType decides only how
	 * selectedModel is matched.
	 */
	public NSArray queryTicketsByType(int queryType) {

		// qualifierArray is an inherited field, reset here on each call. The inherited
		// addEqualsQualifierToArray helper appends to it.
		qualifierArray = new NSMutableArray();
		qualifierArray.addObject(essentialQualifierForTech(ec(), currentTech));
		
		// Add the ticket number range to the query operation.
		_addTicketNumberQualifierToQualifierArray(qualifierArray);

		// Escalated means a tech group level above 1, or a manager or lead tech level.
		if (escalatedTickets != null) {
			EOQualifier escalatedQual = EOQualifier.qualifierWithQualifierFormat("(techGroupLevel.level > 1) or (techGroupLevel.managerLevel = 1) or (techGroupLevel.leadTechLevel = 1)", null);
			qualifierArray.addObject(escalatedQual);
		}
		if (selectedTech != null) {
			addEqualsQualifierToArray("clientTech",selectedTech);
		}
		if (selectedTechGroup != null) {
			qualifierArray.addObject(ERXQ.equals("problemtype.techgroup",selectedTechGroup));
		}
		if (selectedStatusType != null) {
			qualifierArray.addObject(ERXQ.equals("statustype",selectedStatusType));
		}
		if (selectedPriorityType != null) {
			qualifierArray.addObject(ERXQ.equals("prioritytype",selectedPriorityType));
		}
		if (selectedCompany != null) {
			addEqualsQualifierToArray("location.company",selectedCompany);
		}
		if (selectedLocation != null) {
			addEqualsQualifierToArray("location",selectedLocation);
		}
		if (selectedLocationGroup != null) {
			qualifierArray = MDSUtils.addEqualsQualifierToArray(qualifierArray,"location.locationgroup",selectedLocationGroup);
		}
		if (selectedDepartment != null) {
			qualifierArray = MDSUtils.addEqualsQualifierToArray(qualifierArray, "department", selectedDepartment);
		}
		if (assetNumber != null) {
			qualifierArray.addObject(ERXQ.equals("assets.assetNumber",assetNumber));
		}
		if (room != null) {
			qualifierArray.addObject(ERXQ.contains("room",room));
		}
		if (lastName != null) {
			qualifierArray.addObject(ERXQ.contains("clientReporter.lastName",lastName));
		}
		if (firstName != null) {
			qualifierArray.addObject(ERXQ.contains("clientReporter.firstName",firstName));
		}
		if (username != null) {
			qualifierArray.addObject(ERXQ.contains("clientReporter.userName",username));
		}
		if (mobileClientName != null) {
			qualifierArray.addObject(ERXQ.or(
					ERXQ.contains("clientReporter.lastName", mobileClientName),
					ERXQ.contains("clientReporter.firstName", mobileClientName),
					ERXQ.contains("clientReporter.email", mobileClientName)));
		}
		if (selectedModel != null && queryType == _TICKET_MODEL) { 
			qualifierArray.addObject(ERXQ.equals("model",selectedModel));
		}
		if (selectedModel != null && queryType == _ASSET_MODEL) { 
			qualifierArray.addObject(ERXQ.equals("assets.model",selectedModel));
		}
		if (poNumber != null) {
			qualifierArray.addObject(ERXQ.contains("poNumber",poNumber));
		}
		// Part qualifier
		if (partNumber != null) {
			qualifierArray.addObject(ERXQ.contains("parts.partLocationPart.part.number",partNumber));
		}
		if (creatorLastName != null) { 
			if (new Integer(1).equals(creatorType)) {
				qualifierArray.addObject(ERXQ.contains("techLoggedBy.lastName",creatorLastName));
			} else {
				qualifierArray.addObject(ERXQ.isNull("techLoggedBy"));
				qualifierArray.addObject(ERXQ.contains("clientReporter.lastName",creatorLastName));
			}
		}
		// A problem type with children matches itself or any of its children. A leaf matches
		// exactly.
		if (selectedProblemType != null) {
			if (selectedProblemType.isLeafChild()) {
				qualifierArray.addObject(ERXQ.equals("problemtype",selectedProblemType));
			} else {
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));				
			}
		}
		if (ticketType != null) {
			// If the user selected a hot/non-hot ticket search qualifier...
			switch (ticketType.intValue()) {
			case 1:
				// return tickets with no hot flag (null in the database)
				qualifierArray.addObject(ERXQ.isNull("isHot"));
				break;
			case 2:
				// return non-hot tickets
				qualifierArray.addObject(ERXQ.equals("isHot", JobTicket.INCIDENT));
				break;
			case 3:
				// return hot tickets
				qualifierArray.addObject(ERXQ.equals("isHot", JobTicket.PROBLEM));				
				break;
			default:
			}
		}
		
		// fromDate is inclusive from its own time, on whichever date attribute dateType chose.
		if (fromDate != null) {
			NSMutableArray<Serializable> args = new NSMutableArray();
			switch (dateType) {
			case 1:
				args.addObject("reportDate"); break;
			case 2:
				args.addObject("closeDate"); break;
			case 3:
				args.addObject("workStartDate"); break;
			case 4:
				args.addObject("lastUpdated"); break;
			}
			args.addObject(fromDate);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", args);
			qualifierArray.addObject(qual);
		}
		if (toDate != null) {
			// Moves toDate to 23:59:59 on the same day so the whole day is included. A toDate at
			// midnight covers tickets up to one second before the next midnight.
			NSTimestamp endOfToDate = toDate.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
			NSMutableArray<Serializable> args = new NSMutableArray();
			switch (dateType) {
			case 1:
				args.addObject("reportDate"); break;
			case 2:
				args.addObject("closeDate"); break;
			case 3:
				args.addObject("workStartDate"); break;
			case 4:
				args.addObject("lastUpdated"); break;
			}
			args.addObject(endOfToDate);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ <= %@", args);
			qualifierArray.addObject(qual);
		}

		// The single text box overrides the four separate text fields: they are cleared, and the
		// typed text goes by key-value coding into the field named by the chosen type. For
		// example, HISTORY with "printer" sets historyText to "printer" and historyAndBoolean from
		// textPropertyAndBoolean, so only the history search below runs.
		if (selectedTextPropertyType != null && !MDSUtils.isEmptyOrNullString(textPropertyText)) {
			historyText = null;
			noteText = null;
			clientNoteText = null;
			searchText = null;
			
			takeValueForKey(textPropertyText,selectedTextPropertyType.textFieldKey);
			takeValueForKey(textPropertyAndBoolean,selectedTextPropertyType.andBooleanKey);
		}
		
		// Request text is searched in both questionText and subject. With the AND flag,
		// containsAll needs every word; otherwise containsAny accepts any word.
		if (!MDSUtils.isEmptyOrNullString(searchText)) {
			EOQualifier searchTextQualifier;
			if (requestAndBoolean) {
				searchTextQualifier = ERXQ.or(
						ERXQ.containsAll("questionText",searchText),
						ERXQ.containsAll("subject",searchText));
			} else {
				searchTextQualifier = ERXQ.or(
						ERXQ.containsAny("questionText",searchText),
						ERXQ.containsAny("subject",searchText));
			}
			qualifierArray.addObject(searchTextQualifier);
		}
		if (!MDSUtils.isEmptyOrNullString(clientNoteText)) {
			if (clientNoteAndBoolean) {
				qualifierArray.addObject(ERXQ.containsAll("clientnotes.noteText", clientNoteText)); 
			} else {
				qualifierArray.addObject(ERXQ.containsAny("clientnotes.noteText", clientNoteText)); 				
			}
		}
		if (!MDSUtils.isEmptyOrNullString(noteText)) {
			if (techNoteAndBoolean) {
				qualifierArray.addObject(ERXQ.containsAll("technotes.noteText", noteText));
			} else {
				qualifierArray.addObject(ERXQ.containsAny("technotes.noteText", noteText));				
			}
		}
		if (!MDSUtils.isEmptyOrNullString(historyText)) {
			if (historyAndBoolean) {
				qualifierArray.addObject(ERXQ.containsAll("historyentries.entryText",historyText));
			} else {
				qualifierArray.addObject(ERXQ.containsAny("historyentries.entryText",historyText));
			}
		}
		// jobTime is compared using the chosen operator. An unknown operator adds nothing.
		if (orderOperator != null && jobTime != null) {
			EOQualifier qual = _operatorQualifier("jobTime", orderOperator, jobTime);
			if (qual != null) qualifierArray.addObject(qual);
		}
		if (selectedStatusTypes != null && selectedStatusTypes.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedStatusTypes, "statustype");
		}
		if (selectedPriorityTypes != null && selectedPriorityTypes.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedPriorityTypes, "prioritytype");
		}
		// When unassigned is also requested, the tech OR term also accepts tickets with no tech.
		// Otherwise tickets with a null tech are left out.
		if (selectedTechs != null && selectedTechs.count() != 0) {
			if (unassignedTickets == null) { // Don't include null techs.
				qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray,selectedTechs,"clientTech");
			} else { // Include null techs.
				qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray,selectedTechs,"clientTech");
			}
		}
		// Unassigned on its own means tickets with no tech at all, and the single tech choice is
		// dropped.
		if (unassignedTickets != null && (selectedTechs == null || selectedTechs.count() == 0)) {
			selectedTech = null;
			qualifierArray.addObject(ERXQ.isNull("clientTech"));
		}
		if (selectedTechGroups != null && selectedTechGroups.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray,selectedTechGroups,"problemtype.techgroup");
		}
		if (selectedLocations != null && selectedLocations.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedLocations, "location");
		}
		if (selectedLocationGroups != null && selectedLocationGroups.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedLocationGroups, "location.locationgroup");
		}		
		if (selectedDepartments != null && selectedDepartments.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray,selectedDepartments,"department");
		}
		if (selectedDepartmentGroups != null && selectedDepartmentGroups.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedDepartmentGroups, "department.departmentGroup");
		}
		
		if (customFieldsQualifier != null) {
			qualifierArray.addObject(customFieldsQualifier);
		}
		
		// Custom field filtering runs after the fetch with no child key, so tickets whose searched
		// custom fields the user cannot see are removed as well.
		ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);
		NSArray<JobTicket> fetchResults = ticketsMatchingQualifier(ec(), fetchQualifier, ((Session)session()).aPreference(), false);
		
        fetchResults = performCustomFieldFiltering(fetchResults, fetchQualifier, ec(), ((Session)session()).currentUser(), null);
		
		return fetchResults;
	}
	

	/**
	 * Fetches tickets newest first by jobTicketId, refreshing objects already in the context and
	 * prefetching notes and status types. Unless ignoreFetchLimit is set, the preference's
	 * maxFetchResults caps the count, so with a limit of 500 only the 500 highest ticket numbers
	 * come back.
	 */
	protected static NSArray<JobTicket> ticketsMatchingQualifier(EOEditingContext ec, EOQualifier fetchQualifier,
										Preference preference, boolean ignoreFetchLimit) {
		EOFetchSpecification ticketFetchSpec = new ERXFetchSpecification("JobTicket",fetchQualifier,null,false,false,null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray<String>(new String[] {"technotes","clientnotes","statustype"}));
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray<EOSortOrdering> orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		if (!ignoreFetchLimit) {
			Number fetchLimit = preference.maxFetchResults();
			if (fetchLimit != null) ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		MDSDatabaseUtils.objectsForEntityNamed(ec, ActiveSession.class);
		return ec.objectsWithFetchSpecification(ticketFetchSpec);
	}


    /**
     * Filter ticket search results to screen out tickets that do not meet
     * the custom field filter requirements.
     * 
     * @param fetchResults
     * @param fetchQualifier Qualifier containing the custom field conditions.
	 * @param childObjectCustomFieldsContainerKey Name of key (on the parent
	 * 		object) to the custom fields container when filtering results on
	 * 		a child object's custom fields. Null if we are filtering results
	 * 		for fields on the parent object; only then are tickets whose
	 * 		searched custom fields are not visible to the user removed.
     */
    protected static NSArray<JobTicket> performCustomFieldFiltering
		 (NSArray<JobTicket> fetchResults, EOAndQualifier fetchQualifier,
		  EOEditingContext ec, HelpdeskUser user,String childObjectCustomFieldsContainerKey) {
    	
		// The search fields are read back out of the qualifier and then used to filter the fetched
		// tickets in memory.
		NSArray<InlineCustomFieldsSearch.CustomSearchField> searchFields = CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec, fetchQualifier);
		fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults,fetchQualifier,searchFields);

		if (childObjectCustomFieldsContainerKey == null)
			fetchResults = filterTicketsThatNoLongerContainRelavantCustomFields(fetchResults,searchFields,user);

        return fetchResults;
    }

	
	/**
	 * Based on a set of tickets selected by the previous ticket query & 
	 * a collection of the custom field search fields that were actually used in that query
	 * (and that contain an actual value), filter out the tickets that do not have
	 * one or more of the specified custom fields visible to the user.
	 * @param fetchResults Results of the ticket search operation.
	 * @param customSearchFields Custom search fields of the query.
	 * @param currentUser
	 * @return a filtered set of tickets.
	 */
	public static NSArray<JobTicket> filterTicketsThatNoLongerContainRelavantCustomFields
		(NSArray<JobTicket> fetchResults, NSArray<InlineCustomFieldsSearch.CustomSearchField> customSearchFields,
		 HelpdeskUser currentUser) {
		
		// Only fields that were given a value or a value qualifier count. If none were, or if
		// either array is empty, the results pass through unchanged.
		if (!MDSUtils.isEmptyOrNullArray(fetchResults) && !MDSUtils.isEmptyOrNullArray(customSearchFields)) {
			
			Collection<InlineCustomFieldsSearch.CustomSearchField> customFldsUsedInSearch = 
				Collections2.filter(customSearchFields,
					new Predicate<InlineCustomFieldsSearch.CustomSearchField>() {
						public boolean apply(InlineCustomFieldsSearch.CustomSearchField input) {
							return input.value != null || input.valueQualifier != null; 
						}
					});
			
			if (!CollectionUtils.isEmptyOrNullCollection(customFldsUsedInSearch)) {

				// Collections2.filter returns a lazy view, so size() runs the predicate over every
				// ticket. A new array is built only when some ticket was dropped.
				Collection<JobTicket> filteredResults =
					Collections2.filter(
						fetchResults,
						new ApplicableCustomFldsAreVisiblePredicate(customFldsUsedInSearch,currentUser));	
				
				if (filteredResults.size() != fetchResults.size()) {
					fetchResults = new NSArray(filteredResults);
				}
				
			}
		} 
		return fetchResults;

	}

	/**
	 * Accepts a ticket only if every custom field used in the search is
	 * visible to the user on that ticket.
	 */
	static class ApplicableCustomFldsAreVisiblePredicate implements Predicate<JobTicket> {
		private Collection<InlineCustomFieldsSearch.CustomSearchField> _customFldsUsedInSearch;
		private HelpdeskUser _currentUser;

		public ApplicableCustomFldsAreVisiblePredicate(Collection<InlineCustomFieldsSearch.CustomSearchField> customFldsUsedInSearch,
				HelpdeskUser currentUser) {
			_customFldsUsedInSearch = customFldsUsedInSearch;
			_currentUser = currentUser;
		}

		public boolean apply(JobTicket jobTicket) {
			// A ticket is accepted only if the definition of every searched field is among those
			// the user can see on that ticket. No visible definitions means the ticket is
			// rejected.
			if (_customFldsUsedInSearch == null) return true;
			Collection<CustomFieldDefinition> visibleCustomFieldDefs = getVisibleCustomFieldDefs(jobTicket);
			if (visibleCustomFieldDefs == null) return false;
			for (InlineCustomFieldsSearch.CustomSearchField customSearchField : _customFldsUsedInSearch) {
				CustomFieldDefinition defThatMustBeVisibleInTicket = customSearchField.fieldDef;
				if (!CollectionUtils.eoCollectionContainsEo(visibleCustomFieldDefs, defThatMustBeVisibleInTicket)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Maps the fields the user may read on the ticket to their definitions through a lazily
		 * transformed view.
		 */
		private Collection<CustomFieldDefinition> getVisibleCustomFieldDefs(CustomFieldsContainer customFieldsContainer) {
			NSArray<CustomFieldProvider> visibleCustomFields = customFieldsContainer.customFieldHandler()
					.readOnlyCustomFieldsFilteredForUser(_currentUser);
			Collection<CustomFieldDefinition> visibleCustomFieldDefs = Collections2.transform(visibleCustomFields,
					new Function<CustomFieldProvider, CustomFieldDefinition>() {
						public CustomFieldDefinition apply(CustomFieldProvider provider) {
							return provider.definition();
						}
					});
			return visibleCustomFieldDefs;
		}
	}
	
	/**
	 * Returns true if the ticket searches are being processed using a
	 * Query Builder searching interface. In that case #searchTickets()
	 * does not merge the ticket model and asset model results.
	 */
	protected boolean usingQueryBuilderSearch() { return false; }

	/**
	 * Initiate the ticket search process based on the user-definable
	 * search criteria. 
	 */	
	public WOComponent searchTickets() {
	
		((Session)session()).sessionManager().removeOldLingeringSessionsForSubscriber(subscriber);
		// Clears any list qualifier so that an earlier filter does not hide the new results.
		ticketDG.setQualifier(null);

		fetchLimitReached = false;
		NSArray fetchResults = new NSArray();
		// With a model chosen, tickets of that model and tickets whose assets have that model are
		// fetched separately and merged: the smaller list's tickets are removed from the larger
		// list, then appended. For example, 5 and 3 tickets sharing 1 give 4 + 3 = 7.
		if (selectedModel != null && !usingQueryBuilderSearch()) {
			NSMutableArray ticketsForModel = queryTicketsByType(_TICKET_MODEL).mutableClone();
			NSMutableArray ticketsForAssetModel = queryTicketsByType(_ASSET_MODEL).mutableClone();
			if (ticketsForModel.count() > ticketsForAssetModel.count()) {
				ticketsForModel.removeObjectsInArray(ticketsForAssetModel);
				ticketsForModel.addObjectsFromArray(ticketsForAssetModel);
				fetchResults = ticketsForModel.immutableClone();
			} else {
				ticketsForAssetModel.removeObjectsInArray(ticketsForModel);
				ticketsForAssetModel.addObjectsFromArray(ticketsForModel);
				fetchResults = ticketsForAssetModel.immutableClone();
			}
		} else {
			fetchResults = queryTicketsByType(_NO_MODEL);
		}
		// Drops repeated tickets with the same jobTicketId, keeping one of each.
		if (fetchResults != null)
			 fetchResults = ERXArrayUtilities.arrayWithoutDuplicateKeyValue(fetchResults, "jobTicketId");
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		// Reaching the limit is detected only by an exact match: with maxFetchResults 200, 200
		// results set the flag and 199 do not.
		if (fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count()) {
			fetchLimitReached = true;
		}
		ticketDG.setObjectArray(fetchResults);
		updateBatching();
				
		return null;
	}

	/**
	 * Used to filter our ticket search results based upon target ticket
	 * ranges OR target ticket numbers.
	 * @param qualArray
	 */
	private void _addTicketNumberQualifierToQualifierArray(NSMutableArray<EOQualifier> qualArray) {
		// An operator other than "=" needs a whole number: ">" with "100" yields jobTicketId >
		// 100, and text that does not parse adds no term. With "=" or no operator, the text goes
		// to MDSUtils.orQualifierFromDelimitedNumberRangeStr with alphanumeric matching off.
		if (ticketNumberStr != null) {
			if (ticketNumberOperator != null
					&& !"=".equals(ticketNumberOperator)) {
				Integer ticketNumber = null;
				try {
					ticketNumber = Integer.valueOf(ticketNumberStr);
				} catch (NumberFormatException e) {}
				if (ticketNumber != null) {
					EOQualifier qual = _operatorQualifier("jobTicketId", ticketNumberOperator, ticketNumber);
					if (qual != null) qualArray.addObject(qual);
				}
			} else {
				EOQualifier qualifier = MDSUtils
						.orQualifierFromDelimitedNumberRangeStr(
								ticketNumberStr, "jobTicketId",
								_IS_ALPHA_NUMERIC);
					qualArray.addObject(qualifier);
				} 
			}
		}

	/**
	 * Builds a key-value qualifier for the given comparison operator, or
	 * returns null if the operator is not a known qualifier operator.
	 */
	private static EOQualifier _operatorQualifier(String key, String operator, Object value) {
		// The operator is trimmed and must be one that EOQualifier knows, so " >= " works as ">=".
		// Anything else gives null, and callers skip the term.
		String op = operator.trim();
		if (!EOQualifier.allQualifierOperators().containsObject(op)) return null;
		NSSelector selector = EOQualifier.operatorSelectorForString(op);
		if (selector == null) return null;
		return new EOKeyValueQualifier(key, selector, value);
	}

	public JobTicket aTicketToEdit() {
		return aTicketToEdit;
	}
	
	public void setATicketToEdit(JobTicket newATicketToEdit) {
		aTicketToEdit = newATicketToEdit;
	}

	
	/**
	 * Opens the ticket detail for the selected ticket by hiding the list. firstView marks the
	 * first render of the detail.
	 */
	public WOComponent editTicket() {
		firstView = true;
		_logger.debug("TicketSearch: Setting listVisible to false");
		setListVisible(false);
		showBulkActionComponent = false;
		return null;
	}
	
	@Override
	public WOComponent hideDetail() {
		// Keeps the next render from refetching, so returning to the list shows the current
		// results. An unsaved new ticket is removed from the display group before the list filter
		// is reapplied.
		cancelDatabaseRefresh = true;
		setListVisible(true);
		showBulkActionComponent = false;
		if (ticketDG.selectedObject() != null && ((JobTicket)ticketDG.selectedObject()).isNew()) {
			ticketDG.deleteSelection();
			ticketDG.updateDisplayedObjects();
		}
		ticketDG.qualifyDisplayGroup();
		return null;
	}
	
	/**
	 * clearSearchFields is TRUE before resetSearchParameters runs, so it stays TRUE.
	 */
	public WOComponent clear() {
		clearSearchFields = Boolean.TRUE;
		resetSearchParameters();
		return null;
		}

		private Number _oldTicketRowPref = currentTech.ticketRowPref();
        public Number selectedTabIndex;
        private String _selectedTabName;
		
		//Keep the display group batch size in sync with the tech's ticketRowPref.
		public void updateBatching() {
			// Applies the tech's ticketRowPref as the batch size, then saves the editing context,
			// which also commits any other pending changes in it.
			Number newTicketRowPref = currentTech.ticketRowPref();
			ticketDG.setNumberOfObjectsPerBatch(newTicketRowPref.intValue());
			if (!(newTicketRowPref.equals(_oldTicketRowPref))) {
				_oldTicketRowPref = newTicketRowPref;
			}
			ec().saveChanges();
		}

		/**
		 * Action for changing the row count. It applies and saves the tech's new ticketRowPref.
		 */
		public WOComponent updateMaxDisplayCount() {
			updateBatching();
			return null;
		}
		
		/**
		 * Return the display group reference to base our PDF report, TSV
		 * report, etc. on; or, if a subset of tickets is selected, the
		 * selected tickets represented as a display group, or if no subset
		 * of tickets is selected, then the main ticket display group.
		 */
		private WODisplayGroup _reportDG() {
			// A separate display group is used only when at least one ticket is selected for bulk
			// action.
			WODisplayGroup dg = null;
			if (bulkActionSelectorInstance != null) {
				NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction(); 
				if (selectedItems.count() > 0) {
					dg = new MDSEODisplayGroup();
					dg.setObjectArray(selectedItems);
				}
			}
			if (dg == null) dg = ticketDG;
			return dg;
		}
		
		/**
		 * Builds the ticket print page from the report display group, using the tech's business
		 * zone formatter and the department setting (1 means on). The report group is taken before
		 * the bulk selection flags are cleared, so the selection still counts.
		 */
		public WOComponent jobsToPDF() {
			
			if (!downloadTicketPDF()) return jobsToPDFInvoice();
			
			JobTicketPrint nextPage = (JobTicketPrint) pageWithName("JobTicketPrint");        
			nextPage.setTicketDG(_reportDG());
			nextPage.setCurrentTech(currentTech);
			nextPage.setDateTime(((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter());
			if (((Session)session()).aPreference().useDepartments().intValue() == 1)
				nextPage.setUseDepartments(true);
			else nextPage.setUseDepartments(false);
			clearEntitiesSelectedForBulkAction(); 
			return nextPage;
		}
		private void clearEntitiesSelectedForBulkAction() {
			// Resets selectedForBulkAction on each selected ticket so that the next report starts
			// with no subset.
			Enumeration selectedEntitesEnum = bulkActionSelectorInstance.entitiesSelectedForBulkAction().objectEnumerator();
			while(selectedEntitesEnum.hasMoreElements()) {
				JobTicket selectedTicket = (JobTicket)selectedEntitesEnum.nextElement();
				selectedTicket.setSelectedForBulkAction(false);
			}
		}
		public WOComponent jobsToPDFInvoice() {
			// Invoice page over the same report group, with the bulk selection cleared afterwards.
			Invoice nextPage = (Invoice) pageWithName("Invoice");        
			nextPage.setTicketDG(_reportDG());       
			clearEntitiesSelectedForBulkAction();
			return nextPage;
		}
		public WOComponent jobsToTSV() {
			// Tab-separated report over the report group, with the bulk selection cleared
			// afterwards.
			JobTicketReportTSV nextPage = (JobTicketReportTSV) pageWithName("JobTicketReportTSV");        
			nextPage.setTicketDG((MDSEODisplayGroup) _reportDG());
			nextPage.setCurrentTech(((Session)session()).currentTech());
			clearEntitiesSelectedForBulkAction();
			return nextPage;
		}

		public WOComponent togglePrefs() {
			if (showPrefs) {
				showPrefs = false;
			} else {
				showPrefs = true;
			}
			return null;
		}  

		/**
		 * Executes the selected query.
		 */
		public WOComponent executeQuery() {
			
			// Does nothing when no query is selected. Otherwise the results replace the list and
			// batching is reapplied.
			if (selectedQuery == null) return null;
			NSArray<JobTicket> queryResults = resultsForQuery(selectedQuery);
			ticketDG.setObjectArray(queryResults);
			updateBatching();
			return null;
		}		

        protected NSArray<JobTicket> resultsForQuery(StorableQuery selecedQuery) { 
        	return resultsForQuery(selectedQuery,null);
        }
			
        
		/**
		 * Handles two kinds of saved query. A Query runs its stored search, then is narrowed in
		 * memory to the tech's problem types, locations, departments and companies as the tech's
		 * limits require; tickets with no location, department or company pass those filters. A
		 * query-builder Qualifier goes through findTicketsMatchingQualifierFilteredForTech with
		 * the essential tech qualifier and any extra qualifier.
		 */
		protected NSArray<JobTicket> resultsForQuery(StorableQuery selecedQuery, EOQualifier additionalQualifier) {
			NSArray<JobTicket> queryResults;
			
			if (selectedQuery instanceof Query) {
				queryResults = ((Query)selectedQuery).performQuery();
				if (currentTech.techGroupLimitBoolean()) queryResults = ERXQ.filtered(queryResults, ERXQ.in("problemtype",currentTech.problemTypes()));
				if (currentTech.locationGroupLimitBoolean()) queryResults = ERXQ.filtered(queryResults,
						ERXQ.or(ERXQ.in("location",currentTech.locations()),ERXQ.isNull("location")));
				if (currentTech.departmentGroupLimitBoolean()) queryResults = ERXQ.filtered(queryResults,
						ERXQ.or(ERXQ.in("department",currentTech.departments()),ERXQ.isNull("department")));
				if (currentTech.companyLimitBoolean()) queryResults = ERXQ.filtered(queryResults,
						ERXQ.or(ERXQ.in("location.company",currentTech.companies()),ERXQ.isNull("location.company")));
			} else { // QueryBuilder query
				queryResults = findTicketsMatchingQualifierFilteredForTech(
									(Qualifier)selectedQuery,((Session)session()).currentTech(),conditionDescriptor(),ec(), additionalQualifier);
			}
			
			return queryResults;
		}		

		/**
		 * Only admins may delete shared queries. A Query is deleted directly and a query-builder
		 * qualifier through QualifierHelper; then the change is saved and the selection cleared.
		 */
		public WOComponent deleteQuery() {
			if (selectedQuery != null) {
				if (selectedQuery.isShared() && !currentTech.isAdmin()) {
					dialogMessageObject().displayErrorMessage("Only administrators may delete shared queries.");
					return null;
				}
				queryDG.setSelectedObject(selectedQuery);
				queryDG.deleteSelection();
				if (selectedQuery instanceof Query) {
					ec().deleteObject((Query)selectedQuery);
				} else {
					Qualifier qualifier = (Qualifier)selectedQuery;
					QualifierHelper.deleteQualifer(ec(), qualifier);
				}
				ec().saveChanges();
				queryDG.setSelectedObject(null);
				queryDG.updateDisplayedObjects();
				selectedQuery = null;
			}
			return null;
		}

		protected static NSArray<JobTicket> findTicketsMatchingQualifierFilteredForTech
		 (final Qualifier qualifier, final Tech tech,
		  final ConditionDescriptor conditionDescriptor,
		  final EOEditingContext ec) {
		
			// Same search with no extra qualifier.
			return findTicketsMatchingQualifierFilteredForTech(qualifier, tech, conditionDescriptor, ec, null);

		}

		/**
		 * Returns null for a null qualifier. Otherwise the essential tech qualifier, ANDed with
		 * the extra qualifier when that is non-empty, is wrapped into a ticket QueryEngine, and
		 * QualifierHelper runs the query-builder qualifier against it.
		 */
		protected static NSArray<JobTicket> findTicketsMatchingQualifierFilteredForTech
			 (final Qualifier qualifier, final Tech tech, final ConditionDescriptor conditionDescriptor, final EOEditingContext ec,
			  final EOQualifier additionalQualifier) {

			if (qualifier != null) {
				EOQualifier commonQualifier = essentialQualifierForTech(ec, tech);
				
				if (additionalQualifier != null && !additionalQualifier._isEmpty()) 
					commonQualifier = ERXQ.and(commonQualifier, additionalQualifier);
				
				QualifierHelper.QueryEngine<JobTicket> ticketQueryEngine = TicketSearch.buildTicketQueryEngine(ec, tech.subscriber().preference(), tech, commonQualifier);
			
				return QualifierHelper.findObjectsMatchingQualifier(qualifier,
							conditionDescriptor, ticketQueryEngine);
				
			} else return null;
			
		}		
		
		/**
		 * Return the qualifier that must always be applied to any
		 * tech's ticket search, queries, etc.
		 * @param ec
		 * @param tech
		 */
		public static EOQualifier essentialQualifierForTech(EOEditingContext ec, Tech tech) {
			NSMutableArray<EOQualifier> essentials = new NSMutableArray();
			
			// Ensure the subscriber ID range is always observed.
			essentials.add(ERXQ.equals("subscriberId",tech.subscriber().id()));
			
			// Ensure that the deleted tickets are always filtered.
			essentials.add(ERXQ.or(ERXQ.isNull("deleted"),ERXQ.equals("deleted", Integer.valueOf(0))));
			
			// Combines both rules so that every search keeps to this subscriber's tickets that are
			// not deleted; a deleted value of null or 0 counts as not deleted.
			ERXAndQualifier essentialQualifier = ERXQ.and(essentials);
			
            if (tech.isAdmin()) {
                return essentialQualifier; // admin can see everything
            } else {
              // Merge in the tech permission qualifier if the tech is
              // group limited.
              EOQualifier techPermissionQualifier = techPermissionQualifier(tech);
              return (techPermissionQualifier == null)
                  ? essentialQualifier
                      : essentialQualifier.and(techPermissionQualifier);
            }			
		}
		
		/**
		 * Restricts a group limited technician to tickets assigned to
		 * them or to their location-independent group levels, or else to
		 * tickets within their tech group levels or problem types, their
		 * locations and their departments, as their limits require.
		 * Returns null if the technician has no limits.
		 */
		private static EOQualifier techPermissionQualifier(Tech tech) {
			EOQualifier permissionQualifier;
			NSMutableArray<EOQualifier> permissionQualifiers = new NSMutableArray();

			// Tech group limit: the ticket's level is among the tech's group levels, or its
			// problem type is one of the tech's.
			if (tech.techGroupLimitBoolean()) {
				permissionQualifiers.addObject(ERXQ.or(
					    ERXQ.in("techGroupLevel",tech.allTechGroupLevelsForTechGroups()),
					    ERXQ.in("problemtype",tech.problemtypes())));
			}
	
			// Location limits and company limits both restrict by the tech's locations.
			if (tech.locationGroupLimitBoolean() || tech.companyLimitBoolean()) {
				MDSUtils.addOrQualifierUsingArrayAndAttribute(permissionQualifiers,tech.locations(),"location");
			}
			
			if (tech.departmentGroupLimitBoolean()) {
				MDSUtils.addOrQualifierUsingArrayAndAttribute(permissionQualifiers,tech.departments(),"department");
			}
			
			// No limits means no extra restriction. Otherwise the result is (assigned to the tech
			// OR at a level that ignores location) OR (all limit terms together). For example, a
			// tech limited only by location sees the tickets assigned to them plus the tickets at
			// their locations.
			if (MDSUtils.isEmptyOrNullArray(permissionQualifiers)) {
	            permissionQualifier = null;
	        } else {
	            NSMutableArray techQualifierArray = new NSMutableArray(ERXQ.equals("clientTech",tech));
                if (tech.hasTechGroupLevelsIgnoringLocation()) {
                	techQualifierArray.add(ERXQ.in("techGroupLevel",tech.techGroupLevelsIgnoringLocation()));
                }
	            permissionQualifier = ERXQ.or(
	            		ERXQ.or(techQualifierArray),ERXQ.and(permissionQualifiers));
	        }
	
			return permissionQualifier;
		}		

		
		/**
		 * Build a QueryEngine that searches for tickets matching a qualifier
		 * combined with the common qualifier.
		 * @param ec
		 * @param preference
		 * @param user
		 * @param commonQualifier
		 */
		public static QualifierHelper.QueryEngine<JobTicket> buildTicketQueryEngine(final EOEditingContext ec,final Preference preference, 
																		final HelpdeskUser user, final EOQualifier commonQualifier) {
			QualifierHelper.QueryEngine<JobTicket> ticketQueryEngine = 
				new QualifierHelper.QueryEngine<JobTicket> () {
					
				    // Each fetch ANDs the common qualifier with the qualifier given to the engine.
				    public NSArray<JobTicket> elementsMatchingQualifier
				    			(EOQualifier qualifier, boolean needsPostFetchFiltering, boolean ignoreFetchLimit) {
						ERXAndQualifier andQualifier = ERXQ.and(commonQualifier,qualifier);
						return ticketsMatchingQualifier(ec,andQualifier,preference,ignoreFetchLimit); 
					}

					// Post-fetch custom field filtering also uses the common qualifier and passes
					// the child container key through, so visibility filtering runs only for
					// ticket-level fields.
					public NSArray<JobTicket> postFetchFilterCustomFieldResults(NSArray<JobTicket> results, EOQualifier customFldQualifier, String childObjectCustomFieldsContainerKey) {
						ERXAndQualifier andQualifier = ERXQ.and(commonQualifier,customFldQualifier);
				        return performCustomFieldFiltering(results, andQualifier, ec, user, childObjectCustomFieldsContainerKey); 
					}

					// The engine reports the preference's fetch limit, the same cap
					// ticketsMatchingQualifier applies.
					public Number fetchLimit() { 
						return preference.maxFetchResults(); 
					}
				};
				return ticketQueryEngine;
			}

        /**
         * Stores the basic search choice in the tech's column set when one exists, so the tab is
         * remembered. Without a column set the name is kept only in memory.
         */
        public void setSelectedTabName(String name) {
        	if (name != _selectedTabName) {
        		if ((currentTech().ticketColumnSet() != null)) {
        			_updateBasicTicketSearchPref(name.equals("Basic Search"));
        		}
        		_selectedTabName = name;
        	}
        }
        
        /**
         * Resolves the tab once: Basic Search when there is no column set, otherwise the value of
         * the "basicTicketSearch" entry in the column set's property list.
         */
        public String selectedTabName() {
            ColumnSet ticketColumnSet = currentTech().ticketColumnSet();
            if ((ticketColumnSet == null) && (_selectedTabName == null))
            	_selectedTabName = "Basic Search";
            if (_selectedTabName == null) {
            	NSDictionary columnSetDict = (NSDictionary)NSPropertyListSerialization.propertyListFromString(ticketColumnSet.selections());
                boolean value = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicTicketSearch"));
                _selectedTabName = value ? "Basic Search" : "Advanced Search";
            }
        	return _selectedTabName;
        }
        
        /**
         * Update the "basicTicketSearch" preference stored in an
         * NSPropertyList string that in turn is a field in the 
         * ticket column set.
         * @param value
         */
        private void _updateBasicTicketSearchPref(boolean value) {
            // Reads the property list from the column set, writes the flag only when it changed
            // and then saves, so repeated tab selections cause no extra saves.
            ColumnSet ticketColumnSet = currentTech().ticketColumnSet();
            NSMutableDictionary columnSetDict = ((NSDictionary)NSPropertyListSerialization.propertyListFromString(ticketColumnSet.selections())).mutableClone();
            // If the stored value is what we are trying to set
            // it to, do nothing.
            boolean currentValue = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicTicketSearch"));
            if (currentValue == value) return;
            // Set the selections on the object and save the DB.
            columnSetDict.setObjectForKey(new Boolean(value), "basicTicketSearch");
            String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(columnSetDict);
            ticketColumnSet.setSelections(columnPrefsStr);
            ec().saveChanges();
        }
        
        /**
         * Clears the selection and hides the list: the same switch editTicket makes, but with no
         * ticket selected.
         */
        public WOComponent newTicket() {
        	ticketDG.setSelectedObject(null);
    		setListVisible(false);
    		showBulkActionComponent = false;
    		firstView = true;
            return null;
        }
        
	    /**
	     * Show the bulk action editor in place of the ticket list.
	     */
	    public WOComponent showBulkActionEditorAction() {
	    	// Hides the list and shows the bulk action editor instead of the ticket detail.
	    	setListVisible(false);
	    	showBulkActionComponent = true;
	    	firstView = true;
	        return null;
	    }
	    
	    /**
	     * Return to the ticket list without running a bulk action.
	     */
	    public WOComponent cancelBulkAction() {
    		// Shows the list again without running an action.
    		setListVisible(true);
    		showBulkActionComponent = false;
    		return null;
    	}
	    
	    /**
	     * Performs the action named by formSubmitActionMethodName, falling
	     * back to the bulk action selector for other action names.
	     */

	    public WOComponent formSubmitAction() {
	    	// Handles the known action names here. The column set case saves and drops the cached
	    	// selections handler so the columns are rebuilt.
	    	if (_EXECUTE_QUERY.equals(formSubmitActionMethodName)) {
	    		return executeQuery();	    		
	    	} else if (_UPDATE_TICKET_DISPLAY.equals(formSubmitActionMethodName)) {
	    		return updateTicketDisplay();
	    	} else if (_UPDATE_COLUMN_SET.equals(formSubmitActionMethodName)) {
	    		ec().saveChanges();
	    		_columnSelectionsHandler = null;
	    		return null;
	    	}
	    	// Other names are looked up by key-value coding on the bulk action selector, which
	    	// invokes the method of that name. An unknown name becomes a RuntimeException. With no
	    	// selector the call is logged and returns null.
	    	if (bulkActionSelectorInstance != null) { 
	    		try {
	                return (WOComponent)bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
	            } catch (NSKeyValueCoding.UnknownKeyException e) {
	                throw new RuntimeException("Attempt to call non-existent method: "+formSubmitActionMethodName+"() in BulkActionSelector.java.");
	            }
	    	}
	    	_logger.warn("TicketSearch.formSubmitAction(): Could not determine which method to call.");
	    	return null; 
	    }
	    
	    public void setFormSubmitActionMethodName(String value) {
	    	_logger.debug("TicketSearch.setFormSubmitActionMethodName(): Setting submit action to "+value);
	    	formSubmitActionMethodName = value;
	    }
	    
	    /**
	     * Empties the filter row's match values, resets the search fields and clears the tech's
	     * group ticket status filter.
	     */
	    public WOComponent clearFilterSelections() {
	    	ticketDG.queryMatch().removeAllObjects();
	    	resetSearchParameters();
	    	currentTech.setGroupTicketsStatusType(null);
	    	return null;
	    }
	    
	    public boolean testMode() { return AppProperties.isTestMode(); }
	    
        /**
         * Gives the print view the same display group, list panel, column handler and fetch limit
         * flag, so it prints the current list.
         */
        public TicketListPrintView ticketListPrintView() {
            TicketListPrintView nextPage = (TicketListPrintView) pageWithName("TicketListPrintView");
            nextPage.setTicketDG(ticketDG);
            nextPage.setListPanel(listPanel);
            nextPage.setColumnSelectionsHandler(columnSelectionsHandler());
            nextPage.setFetchLimitReached(fetchLimitReached);
            return nextPage;
        }
	    
	    /**
	     * Hiding the filter row also clears its selections and restores the ticket number focus
	     * script. Showing it switches to the scripts that update the list and footer divs.
	     */
	    public WOComponent toggleFilterRow() {
	    	filterRowVisible = !filterRowVisible;
	    	if (!filterRowVisible) { 
	    		clearFilterSelections();
	    		filterRowStyle = "display:none";
	    		filterFunction = "function(e) { document.ListForm.ticketNumberField.focus() }";
	    	} else {
	    		filterRowStyle = "display:Table row";
	    		filterFunction = "function(e) { TicketListUpdateDivUpdate(); TicketListFooterDivUpdate()}";
	    	}
	    	return null;
	    }
	    
}
