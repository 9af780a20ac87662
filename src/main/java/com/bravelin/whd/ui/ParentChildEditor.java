/*
 * Shows and edits the parent/child links of either a single asset or a bulk action, both read from
 * bindings, and lets the user search for assets to link. Whether the bound object is flagged as a
 * parent decides everything else. If it is, relatedAssets lists its children and searches offer
 * childless assets. Otherwise it lists parents and searches offer parentless assets.
 * removeRelatedAsset and linkRelatedAsset branch on the same flag. The bound asset and
 * modification handler are cached for one render and dropped at the start of appendToResponse.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetBulkAction;
import com.bravelin.whd.AssetHistory;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import org.apache.log4j.Logger;

public class ParentChildEditor extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(ParentChildEditor.class);

	 public boolean isChildAsset;
	 /**
	  * The related asset that the delete, remove and view actions work on.
	  */
	 public Asset aAsset;
	 public boolean editMode;
	 public boolean showEditor;
	 public String aAssetNumber;
	 public Asset tempAsset;
	 public NSMutableDictionary bindings = new NSMutableDictionary();
	 public String currentAssetNumber;
	 public boolean editable;
	 /**
	  * Replaced on every render by the page's message box, so errors raised in linkRelatedAsset
	  * show up there.
	  */
	 public DialogMessage localDialogMessageObject = new DialogMessage(this);

	// Search vars
	 public String assetNumber;
	 public String serialNumber;
	 public String room;
	 public Location selectedLocation;
	 public Model selectedModel;
	 public AssetType selectedAssetType;
	 public EOFetchSpecification assetFetchSpec;
	 public AssetType aAssetType;
	 /**
	  * Holds the filtered search results, shown five per batch after a search and emptied by
	  * resetSearchForm.
	  */
	 public WODisplayGroup assetResultsDG = new WODisplayGroup();
	 public Location aLocation;
	 public Model aModel;
	 public Asset aResultsAsset;
	 /**
	  * Reused across searches: assetSearch clears it before refilling it and handing it to
	  * assetResultsDG.
	  */
	 public NSMutableArray filteredResults = new NSMutableArray();
     
	 public RowColorGenerator resultsListRowColorGenerator = new RowColorGenerator();

	 /**
	  * Binding names read through valueForBinding; firstView is also written back so the parent
	  * can see it was consumed.
	  */
	 private static final String _COMPONENT_ASSET_KEY = "componentAsset";
	 private static final String _COMPONENT_BULK_ACTION_KEY = "componentBulkAction";
	 private static final String _ASSET_MODIFICATION_HANDLER_KEY = "assetModificationHandler";
	 private static final String _FIRST_VIEW_KEY = "firstView";
	 private static final String _EDITABLE_KEY = "editable";

	/**
	 * Constructor
	 */
	public ParentChildEditor(WOContext aContext) {
		super(aContext);
	}

	/**
	 * With automatic synchronization off, bound values are read on demand through accessors such
	 * as editable() and firstView() rather than copied into fields.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Scrap any cached values of these key/value pairs from prior requests
		_componentAsset = null;
		// Clearing both caches first makes componentAsset() and assetModificationHandler() read
		// their bindings afresh for this render.
		_assetModificationHandler = null;

		// On the first view, hide the search panel and clear the search form
		if (firstView()) {
			showEditor = false;
			resetSearchForm();
			// Writing false back means the reset happens only once, until viewRelatedAsset sets
			// the flag to true again.
			this.setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
		}
		// Only the page's first message box is drawn, so the editor's messages go to the page's one.
		localDialogMessageObject = dialogMessageObject();

		super.appendToResponse(aResponse, aContext);
	}
	
	public Boolean firstView() {
		// The binding must hold a non-null Boolean, since appendToResponse unboxes the result in
		// an if test.
		return (Boolean) valueForBinding(_FIRST_VIEW_KEY);
	}

	public WODisplayGroup detailItemDG()
	{
		return (WODisplayGroup)valueForBinding("detailItemDG");
	}

	/* Overridden to ensure we remain in editMode, even when asset detail is in view-only mode */
	public boolean editMode() {
		// A missing or null binding counts as true, so only an explicit Boolean.FALSE turns edit
		// mode off.
		return Boolean.FALSE.equals(valueForBinding("editMode")) ? false: true;
	}

	public WOComponent newParentAsset() {
		// Opens the search panel; returning null redisplays the current page, as every action here
		// does.
		showEditor = true;
		setAAssetNumber(null);
		return null;
	}
	
	public Boolean editable() {
	    return (Boolean) valueForBinding(_EDITABLE_KEY);
	}

	private Asset _componentAsset = null;
	/**
	 * Caches the bound asset until appendToResponse clears it, so the many calls during one render
	 * read the binding once.
	 */
	public Asset componentAsset() {
		if (_componentAsset == null) {
			_componentAsset = (Asset)valueForBinding(_COMPONENT_ASSET_KEY);
		}
		return _componentAsset;
	}

	/** Requires valueForBinding("componentBulkAction") */
	public AssetBulkAction componentBulkAction()
	{
		return (AssetBulkAction)valueForBinding(_COMPONENT_BULK_ACTION_KEY);
	}

	private AssetModificationHandler _assetModificationHandler = null;
	private AssetModificationHandler assetModificationHandler() {
		if (_assetModificationHandler == null) {
			_assetModificationHandler = (AssetModificationHandler)valueForBinding(_ASSET_MODIFICATION_HANDLER_KEY);
		}
		return _assetModificationHandler;
	}

	/**
	 * The single asset wins over the bulk action when both are bound. For example, an asset whose
	 * flag is true yields sortedChildren(), and with neither bound the result is an empty array.
	 */
	public NSArray relatedAssets()
	{
		if (componentAsset() != null) {
			if(componentAsset().isParentBoolean()) {
				return componentAsset().sortedChildren();
			} else {
				return componentAsset().sortedParents();
			}
		} else if (componentBulkAction() != null) {
			if(componentBulkAction().isParentBoolean()) {
				return componentBulkAction().sortedChildren();
			} else {
				return componentBulkAction().sortedParents();
			}
		}
		return NSArray.EmptyArray;
	}

	public WOComponent saveParentAsset() {
		return null;
	}

	/**
	 * Unlinks aAsset as a parent of the bound object on both sides and logs two history entries on
	 * the bound asset. Once no parents are left, it sets isParent to 1. Exceptions are logged and
	 * swallowed so the bulk action branch still runs; if both objects are bound, both are changed.
	 */
	public WOComponent deleteParentAsset() {
		if (componentAsset() != null) {
			try {
				_logger.debug("deleting parent asset... ec = " + ec());
				componentAsset().removeObjectFromBothSidesOfRelationshipWithKey(aAsset, "parents");
				createHistoryEntry("Parent removed: " + aAsset.assetNumber());
				createHistoryEntry("Child removed: " + componentAsset().assetNumber());
				if (componentAsset().parents() == null || componentAsset().parents().count() == 0)
					componentAsset().setIsParent(new Integer(1));
			} catch (Exception ex) {
				_logger.error("Problem removing parent from the asset: " + ex);
			}
		}

		if (componentBulkAction() != null) {
			try {
				componentBulkAction().removeObjectFromBothSidesOfRelationshipWithKey(aAsset, "parents");
				if (componentBulkAction().parents() == null || componentBulkAction().parents().count() == 0)
					componentBulkAction().setIsParent(new Integer(1));
			} catch (Exception ex) {
				_logger.error("Problem removing parent from the bulkAction: " + ex);
			}
		}
		return null;
	}

	public WOComponent saveChildAsset() {
		return null;
	}

	/**
	 * When the last parent of the removed child is gone, the flag reset applies to aAsset, the
	 * former child, not to the bound asset.
	 */
	public WOComponent deleteChildAsset() {
		if (componentAsset() != null) {
			try {
				componentAsset().removeObjectFromBothSidesOfRelationshipWithKey(aAsset, "children");
				createHistoryEntry("Child removed: " + aAsset.assetNumber());
				createHistoryEntry("Parent removed: " + componentAsset().assetNumber());
				if (aAsset.parents() == null || aAsset.parents().count() == 0)
					aAsset.setIsParent(new Integer(1));
			} catch (Exception ex) {
				_logger.error("Problem removing child from the asset: " + ex);
			}
		}

		if (componentBulkAction() != null) {
			try {
				// The bulk action side records no history and changes no isParent flag.
				componentBulkAction().removeObjectFromBothSidesOfRelationshipWithKey(aAsset, "children");
			} catch (Exception ex) {
				_logger.error("Problem removing child from the bulkAction: " + ex);
			}
		}
		return null;
	}


	public WOComponent newRelatedAsset()
	{
		showEditor = true;
		setAAssetNumber(null);
		return null;
	}

	public String aAssetNumber() { return aAssetNumber; }
	public void setAAssetNumber(String newAAssetNumber) {
		aAssetNumber = newAAssetNumber;
	}

	public Asset tempAsset() { return tempAsset; }
	public void setTempAsset(Asset newTempAsset) {
		tempAsset = newTempAsset;
	}


	public WOComponent viewRelatedAsset() {
		// Setting firstView makes the next render hide the search panel and clear the form.
		// Selecting aAsset in the detail display group switches the detail view to that asset.
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		detailItemDG().setSelectedObject(aAsset);
		return null;
	}

	public WOComponent removeRelatedAsset() {
		// Both tests are evaluated separately. With an asset flagged as a parent and a bulk action
		// not flagged, both bound, both deletes run.
		if ((componentAsset() != null && componentAsset().isParentBoolean() == true) || (componentBulkAction() != null && componentBulkAction().isParentBoolean()))
			deleteChildAsset();
		if ((componentAsset() != null && componentAsset().isParentBoolean() == false) || (componentBulkAction() != null && componentBulkAction().isParentBoolean() == false))
			deleteParentAsset();
		return null;
	}

	/**
	 * Needs componentAsset() to be non-null; both callers call it only inside their componentAsset
	 * branches. The entry is inserted into the editing context but not saved here.
	 */
	public void createHistoryEntry(String entryText) {
		System.out.println("creating history entry");
		AssetHistory aAssetHistory = new AssetHistory();
		ec().insertObject(aAssetHistory);

        aAssetHistory.setHistoryEntry(entryText);
    
        aAssetHistory.setEntryDate(new NSTimestamp());
        // The session's tech is brought into this editing context by localInstanceOfObject,
        // because EOF relationships must join objects of the same context.
        aAssetHistory.setTech(EOUtilities.localInstanceOfObject(ec(), ((Session)(session())).currentTech()));
        componentAsset().addObjectToBothSidesOfRelationshipWithKey(aAssetHistory, "historyEntries");
	}


	public WOComponent toggleSearchPanel() {
		showEditor = !showEditor;
		// Restarting both stripings makes the first row of each list unshaded after the panel
		// toggles.
		rowColorGenerator.setStartRowShaded(false);
        resultsListRowColorGenerator.setStartRowShaded(false);
		return null;
	}

	public WOComponent assetSearch() {
		// Batching is turned off while results are rebuilt and set back to five rows per batch at
		// the end.
		assetResultsDG.setNumberOfObjectsPerBatch(0);
		filteredResults.removeAllObjects();
		qualifierArray = new NSMutableArray();
		addEqualsQualifierToArray("subscriberId", ((Session)session()).subscriber().id());

		// Treats a null deleted column the same as 0, so rows never marked are included.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);

        // Text fields match as substrings, and dropdown choices match exactly. Empty criteria add
        // no qualifier.
        if(assetNumber != null) qualifierArray.addObject(ERXQ.contains("assetNumber", assetNumber));
        if(serialNumber != null) qualifierArray.addObject(ERXQ.contains("serialNumber", serialNumber));
	    if(selectedAssetType != null) qualifierArray.addObject(ERXQ.equals("model.assettype", selectedAssetType));
        if(selectedModel != null) qualifierArray.addObject(ERXQ.equals("model", selectedModel));
        // Without an explicit location, a tech whose location groups are limited sees only assets
        // in their own locations, joined by OR.
        if(selectedLocation != null) {
            qualifierArray.addObject(ERXQ.equals("location", selectedLocation));
        } else if (selectedLocation == null && currentTech.locationGroupLimitBoolean()) {
            // Add a limit to the available locations for techs with lg-limits
            qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray, currentTech.locations(), "location");
        }
        if(room != null) qualifierArray.addObject(ERXQ.contains("room.roomName", room));

        // Only unrelated assets should be shown in the search results for parent/child relationships.
       if ((componentAsset() != null && componentAsset().isParentBoolean() == false) || (componentBulkAction() != null && componentBulkAction().isParentBoolean() == false))
			qualifierArray.addObject(ERXQ.notEquals("isParent", new Integer(0)));

        ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);

		assetFetchSpec = new ERXFetchSpecification("Asset", fetchQualifier, null, false, false, null);
		// Refreshing makes objects already in the editing context take the fetched values, which
		// the in-memory filtering below then reads.
		assetFetchSpec.setRefreshesRefetchedObjects(true);

		EOSortOrdering assetOrder = EOSortOrdering.sortOrderingWithKey("assetNumber", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(assetOrder);
		assetFetchSpec.setSortOrderings(orderings);
		
		NSArray<Asset> results = ec().objectsWithFetchSpecification(assetFetchSpec);
		 
		// Filtering in memory: when adding children, only assets with no children remain; when
		// adding parents, only assets with no parents remain.
		if(componentAsset() != null) {
			if(componentAsset().isParentBoolean()) {
				for (Asset asset : results) {
					if (asset.children() == null || asset.children().count() == 0)
						filteredResults.addObject(asset);
				}
				
			} else {
				for (Asset asset : results) {
					if (asset.parents() == null || asset.parents().count() == 0)
						filteredResults.addObject(asset);
				}
			}

		}
		if(componentBulkAction() != null) {
			if(componentBulkAction().isParentBoolean()) {
				for (Asset asset : results) {
					if (asset.children() == null || asset.children().count() == 0)
						filteredResults.addObject(asset);
				}
				
			} else {
				
				for (Asset asset : results) {
					if (asset.parents() == null || asset.parents().count() == 0)
						filteredResults.addObject(asset);
				}
			}
		}
		assetResultsDG.setObjectArray(filteredResults);
		assetResultsDG.setNumberOfObjectsPerBatch(5);
        resultsListRowColorGenerator.setStartRowShaded(false);

        return null;
	}

	/**
	 * Clears the criteria and the displayed results, but leaves showEditor and filteredResults
	 * unchanged.
	 */
	public WOComponent resetSearchForm() {
		room = null;
		serialNumber = null;
		assetNumber = null;
		selectedAssetType = null;
		selectedModel = null;
		selectedLocation = null;
		assetResultsDG.setObjectArray(NSArray.EmptyArray);
		return null;
	}
    
    /**
     * For a single asset, the modification handler decides whether the link is allowed, and its
     * exception message is shown as an error. For a bulk action, the checks happen here: a
     * duplicate is ignored silently, and an invalid candidate gets an error message. Failures
     * while linking are only logged.
     */
    public WOComponent linkRelatedAsset() {
    	if (componentAsset() != null) {
    		if(componentAsset().isParentBoolean()) {
          		 try {
                  assetModificationHandler().attachChildAsset(aResultsAsset);
      		 	  } catch (AssetModificationHandler.AssetModificationException e) {
      		 			localDialogMessageObject.displayErrorMessage(e.getMessage());
      		 			return null;
      		 		}
          	   } else {
          		   try {
               assetModificationHandler().attachParentAsset(aResultsAsset);
   		 	} catch (AssetModificationHandler.AssetModificationException e) {
   		 			localDialogMessageObject.displayErrorMessage(e.getMessage());
   		 			return null;
   		 		}
          	   }  
		
	}
    	
    	if (componentBulkAction() != null) {
            if(componentBulkAction().isParentBoolean()) {
               // A candidate child that already has children is rejected, which keeps the
               // hierarchy one level deep for bulk actions.
               if(componentBulkAction().children().containsObject(aResultsAsset)) return null;
               if(aResultsAsset.children().count() != 0) {
                  localDialogMessageObject.displayErrorMessage("This asset cannot be made a child -- it is already a parent asset with children.");
                  return null;
               }
               try {
                  componentBulkAction().addObjectToBothSidesOfRelationshipWithKey(aResultsAsset, "children");
               } catch (Exception ex) {
                  _logger.error("Trouble inserting new child asset " + ex);
               }
            } else {
               if(componentBulkAction().parents().containsObject(aResultsAsset)) return null;
               // A null isParent fails this equality test too, so such an asset cannot be added as
               // a parent.
               if(!(new Integer(1)).equals(aResultsAsset.isParent())) {
                  localDialogMessageObject.displayErrorMessage("This asset cannot be added as a parent -- it already a child asset.");
                  return null;
               }
               try {
                  componentBulkAction().addObjectToBothSidesOfRelationshipWithKey(aResultsAsset, "parents");
               } catch (Exception ex) {
                  _logger.error("Trouble inserting new parent asset " + ex);
               }
            }
        }
    	rowColorGenerator.setStartRowShaded(false);
		return null;
	}

	public boolean isParent() {
		// The asset is checked before the bulk action, and the result is false when neither is
		// bound.
		if(componentAsset() != null) return componentAsset().isParentBoolean();
        if(componentBulkAction() != null) return componentBulkAction().isParentBoolean();
        return false;
	}

}
