/*
 * Provides an asset search panel that a parent page embeds, for finding assets and handing one
 * back. The search criteria live in a Qualifier resolved by qualifier(): a chosen saved query, the
 * one cached in the session for this page id, or a new one made in a separate qualifier-building
 * editing context. assetSearch() runs it for the current tech, optionally limited to reservable
 * assets, caps the results at the preference's fetch limit and shows them in assetDG. Picking an
 * asset pushes it into the assetToAssign binding and evaluates assignAssetAction. Per-render
 * caches are cleared in appendToResponse, and a true assetFirstView binding resets the whole
 * builder.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.StorableQuery;
import com.bravelin.whd.Tech;
import com.bravelin.whd.qualifier.descriptor.AssetConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.util.AssetSearchUtils;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSRange;

import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXKeyValueQualifier;

public class AssetSearchComponent extends DetailComponent {
	
	/**
	 * Binding names the parent page uses to drive this component and receive the chosen asset.
	 */
	private static final String _ASSET_FIRST_VIEW_KEY = "assetFirstView";
    private static final String _ASSET_TO_ASSIGN = "assetToAssign";
    private static final String _ASSIGN_ASSET_ACTION = "assignAssetAction";

    private static final String _ASSET_SEARCH_COMPLETE_CALLBACK =
        "assetSearchCompleteCallback";

    private static final String _PARENT_OBJECT_FOR_NEW_ASSETS =
        "parentObjectForNewAssets";

    private static final String _ASSIGNED_ASSETS_UPDATE_CONTAINER_ID =
        "assignedAssetsUpdateContainerId";

    private static final String _SHOW_RESERVABLE_ASSETS_ONLY_KEY =
        "showReservableAssetsOnly";

    private static final String _PAGE_ID_FOR_CACHED_QUALIFIERS =
        "pageIdForCachedQualifiers";

    /**
     * Holds the search results and is handed to the list panel at construction.
     */
    public WODisplayGroup assetDG = new WODisplayGroup();
	
    public boolean fetchLimitReached = false;
	
    public String assetNumber, serialNumber, networkName, version;
	
    public AssetType searchAssetType;
	
    public Room searchRoom;
	
    public Model searchModel;
	
    public Location searchLocation;
	
    public EOQualifier customFieldsQualifier;
	
    public NSArray customSearchFields;

    public boolean clearCustomSearchFields;
	
    public boolean searchResultsVisible;
    
	public AssetType anAssetType;
    
	public Asset anAsset;
    
	public Model aModel;
    
	public Location aLocation;
    
	public Room aRoom;
	
    public ColumnSelectionsHandler columnSelectionsHandler;

	public RowColorGenerator assetSearchRowColor =
        new RowColorGenerator();

	/**
	 * Null when no asset matched or no search has run this render, false when exactly one matched,
	 * and true when several did.
	 */
	public Boolean moreThanOneMatchingAssetFound;

    public WODisplayGroup queryDG;

    public StorableQuery selectedQuery;

    public String queryName;

    /**
     * Cleared with the other builder state in resetQualifierBuilder().
     */
    public Number allTechs;

    private String _pageIdForCachedQualifiers;
    /**
     * Created on first use and then kept, so reverting it in resetQualifierBuilder() discards
     * edits to qualifiers built in it.
     */
    private EOEditingContext _qualifierBuilderEcCache;

	private ConditionDescriptor _conditionDescriptor;

    public boolean showReservableAssetsOnly() {
        // Read from the binding on every call, with no caching.
        boolean showReservableOnly =
            booleanValueForBinding(_SHOW_RESERVABLE_ASSETS_ONLY_KEY);
        return showReservableOnly;
    }

    
    public AssetSearchComponent(WOContext context) {
        super(context);
		listPanel = new ListPanel(
				"AssetList", currentTech(), assetDG, (Session) session());
    }

    @Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The first-view check comes first so a reset of the builder and results applies before
        // anything else in this render.
        checkFirstView();
        // queryDG is built only once, on the first render.
        if (queryDG == null) {
            queryDG = AssetSearchUtils.initQueryDG(
                    ec(), subscriber(), currentTech);
        }
        // Rebuilt on every render from the asset custom field definitions in the session's
        // preference and the current tech.
        columnSelectionsHandler = new ColumnSelectionsHandler(
                ((Session)session()).aPreference().customFieldDefinitionAccessors()
                .assetDefsAccessor(), currentTech,
				"columnPrefs", 
                5);
        resetRowColor();
		moreThanOneMatchingAssetFound = null;
        // Clearing these makes qualifier() resolve again on the next render from the selected
        // query or the session cache.
        _pageIdForCachedQualifiers = null;
		_qualifier = null;
        super.appendToResponse(aResponse, aContext);
    }


    public void checkFirstView() {
        // The assetFirstView binding must hold a Boolean, because the cast value is unboxed in the
        // test below.
        Boolean _assetFirstView = (Boolean) valueForBinding(_ASSET_FIRST_VIEW_KEY);
        if (_assetFirstView) {
            resetQualifierBuilder();
            assetDG.setObjectArray(new NSArray());
            searchResultsVisible = false;
			// Writing false back limits the reset to the first render after the parent sets the
			// flag.
			setValueForBinding(Boolean.FALSE, _ASSET_FIRST_VIEW_KEY);
        }
    }

	
    /**
     * Page id used as the key for caching qualifiers in the session.
     * @return the page id of the page being referenced.
     */
    public String pageIdForCachedQualifiers() {
        if (_pageIdForCachedQualifiers == null) {
            _pageIdForCachedQualifiers =
                stringValueForBinding(_PAGE_ID_FOR_CACHED_QUALIFIERS);
        }
        return _pageIdForCachedQualifiers; 
    }
    
    
    /**
     * Returns editing context for building qualifier.
     */
    public EOEditingContext qualifierBuilderEc() {
        if (_qualifierBuilderEcCache == null) {
            // Named after the page id with Ec appended.
            _qualifierBuilderEcCache = MDSEditingContext
            .newEditingContext(pageIdForCachedQualifiers() + "Ec");
        }
        return _qualifierBuilderEcCache;
    }
    
    
	public boolean savedQueriesExist() {
		// queryDG could be null because it is initialized in appendToResponse().
		return queryDG != null && ! MDSUtils.isEmptyOrNullArray(queryDG.displayedObjects());
	}

	
	public void resetRowColor() {
        assetSearchRowColor.setStartRowShaded(false);
    }

	/**
	 * Returns the condition descriptor for this search,
	 * creating it on first use.
	 * @return the condition descriptor.
	 */
	public ConditionDescriptor conditionDescriptor() {
		if (_conditionDescriptor == null) {
			// Built from ec(), the session and the translations, and dropped in
			// resetQualifierBuilder() so the next call builds a new one.
			_conditionDescriptor = new AssetConditionDescriptor(
					ec(), (Session) session(), translationDict());
		}
		return _conditionDescriptor;
	}
	
    public Qualifier qualifier() {
        if (_qualifier == null) {
            // A selected saved query wins: an admin, or the tech who created it, works on the
            // query itself, and any other tech gets a copy with cloned conditions.
            if (selectedQuery != null) {
                if (currentTech().isAdmin() || currentTechCreatedQualifier(
                        (Qualifier) selectedQuery)) {
                    _qualifier = (Qualifier) selectedQuery;
                } else {
                    // Use a copy of another tech's query.
 					_qualifier = QualifierHelper.createQualifierWithClonedConditions(
							 (Qualifier) selectedQuery);
					
                }
            } else {
                // When returning to an existing query, this will retrieve it
                // from the session.
                _qualifier = ((Session) session())
                        .lastViewedAssetSearchQualifierForPage(
                        pageIdForCachedQualifiers());
                // With nothing cached for this page id, a new asset-type qualifier is made in the
                // qualifier-building context and cached in the session, so later renders of the
                // same page find it.
                if (_qualifier == null) {
                    _qualifier = QualifierHelper.createNewQualifier(
							Qualifier.ASSET_TYPE, qualifierBuilderEc(),
                                currentTech());
                    ((Session) session())
							.setLastViewedAssetSearchQualifierForPage(
                            _qualifier, pageIdForCachedQualifiers());
                }
            }
        }
        return _qualifier;
    }

    private boolean currentTechCreatedQualifier(Qualifier qualifier) {
        Tech creator = qualifier.techCreator();
        // A qualifier with no creator counts as the current tech's own.
        return creator == null || MDSUtils.eoEqualsEo(creator, currentTech());
    }
	/**
	 * Cache for qualifier(); cleared in appendToResponse, executeQuery and resetQualifierBuilder.
	 */
	public Qualifier _qualifier;

    public EOEnterpriseObject parentObjectForNewAssets() {
        return (EOEnterpriseObject)
        valueForBinding(_PARENT_OBJECT_FOR_NEW_ASSETS);
    }
    
    
    public String assignedAssetsUpdateContainerId() {
        return (String) valueForBinding(_ASSIGNED_ASSETS_UPDATE_CONTAINER_ID);
    }
	
	
	public WOComponent executeQuery() {
		_qualifier = null;
		// Without a selected query the results are hidden and assetDG keeps its previous contents.
		if (selectedQuery == null) {
			searchResultsVisible = false;
			return null;
		}
		// The results are put into the asset display group and the display state changes.
		assetDG.setObjectArray(resultsForQuery(selectedQuery));
		searchResultsVisible = true;
		moreThanOneMatchingAssetFound = null;
		resetRowColor();
		return null;
	}


	protected NSArray<Asset> resultsForQuery(StorableQuery selecedQuery) {
		// Filters the saved query's matches for the current tech using the condition descriptor,
		// in ec().
		return AssetSearch.findAssetsMatchingQualifierFilteredForTech(
				(Qualifier)selectedQuery, currentTech(), conditionDescriptor(), ec());
	}


	public WOComponent assetSearch() {
        NSArray<Asset> matchingAssets;
        matchingAssets = queryAssets();

        Number fetchLimit = aPreference().maxFetchResults();
        // With a limit of 100, 150 matches are cut to the first 100 and 100 matches are kept
        // whole, both setting fetchLimitReached, while 40 matches clear it; a null limit leaves
        // fetchLimitReached as it was.
        if (fetchLimit != null) {
            if (matchingAssets.count() > fetchLimit.intValue()) {
                matchingAssets = matchingAssets.subarrayWithRange(
                        new NSRange(0, fetchLimit.intValue()));
            }
            fetchLimitReached = matchingAssets.count() >= fetchLimit.intValue();
        }
        _logger.debug("Number of assets after applying fetch limit: "
                + (matchingAssets == null ? 0 : matchingAssets.count()));
        assetDG.setObjectArray(matchingAssets);
        assetDG.setNumberOfObjectsPerBatch(
                25);

		// If exactly one asset is found, select it and trigger the binding on the
		// assignAsset link.  Otherwise record whether more than one asset was found.
        if (assetDG.allObjects().count() == 1) {
            // anAsset is set before assignAsset() because that method pushes anAsset into the
            // parent's binding.
            anAsset = (Asset) assetDG.allObjects().objectAtIndex(0);
                assignAsset();
            	moreThanOneMatchingAssetFound = false;
		} else if (assetDG.allObjects().count() > 1) {
            moreThanOneMatchingAssetFound = true;
        } else {
			moreThanOneMatchingAssetFound = null;
		}
        resetRowColor();

        // The callback binding is evaluated only after assetDG holds the new results.
        if (hasBinding(_ASSET_SEARCH_COMPLETE_CALLBACK)) {
            valueForBinding(_ASSET_SEARCH_COMPLETE_CALLBACK);
        }

        searchResultsVisible = true;
        return null;
    }

    public NSArray<Asset> queryAssets() {
	    Qualifier qualifier = qualifier();
        ERXKeyValueQualifier additionalQualifier = null;
        if (showReservableAssetsOnly()) {
            // Adds reservable equal to 1 as an extra condition on top of the built qualifier.
            additionalQualifier = ERXQ.equals(
                    "reservable", new Integer(1));
        }
        return AssetSearch.findAssetsMatchingQualifierFilteredForTech(
                qualifier, currentTech(), conditionDescriptor(), ec(), additionalQualifier);
    }


    public WOComponent resetQualifierBuilder() {
		_conditionDescriptor = null;
		// Reverting the builder context and clearing the session entry for this page id make
		// qualifier() create a fresh qualifier on its next call.
		qualifierBuilderEc().revert();
        _qualifier = null;
		((Session) session()).setLastViewedAssetSearchQualifierForPage(
				null, pageIdForCachedQualifiers());
        selectedQuery = null;
        queryName = null;
		allTechs = null;
		searchResultsVisible = false;
        return null;
    }

    public WOActionResults assignAsset() {
        // The asset must be in the binding before assignAssetAction is evaluated; the action's
        // result is returned as this action's result.
        setValueForBinding(anAsset, _ASSET_TO_ASSIGN);
        return (WOActionResults) valueForBinding(_ASSIGN_ASSET_ACTION);
    }
}
