/*
 * Searches the asset table for the current tech and shows the matches in a batched display group.
 * Form fields bound to this component's public fields become one database qualifier (pre-fetch)
 * and one in-memory qualifier (post-fetch). queryAssets joins them, and assetSearch then trims the
 * result to the preference's maxFetchResults. Saved queries come in two kinds: a Query that holds
 * an archived fetch specification, or a Qualifier that is run through a ConditionDescriptor and a
 * QueryEngine. Both kinds are restricted to the locations and departments the tech may see. Form
 * submits are routed by the string in formSubmitActionMethodName, and names this component does
 * not handle go to the BulkActionSelector. Reports and spreadsheets use the bulk-selected assets
 * when there are any, and the whole result list otherwise.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Location;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.StorableQuery;
import com.bravelin.whd.Tech;
import com.bravelin.whd.importer.AssetImporter;
import com.bravelin.whd.qualifier.descriptor.AssetConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.util.AssetReservationNumberGenerator;
import com.bravelin.whd.util.AssetSearchUtils;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyValueArchiver;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSRange;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;
import er.extensions.qualifiers.ERXAndQualifier;

import java.util.Enumeration;

/**
 * Fields and methods used here but not declared here, such as qualifierArray, aPreference,
 * subscriber, rowColorGenerator, editMode, _logger and the add...QualifierToArray helpers, come
 * from ListComponent or its ancestors.
 */
public class AssetSearch extends ListComponent {
    /**
     * Holds the current result list; its batch size is kept equal to the tech's assetRowPref by
     * updateBatching and by the check in appendToResponse.
     */
    public WODisplayGroup assetDisplayGroup;
    public Asset aAsset;
    public Model aModel;
    public Location aLocation;
    public Company aCompany;
    public Manufacturer aManufacturer;
    public DiscoveryConnection aDiscoveryConnection;
    public Asset aAssetToEdit;
    public AssetType aAssetType;
    public String callBack;
    public boolean showMessage;
    public boolean searchDetail;
    public boolean searchPrefs;
    public boolean showPrefs;
    public AssetStatus aAssetStatus;
    public String alertMessage;
    public boolean firstView;
    public String purchaseDateOperator;
    public String auditDateOperator;
    public String lastUpdatedOperator;
    public String assetNumberOperator = null;
    public Department aDepartment;
    public String tableHeight;
    public NSArray assets;
    public Asset aParent;
    public Asset aChild;
    public Client aClient;
    public boolean tab1;
    public boolean tab2;
    public String componentName = "";
    /**
     * Field initializers run after super(context) and in the order they appear, so session() is
     * already available here, and currentTech is set before _oldAssetRowPref reads it further
     * down.
     */
    public Tech currentTech = ((Session) session()).currentTech();
    public MDSUtils.BrowserInfo browserInfo;
    public Query aQuery;
    public StorableQuery selectedQuery;
    public String queryName;
    public Number allTechs;
    public WODisplayGroup queryDG = null;
    public WODisplayGroup queryResultsDG = new WODisplayGroup();
    public boolean showAsset;
    public boolean showJobInfo;
    public boolean showTicket;
    public boolean firstTicketView;
    public EOFetchSpecification assetFetchSpec;
    public boolean newAssetDefaultAction;
    public EOQualifier customFieldsQualifier;
    public NSArray<InlineCustomFieldsSearch.CustomSearchField> customSearchFields;
    /**
     * Has three states: null before the first resetSearchParameters call, FALSE after that first
     * call, and TRUE after any later reset or after switchedTabsAction.
     */
    public Boolean clearSearchFields = null;
    /**
     * Set by assetSearch when the trimmed result count equals or exceeds maxFetchResults;
     * queryAssets clears it at the start of each search.
     */
    public boolean fetchLimitReached = false;
    /**
     * Set after a bulk action or its cancel; the next appendToResponse drops deleted assets from
     * the list and then clears this flag, so the pruning runs once per bulk action.
     */
    public boolean bulkActionWasRun = false;
    
    
    /**
     * The first three values are handled by formSubmitAction itself; any other value of
     * formSubmitActionMethodName is treated as a key on the BulkActionSelector.
     */
    private static final String _EXECUTE_QUERY = "executeQuery";
    private static final String _UPDATE_ASSET_DISPLAY = "updateAssetDisplay";
    private static final String _UPDATE_COLUMN_SET = "updateColumnSet";
    public String formSubmitActionMethodName = _EXECUTE_QUERY;

    /**
     * Stored as the type of every Query that saveQuery creates.
     */
    public final int ASSET_COLUMN_TYPE = 2;
    
    /**
     * Search criteria bound from the form; in queryAssets a null value adds no condition for that
     * field.
     */
    public Manufacturer selectedManufacturer;
    public Model selectedModel;
    public Company selectedCompany;
    /**
     * Typed as Object because the value goes straight into an equality qualifier and is never read
     * as a specific entity type here.
     */
    public Object selectedDepartment;
    public Object selectedLocation;
    public Object selectedDiscoveryConnection;
    public NSArray selectedAssetTypes;
    public NSArray selectedLocations;
    public NSArray selectedStatusTypes;
    public Integer isParent;
    public Integer serviceContract;
    /**
     * Any non-null value, whatever it is, turns on the "no clients" filter (hasClients = 0) and
     * turns off the client last-name search.
     */
    public Integer unassigned;
    public Integer multiInstall;
    public String assetNumber;
    public String poNumber;
    public String lastName;
    public String networkAddress;
    public String room;
    public String version;
    public String networkName;
    public String serialNumber;
    public String macAddress;
    public String notes;
    public NSTimestamp fromDate;
    public NSTimestamp toDate;
    public NSTimestamp auditDate;
    public NSTimestamp lastUpdated;
    public Boolean isReservable;
    
    public WODisplayGroup bulkActionDG = null;
    public boolean showBulkActionComponent = false;
    /**
     * Row index set while the table is rendered; classNameForTr reads it.
     */
    public int assetListIndex;
    private ColumnSelectionsHandler _columnSelectionsHandler;
    private ConditionDescriptor _conditionDescriptor;

    private AssetReservationNumberGenerator _assetReservationNumberGenerator;

    /**
     * Alternates row styles by index parity: index 3 gives "shaded" and index 4 gives "white".
     */
    public String classNameForTr() {
        if (assetListIndex % 2 == 1) {
            return "shaded";
        }
        return "white";
    }

    /**
     * Built lazily from the session's asset custom-field definitions and the tech's
     * "assetColumnPrefs". Saving a column set in formSubmitAction sets this back to null, so the
     * next call builds a handler from the saved preferences.
     */
    public ColumnSelectionsHandler columnSelectionsHandler() {
        if (_columnSelectionsHandler == null) {
            _logger.debug("creating new asset ColumnSelectionsHandler");
            _columnSelectionsHandler = new ColumnSelectionsHandler(((Session) session()).aPreference().customFieldDefinitionAccessors().assetDefsAccessor(),
                    currentTech, "assetColumnPrefs", 3);
        }
        return _columnSelectionsHandler;
    }
    
    /**
     * Built lazily; setFirstView sets it back to null, so entering a detail or new-asset view
     * makes the next call build a fresh descriptor for the Qualifier-based query path.
     */
    public ConditionDescriptor conditionDescriptor() {
        if (_conditionDescriptor == null) {
            _conditionDescriptor = new AssetConditionDescriptor(ec(), (Session)session(), translationDict());
        }
        return _conditionDescriptor;
    }
    
    /**
     * Created lazily with a copy of the preference local to this component's editing context;
     * appendToResponse discards it on every render, so each response gets its own generator.
     */
    public AssetReservationNumberGenerator assetReservationNumberGenerator() {
        if (_assetReservationNumberGenerator == null) {
            Preference preference = MDSUtils.localInstanceOfObject(ec(), aPreference);
            _assetReservationNumberGenerator = new AssetReservationNumberGenerator(ec(), preference);
        }
        return _assetReservationNumberGenerator;
    }
    
    /**
     * The list panel is handed the same display group that the searches fill, so both show the
     * same result set.
     */
    public AssetSearch(WOContext context) {
        super(context);
        assetDisplayGroup = new MDSEODisplayGroup();
        listPanel = new ListPanel("AssetSearch", currentTech(), assetDisplayGroup, (Session)session());
    }

    /**
     * Prepares state before rendering: it loads the saved-query and bulk-action lists the first
     * time, re-batches if the tech's row preference changed since the last batching, and removes
     * assets that a bulk action marked deleted.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (queryDG == null) {
            initQueryDG();
        }
        if (bulkActionDG == null) {
            _initBulkActionDG();
        }
        if (currentTech.assetRowPref().intValue() != assetDisplayGroup.numberOfObjectsPerBatch()) {
            updateBatching();
        }
        if (bulkActionWasRun) {
            _removeDeletedItems();
        }

        rowColorGenerator.setStartRowShaded(false);
        // Discards the reservation-number generator so the next newAssetReservationForAsset call
        // builds one against current data.
        _assetReservationNumberGenerator = null;

        super.appendToResponse(aResponse, aContext);
        // Cleared only after super.appendToResponse has rendered the pruned list.
        bulkActionWasRun = false;
    }

    /**
     * Loads the saved queries visible to this subscriber and tech into queryDG through
     * savedQueryEc.
     */
    public void initQueryDG() {
        queryDG = AssetSearchUtils.initQueryDG(savedQueryEc(), subscriber, currentTech());
    }

    /**
     * Editing context used for saved queries; here it is the component's own context, and
     * subclasses can return another one.
     */
    protected EOEditingContext savedQueryEc() {
        return ec();
    }

    /**
     * Has no effect on the page itself; returning null re-renders the current page.
     */
    public WOComponent switchedTabsAction() {
        // the next resetSearchParameters() call clears the search fields
        clearSearchFields = Boolean.TRUE;
        
        return null;
    }
    
    /**
     * Resets all of the search field values that are defined and managed in this component.
     */
    public void resetSearchParameters() {
        if (clearSearchFields == null) {
            // first call: the search fields are not to be cleared yet
            clearSearchFields = Boolean.FALSE;
            
        } else {
            clearSearchFields = Boolean.TRUE;
        }
        selectedManufacturer = null;
        selectedModel = null;
        selectedDepartment = null;
        selectedLocation = null;
        selectedCompany = null;
        selectedDiscoveryConnection = null;
        multiInstall = null;
        selectedStatusTypes = null;
        selectedLocations = null;
        selectedAssetTypes = null;
        unassigned = null;
        serviceContract = null;
        isParent = null;
        isReservable = null;

        // text fields...
        notes = null;
        macAddress = null;
        serialNumber = null;
        networkName = null;
        version = null;
        room = null;
        networkAddress = null;
        lastName = null;
        poNumber = null;
        assetNumber = null;
        
        lastUpdated = null;
        auditDate = null;
        toDate = null;
        fromDate = null;
    }    
    
    /**
     * The purchase-date operator is read straight from the raw form value before the normal
     * binding runs, and the browser info is refreshed on every request.
     */
    public void takeValuesFromRequest(WORequest req, WOContext c) {
        setPurchaseDateOperator(req.stringFormValueForKey("purchaseDateOperator"));
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }
    
    /**
     * When non-null, it takes the form-submit actions this component does not handle and supplies
     * the assets chosen for bulk reports.
     */
    public BulkActionSelector bulkActionSelectorInstance = null;
    public NSMutableArray assetsForBulkAction = new NSMutableArray();
    /**
     * Passed to the number-range qualifier builder for paddedAssetNumber.
     */
    private static final boolean _IS_ALPHA_NUMERIC = true;
    
    /**
     * Hides the list and shows the bulk-action editor; firstView tells that editor it is being
     * opened fresh.
     */
    public void showBulkActionEditorAction() {
        _logger.debug("AssetSearch.showBulkActionEditorAction()");
        setListVisible(false);
        showBulkActionComponent = true;
        firstView = true;
    }
    
    /**
     * Setting bulkActionWasRun makes the next render drop any assets that were deleted while the
     * editor was open.
     */
    public WOComponent cancelBulkAction() {
        setListVisible(true);
        showBulkActionComponent = false;
        bulkActionWasRun = true;
        return null;
    }
    
    /**
     * Routes a submit by name. "executeQuery" runs the saved query, "updateAssetDisplay" prunes
     * deleted assets, and "updateColumnSet" saves the column choices and drops the handler. Any
     * other name, for example a bulk-action name, is looked up with valueForKey on the
     * BulkActionSelector, and key-value coding calls the method of that name.
     */
    public WOComponent formSubmitAction() {
        if (_EXECUTE_QUERY.equals(formSubmitActionMethodName)) {
            return executeQuery();
        }
        if (_UPDATE_ASSET_DISPLAY.equals(formSubmitActionMethodName)) {
            return updateAssetDisplay();
        }
        if (_UPDATE_COLUMN_SET.equals(formSubmitActionMethodName)) {
            // Dropping the cached handler after the save makes the next columnSelectionsHandler
            // call read the saved column preferences.
            ec().saveChanges();
            _columnSelectionsHandler = null;
            return null;
        }
        if (bulkActionSelectorInstance != null) {
            try {
                // Marks that a bulk action ran only after the call returns without an exception;
                // an unknown name is rethrown as a RuntimeException.
                WOComponent nextPage = (WOComponent)bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
                bulkActionWasRun = true;
                return nextPage;
            } catch (NSKeyValueCoding.UnknownKeyException e) {
                throw new RuntimeException("Attempt to call non-existent method: " + formSubmitActionMethodName + "() in BulkActionSelector.java.");
            }
        } else {
            // No saved-query or column action matched and no bulk selector is present, so the
            // request re-renders the page without doing anything.
            _logger.warn("AssetSearch.formSubmitAction(): Could not determine which method to call.");
            return null;
        }
    }

    public void setFormSubmitActionMethodName(String value) {
        _logger.debug("AssetSearch.setFormSubmitActionMethodName(): Setting submit action to " + value);
        formSubmitActionMethodName = value;
    }
    
    public Asset aAsset() {
        return aAsset;
    }

    public void setAAsset(Asset newAAsset) {
        aAsset = newAAsset;
    }

    public Model aModel() {
        return aModel;
    }

    public void setAModel(Model newAModel) {
        aModel = newAModel;
    }

    /**
     * Runs assetSearch first so that assetFetchSpec matches the current criteria, and the result
     * list is refreshed even when no name was given. The fetch spec is then archived to a
     * dictionary, turned into a string and stored as bytes in a new Query owned by this tech and
     * subscriber.
     */
    public WOComponent saveQuery() {
        assetSearch();
        if (queryName == null) {
            return null;
        }

        // freeze an archive of our fetch spec
        EOKeyValueArchiver archiver = new EOKeyValueArchiver();
        archiver.encodeObject(assetFetchSpec, "queryFetchSpec");
        aQuery = new Query();
        ec().insertObject(aQuery);
        aQuery.setName(queryName);
        aQuery.setQueryObject(new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(archiver.dictionary()).getBytes()));
        aQuery.setType(new Integer(ASSET_COLUMN_TYPE));
        aQuery.setTech(((Session) session()).currentTech());
        aQuery.setSubscriberId(((Session) session()).subscriber().id());
        aQuery.setAllTechs(allTechs);
        ec().saveChanges();
        // Clears the name and sharing inputs so the next save starts empty, and puts the new query
        // at index 0 so it shows first in the list.
        queryName = "";
        allTechs = null;
        queryDG.insertObjectAtIndex(aQuery, 0);
        queryDG.updateDisplayedObjects();
        return null;
    }

    /**
     * Rebuilds the column-count alert text each time a search runs.
     */
    public void checkColumnsAndBuildAlert() {
        buildColumnAlert(columnSelectionsHandler().columnCount().intValue());
    }
    
    /**
     * Once a company is chosen, the location choices shrink to that company's locations.
     */
    public NSArray<Location> locationArray()  {
        if (selectedCompany != null) {
            return selectedCompany.locations();
        } else
            return super.locationArray();
    }

    /**
     * Runs queryAssets and keeps at most maxFetchResults matches. With a limit of 500, 612 matches
     * become the first 500 and fetchLimitReached becomes true, and 300 matches stay as they are
     * with the flag false. When no limit is set, the flag keeps the false that queryAssets gave
     * it.
     */
    public WOComponent assetSearch() {
        NSArray<Asset> matchingAssets = queryAssets();
        Number fetchLimit = aPreference.maxFetchResults();
        if (fetchLimit != null) {
            if (matchingAssets != null) {
                if (matchingAssets.count() > fetchLimit.intValue()) {
                    matchingAssets = matchingAssets.subarrayWithRange(new NSRange(0, fetchLimit.intValue()));
                }
                fetchLimitReached = matchingAssets.count() >= fetchLimit.intValue();
            } else
                fetchLimitReached = false;
        }
        
        _logger.debug("Number of assets after applying fetch limit: " + (matchingAssets == null?0:matchingAssets.count()));
        
        assetDisplayGroup.setObjectArray(matchingAssets);

        // Re-batching after setObjectArray keeps the current batch index and the tech's page size.
        updateBatching();
        rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    /**
     * Builds the search in three stages. Equality, LIKE and date conditions go into the database
     * qualifier. Purchase-date and asset-number range or comparison conditions are applied in
     * memory afterwards. Custom-field filtering runs last. The result is sorted by assetNumber,
     * highest first.
     */
    public NSArray<Asset> queryAssets() {
        fetchLimitReached = false;

        // A client last-name search only makes sense when the "unassigned" filter is off, because
        // that filter only lets through assets with no clients.
        boolean needsClientSearch = lastName != null && unassigned == null;
        NSSelector assetNumOperator = _assetNumOperatorForString(assetNumberOperator);
        checkColumnsAndBuildAlert();
        // Each search starts with an empty qualifierArray, which the inherited add helpers and the
        // code below then fill.
        qualifierArray = new NSMutableArray();

        // Every search is limited to the current subscriber and to assets whose deleted flag is 0
        // or unset.
        addEqualsQualifierToArray("subscriberId", ((Session) session()).subscriber().id());
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);

        if (selectedManufacturer != null) {
            addEqualsQualifierToArray("model.manufacturer", selectedManufacturer);
        }
        // With no department chosen, a tech who is limited to department groups only sees assets
        // in their own departments.
        if (selectedDepartment != null) {
            addEqualsQualifierToArray("department", selectedDepartment);
        }
        else if (selectedDepartment == null && currentTech.departmentGroupLimitBoolean()){
            addOrQualifierUsingArrayAndAttribute(currentTech.departments(), "department");
        }
        if (selectedModel != null) {
            addEqualsQualifierToArray("model", selectedModel);
        }
        // Likewise, with no location chosen, a tech limited by location group or by company only
        // sees their own locations.
        if (selectedLocation != null) {
            addEqualsQualifierToArray("location", selectedLocation);
        }
        else if (selectedLocation == null && 
                (currentTech.locationGroupLimitBoolean() || currentTech.companyLimitBoolean())) {
            addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");
        }
        if (selectedDiscoveryConnection != null) {
            addEqualsQualifierToArray("discoveryConnection", selectedDiscoveryConnection);
        }

        if (unassigned != null) {
            addEqualsQualifierToArray("hasClients", new Integer(0));
        }
        if (isParent != null) {
            addEqualsQualifierToArray("isParent", isParent);
        }
        if (serviceContract != null) {
            addEqualsQualifierToArray("serviceContract", serviceContract);
        }
        if (multiInstall != null) {
            addEqualsQualifierToArray("isMultiInstall", multiInstall);
        }
        // A single exact asset number such as "100" is matched in the database. Text that contains
        // a hyphen, such as "100-105", is left to createPostFetchQualifier, which matches it in
        // memory against paddedAssetNumber.
        if (assetNumber != null && assetNumOperator == EOQualifier.QualifierOperatorEqual && !_containsARangeOfNumbers(assetNumber)) {
            EOQualifier assetNumberQual = MDSUtils.orQualifierFromDelimitedNumberRangeStr(assetNumber, "assetNumber", true);
            qualifierArray.addObject(assetNumberQual);
        }
        if (poNumber != null) {
            addEqualsQualifierToArray("poItem.purchaseorder.purchaseOrderNumber", poNumber);
        }
        if (needsClientSearch) {
            addEqualsOrLikeQualifierToArray("clients.lastName", lastName);
        }
        if (networkAddress != null) {
            addEqualsOrLikeQualifierToArray("networkAddress", networkAddress);
        }
        if (room != null) {
            addEqualsOrLikeQualifierToArray("room.roomName", room);
        }
        if (version != null) {
            addEqualsOrLikeQualifierToArray("version", version);
        }
        if (networkName != null) {
            addEqualsOrLikeQualifierToArray("networkName", networkName);
        }
        if (serialNumber != null) {
            addEqualsOrLikeQualifierToArray("serialNumber", serialNumber);
        }
        if (macAddress != null) {
            addEqualsOrLikeQualifierToArray("macAddress", macAddress);
        }
        if (notes != null) {
            // Notes use the asterisk form of the equals-or-like helper; the other text fields use
            // the plain form.
            addAsteriskedEqualsOrLikeQualifierToArray("notes", notes);
        }
        if (isReservable != null) {
            addBooleanEqualsQualilfierToArray("reservable", isReservable);
        }
        
        // With "<=", the date is moved to 23:59:59 of the same day, so assets audited at any time
        // on that day still match.
        if (auditDate != null && auditDateOperator != null) {
            if (auditDateOperator.equals("<=")) {
                auditDate = auditDate.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
            }
            EOQualifier qual = _comparisonQualifier("auditDate", auditDateOperator, auditDate);
            if (qual != null) {
                qualifierArray.addObject(qual);
            }
        }
        if (lastUpdated != null && lastUpdatedOperator != null) {
            if (lastUpdatedOperator.equals("<=")) {
                lastUpdated = lastUpdated.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
            }
            EOQualifier qual = _comparisonQualifier("lastUpdated", lastUpdatedOperator, lastUpdated);
            if (qual != null) {
                qualifierArray.addObject(qual);
            }
        }

        // The WithNoNil helper returns the qualifier array, which is why each of these calls
        // assigns it back to qualifierArray.
        if (selectedAssetTypes != null && selectedAssetTypes.count() != 0) {
            qualifierArray =  MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedAssetTypes, "model.assettype");
        }
        if (selectedLocations != null && selectedLocations.count() != 0) {
            qualifierArray =  MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedLocations, "location");
        }
        // A company chosen without a specific location limits the results to any of that company's
        // locations.
        if (selectedCompany != null && (selectedLocation == null)) {
            qualifierArray =  MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedCompany.locations(), "location");
        }
        
        if (selectedStatusTypes != null && selectedStatusTypes.count() != 0) {
            qualifierArray =  MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray, selectedStatusTypes, "assetstatus");
        }

        if (customFieldsQualifier != null) {
            qualifierArray.addObject(customFieldsQualifier);
        }

        // The AND of every collected condition is both the database qualifier and the base of
        // assetFetchSpec.
        EOAndQualifier preFetchQualifier = new EOAndQualifier(qualifierArray);
        // kept for saveQuery, which archives it
        assetFetchSpec = new EOFetchSpecification("Asset", preFetchQualifier, new NSArray(EOSortOrdering.sortOrderingWithKey("assetNumber", EOSortOrdering.CompareDescending)));
        EOQualifier postFetchQualifier = createPostFetchQualifier(assetNumOperator);
        // customFieldsQualifier is cast to EOOrQualifier. Having more than one branch counts as
        // needing post-fetch filtering, which stops the database fetch limit from being applied
        // before filtering.
        boolean needsPostFetchCustomFieldsFiltering = (customFieldsQualifier != null && ((EOOrQualifier)customFieldsQualifier).qualifiers().count() > 1);
        boolean needsPostFetchFiltering = (postFetchQualifier != null || needsPostFetchCustomFieldsFiltering);
        // ignoreFetchLimit is false, so the database limit applies unless some in-memory filtering
        // follows.
        NSArray<Asset> matchingAssets = assetsMatchingQualifier(ec(), preFetchQualifier, postFetchQualifier, aPreference, needsPostFetchFiltering, false);
        
        matchingAssets = performCustomFieldFiltering(matchingAssets, preFetchQualifier, ec());
        
        _logger.debug("Number of assets after post-fetch qualifiers: " + matchingAssets.count());

        // Only the first asset whose stored number equals the lowercased text is moved up; all
        // other results keep their descending order.
        if (assetNumOperator == EOQualifier.QualifierOperatorEqual && _containsARangeOfNumbers(assetNumber)) {
            // move an asset whose number equals the entered text to the top of the results
            String lowerCaseAssetNum = assetNumber.toLowerCase();
            for (int i = 0; i < matchingAssets.count(); ++i) {
                Asset asset = matchingAssets.get(i);
                if (lowerCaseAssetNum.equals(asset.assetNumber())) {
                    if (i == 0) {
                        // it is already at the top of the results, so there is no need for any adjustment
                        break;
                    }
                    
                    NSMutableArray<Asset> reorderedAssets = new NSMutableArray<Asset>(matchingAssets);
                    reorderedAssets._moveObjectAtIndexToIndex(i, 0);
                    matchingAssets = reorderedAssets;
                    break;
                }
            }
        }

        // Each returned asset is refreshed in the editing context, but only when post-fetch
        // custom-field filtering or a client last-name search took part in the search.
        if (needsPostFetchCustomFieldsFiltering || needsClientSearch) {
            EOEditingContext ec = ec();
            for (Asset asset : matchingAssets) {
                ec.refreshObject(asset);
            }
        }
        
        return matchingAssets;
    }
    
    /**
     * Collects the conditions that are checked in memory: the purchase-date range and the
     * asset-number ranges or >=/<= comparisons. It returns null when there are none, so no
     * in-memory filtering takes place.
     */
    private EOQualifier createPostFetchQualifier(NSSelector assetNumOperator) {
        NSMutableArray postFetchQualifierArray = new NSMutableArray();

        if (fromDate != null) {
            NSMutableArray args = new NSMutableArray();
            args.addObject("purchaseDate");
            args.addObject(fromDate);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", args);
            postFetchQualifierArray.addObject(qual);
        }
        if (toDate != null) {
            // The "to" date is moved to 23:59:59 so purchases made on that day are included; the
            // moved value is written back to toDate.
            toDate = toDate.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
            NSMutableArray args = new NSMutableArray();
            args.addObject("purchaseDate");
            args.addObject(toDate);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ <= %@", args);
            postFetchQualifierArray.addObject(qual);
        }

        // With the equals operator and a hyphen, the text is split into number ranges on
        // paddedAssetNumber at width 50. With >= or <=, a single padded comparison is used. A
        // plain exact number was already handled in the database query, so nothing is added for it
        // here.
        if (assetNumber != null) {
            if (assetNumOperator == EOQualifier.QualifierOperatorEqual && _containsARangeOfNumbers(assetNumber)) {
                EOQualifier qual = MDSUtils.orQualifierFromDelimitedNumberRangeStr(assetNumber, "paddedAssetNumber", _IS_ALPHA_NUMERIC, 50);
                postFetchQualifierArray.addObject(qual);
            } else if (assetNumOperator != EOQualifier.QualifierOperatorEqual) {
                EOQualifier qual = postFetchQualifierForAssetNumberComparison(assetNumOperator, assetNumber);
                if (qual != null)
                    postFetchQualifierArray.addObject(qual);
            }
        }
        
        EOQualifier postFetchQualifier;
        if (MDSUtils.isEmptyOrNullArray(postFetchQualifierArray)) {
            postFetchQualifier = null;
        }
        
        else {
            postFetchQualifier = new EOAndQualifier(postFetchQualifierArray);
        }
        
        return postFetchQualifier;
    }
    
    /**
     * Turns the database qualifier into a schema-based one, fetches Asset rows sorted by
     * assetNumber from highest to lowest with clients prefetched and stale objects refreshed,
     * removes repeated objects, and then applies the optional in-memory qualifier.
     */
    protected static NSArray<Asset> assetsMatchingQualifier(EOEditingContext ec, EOAndQualifier preFetchQualifier, EOQualifier postFetchQualifier, 
            Preference preference, boolean needsPostFetchFiltering, boolean ignoreFetchLimit) {
        EOEntity myEntity = EOModelGroup.defaultGroup().entityNamed("Asset");
        EOQualifier fetchQualifier;
        // Holds the root object store lock during the schema conversion; the finally block
        // releases it even if the conversion throws.
        ec.rootObjectStore().lock();
        try {
            fetchQualifier = myEntity.schemaBasedQualifier(preFetchQualifier);
        } finally {
            ec.rootObjectStore().unlock();
        }

        _logger.debug("AssetSearch.assetSearch(): qualifier = " + preFetchQualifier);
        _logger.debug("AssetSearch.assetSearch(): fetchQualifier = " + fetchQualifier);
        
        EOFetchSpecification assetFetchSpec = new EOFetchSpecification("Asset", fetchQualifier, null, false, false, null);
        assetFetchSpec.setRefreshesRefetchedObjects(true);
        // we will need the asset's clients
        assetFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray("clients"));
        EOSortOrdering assetOrder = EOSortOrdering.sortOrderingWithKey("assetNumber", EOSortOrdering.CompareDescending);
        NSArray orderings = new NSArray(assetOrder);
        assetFetchSpec.setSortOrderings(orderings);

        // With a limit of 500 and no in-memory filtering, the database returns at most 500 rows.
        // When filtering follows, everything is fetched so that the rows it drops do not shrink
        // the page below the limit, and the caller trims the result later.
        if (!ignoreFetchLimit) {
            Number fetchLimit = preference.maxFetchResults();
            if (fetchLimit != null && !needsPostFetchFiltering) {
                assetFetchSpec.setFetchLimit(fetchLimit.intValue());
            }
        }

        NSArray<Asset> matchingAssets = ec.objectsWithFetchSpecification(assetFetchSpec);
        // Removes repeated objects from the fetched array, keeping the first occurrence of each
        // and the existing order.
        matchingAssets = ERXArrayUtilities.arrayWithoutDuplicates(matchingAssets);

        _logger.debug("Number of assets fetched: " + matchingAssets.count());

        if (postFetchQualifier != null) {
            matchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets, postFetchQualifier);
        }
        
        return matchingAssets;
    }

    /**
     * Reads the custom search fields that are part of the qualifier and filters the assets against
     * all of them; the editing context is only used to look those fields up.
     */
    protected static NSArray<Asset> performCustomFieldFiltering(NSArray<Asset> matchingAssets, EOAndQualifier qualifier,
            EOEditingContext ec) {
        NSArray<InlineCustomFieldsSearch.CustomSearchField> searchFields = CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec, qualifier);
        matchingAssets = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(matchingAssets, qualifier, searchFields);
        return matchingAssets;
    }
    
    /**
     * The operator text is trimmed before lookup, so " >= " works. Text that maps to no operator
     * logs a warning and returns null, and the callers then skip that condition.
     */
    private EOQualifier _comparisonQualifier(String key, String operatorString, Object value) {
        NSSelector operator = EOQualifier.operatorSelectorForString(operatorString.trim());
        if (operator == null) {
            _logger.warn("AssetSearch: unknown comparison operator for " + key);
            return null;
        }
        return new EOKeyValueQualifier(key, operator, value);
    }

    /**
     * Only checks for a hyphen: "10-20" gives true, "A10" gives false and null gives false.
     */
    private boolean _containsARangeOfNumbers(String assetNumber) {
        return assetNumber != null && assetNumber.indexOf('-') >= 0;
    }
    
    /**
     * Only ">=" and "<=" are recognized; null and any other text, "<" for instance, fall back to
     * equals.
     */
    private NSSelector _assetNumOperatorForString(String assetNumberOperatorString) {
        NSSelector assetNumOperator;
        if (assetNumberOperatorString == null) {
            assetNumOperator = EOQualifier.QualifierOperatorEqual;
        } else if (assetNumberOperatorString.equals(">=")) {
            assetNumOperator = EOQualifier.QualifierOperatorGreaterThanOrEqualTo;
        } else if (assetNumberOperatorString.equals("<=")) {
            assetNumOperator = EOQualifier.QualifierOperatorLessThanOrEqualTo;
        } else {
            assetNumOperator = EOQualifier.QualifierOperatorEqual;
        }
        return assetNumOperator;
    }

    /**
     * Returns null for an empty value or for the equals operator. Otherwise the value is passed
     * through stringPrePaddedToWidthIfNumeric at width 50, the same width the range qualifier uses
     * for paddedAssetNumber.
     */
    private EOQualifier postFetchQualifierForAssetNumberComparison(NSSelector assetNumOperator, String value) {
        EOQualifier qualifier = null;
        if (!MDSUtils.isEmptyOrNullString(value) && assetNumOperator != null && assetNumOperator != EOQualifier.QualifierOperatorEqual) {
            String paddedValue = MDSUtils.stringPrePaddedToWidthIfNumeric(value, 50);
            qualifier = new EOKeyValueQualifier("paddedAssetNumber", assetNumOperator, paddedValue);
        }
        return qualifier;
    }
    
    /**
     * Does nothing until a saved query is selected. Its results replace the list without applying
     * maxFetchResults in this method, and the list is then re-batched.
     */
    public WOComponent executeQuery() {
        if (selectedQuery == null) {
            return null;
        }
        NSArray<Asset> queryResults = resultsForQuery(selectedQuery);
        assetDisplayGroup.setObjectArray(queryResults);
        updateBatching();
        return null;
    }

    /**
     * Runs selectedQuery with no extra condition.
     */
    protected NSArray<Asset> resultsForQuery(StorableQuery selecedQuery) {
        return resultsForQuery(selectedQuery, null);
    }

    /**
     * A Query runs its archived fetch specification and is then filtered in memory to the tech's
     * locations and departments; assets with a null location or department are kept. Any other
     * stored query is treated as a Qualifier and run through the tech-filtered query engine
     * together with additionalQualifier.
     */
    protected NSArray<Asset> resultsForQuery(StorableQuery selecedQuery, EOQualifier additionalQualifier) {
        NSArray<Asset> queryResults;
        if (selectedQuery instanceof Query) {
            queryResults = ((Query)selectedQuery).performQuery();
            if (currentTech.locationGroupLimitBoolean() || currentTech.companyLimitBoolean()) {
                queryResults = ERXQ.filtered(queryResults, ERXQ.or(
                        ERXQ.in("location",currentTech.locations()), ERXQ.isNull("location")));
            }
            if (currentTech.departmentGroupLimitBoolean()){
                queryResults = ERXQ.filtered(queryResults, ERXQ.or(
                        ERXQ.in("department",currentTech.departments()), ERXQ.isNull("department")));
            }
            
        } else {
            queryResults = findAssetsMatchingQualifierFilteredForTech((Qualifier) selectedQuery, ((Session)session()).currentTech(), conditionDescriptor(), ec(), additionalQualifier);
        }
        return queryResults;
    }
    
    public Location aLocation() {
        return aLocation;
    }

    public void setALocation(Location newALocation) {
        aLocation = newALocation;
    }

    /**
     * Opens the menubar page with tab index 2 selected.
     */
    public WOComponent newTicket() {
        Menubar nextPage = (Menubar)pageWithName("Menubar");
        nextPage.selectedTabIndex = 2;
        return nextPage;
    }

    public Manufacturer aManufacturer() {
        return aManufacturer;
    }

    public void setAManufacturer(Manufacturer newAManufacturer) {
        aManufacturer = newAManufacturer;
    }

    /**
     * Passes the asset to MDSDatabaseUtils.invalidateObject before showing it. setFirstView(true)
     * also discards the condition descriptor, and editMode false opens the detail view in read
     * mode.
     */
    public WOComponent editAsset() {
        fixClientsForAsset(aAsset);
        assetDisplayGroup.setSelectedObject(aAsset);
        setListVisible(false);
        setFirstView(true);
        showAsset = true;
        showTicket = false;
        editMode = false;
        return null;
    }

    /**
     * A null asset is ignored.
     */
    private static void fixClientsForAsset(Asset asset) {
        if (asset != null) {
            MDSDatabaseUtils.invalidateObject(asset);
        }
    }

    public Asset aAssetToEdit() {
        return aAssetToEdit;
    }

    public void setAAssetToEdit(Asset newAAssetToEdit) {
        aAssetToEdit = newAAssetToEdit;
    }

    public AssetType aAssetType() {
        return aAssetType;
    }

    public void setAAssetType(AssetType newAAssetType) {
        aAssetType = newAAssetType;
    }

    public String callBack() {
        return callBack;
    }

    public void setCallBack(String newCallBack) {
        callBack = newCallBack;
    }
    
    /**
     * Row preference last saved by updateBatching; it is compared with the tech's current value to
     * decide whether to save.
     */
    private Number _oldAssetRowPref = currentTech.assetRowPref();
    public Number selectedTabIndex;
    private String _selectedTabName;

    /**
     * Changing the batch size can move the current batch index, so the index is read first and set
     * back afterwards. If the tech's row preference changed since the last save, for example from
     * 25 to 50, the editing context is saved once and 50 becomes the stored value.
     */
    public void updateBatching() {
        int currentBatchIndex = assetDisplayGroup.currentBatchIndex();
        Number newAssetRowPref = currentTech.assetRowPref();
        assetDisplayGroup.setNumberOfObjectsPerBatch(newAssetRowPref.intValue());
        assetDisplayGroup.setCurrentBatchIndex(currentBatchIndex);
        assetDisplayGroup.updateDisplayedObjects();
        
        if (!newAssetRowPref.equals(_oldAssetRowPref)) {
            ec().saveChanges();
            _oldAssetRowPref = newAssetRowPref;
        }
    }
    
    public WOComponent updateMaxDisplayCount() {
        updateBatching();
        return null;
    }  

    /**
     * Shows the list again and refetches the display group so that a deleted asset no longer
     * appears.
     */
    public WOComponent hideDeletedAsset() {
        setListVisible(true);
        assetDisplayGroup.fetch();
        return null;
    }

    public boolean showMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean newShowMessage) {
        showMessage = newShowMessage;
    }

    public boolean searchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(boolean newSearchDetail) {
        searchDetail = newSearchDetail;
    }

    public boolean searchPrefs() {
        return searchPrefs;
    }

    public void setSearchPrefs(boolean newSearchPrefs) {
        searchPrefs = newSearchPrefs;
    }

    public WOComponent togglePrefs() {
        if (showPrefs) {
            setShowPrefs(false);
        } else {
            setShowPrefs(true);
        }
        return null;
    }

    public boolean showPrefs() {
        return showPrefs;
    }

    public void setShowPrefs(boolean newShowPrefs) {
        showPrefs = newShowPrefs;
    }
    
    /**
     * If a bulk selector exists and has selected assets, this returns a new display group holding
     * just those assets, and a new one is made on each such call. Otherwise it returns the search
     * result group.
     */
    private WODisplayGroup _reportDG() {
        WODisplayGroup dg = null;
        if (bulkActionSelectorInstance != null) {
            NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction();
            if (selectedItems.count() > 0) {
                dg = new MDSEODisplayGroup();
                dg.setObjectArray(selectedItems);
            }
        }
        if (dg == null) {
            dg = assetDisplayGroup;
        }
        return dg;
    }
    
/**
 * Hands the report page the tech, the report assets and the column handler, then re-batches the
 * list and clears the bulk selection flags, so the selection is used only once.
 */
public WOComponent makeReport() {
        AssetReport nextPage = (AssetReport)pageWithName("AssetReport");
        nextPage.setCurrentTech(currentTech);
        nextPage.setAssetDG(_reportDG());
        nextPage.setColumnSelectionsHandler(columnSelectionsHandler());
        updateBatching();
        clearEntitiesSelectedForBulkAction();
        
        return nextPage;
    }

    /**
     * Sets the bulk-selection flag back to false on every asset the selector currently reports.
     */
    private void clearEntitiesSelectedForBulkAction() {
        if (bulkActionSelectorInstance == null) {
            return;
        }
        Enumeration selectedEntitesEnum = bulkActionSelectorInstance.entitiesSelectedForBulkAction().objectEnumerator();
        while (selectedEntitesEnum.hasMoreElements()) {
            Asset selectedAsset = (Asset)selectedEntitesEnum.nextElement();
            selectedAsset.setSelectedForBulkAction(false);
        }
    }

    public String alertMessage() {
        return alertMessage;
    }

    public void setAlertMessage(String newAlertMessage) {
        alertMessage = newAlertMessage;
    }
    
    /**
     * More than 9 columns adds a layout warning: 10 columns gives "may not all fit", and 9 gives
     * only the plain prompt.
     */
    public void buildColumnAlert(int columnCount) {
        if (columnCount > 9) {
            setAlertMessage("The report contains " + columnCount + " columns.  They may not all fit on the report layout.  Proceed?");
        } else {
            setAlertMessage("The report contains " + columnCount + " columns.  Proceed?");
        }
    }
    
    public boolean firstView() {
        return firstView;
    }

    /**
     * Also discards the cached condition descriptor, so the next access rebuilds it.
     */
    public void setFirstView(boolean newFirstView) {
        firstView = newFirstView;
        _conditionDescriptor = null;
    }
    
    public String purchaseDateOperator() {
        return purchaseDateOperator;
    }
    
    public void setPurchaseDateOperator(String newPurchaseDateOperator) {
        purchaseDateOperator = newPurchaseDateOperator;
    } 
    
    public String auditDateOperator() {
        return auditDateOperator;
    }

    public void setAuditDateOperator(String newAuditDateOperator) {
        auditDateOperator = newAuditDateOperator;
    }

    /**
     * Uses the exporter supplied by AssetImporter for this preference and tech.
     */
    public WOActionResults makeSpreadsheet() {
        SpreadsheetExporter exporter = new AssetImporter(aPreference, ((Session) session()).currentTech()).exporter();
        return makeSpreadsheetWithExporter(exporter);
    }

    /**
     * Same as makeSpreadsheet, but uses the Excel form of that exporter.
     */
    public WOActionResults makeExcelSpreadsheet() {
        SpreadsheetExporter exporter = new AssetImporter(aPreference, ((Session) session()).currentTech()).exporter().excelExporter();
        return makeSpreadsheetWithExporter(exporter);
    }
    
    /**
     * A batch size of 0 turns off batching, so the export receives every report asset and not just
     * the visible page. Afterwards the batch size goes back to the tech's row preference and the
     * bulk selection is cleared. An ExporterException is logged and gives a null result.
     */
    private WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter) {
        WOActionResults nextPage = null;
        
        _reportDG().setNumberOfObjectsPerBatch(0);
        _reportDG().updateDisplayedObjects();
        try {
            nextPage = exporter.performExport(_reportDG().displayedObjects(), context(), aPreference.exporterCharset());
        }
        catch (ExporterException e) {
            _logger.error("Error while exporting asset data as spreadsheet: " + e);
            nextPage = null;
        }
        _reportDG().setNumberOfObjectsPerBatch(currentTech.assetRowPref().intValue());
        _reportDG().updateDisplayedObjects();
        clearEntitiesSelectedForBulkAction();
        
        return nextPage;
    }

    /**
     * The check compares references, so an equal string that is a different object still calls the
     * preference update, and that update saves only when the stored flag actually changes. Nothing
     * is written when the tech has no asset column set.
     */
    public void setSelectedTabName(String name) {
        // skip the update when the given name is the one already stored
        if (name != _selectedTabName) {
            if (currentTech().assetColumnSet() != null)
               _updateBasicAssetSearchPref(name.equals("Basic Search"));
            _selectedTabName = name;
        }
    }

    /**
     * Without a column set and without a stored name, the tab is "Basic Search". Otherwise the
     * name comes from the "basicAssetSearch" flag in the column set's property-list selections;
     * true means Basic Search and false means Advanced Search. The result is cached in
     * _selectedTabName.
     */
    public String selectedTabName() {
        ColumnSet assetColumnSet = currentTech().assetColumnSet();
        if (assetColumnSet == null && _selectedTabName == null) {
            _selectedTabName = "Basic Search";
        }
        if (_selectedTabName == null) {
            NSDictionary columnSetDict = ((NSDictionary)NSPropertyListSerialization.propertyListFromString(assetColumnSet.selections()));
            boolean value = NSPropertyListSerialization.booleanForString((String) columnSetDict.objectForKey("basicAssetSearch"));
            _selectedTabName = ( value ? "Basic Search" : "Advanced Search");
        }
        return _selectedTabName;
    }

    /**
     * Parses the selections property list into a mutable dictionary, compares its
     * "basicAssetSearch" flag with the new value, and only on a difference writes a Boolean, turns
     * the dictionary back into a string and saves.
     */
    private void _updateBasicAssetSearchPref(boolean value) {
        ColumnSet assetColumnSet = currentTech().assetColumnSet();
        NSMutableDictionary columnSetDict = ((NSDictionary)NSPropertyListSerialization.propertyListFromString(assetColumnSet.selections())).mutableClone();

        boolean currentValue = NSPropertyListSerialization.booleanForString((String)columnSetDict.objectForKey("basicAssetSearch"));

        if (currentValue != value) {
            columnSetDict.setObjectForKey(new Boolean(value),"basicAssetSearch");
            String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(columnSetDict);
            assetColumnSet.setSelections(columnPrefsStr);
            ec().saveChanges();
        }
    }

    /**
     * A shared query may only be deleted by an administrator; anyone else gets an error message
     * and nothing is deleted. A Query is deleted directly from the editing context, and a
     * Qualifier is removed through QualifierHelper; both are saved before the selection is
     * cleared.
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

    /**
     * A null selection tells the detail view to start a new asset; newAssetDefaultAction and
     * firstView mark that it is being opened fresh.
     */
    public WOComponent newAsset() {
        assetDisplayGroup.setSelectedObject(null);
        showAsset = true;
        showTicket = false;
        setListVisible(false);
        newAssetDefaultAction = true;
        firstView = true;
        return null;
    }

    /**
     * Fills the bulk-action choices from the session, with nothing selected.
     */
    private void _initBulkActionDG() {
        bulkActionDG = new WODisplayGroup();
        bulkActionDG.setObjectArray(((Session)session()).assetBulkActions());
        bulkActionDG.setSelectedObject(null);
    }
    
    /**
     * Only assets whose deleted value equals Integer 1 are removed; null and 0 stay in the list.
     */
    private void _removeDeletedItems() {
        // mutable copy, so deleted assets can be removed while enumerating the original
        NSMutableArray allObjects = assetDisplayGroup.allObjects().mutableClone();
        Enumeration objEnum = assetDisplayGroup.allObjects().objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Asset anAsset = (Asset)objEnum.nextElement();
            if (new Integer(1).equals(anAsset.deleted())) {
                allObjects.removeObject(anAsset);
            }
        }
        assetDisplayGroup.setObjectArray(allObjects);
    }
    
    public WOComponent updateAssetDisplay() {
        _removeDeletedItems();
        return null;
    }
    
    /**
     * Shows the list again and reapplies the display group's own qualifier to its objects.
     */
    public WOComponent hideDetail() {
        setListVisible(true);
        assetDisplayGroup.qualifyDisplayGroup();
        return null;
    }
    
    /**
     * Builds a reservation for the current asset, marked new and created now, with the next free
     * number from the generator. Because the generator is discarded on each render, calls within
     * one response share one generator.
     */
    public AssetReservation newAssetReservationForAsset() {
        AssetReservation newReservation = new AssetReservation();
        newReservation.setIsNew(true);
        String nextAvailableId = assetReservationNumberGenerator().nextAvailableId();
        newReservation.setReservationNumber(nextAvailableId);
        newReservation.setCreationDate(new NSTimestamp());
        newReservation.setSubscriber(subscriber);
        newReservation.setCreator(currentUser());
        newReservation.addToAssets(aAsset);
        return newReservation;
    }

    /**
     * Same lookup with no extra condition.
     */
    protected static NSArray<Asset> findAssetsMatchingQualifierFilteredForTech(Qualifier qualifier, Tech tech, 
            ConditionDescriptor conditionDescriptor, EOEditingContext ec) {
        return findAssetsMatchingQualifierFilteredForTech(qualifier, tech, conditionDescriptor, ec,  null);
    }

    /**
     * A null qualifier gives null. Otherwise every fetch is ANDed with the tech's essential
     * qualifier and, when it is not empty, with additionalQualifier. The result is trimmed to the
     * tech preference's maxFetchResults; with a limit of 200, 350 matches become the first 200.
     */
    public static NSArray<Asset> findAssetsMatchingQualifierFilteredForTech(Qualifier qualifier, Tech tech, 
            ConditionDescriptor conditionDescriptor, EOEditingContext ec, EOQualifier additionalQualifier) {
        NSArray<Asset> matchingAssets;
        if (qualifier != null) {
            EOQualifier commonQualifier = essentialQualifierForTech(ec, tech);
            if (additionalQualifier != null && !additionalQualifier._isEmpty()) {
                commonQualifier = ERXQ.and(commonQualifier, additionalQualifier);
            }

            QualifierHelper.QueryEngine<Asset> assetQueryEngine = buildAssetQueryEngine(ec, tech.subscriber().preference(), tech, commonQualifier);
            matchingAssets = QualifierHelper.findObjectsMatchingQualifier(qualifier, conditionDescriptor, assetQueryEngine);
            
            Number fetchLimit = tech.preference().maxFetchResults();
            if (fetchLimit != null && matchingAssets != null) {
                if (matchingAssets.count() > fetchLimit.intValue()) {
                    matchingAssets = matchingAssets.subarrayWithRange(new NSRange(0, fetchLimit.intValue()));
                }
            }

        } else {
            matchingAssets = null;
        }
            
        return matchingAssets;
    }

    /**
     * Every asset must belong to the tech's subscriber, looked up in this editing context, and
     * must have a null or 0 deleted flag. Administrators get only these conditions, and other
     * techs also get their location and department restrictions when they have any.
     */
    public static EOQualifier essentialQualifierForTech(EOEditingContext ec, Tech tech) {
        NSMutableArray<EOQualifier> essentials = new NSMutableArray<EOQualifier>();
        essentials.add(ERXQ.equals("subscriber", MDSUtils.localInstanceOfObject(ec, tech.subscriber())));
        essentials.add(ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", 0)));
        ERXAndQualifier essentialQualifier = ERXQ.and(essentials);

        EOQualifier qualifier;
        if (tech.isAdmin()) {
            qualifier = essentialQualifier;
        } else {
            EOQualifier techPermissionQualifier = techPermissionQualifier(tech);
            if (techPermissionQualifier == null) {
                qualifier = essentialQualifier;
            } else {
                qualifier = essentialQualifier.and(techPermissionQualifier);
            }
        }
        
        return qualifier;
    }

    /**
     * The location and department restrictions are ANDed: a tech limited in both ways only sees
     * assets that match one of their locations and one of their departments.
     */
    private static EOQualifier techPermissionQualifier(Tech tech) {
        // limits the tech to the locations and departments they are restricted to; null when unrestricted
        NSMutableArray<EOQualifier> permissionQualifiers = new NSMutableArray<EOQualifier>();
        if (tech.locationGroupLimitBoolean() || tech.companyLimitBoolean()) {
            MDSUtils.addOrQualifierUsingArrayAndAttribute(permissionQualifiers, tech.locations(), "location");
        }
        if (tech.departmentGroupLimitBoolean()) {
            MDSUtils.addOrQualifierUsingArrayAndAttribute(permissionQualifiers, tech.departments(), "department");
        }
        
        EOQualifier permissionQualifier;
        if (MDSUtils.isEmptyOrNullArray(permissionQualifiers)) {
            permissionQualifier = null;
        } else {
            permissionQualifier = ERXQ.and(permissionQualifiers);
        }

        return permissionQualifier;
    }
    
    /**
     * Builds a QueryEngine whose fetches AND commonQualifier with each qualifier they receive.
     * Fetches go through assetsMatchingQualifier with no in-memory qualifier, custom-field
     * filtering also applies commonQualifier, and the fetch limit comes from the given preference.
     */
    public static QualifierHelper.QueryEngine<Asset> buildAssetQueryEngine(final EOEditingContext ec, final Preference preference, 
            final HelpdeskUser user, final EOQualifier commonQualifier) {
        QualifierHelper.QueryEngine<Asset> assetQueryEngine = new QualifierHelper.QueryEngine<Asset>() {
            public NSArray<Asset> elementsMatchingQualifier(EOQualifier preFetchQualifier, boolean needsPostFetchFiltering, boolean ignoreFetchLimit) {
                ERXAndQualifier andQualifier = ERXQ.and(commonQualifier, preFetchQualifier);
                return AssetSearch.assetsMatchingQualifier(ec, andQualifier, null, preference, needsPostFetchFiltering, ignoreFetchLimit);
            }

            public NSArray<Asset> postFetchFilterCustomFieldResults(NSArray<Asset> results, EOQualifier customFldQualifier,
                    String logFrag) {
                ERXAndQualifier andQualifier = ERXQ.and(commonQualifier, customFldQualifier);
                return AssetSearch.performCustomFieldFiltering(results, andQualifier, ec);
            }

            public Number fetchLimit() {
                return preference.maxFetchResults(); 
            }
        };
        return assetQueryEngine;
    }

}
