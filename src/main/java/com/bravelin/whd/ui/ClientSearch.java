/*
 * Backs a page component for searching a subscriber's clients, showing one client's details,
 * running saved queries and bulk actions, sending survey invitations and exporting spreadsheets.
 * Form values bound to the public fields feed queryClients. It ANDs qualifiers together, fetches
 * clients sorted by last name under the preference's fetch limit, then narrows the result in
 * memory. search and executeQuery load results into listDG and rebatch it. Flags such as
 * showClientDetails, showBulkActionComponent and showSurveySelectorComponent pick the panel to
 * render, and setListVisible(true) clears them together. Static helpers build tech-scoped
 * qualifiers and a query engine so saved queries can run without a component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.importer.ClientImporter;
import com.bravelin.whd.qualifier.descriptor.ClientConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSRange;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;
import er.extensions.qualifiers.ERXAndQualifier;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientSearch extends ListComponent {
	public Location aLocation;
	public Room aRoom;
	public Client aClient;
	public boolean showClientDetails;
	public Client aClientToEdit;
	public boolean editMode;
	public boolean contactVisible;
	public boolean assetsVisible;
	public boolean ticketsVisible;
	public boolean showAsset;
	public boolean showTicket;
	public boolean searchDetail;
	public boolean showJobInfo;
	public NSMutableArray maxDisplay = new NSMutableArray();
	public NSMutableArray employmentStatusArray = new NSMutableArray();
	public Department aDepartment;
	public boolean firstView;
	public String lastName;
	public Location selectedLocation;
	public Department selectedDepartment;
	public Company aCompany;
	public Company selectedCompany;
	public boolean resetClientContainer;
	public String employmentStatus;
	public String email;
	public String firstName;
	public String phone;
	public String userName;
	public String notes;
	public String mobileSearchText;
	/**
	 * Any non-null value, including 0, switches on the matching in-memory filter in queryClients;
	 * the numeric value itself is never read.
	 */
	public Integer nonLdap;
	public Integer locationAdminContact;
	public Integer departmentAdminContact;
	public LdapConnection aLdapConnection;
	public LdapConnection selectedLdapConnection;
	public boolean searchResultsHandledExternally = false;
	public boolean defaultToContactTab = false;
	public boolean editingFromNewItem;
	public MDSUtils.BrowserInfo browserInfo;
	
	
	public ClientSearch(WOContext context) {
        super(context);
        listPanel = new ListPanel("ClientSearch", currentTech(), listDG(), (Session)session());
    }
	
	/**
	 * Both are built lazily on first access and then reused; formSubmitAction nulls the handler so
	 * a new one is built after a column set is saved.
	 */
	private ColumnSelectionsHandler _columnSelectionsHandler;
	private ConditionDescriptor _conditionDescriptor;
	
	/**
	 * Built from the session preference's client custom field definitions, the current tech, the
	 * "clientColumnPrefs" key and the value 2, then cached until formSubmitAction discards it.
	 */
	public ColumnSelectionsHandler columnSelectionsHandler() {
		if( _columnSelectionsHandler == null ) {
			_logger.debug("creating new client ColumnSelectionsHandler");
			_columnSelectionsHandler = new ColumnSelectionsHandler( ((Session)session()).aPreference().customFieldDefinitionAccessors().clientDefsAccessor(), 
			                                                        currentTech, "clientColumnPrefs", 2 );			
		}
		return _columnSelectionsHandler;
	}
	
	/**
	 * Created once per component and shared by every saved-query run through resultsForQuery.
	 */
	public ConditionDescriptor conditionDescriptor() {
		if( _conditionDescriptor == null ) {
			_conditionDescriptor = new ClientConditionDescriptor(ec(), (Session)session(), translationDict() );
		}
		return _conditionDescriptor;
	}
	
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("ClientSearch.appendToResponse() ("+getClass().getName()+"): fetchLimitReached = "+fetchLimitReached);

		if( bulkActionDG == null ) {
			_initBulkActionDG();
		}

		if( queryDG  == null ) {
			initQueryDG();
		}
		
		if( currentTech.assetRowPref().intValue() != listDG.numberOfObjectsPerBatch() ) {
			// batch size differs from the tech's row preference, so refresh it
			updateBatching();
		}
		
		if( bulkActionWasRun ) {
			_removeDeletedItems();
		}
		// Restarts row striping unshaded for this render.
		rowColorGenerator.setStartRowShaded(false);
		super.appendToResponse(aResponse, aContext);
		bulkActionWasRun = false;
	} // end appendToResponse
	
	/**
	 * Holds the saved client queries the tech may see; it is built only while null, and
	 * deleteQuery removes entries from it directly.
	 */
	public WODisplayGroup queryDG = null;
	public Qualifier selectedQuery;
	
	/**
	 * Matches queries of this subscriber and the client type that are either shared (shared = 1)
	 * or created by the current tech. For example, another tech's unshared query is left out.
	 */
	public void initQueryDG() {
		queryDG  = new WODisplayGroup();
		EOQualifier qualifier = ERXQ.and( ERXQ.equals("subscriber", subscriber),
																			ERXQ.equals("type", Qualifier.CLIENT_TYPE),
																			ERXQ.or( ERXQ.equals("shared", new Integer(1)),
																							 ERXQ.equals("techCreator", currentTech) ) );
		NSArray<Qualifier> qualifiers = MDSDatabaseUtils.objectsMatchingQualifier( savedQueryEc(), Qualifier.class, qualifier);
		queryDG.setObjectArray(qualifiers);
	}
	
	/**
	 * Protected so a subclass can load saved queries from another editing context; here it is the
	 * component's own.
	 */
	protected EOEditingContext savedQueryEc() {
		return ec();
	}
	
	/**
	 * Results stay hidden while either the bulk action panel or the survey selector is open.
	 */
	public boolean showSearchResults() {
		return ( ! showBulkActionComponent && ! showSurveySelectorComponent );
	}
	
	public WODisplayGroup bulkActionDG = null;
	public boolean showBulkActionComponent = false;
	public boolean showSurveySelectorComponent = false;
	/**
	 * Set by a bulk action or its cancel; tells the next appendToResponse to prune deleted
	 * clients, after which it is reset.
	 */
	public boolean bulkActionWasRun = false;

	/**
	 * The empty default matches neither constant below, so without a bulk action selector
	 * formSubmitAction only logs a warning.
	 */
	public String formSubmitActionMethodName = "";
	public BulkActionSelector bulkActionSelectorInstance = null;
	public NSMutableArray clientsForBulkAction = new NSMutableArray();

	private static final String _UPDATE_COLUMN_SET = "updateColumnSet";
	
	private static final String _EXECUTE_QUERY = "executeQuery";

	protected static Logger _logger = LoggerUtils.getLogger( ClientSearch.class );
	
	/**
	 * Enumerates listDG's original array while removing from a mutable copy, so the enumeration is
	 * not disturbed. Only deleted equal to 1 counts; null or 0 stays. Example: clients A(0), B(1),
	 * C(null) leave A and C.
	 */
	private void _removeDeletedItems() {
		NSMutableArray allObjects = listDG.allObjects().mutableClone();
		Enumeration objEnum = listDG.allObjects().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Client aClient = (Client)objEnum.nextElement();
			Number deleted = aClient.deleted();
			if( new Integer(1).equals(deleted) ) {
				allObjects.removeObject(aClient);
			}
		}
		listDG.setObjectArray(allObjects);
	}

	/**
	 * Hiding the list leaves the panel flags alone, so the bulk action panel is switched on here
	 * explicitly.
	 */
	public void showBulkActionEditorAction() {
		setListVisible(false);
		showBulkActionComponent = true;
		firstView = true;
	}

	/**
	 * Flags bulkActionWasRun so the next render still prunes any clients the action deleted before
	 * it was cancelled.
	 */
	public WOComponent cancelBulkAction() {
		setListVisible(true);
		bulkActionWasRun = true;
		return null;
	}


	/**
	 * Dispatches a form submission to the action named by formSubmitActionMethodName: running the selected query,
	 * saving the column set, or invoking the method of that name on the bulk action selector.
	 */
	public WOComponent formSubmitAction() {
		if ( _EXECUTE_QUERY.equals(formSubmitActionMethodName) ) {
			return executeQuery();
		} else if( _UPDATE_COLUMN_SET.equals(formSubmitActionMethodName) ) {
			// Commits the edited column choices, then drops the cached handler so
			// columnSelectionsHandler() builds a new one.
			ec().saveChanges();
			_columnSelectionsHandler = null;
			return null;
		} else if( bulkActionSelectorInstance != null ) {
			// call the corresponding method of the named bulk action
			WOComponent nextPage = (WOComponent)bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
			// Marks the run so the next appendToResponse removes clients the action flagged as
			// deleted.
			bulkActionWasRun = true;
			return nextPage;
		} else {
			_logger.warn("ClientSearch.formSubmitAction(): Could not determine which method to call.");	
		}
		return null;		
	}

	public void setFormSubmitActionMethodName(String value) {
		_logger.debug("ClientSearch.setFormSubmitActionMethodName(): Setting submit action to "+value);
		formSubmitActionMethodName = value;
	}

	@Override
	public void takeValuesFromRequest(WORequest req, WOContext c) {
		// Records the requesting browser's details on every request, before the form values are
		// applied.
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest(req, c);
	}
	
	/**
	 * Three states: null before any reset, FALSE after the first reset, TRUE after a tab switch or
	 * any later reset.
	 */
	public Boolean clearSearchFields = null;

	public WOComponent switchedTabsAction() {
		clearSearchFields = Boolean.TRUE;
		return null;
	}

	/**
	 * First call turns clearSearchFields from null to FALSE; any later call sets TRUE. It then
	 * blanks every advanced criterion that queryClients reads except mobileSearchText.
	 */
	public void resetSearchParameters() {
		if( clearSearchFields == null ) {
			clearSearchFields = Boolean.FALSE;
		} else {
			clearSearchFields = Boolean.TRUE;
		}		
		lastName = null;
		email = null;
		firstName = null;
		userName = null;
		selectedLocation = null;
		selectedDepartment = null;
		selectedLdapConnection = null;
		customFieldsQualifier = null;
		nonLdap = null;
		phone = null;
		locationAdminContact = null;
		departmentAdminContact = null;
		notes = null;
		showOnlyCurrentlyLoggedInClients = null;
		showInactiveClients = null;
		selectedCompany = null;
	}
	
	/**
	 * Prefers the clients ticked in the bulk action selector when at least one is ticked,
	 * otherwise the whole result list. Example: 3 ticked out of 50 listed gives a group of 3.
	 */
	private WODisplayGroup _reportDG() {
		WODisplayGroup dg = null;
		if( bulkActionSelectorInstance != null ) {
			// attempt to get the currently selected items from the bulk action selector
			NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction();
			if( selectedItems.count() > 0 ) {
				dg = new MDSEODisplayGroup();
				dg.setObjectArray(selectedItems);
			}
		}
		if (dg == null) {
			dg = listDG;
		}
		return dg;
	}
	
	/**
	 * Uses the client importer's default exporter; the Excel variant below derives from the same
	 * exporter.
	 */
	public WOActionResults makeSpreadsheet() {
		SpreadsheetExporter exporter = new ClientImporter(aPreference, ((Session)session()).currentTech()).exporter();
		return makeSpreadsheetWithExporter(exporter);
	}
	
	public WOActionResults makeExcelSpreadsheet() {
		SpreadsheetExporter exporter = new ClientImporter(aPreference, ((Session)session()).currentTech()).exporter().excelExporter();
		return makeSpreadsheetWithExporter(exporter);
	}
	/**
	 * Requires clientTsvDownload to equal 1; null or 0 logs an error and returns null. The chosen
	 * clients are sorted and encoded with the preference's exporter charset. An ExporterException
	 * is logged and also yields null.
	 */
	public WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter) {
		if( ! new Integer(1).equals(currentTech.clientTsvDownload()) ) {
			_logger.error("Current tech '"+currentTech.fullName()+"' attempted to download a client TSV, but account does not have permission to do so.");
			return null;
		}
		WOActionResults nextPage = null;
		try {
			nextPage = exporter.performExport(MDSUtils.allObjectsSorted(_reportDG()), context(), aPreference.exporterCharset());
		} catch (ExporterException e) {
			_logger.error("Error while exporting client data as TSV: "+e);
			nextPage = null;
		}
		return nextPage;
	}

	public Location aLocation() {
		return aLocation;
	}
	public void setALocation(Location newALocation) {
		aLocation = newALocation;
	}
	public Room aRoom() {
		return aRoom;
	}
	public void setARoom(Room newARoom) {
		aRoom = newARoom;
	}
	public Client aClient() {
		return aClient;
	}
	public void setAClient(Client newAClient) {
		aClient = newAClient;
	}
	public boolean showClientDetails() {
		return showClientDetails;
	}
	public void setShowClientDetails(boolean newShowClientDetails) {
		showClientDetails = newShowClientDetails;
	}
	public Client aClientToEdit() {
		return aClientToEdit;
	}
	public void setAClientToEdit(Client newAClientToEdit) {
		aClientToEdit = newAClientToEdit;
	}
	/**
	 * Opens the detail panel for the row bound to aClient in read-only mode and marks it as an
	 * existing client.
	 */
	public WOComponent editClient() {
		_setFieldsForEditingClient();
		isNew = false;		
		return null;
	}

	/**
	 * setListVisible(false) clears no flags, so each panel flag is set here, and aClient becomes
	 * listDG's selection for the detail view.
	 */
	private void _setFieldsForEditingClient() {
		setListVisible(false);
		setShowClientDetails(true);
		setEditMode(false);
		setTicketsVisible(false);
		setAssetsVisible(false);
		setShowAsset(false);
		setShowTicket(false);
		setFirstView(true);
		listDG().setSelectedObject(aClient);
	}

	/**
	 * Empties listDG's query-match dictionary before returning to the list.
	 */
	public WOComponent hideClientDetails() {
		listDG.queryMatch().removeAllObjects();
		setListVisible(true);
		setShowClientDetails(false);
		return null;
	}
	
	/**
	 * Set when a fetch returns as many rows as the preference limit; queryClients resets it at the
	 * start of each run.
	 */
	public boolean fetchLimitReached = false;

	/**
	 * Clears lingering sessions for the subscriber before querying. The fetched clients replace
	 * listDG's contents and batching is redone.
	 */
	public WOComponent search() {
		((Session)session()).sessionManager().removeOldLingeringSessionsForSubscriber(subscriber);
		NSArray<Client> matchingClients = queryClients();

		// Examine the number of results returned to determine if the fetch limit has been reached and flag it if it has.
		Number fetchLimit = aPreference.maxFetchResults();
		// queryClients already sets the flag from the raw fetch count; this recheck on the
		// filtered count can only turn it on, never off. Example: limit 500 and 500 results sets
		// it.
		if( fetchLimit != null && matchingClients != null && matchingClients.count() >= fetchLimit.intValue() ) {
			fetchLimitReached = true;
		}
		listDG.setObjectArray(matchingClients);
		updateBatching();
		return null;
	}

	public NSArray<Client> queryClients() {
		// Starts a fresh criteria list and limit flag on every call, so criteria from the previous
		// search never carry over.
		qualifierArray = new NSMutableArray();
		fetchLimitReached = false;

		// add qualifiers (built from form) to array
		addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());
		// exclude deleted clients
		EOQualifier notDeletedQual =  EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		// TRUE shows only inactive clients (inactive = 1); null or FALSE shows only clients whose
		// inactive is 0 or nil.
		if (Boolean.TRUE.equals(showInactiveClients)) {
			addEqualsQualifierToArray("inactive", new Integer(1));
		} else { 
			EOQualifier activeQual = EOQualifier.qualifierWithQualifierFormat("(inactive=0) or (inactive=nil)", null);
			qualifierArray.addObject(activeQual);
		}
		
		// Each text field is skipped when null; otherwise it is matched through the inherited
		// equals-or-like helper.
		if (lastName != null) {
			addEqualsOrLikeQualifierToArray("lastName", lastName);
		}
		if (firstName != null) {
			addEqualsOrLikeQualifierToArray("firstName", firstName);
		}
		if (userName != null) {
			addEqualsOrLikeQualifierToArray("userName", userName);
		}
		if (phone != null) {
			addEqualsOrLikeQualifierToArray("phone", phone);
		}
		if (notes != null) {
			addEqualsOrLikeQualifierToArray("notes", notes);
		}
		// With no location picked, a tech limited by location group or company sees only clients
		// at the tech's own locations, through an OR over them.
		if (selectedLocation != null) {
			addEqualsQualifierToArray("location", selectedLocation);
		} else if (selectedLocation == null && (currentTech.locationGroupLimitBoolean() || currentTech.companyLimitBoolean())) {
			addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");
		}
		// Same pattern for departments, applied only when the tech is department-group limited.
		if (selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		} else if (selectedDepartment == null && (currentTech.departmentGroupLimitBoolean())) {
			addOrQualifierUsingArrayAndAttribute(currentTech.departments(), "department");
		}
		if (selectedCompany != null) {
			addEqualsQualifierToArray("company", selectedCompany);
		} else if (selectedCompany == null && (currentTech.locationGroupLimitBoolean() || currentTech.companyLimitBoolean())) {
			// The current tech is limited to certain companies, so we add an OR qualifier using the Locations associated with the
			//	companies that the current tech is allowed to see
			addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");
		}
		if (selectedLdapConnection != null) {
			addEqualsQualifierToArray("ldapConnection", selectedLdapConnection);
		}
		if (customFieldsQualifier != null) {
			qualifierArray.addObject(customFieldsQualifier);
		}
		// Either address may match: email uses MDSUtils.appendAsterisk and secondaryEmail uses
		// MDSUtils.wrapWithAsterisks.
		if (email != null) {
			qualifierArray.addObject(new EOOrQualifier(new NSArray(new EOQualifier[] {
				MDSUtils.equalsOrLikeQualifier("email", MDSUtils.appendAsterisk(email)),
				MDSUtils.equalsOrLikeQualifier("secondaryEmail", MDSUtils.wrapWithAsterisks(email)) })));
		}
		// The mobile box searches four fields at once; a hit in any of them qualifies the client.
		if( mobileSearchText != null ) {
			qualifierArray.addObject(ERXQ.or(new EOQualifier[] { ERXQ.contains("lastName", mobileSearchText),
														ERXQ.contains("firstName", mobileSearchText),
														ERXQ.contains("email", mobileSearchText),
														ERXQ.contains("secondaryEmail", mobileSearchText) }));
		}

		// Follows the activeSessions relationship, so only clients with a logged-in session row
		// match.
		if( Boolean.TRUE.equals(showOnlyCurrentlyLoggedInClients) ) {
			addEqualsQualifierToArray("activeSessions.userIsLoggedIn", new Integer(1));
		}
		
		// now perform the query using the stored array of qualifiers
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// Every collected criterion must hold, since the list becomes a single AND.
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQualifier, null, false, false, null);
				
		EOSortOrdering clientOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(clientOrder);
		fetchSpec.setSortOrderings(orderings);

		// The limit is applied by the fetch itself, before any in-memory filter below runs.
		Number fetchLimit = aPreference.maxFetchResults();
		if (fetchLimit != null) {
			fetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		
		NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
		// A result of exactly the limit size is flagged even when no rows were cut off.
		if( fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count() ) {
			fetchLimitReached = true;
		}
		
		// Custom-field conditions inside the AND are checked again in memory against the fetched
		// clients.
		NSArray<InlineCustomFieldsSearch.CustomSearchField> searchFields = CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec(), fetchQualifier);
		fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier, searchFields);
		
		// Keeps one copy of any client the fetch returned more than once.
		fetchResults =  ERXArrayUtilities.arrayWithoutDuplicates( fetchResults ); 
		
		// The three in-memory filters run in turn, each narrowing the previous result. Example:
		// nonLdap and locationAdminContact both set keep only clients without an LDAP connection
		// that are location admin contacts. Because they run after the limited fetch, fewer than
		// the limit can come back while fetchLimitReached is true.
		if (nonLdap != null) {
			NSMutableArray nonLdapClients = new NSMutableArray();
			Enumeration enumerator = fetchResults.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Client aClient = (Client)enumerator.nextElement();
				if (aClient.ldapConnection() == null) {
					nonLdapClients.addObject(aClient);
				}
			}
			fetchResults = nonLdapClients.immutableClone();
		}
		
		if (locationAdminContact != null) {
			NSMutableArray locationAdminContacts = new NSMutableArray();
			Enumeration enumerator = fetchResults.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Client aClient = (Client)enumerator.nextElement();
				if (aClient.isLocationAdminContact()) {
					locationAdminContacts.addObject(aClient);
				}
			}
			fetchResults = locationAdminContacts.immutableClone();
		}
		if (departmentAdminContact != null) {
			NSMutableArray departmentAdminContacts = new NSMutableArray();
			Enumeration enumerator = fetchResults.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				Client aClient = (Client)enumerator.nextElement();
				if (aClient.isDepartmentAdminContact()) {
					departmentAdminContacts.addObject(aClient);
				}
			}
			fetchResults = departmentAdminContacts.immutableClone();
		}

		updateBatching();
		return fetchResults;
	}

	@Override
	public NSArray<Location> locationArray() {
		if (selectedCompany != null) {
			return selectedCompany.locations();
		} else {
			return super.locationArray();
		}
	}
	
	@Override
	public boolean editMode() {
		return editMode;
	}
	@Override
	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}
	public boolean contactVisible() {
		return contactVisible;
	}
	public void setContactVisible(boolean newContactVisible) {
		contactVisible = newContactVisible;
	}

	/**
	 * Resets only location, last name and department; every other criterion keeps its value.
	 */
	public WOComponent clear() {
		selectedLocation = null;
		lastName = null;
		selectedDepartment = null;
		return null;
	}
	
	public boolean assetsVisible() {
		return assetsVisible;
	}
	public void setAssetsVisible(boolean newAssetsVisible) {
		assetsVisible = newAssetsVisible;
	}
	public boolean ticketsVisible() {
		return ticketsVisible;
	}
	public void setTicketsVisible(boolean newTicketsVisible) {
		ticketsVisible = newTicketsVisible;
	}
	public boolean showTicket() {
		return showTicket;
	}
	public void setShowTicket(boolean newShowTicket) {
		showTicket = newShowTicket;
	}
	public boolean showAsset() {
		return showAsset;
	}
	public void setShowAsset(boolean newShowAsset) {
		showAsset = newShowAsset;
	}
	/**
	 * True when listDG holds no clients or its array is null.
	 */
	public boolean clientListEmpty() {
		return MDSUtils.isEmptyOrNullArray(listDG.allObjects());
	}

	public boolean showJobInfo() {
		return showJobInfo;
	}
	public void setShowJobInfo(boolean newShowJobInfo) {
		showJobInfo = newShowJobInfo;
	}
	/**
	 * Re-running search drops the deleted client, since queryClients excludes deleted rows.
	 */
	public WOComponent hideDeletedClient() {
		setListVisible(true);
		setShowClientDetails(false);
		search();
		return null;
	}
	/**
	 * Returns from a ticket or asset view to the client details; hideDeletedAsset below does the
	 * same.
	 */
	public WOComponent hideDeletedTicket() {
		setShowTicket(false);
		setShowAsset(false);
		setShowClientDetails(true);
		return null;
	}
	public WOComponent hideDeletedAsset() {
		setShowTicket(false);
		setShowAsset(false);
		setShowClientDetails(true);
		return null;
	}
	/**
	 * Initialized during construction, so currentTech must already be set by the superclass
	 * constructor; records the last row preference applied.
	 */
	private Number _oldAssetRowPref = currentTech.assetRowPref();
	/**
	 * Keeps the batch index read before resizing and sets it back afterwards. The editing context
	 * is saved only when the row preference differs from the last one applied. Example: moving
	 * from 25 to 50 rows saves once, and the next call with 50 saves nothing.
	 */
	public void updateBatching() {
		int currentBatchIndex = listDG.currentBatchIndex();
		Number newAssetRowPref = currentTech.assetRowPref();
		listDG.setNumberOfObjectsPerBatch( newAssetRowPref.intValue() );
		listDG.setCurrentBatchIndex(currentBatchIndex);
		listDG.updateDisplayedObjects();
		if (! newAssetRowPref.equals(_oldAssetRowPref)) {
			ec().saveChanges();
			_oldAssetRowPref = newAssetRowPref;
		}
		rowColorGenerator.setStartRowShaded(false);
	}
	public Number selectedTabIndex;
	private String _selectedTabName;
	public boolean searchDetail() {
		return searchDetail;
	}
	public void setSearchDetail(boolean newSearchDetail) {
		searchDetail = newSearchDetail;
	}
	public boolean firstView() {
		return firstView;
	}
	public void setFirstView(boolean newFirstView) {
		firstView = newFirstView;
	}

	public Asset aAsset;

	@Override
	public void setListVisible(boolean visible) {
		super.setListVisible(visible);
		if( visible ) {
			showBulkActionComponent = false;
			showClientDetails = false;
			showSurveySelectorComponent = false;
		}
	}

	public WOComponent closeDialog() {
		return null;
	}

	public WOComponent newClient() {
		ec().revert();		// discard unsaved changes so the new client starts from a clean slate
		setListVisible(false);
		setShowClientDetails(true);
		setEditMode(true);
		setTicketsVisible(false);
		setAssetsVisible(false);
		setShowAsset(false);
		setShowTicket(false);
		setFirstView(true);
		// No selection means the detail panel opens on a new client rather than on a listed row.
		listDG().setSelectedObject(null);
		return null;
	}

	public WOComponent surveyInvitationMailerCancelAction() {
		_logger.debug("ClientSearch.surveyInvitationMailerCancelAction()...");
		setListVisible(true);
		return null;
	}

	/**
	 * Same selection rule as the exports: ticked clients if any are ticked, else every listed
	 * client.
	 */
	public NSArray clientsForSurvey() {
		return _reportDG().allObjects();
	}
	
	/**
	 * Marks first view and opens the survey selector in place of the list.
	 */
	public WOComponent openSurveySelector() {
		setListVisible(false);
		showSurveySelectorComponent = true;
		firstView = true;
		return null;
	}

	/**
	 * The != test compares references, so an equal string from a later request still goes through.
	 * The preference is written only when the tech has a client column set; "Basic Search" stores
	 * true and any other name stores false.
	 */
	public void setSelectedTabName(String name) {
		if( name != _selectedTabName ) {
			if( currentTech().clientColumnSet() != null ) {
				_updateBasicClientSearchPref( name.equals("Basic Search") );
			}
			_selectedTabName = name;
		}
	}
	
	/**
	 * Without a column set and without a choice, the tab defaults to "Basic Search". Otherwise the
	 * tab comes from the basicClientSearch entry in the column set's property list. Example: an
	 * entry parsed as true gives "Basic Search". The result is cached in _selectedTabName.
	 */
	public String selectedTabName() {
		ColumnSet clientColumnSet = currentTech().clientColumnSet();
		if( clientColumnSet == null && _selectedTabName == null ) {
			_selectedTabName = "Basic Search";
		}
		if( _selectedTabName == null ) {
			NSDictionary columnSetDict = (NSDictionary) NSPropertyListSerialization.propertyListFromString(clientColumnSet.selections());
			boolean value = NSPropertyListSerialization.booleanForString( (String)columnSetDict.objectForKey("basicClientSearch") );
			_selectedTabName = value ? "Basic Search" : "Advanced Search";
		}
		return _selectedTabName;
	}
	
	/**
	 * Parses the stored property list, and only when the stored flag differs writes the new
	 * Boolean back, re-serializes and saves. Repeated tab clicks therefore cause no extra saves.
	 */
	private void _updateBasicClientSearchPref(boolean value) {
		ColumnSet clientColumnSet = currentTech().clientColumnSet();
		NSMutableDictionary columnSetDict = ((NSDictionary) NSPropertyListSerialization.propertyListFromString(clientColumnSet.selections())).mutableClone();
		boolean currentValue = NSPropertyListSerialization.booleanForString( (String)columnSetDict.objectForKey("basicClientSearch") );
		if( currentValue != value ) {
			columnSetDict.setObjectForKey( Boolean.valueOf(value), "basicClientSearch" );
			String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList( columnSetDict );
			clientColumnSet.setSelections(columnPrefsStr);
			ec().saveChanges();
		}
	}
	
	/**
	 * Only Boolean.TRUE turns this filter on; null and FALSE behave alike, and
	 * resetSearchParameters sets it back to null.
	 */
	public Boolean showOnlyCurrentlyLoggedInClients;
	
	public Boolean showInactiveClients;
	
	public final int CLIENT_COLUMN_TYPE = 3;
	
	/**
	 * Lists the session's client bulk actions with nothing preselected.
	 */
	private void _initBulkActionDG() {
		bulkActionDG = new WODisplayGroup();
		bulkActionDG.setObjectArray( ((Session)session()).clientBulkActions() );
		bulkActionDG.setSelectedObject(null);
	}

	@Override
	public WOComponent hideDetail() {
		setListVisible(true);
		listDG().qualifyDisplayGroup();
		return null;
	}

	/**
	 * Bulk action widgets stay hidden unless the tech's clientEdit equals 1; null or 0 hides them.
	 */
	public boolean hideBulkActionWidgets() {
		return( ! new Integer(1).equals( currentTech().clientEdit() ) );
	}

	/**
	 * Checked for the row currently bound to aClient.
	 */
	public boolean clientIsLoggedIn() {
		return ((Session)session()).sessionManager().hasActiveSession(aClient);
	}
	
	/**
	 * Same as the five-argument form with no extra qualifier.
	 */
	protected static NSArray<Client> findClientsMatchingQualifierFilteredForTech(Qualifier qualifier, Tech tech, ConditionDescriptor conditionDescriptor, EOEditingContext ec) {
		return findClientsMatchingQualifierFilteredForTech(qualifier, tech, conditionDescriptor, ec, null);
	}
	
	/**
	 * Returns null when no saved query is given. Otherwise the saved query runs over the
	 * subscriber's non-deleted, permitted clients, ANDed with any non-empty extra qualifier. The
	 * engine's limit comes from the subscriber's preference, while the truncation here reads
	 * tech.preference(). Example: 600 matches with a limit of 500 keep the first 500.
	 */
	public static NSArray<Client> findClientsMatchingQualifierFilteredForTech(Qualifier qualifier, Tech tech, 
			ConditionDescriptor conditionDescriptor, EOEditingContext ec, EOQualifier additionalQualifier) {
		NSArray<Client> matchingClients;
		if( qualifier != null ) {
			EOQualifier commonQualifier = essentialQualifierForTech(ec, tech);
			if (additionalQualifier != null && ! additionalQualifier._isEmpty() ) {
				commonQualifier = ERXQ.and(commonQualifier, additionalQualifier);
			}
			QualifierHelper.QueryEngine<Client> clientQueryEngine = buildClientQueryEngine(ec, tech.subscriber().preference(), tech, commonQualifier);
			matchingClients = QualifierHelper.findObjectsMatchingQualifier(qualifier, conditionDescriptor, clientQueryEngine);
			
			Number fetchLimit = tech.preference().maxFetchResults();
			if( fetchLimit != null && matchingClients != null && matchingClients.count() > fetchLimit.intValue() ) {
				matchingClients = matchingClients.subarrayWithRange( new NSRange(0, fetchLimit.intValue() ) );
			}
			
		} else {
			matchingClients = null;
		}
		return matchingClients;
	} // end findClientsMatchingQualifierFilteredForTech
	
	/**
	 * The subscriber is localized into ec so the qualifier compares against an object in the same
	 * editing context. Deleted must be null or 0. Admins get no further restriction; other techs
	 * also get their permission qualifier when one exists.
	 */
	public static EOQualifier essentialQualifierForTech(EOEditingContext ec, Tech tech) {
		NSMutableArray<EOQualifier> essentials = new NSMutableArray<EOQualifier>();
		essentials.add( ERXQ.equals("subscriber", MDSUtils.localInstanceOfObject(ec, tech.subscriber() ) ) );
		essentials.add( ERXQ.or( ERXQ.isNull("deleted"), ERXQ.equals("deleted", Integer.valueOf(0))) );
		ERXAndQualifier essentialQualifier = ERXQ.and(essentials); 
		
		EOQualifier qualifier;
		if( tech.isAdmin() ) {
			// No permission based restrictions:
			qualifier = essentialQualifier;
		} else {
			EOQualifier techPermissionQualifier = techPermissionQualifier(tech);
			if( techPermissionQualifier == null ) {
				qualifier = essentialQualifier;
			} else {
				qualifier = essentialQualifier.and(techPermissionQualifier);
			}
		}
		return qualifier;
	} // end essentialQualifierForTech
	
	/**
	 * Could return null.
	 */
	private static EOQualifier techPermissionQualifier(Tech tech) {
		// A location or company limit adds an OR over the tech's locations, and a department-group
		// limit adds an OR over its departments. These are ANDed together, or null results when no
		// limit applies. Example: a department-only limit yields just the department OR.
		EOQualifier permissionQualifier;
		NSMutableArray<EOQualifier> permissionQualifiers = new NSMutableArray<EOQualifier>();
		if( tech.locationGroupLimitBoolean() || tech.companyLimitBoolean() ) {
			MDSUtils.addOrQualifierUsingArrayAndAttribute( permissionQualifiers, tech.locations(), "location" );
		}
		if( tech.departmentGroupLimitBoolean() ) {
			MDSUtils.addOrQualifierUsingArrayAndAttribute( permissionQualifiers, tech.departments(), "department" );
		}
		if( MDSUtils.isEmptyOrNullArray(permissionQualifiers) ) {
			permissionQualifier = null;
		} else {
			permissionQualifier = ERXQ.and(permissionQualifiers);
		}
		return permissionQualifier;
	} // end techPermissionQualifier
	
	/**
	 * Both fetch and post-fetch custom-field filtering are ANDed with commonQualifier, so
	 * saved-query steps never see clients outside the tech's scope.
	 */
	public static QualifierHelper.QueryEngine<Client> buildClientQueryEngine(final EOEditingContext ec, final Preference preference, 
			final HelpdeskUser user, final EOQualifier commonQualifier) {
		QualifierHelper.QueryEngine<Client> clientQueryEngine = new QualifierHelper.QueryEngine<Client>(){
			public NSArray<Client> elementsMatchingQualifier(EOQualifier preFetchQualifier, boolean needsPostFetchFiltering, boolean ignoreFetchLimit) {
				ERXAndQualifier andQualifier = ERXQ.and(commonQualifier, preFetchQualifier);
				return ClientSearch.clientsMatchingQualifier(ec, andQualifier, null, preference, needsPostFetchFiltering, ignoreFetchLimit);
			}
			public NSArray<Client> postFetchFilterCustomFieldResults(NSArray<Client> results, EOQualifier customFldQualifier, String ignored) {
				ERXAndQualifier andQualifier = ERXQ.and(commonQualifier, customFldQualifier);
				return ClientSearch.performCustomFieldFiltering(results, andQualifier, ec);
			}
			public Number fetchLimit() {
				return preference.maxFetchResults();
			}
		};
		return clientQueryEngine;
	} // end buildClientQueryEngine
	
	/**
	 * Sorts by last name ascending. The preference's fetch limit applies unless ignoreFetchLimit
	 * is true, and repeated objects are removed from the result.
	 */
	protected static NSArray<Client> clientsMatchingQualifier(EOEditingContext ec, EOAndQualifier preFetchQualifier, EOQualifier postFetchQualifier, 
			Preference preference, boolean needsPostFetchFiltering, boolean ignoreFetchLimit) {
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", preFetchQualifier, null, false, false, null);
			
		EOSortOrdering clientOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray<EOSortOrdering> orderings = new NSArray<EOSortOrdering>(clientOrder);
		fetchSpec.setSortOrderings(orderings);
		if( ! ignoreFetchLimit ) {
			Number fetchLimit = preference.maxFetchResults();
			if (fetchLimit != null) {
				fetchSpec.setFetchLimit(fetchLimit.intValue());
			}
		}
		NSArray<Client> fetchResults = ec.objectsWithFetchSpecification(fetchSpec);
		fetchResults = ERXArrayUtilities.arrayWithoutDuplicates( fetchResults );
		
		return fetchResults;
	} // end clientsMatchingQualifier
	
	/**
	 * Pulls the custom search field definitions out of the qualifier, then filters the given
	 * clients in memory against them.
	 */
	protected static NSArray<Client> performCustomFieldFiltering(NSArray<Client> matchingClients, EOAndQualifier qualifier, EOEditingContext ec) {
		NSArray<InlineCustomFieldsSearch.CustomSearchField> searchFields = 
						CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec, qualifier);
		matchingClients = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(matchingClients, qualifier, searchFields);
		return matchingClients;
	}
	
	/**
	 * Does nothing when no saved query is selected. Otherwise the results replace listDG's
	 * contents; fetchLimitReached is left as it was.
	 */
	public WOComponent executeQuery() {
		if( selectedQuery == null ) {
			return null;
		}
		NSArray<Client> queryResults = resultsForQuery(selectedQuery);
		listDG.setObjectArray(queryResults);
		updateBatching();
		return null;
	}
	
	protected NSArray<Client> resultsForQuery(Qualifier selecedQuery) {
		return resultsForQuery(selecedQuery, null);
	}
	
	/**
	 * Runs the saved query as the session's current tech, using the component's shared condition
	 * descriptor and editing context.
	 */
	protected NSArray<Client> resultsForQuery(Qualifier selecedQuery, EOQualifier additionalQualifier) {
		NSArray<Client> queryResults = findClientsMatchingQualifierFilteredForTech(
				selecedQuery, ((Session)session()).currentTech(), conditionDescriptor(), ec(), additionalQualifier);
		return queryResults;
	}
	
	/**
	 * Shared queries can be deleted only by admins. Otherwise the query is dropped from queryDG,
	 * the qualifier is deleted through the helper and saved, and both selections are cleared.
	 */
	public WOComponent deleteQuery() {
		if( selectedQuery != null ) {
			if( selectedQuery.isShared() && ! currentTech.isAdmin() ) {
				dialogMessageObject().displayErrorMessage("Only administrators may delete shared queries.");
				return null;
			}
			queryDG.setSelectedObject(selectedQuery);
			queryDG.deleteSelection();
			QualifierHelper.deleteQualifer(ec(), selectedQuery);
			ec().saveChanges();
			queryDG.setSelectedObject(null);
			queryDG.updateDisplayedObjects();
			selectedQuery = null;
		}
		return null;
	}
	
	public boolean clearCustomSearchFields;
	/**
	 * When non-null, queryClients ANDs it into the criteria; resetSearchParameters clears it.
	 */
	public EOQualifier customFieldsQualifier;
	public NSArray customSearchFields;
	
}
