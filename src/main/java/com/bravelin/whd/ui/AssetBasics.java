/*
 * Edits the basic fields of one asset, inserting it when it is new and saving changes when it
 * already exists. The asset, its modification handler, the history dictionary and most flags come
 * from bindings that are read on demand. The asset, handler, permission and preference are cached
 * until the start of the next render, where clearCaches drops them. save and saveAndNew go through
 * _saveChanges, which hands new assets to insertAsset and existing ones to the modification
 * handler. After a successful save, a parent container bound in can receive the asset, and the
 * window is then hidden.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetPermission;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WarrantyType;
import com.bravelin.whd.util.AssetNumberGenerator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetBasics extends DetailComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(AssetBasics.class);
    public Model aModel;
    public Room aRoom;
    public AssetType aAssetType;
    public Location aLocation;
    public String callBack;
    /**
     * Selection for removeClient, while aClientToAdd is the one addClient passes on; both are
     * public so key-value coding can set them.
     */
    public Client aClient;
	public Client aClientToAdd;
    public String cancelCallBack;
    public boolean isChildAsset;
    public String relationString;
    public Asset aChildAsset;
    public Asset tempAsset;
    public WarrantyType aWarrantyType;
    public String message;

    public String hideDeletedAsset;

    public boolean childDefaultAction;

    public String duplicateAction;

    
	public String serviceContractString;

	
	public Department aDepartment;
	public AssetStatus aStatusType;

    public String currentAssetNumber;

    /**
     * Rebuilt by filterPopups from the asset's location, and empty when the asset has no location.
     */
    public NSArray filteredRoomArray;

    /**
     * Set by filterModels; ajaxModelValues walks it, so it must be filled (filterPopups during a
     * render does this) before suggestions are asked for.
     */
    public NSArray filteredModelArray;

    public boolean backupClientVisible;
    
    /**
     * Passed to the handler on each save and reset to null when the handler reports that it should
     * be cleared.
     */
    private String _aPurchaseOrderNumber;
    
    
    public String goDetails;
		public boolean searchResultsHandledExternally = false;
		public boolean editingFromNewItem = false;
		public boolean hideWindow;
    
    public EOEnterpriseObject parentObject;
    /**
     * Evaluated once when the component is built, so the admin checks below use the tech of the
     * session at that moment.
     */
    public Tech currentTech = ((Session)session()).currentTech();
    
    public BillingRate aBillingRate;
    
    /**
     * This is so we can attach generic attachments to the Asset!
     */
    public GenericAttachment aGenericAttachment;
    /**
     * Search text for ajaxModelValues; setFirstView fills it with the asset's full model name and
     * filterModels empties it when the model no longer fits the selected type.
     */
    public String modelString;
    
    /**
     * Binding names read and written through valueForBinding and setValueForBinding.
     */
    private static final String _HISTORY_DICT_KEY = "historyDict";
    private static final String _ASSET_KEY = "aAsset";
	private static final String _ASSET_MODIFICATION_HANDLER_KEY = "assetModificationHandler";
    private static final String _DUPLICATE_ACTION_KEY = "duplicateAction";
    private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
    private static final String _PARENT_OBJECT_KEY = "parentObject";
    private static final String _SELECTED_TAB_NAME_KEY = "selectedTabName";
    private static final String _DELETE_ACTION_KEY = "deleteAsset";
    private static final String _SELECTED_ASSET_TYPE_KEY = "selectedAssetType";
    private static final String _FIRST_VIEW_KEY = "firstView";
    private static final String _HIDE_WINDOW_KEY = "hideWindow";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _FORCE_ASSETS_TO_BE_RESERVABLE_KEY = "forceAssetsToBeReservable";
    
    /**
     * Returning false stops bindings being pulled and pushed automatically; values are fetched on
     * demand, which is why the lazy caches below need explicit clearing.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /**
     * True at construction and after each render. clearCaches resets values only once per render,
     * so objects cached while rendering stay in use for the next request's form values and action.
     */
    private boolean _cachesNeedClearing = true;

    /**
     * Also drops formSubmitActionMethodName, so a bulk action name chosen in one request does not
     * carry into the next render.
     */
    protected void clearCaches() {
    	if(_cachesNeedClearing) {
    		formSubmitActionMethodName = null;

    		_editableAssetDictionary = null;
    		_hiddenAssetDictionary = null;

    		_aAsset = null;
    		_assetModificationHandler = null;
    		_assetPermission = null;
    		_preference = null;
    		_cachesNeedClearing = false;
    		
    	}
    }
    
    /**
     * When set together with bulkActionSelectorInstance, invokeAction runs this method on the
     * selector instead of the normal action dispatch.
     */
    public String formSubmitActionMethodName;
    public BulkActionSelector bulkActionSelectorInstance;
    
    /**
	 * @see com.brimemex.appserver.WOComponent#invokeAction(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
	 */
	@Override
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		// Key-value coding on the method name calls that no-argument method of the selector, and
		// its result becomes the action result; super.invokeAction is skipped entirely, so no
		// other action in the form runs. An unknown name becomes a RuntimeException naming the
		// method.
		if(bulkActionSelectorInstance != null && !MDSUtils.isEmptyOrNullString(formSubmitActionMethodName)) {
			try {
				return (WOComponent) bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
			}
			catch (NSKeyValueCoding.UnknownKeyException e) {
				throw new RuntimeException("Attempt to call non-existent method: " + formSubmitActionMethodName + "() in BulkActionSelector.java.");
			}
		}
		else {
			return super.invokeAction(aRequest, aContext);
		}
	}

	/**
	 * @see com.brimemex.appserver.WOElement#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		// Clears first so the asset, handler and permissions are re-read from the bindings for
		// this page.
		clearCaches();
		
		// Rebuilds the room and model lists so they match the asset's current location, model and
		// selected type before they are drawn.
		filterPopups();
		
		// Forces bulkActionDG to consult its binding again or rebuild its own group for this
		// render.
		_bulkActionDG = null;
				
		// With the binding true, every render marks the asset reservable, overwriting any other
		// value.
		if(forceAssetsToBeReservable()) {
			aAsset().setReservable(1);
		}
		
		super.appendToResponse(aResponse, aContext);
		// Lets the next render's clearCaches reset the values fetched during this one.
		_cachesNeedClearing = true;
	}
	
	private WODisplayGroup _bulkActionDG = null;
	
	/**
	 * Prefers a display group given by the bulkActionDG binding; otherwise a local one holding the
	 * session's asset bulk actions with nothing selected.
	 */
	public WODisplayGroup bulkActionDG() {
		if(_bulkActionDG == null) {
			_bulkActionDG = (WODisplayGroup) valueForBinding(_BULK_ACTION_DG_KEY);
			if(_bulkActionDG == null) {
				_initBulkActionDG();
			}
		}
		return _bulkActionDG;
	}
	
	private void _initBulkActionDG() {
		_bulkActionDG = new WODisplayGroup();
		_bulkActionDG.setObjectArray(((Session)session()).assetBulkActions());
		_bulkActionDG.setSelectedObject(null);
	}

// *****************************************************************************
// accessor methods (and related) 

    public String aPurchaseOrderNumber() {
        return _aPurchaseOrderNumber;
    }
    
    public void setAPurchaseOrderNumber(String value) {
        _aPurchaseOrderNumber = value;
    }
    
    public AssetType selectedAssetType() {
        return (AssetType)valueForBinding(_SELECTED_ASSET_TYPE_KEY);
    }
    public void setSelectedAssetType(AssetType newSelectedAssetType) {
        setValueForBinding(newSelectedAssetType, _SELECTED_ASSET_TYPE_KEY);
    }
    
    /**
     * A null firstView binding counts as false, so focus goes to the number field only when the
     * binding is explicitly true and the asset is new.
     */
    public boolean shouldFocusOnAssetNumberField() {
        return Boolean.TRUE.equals(firstView()) && aAsset().isNewObject();
    }

    public Boolean firstView() {
    	Boolean firstView = (Boolean)valueForBinding(_FIRST_VIEW_KEY);
    	_logger.debug("AssetBasics.firstView() = " + firstView);
    	return firstView;
    }
    
    /**
     * Refreshes modelString from the asset's current model, or nulls it, before storing the flag.
     */
    public void setFirstView(Boolean newFirstView) {
    	if( aAsset() != null && aAsset().model() != null)
    	  modelString = aAsset().model().fullModelName();
    	else
    	  modelString = null;
    	setValueForBinding(newFirstView, _FIRST_VIEW_KEY);
    }
    

    @Override
    public NSArray locationArray() {
        // Non-admin techs limited to a location group see only their own locations, read from
        // their instance in this component's editing context; everyone else gets the full list.
        if(!currentUser.isAdmin() && currentUser.locationGroupLimitBoolean()) {
            Tech localTech = MDSUtils.localInstanceOfObject(ec(), currentUser);
            return localTech.locations();
        }
    	return MDSUtils.localInstancesOfObjects(ec(), super.locationArray());
    }
    
    @Override
    public NSArray assetTypeArray() {
    	// Localized into ec() so chosen entries belong to the same editing context as the asset
    	// they are assigned to; the other list overrides below do the same.
    	return MDSUtils.localInstancesOfObjects(ec(), super.assetTypeArray());
    }

    @Override
    public NSArray assetStatusArray() {
    	return MDSUtils.localInstancesOfObjects(ec(), super.assetStatusArray());
    }
    
    @Override
    public NSArray warrantyTypeArray() {
        return MDSUtils.localInstancesOfObjects(ec(), super.warrantyTypeArray());
    }

    
    @Override
    public NSArray departmentArray() {
    	return MDSUtils.localInstancesOfObjects(ec(), super.departmentArray());
    }

	@Override
    public NSArray billingRateArray() {
    	return MDSUtils.localInstancesOfObjects(ec(), super.billingRateArray());
    }
	
    NSMutableDictionary _boundObjectsCache = new NSMutableDictionary();

    private Preference _preference = null;
    
	/**
	 * Cached until clearCaches; the session preference is copied into ec().
	 */
	public Preference preference() {
		if(_preference == null) {
			_preference = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
		}	
		return _preference;
	}
    
    private AssetPermission _assetPermission = null;
    
    public AssetPermission assetPermission() {
        if(_assetPermission == null) {
            _assetPermission = preference().assetPermission();
        }
        return _assetPermission;
    }
    
    private NSDictionary _hiddenAssetDictionary = null;

    /**
     * Admins pass true, other techs pass whether the asset is new; the permission object turns
     * that flag into the per-attribute hidden map.
     */
    public NSDictionary hiddenAssetDictionary() {
        if(_hiddenAssetDictionary == null) {
            boolean hideNoAttributes;
            if(currentTech.isAdmin()) {
                hideNoAttributes = true;
            }
            else {
                // allow techs to edit stuff if brand new asset
                hideNoAttributes = aAsset().isNew();
            }
            _hiddenAssetDictionary = assetPermission().generateIsHiddenDictionary(hideNoAttributes);
        }
        return _hiddenAssetDictionary;
    }

    private NSDictionary _editableAssetDictionary = null;

    /**
     * Admins get all attributes editable; other techs only while the asset is new, otherwise the
     * permission object decides per attribute.
     */
    public NSDictionary editableAssetDictionary() {
        if(_editableAssetDictionary == null) {
            boolean allAttributesEditable = false;
            if(currentTech.isAdmin()) {
                allAttributesEditable = true;
            }
            else {
                // allow techs to edit stuff if brand new asset
                allAttributesEditable = aAsset().isNew();
            }
            _editableAssetDictionary = assetPermission().generateIsEditableDictionary(allAttributesEditable);
        }
        return _editableAssetDictionary;
    }
    
// *****************************************************************************
// constructors
    public AssetBasics(WOContext context) { super(context); }
   
// *****************************************************************************
// accessor methods (and related) 
    
    public NSMutableDictionary historyDict() {
        // Not cached: each call reads the binding again.
        return (NSMutableDictionary)valueForBinding(_HISTORY_DICT_KEY);
    }
    
    public boolean hideToggle() {
        // hide toggle button unless user may edit assets
        return !currentUser.assetEditBoolean();
    }
    
    private Asset _aAsset = null;
    
    /**
     * Read from the binding once and reused until clearCaches runs at the next render.
     */
    public Asset aAsset() {
        if(_aAsset == null) {
            _aAsset = (Asset)valueForBinding(_ASSET_KEY);
        }
        return _aAsset;
    }
    
    private AssetModificationHandler _assetModificationHandler = null;
    
    public AssetModificationHandler assetModificationHandler() {
        if(_assetModificationHandler == null) {
            _assetModificationHandler = (AssetModificationHandler)valueForBinding(_ASSET_MODIFICATION_HANDLER_KEY);
        }
        return _assetModificationHandler;
    }
    
// *****************************************************************************
// miscellaneous methods
    
    /**
     * Based on the asset type selected.
     */
    public void filterModels() {
        // Models of the selected type when one is chosen, else every model, both localized into
        // ec(); if the asset's model belongs to another type, only the search text is cleared and
        // the asset keeps its model.
        if(selectedAssetType() != null) {
        	filteredModelArray = MDSUtils.localInstancesOfObjects(ec(), selectedAssetType().sortedModels());
        }
        else {
        	filteredModelArray = MDSUtils.localInstancesOfObjects(ec(), modelArray());
        }
        // clear model field if not compatible
        if(aAsset().model() != null && !MDSUtils.eoEqualsEo(selectedAssetType(), aAsset().model().assettype())) {
        	modelString = null;
        }
    }
    
    public WOComponent toggleRelation() {
        assetModificationHandler().toggleRelation();
        return null;
    }
    
	public WOComponent filterPopups() {
		if(aAsset().location() != null) {
			filteredRoomArray = aAsset().location().sortedRooms();
		}
		else {
			filteredRoomArray = new NSArray();
		}

		// With no type chosen yet, the asset's model supplies one, so filterModels narrows the
		// list to that type instead of showing all models.
		if(aAsset().model() != null && selectedAssetType() == null) {
			setValueForBinding(aAsset().model().assettype(), _SELECTED_ASSET_TYPE_KEY);
		}
		filterModels();
		return null;
	}

    public WarrantyType aWarrantyType() {
        return aWarrantyType;
    }
    
    public void setAWarrantyType(WarrantyType newAWarrantyType) {
        aWarrantyType = newAWarrantyType;
    }
    
    public WOComponent assetIsParent() {
        dialogMessageObject().displayErrorMessage("This asset cannot be made a child -- it is already a parent asset with children.");
        return null;
    }
    
    public WOComponent noChildAsset() {
        dialogMessageObject().displayErrorMessage("There is no asset with Child Asset number you provided.");
        return null;
    }
    
    public WOComponent noParentAsset() {
        dialogMessageObject().displayErrorMessage("There is no asset with Parent Asset number you provided.");
        return null;
    }
    
    public boolean childDefaultAction() {
        return childDefaultAction;
    }
    
    public void setChildDefaultAction(boolean newChildDefaultAction) {
        childDefaultAction = newChildDefaultAction;
    }

	/**
    This method inserts the new Asset when the Save button is clicked from Create Asset.
	 */
    public WOComponent insertAsset() {
        // Order: required values, warranty fallback, asset and serial number uniqueness, first
        // save with a history entry, then the detail save; each failure before the first save
        // shows an error and stops with nothing stored.
        Asset aAsset = aAsset();
        try {
            assetModificationHandler().checkForRequiredValues(assetPermission(), aPurchaseOrderNumber(), ((Session)session()).translationDict());
        }
        catch (AssetModificationHandler.AssetBasicsException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            return null;
        }
        catch (AssetModificationHandler.AssetDetailException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            return null;
        }
        
		// Handle missing warranty type:
        if (aAsset.warrantyType() == null && aAsset.purchaseDate() != null) {
			if ((aAsset.model().warrantyType() == null)) {
				dialogMessageObject().displayErrorMessage("This model does not have a default warranty set.  Please choose a warranty type from the popup menu.");
				setValueForBinding("Asset Details", _SELECTED_TAB_NAME_KEY);
				return null;
			}
			// fall back to the model's default warranty type
			aAsset.setWarrantyType(aAsset.model().warrantyType());
		}    	
		
        // asset number must be unique within the subscriber
        NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
        // Uniqueness is checked within the session's subscriber: the Assets fetch specification on
        // Asset is bound to subscriberId and assetNumber, and any match rejects the number.
        bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
        bindings.setObjectForKey(aAsset.assetNumber(), "assetNumber");
        
        NSArray<Asset> conflictingAssets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings);
        if(conflictingAssets.count() > 0) {
            dialogMessageObject().displayErrorMessage("This Asset Number is already in use.");
            return null;
        }
        else {
            setShowMessage(false);
            // Tells the number generator that this number is now used, so later suggestions can
            // move past it.
            new AssetNumberGenerator(ec(), ((Session)session()).aPreference()).updateWithSuccessfullySavedNewAssetNumber(aAsset.assetNumber());
        }
        // check for uniqueness of serial number if set
        if(aAsset.serialNumber() != null) {
            bindings = new NSMutableDictionary<String, Object>();
            bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
            bindings.setObjectForKey(aAsset.serialNumber(), "serialNumber");
            conflictingAssets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings);
            if(conflictingAssets.count() > 0) {
                dialogMessageObject().displayErrorMessage("This Serial Number is already in use.");
                return null;
            }
            else {
                setShowMessage(false);
            }
        }
		
        // create initial history entry, and save Asset no matter what
        assetModificationHandler().createHistoryEntry("Created asset entry");
        try {
        	ec().saveChanges();
        }
        catch (Exception ex) {
        	_logger.error("Error in intitial asset insert "+ex);
            dialogMessageObject().displayErrorMessage("Error inserting asset: " + ex);
            return null;
        }
		
        // Once stored, the asset is remembered and put first in the detail list.
        currentAssetNumber = aAsset.assetNumber();
        detailItemDG().insertObjectAtIndex(aAsset, 0);

        assetModificationHandler().updateHistoryDict(historyDict());
        
        try {
        	// A detail failure here is only a warning, because the asset itself is already saved.
        	boolean clearAPurchaseOrderNumber = assetModificationHandler().checkDetailsAndSaveChanges(aPurchaseOrderNumber());
        	dialogMessageObject().displayInfoMessage("The Asset was saved successfully.");
        	if(clearAPurchaseOrderNumber) {
        		setAPurchaseOrderNumber(null);
        	}
    	}
    	catch (AssetModificationHandler.AssetDetailException e) {
        	dialogMessageObject().displayWarningMessage(e.getMessage());
    	}

        // Only an explicit TRUE binding counts; the parent container gets the asset as an instance
        // in its own editing context, a JobTicket is flagged as taking a new entity, and the
        // window is hidden.
        if(Boolean.TRUE.equals(searchResultsHandledExternally())) {
        	com.bravelin.whd.AssetContainer parentObject = parentObject();
        	if (parentObject != null) {
            	parentObject.addToAssets(MDSUtils.localInstanceOfObject(parentObject.editingContext(), aAsset));
            	if(parentObject instanceof JobTicket) {
            		((JobTicket)parentObject).setAssigningNewEntity(Boolean.TRUE);
            	}
        	}
        	setValueForBinding(Boolean.TRUE, _HIDE_WINDOW_KEY);
        }

        return null;
    }
	
	public com.bravelin.whd.AssetContainer parentObject() {
		return (com.bravelin.whd.AssetContainer)valueForBinding(_PARENT_OBJECT_KEY);
	}
	
	@Override
	public WOComponent save() {
		// Plain saves skip the purchase order check that _saveChanges can run.
		return _saveChanges(false);
	}
	
	public WOComponent saveAndNew() {
		// The follow-up runs only when save left no error message: deselecting the item and
		// setting firstView to true leads the next render into entering a fresh asset.
		save();
		if(!dialogMessageObject().isShowingErrorMessage()) {
			detailItemDG().setSelectedObject(null);
	        dialogMessageObject().appendInfoMessage("<br>Editing new Asset.");
			setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		}
		return null;
	}
	
	/**
    * Saves the editable changes to an existing asset; new assets are inserted instead.
    *
    */
	protected WOComponent _saveChanges(boolean withPOCheck) {
		
		// New assets go through insertAsset, which shows its own messages; withPOCheck plays no
		// part for them.
		if(aAsset().isNew()) {
			_logger.info("isNew");
			insertAsset();
			return null;
		}
		System.out.println("model at save is: " + aAsset().model());
		try {
			// The handler validates with the permission and translations, records history, and
			// reports whether the purchase order field should be emptied.
			boolean clearAPurchaseOrderNumber = assetModificationHandler().saveChanges(assetPermission(), aPurchaseOrderNumber(), historyDict(), ((Session)session()).translationDict(), withPOCheck);
			if(clearAPurchaseOrderNumber) {
				setAPurchaseOrderNumber(null);
			}
		}
		catch (AssetModificationHandler.AssetBasicsException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			// Basics errors switch to the tab whose label is the translated lbl.assetBasics, while
			// detail errors switch to Asset Details.
			String assetBasicsLbl = ((Session)session()).translationDict().objectForKey("lbl.assetBasics");
			setValueForBinding(assetBasicsLbl, _SELECTED_TAB_NAME_KEY);
			return null;
		}
		catch (AssetModificationHandler.AssetDetailException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			setValueForBinding("Asset Details", _SELECTED_TAB_NAME_KEY);
			return null;
		}
		
		// As in insertAsset, the parent container receives a local instance of the asset and the
		// window is hidden; without an external handler a success message is shown instead.
		if(Boolean.TRUE.equals(searchResultsHandledExternally())) {
			com.bravelin.whd.AssetContainer parentObject = parentObject();
			parentObject.addToAssets(MDSUtils.localInstanceOfObject(parentObject.editingContext(), aAsset()));
			setValueForBinding(Boolean.TRUE, _HIDE_WINDOW_KEY);
			if(parentObject instanceof JobTicket) {
				((JobTicket)parentObject).setAssigningNewEntity(Boolean.TRUE);
			}
		}
		else {
			dialogMessageObject().displayInfoMessage("The Asset was saved successfully.");		
		}
		
		return null;
	}

	public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}
	
	/**
	 * Read each time from the binding; appendToResponse uses it to force the reservable flag.
	 */
	public boolean forceAssetsToBeReservable() {
		return booleanValueForBinding(_FORCE_ASSETS_TO_BE_RESERVABLE_KEY);
	}
    
    public WOComponent duplicateAsset() {
        // Performs the parent's action whose name is given by the duplicateAction binding.
        performParentAction((String)valueForBinding(_DUPLICATE_ACTION_KEY));
        return null;
    }
    
    public String serviceContractString() {
        return serviceContractString;
    }
    
    public void setServiceContractString(String newServiceContractString) {
        serviceContractString = newServiceContractString;
    }

    /**
     * The asset number is editable only when its permission is EDIT or REQUIRED.
     */
    public boolean assetNumberEditable() {
    	Number editAssetNumberPermission = assetPermission().assetNumber();
    	return Permission.EDIT.equals(editAssetNumberPermission) || Permission.REQUIRED.equals(editAssetNumberPermission);
    }

    public WOComponent addClient() {
    	assetModificationHandler().addClient(aClientToAdd);
        return null;
	  	  }
    public WOComponent removeClient() {
    	assetModificationHandler().removeClient(aClient);
        return null;
	  	  }
    

    public WOComponent showAssetAlertEmailPreview() {
    	AssetEmailPreview preview = new AssetEmailPreview(context());
    	preview.setAsset(aAsset());
    	return preview;
   	}

	@Override
	public boolean editMode() {
		// The parent must be this package's AssetContainer component, otherwise the cast throws a
		// ClassCastException.
		return ((AssetContainer)parent()).editMode();
	}


	/**
	 * Returns at most ten models in list order whose full name contains modelString, ignoring
	 * case; a null modelString matches all, so the first ten come back. For example, "lat" matches
	 * "Dell Latitude 5400".
	 */
	public NSArray ajaxModelValues() {
		NSMutableArray result = new NSMutableArray();
		Enumeration enumeration = filteredModelArray.objectEnumerator();
				
		while(enumeration.hasMoreElements() && result.count() < 10) {
			Model model = (Model)enumeration.nextElement();

			if(modelString == null 
			|| model.fullModelName().toLowerCase().indexOf(modelString.toLowerCase()) >= 0) {
				result.addObject(model);
			}

		}
	
		return result;
	  }

}
