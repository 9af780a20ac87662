package com.bravelin.whd.ui;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.POItem;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.AssetNumberGenerator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**<br/>
 * <p>Wrapper component to contain all of the Asset components.<br/>
 * Use this to coordinate the display of the correct AssetDetail components
 * and swap between them.</p>
 */
public class AssetContainer extends DetailComponent {

	/** protected static Logger */
	protected static Logger _logger = LoggerUtils.getLogger(AssetContainer.class);

    /** public instance variable(s) */
    public boolean defaultAction;  // Form's default button functionality
    public com.bravelin.whd.Asset aAsset;
	public boolean childDefaultAction;
	public boolean showErrorMessage;
	public PurchaseOrder tempPO;
	public String aPurchaseOrderNumber;
	public String subMessage;
	public WODisplayGroup poItemDG;
	public POItem aPOItem;
	public String hideDeletedAsset;
	public boolean searchDetail;
	public String currentAssetNumber;
	public AssetType selectedAssetType;
	public String displayTicket;
	public NSMutableDictionary historyDict;

	public boolean hideWindow = false;
	
	// Flag to indicate if the object is being edited via the NewItem template
	public boolean editingFromNewItem = false;

	public boolean searchResultsHandledExternally = false;
	
	// First-view flags for the individual detail panels
	public boolean assetDetailFirstView;
	public boolean assetTicketsFirstView;
	public boolean assetHistoryFirstView;
	
	// Control whether assets can be reserved or not
	public boolean forceAssetsToBeReservable = false;
	
	// Key for binding
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
	private static final String _PARENT_OBJECT_KEY = "parentObject";
	private static final String _FORCE_ASSETS_TO_BE_RESERVABLE_KEY = "forceAssetsToBeReservable";

	/** private instance variable(s) */
    /** Editing context created lazily on first use */
    private EOEditingContext _ec = null;
    @Override
    public EOEditingContext ec(){
		// One editing context per component, created on first use. Edits, reverts, deletes and
		// duplicates all share it until saved or reverted.
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("assetEditorEc");
		}
    	return _ec;
    }
    
    // Optional object value to add relationship to
    public EOEnterpriseObject parentObject = null;
    
    /**
     * Field initializers run after super(context), so session() is reachable here. The tech is
     * read once per component instance.
     */
    public Tech currentTech = ((Session)session()).currentTech();

    /** public constructor */
    public AssetContainer(WOContext context) {
        super(context);
        
        bindings.setObjectForKey(((Session) session()).subscriber().id(),"subscriberId");
    }

    /**
     * Bindings are not pushed into fields, so every bound value is read and written through
     * valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    @Override
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults results = super.invokeAction(aRequest, aContext);
		// Pushes editMode back to the parent after an action, so a change made during the action
		// reaches the binding. This is skipped when the binding cannot be set.
		if (canSetValueForBinding("editMode")) setValueForBinding(new Boolean(editMode), "editMode");
		return results;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A new, unsaved asset always renders in edit mode, whatever the editMode binding holds.
		if (aAsset().isNew()) {
		// If we have a new Asset (not saved yet), bypass bindings & force edit.
			editMode = true;
		}
		else {
		// Get editMode or create Boolean and set to false
			Boolean editModeBinding = (Boolean) valueForBinding("editMode");
			// An unbound or null editMode binding counts as false.
			editMode = (editModeBinding == null) ? Boolean.FALSE : editModeBinding.booleanValue();
		}
		
		editMode = aAsset().isNew() || currentTech.assetEditBoolean();

		// firstView() is unboxed here, so the firstView binding must hold a non-null Boolean.
		if (aAsset() != null && firstView()) {
			_logger.debug("AssetContainer.appendToResponse: Refreshing Asset info for first view...");
			refreshAssetInfo();
		}

		super.appendToResponse(aResponse, aContext);
		// Cleared only after rendering, so the refresh above runs once per selection. nextItem and
		// previousItem set it back to TRUE.
		setFirstView(Boolean.FALSE);
    }

	// Return/set whether this is the first view
	public Boolean firstView() {return (Boolean) valueForBinding(_FIRST_VIEW_KEY);}
	public void setFirstView(Boolean newFirstView) {setValueForBinding(newFirstView, _FIRST_VIEW_KEY);}
	// Return searchResultsHandledExternally
	public Boolean searchResultsHandledExternally() {return (Boolean) valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);}
	
	// Return an object containing a relationship to add to
	public EOEnterpriseObject parentObject() {return (EOEnterpriseObject) valueForBinding(_PARENT_OBJECT_KEY);}
	
	// Return whether the asset can be reserved or not
	public boolean forceAssetsToBeReservable() {return booleanValueForBinding(_FORCE_ASSETS_TO_BE_RESERVABLE_KEY);}

	private Asset _aAssetLocalInstance = null;
	private Object _prevSelectedObject = null;
	
	/*
	 * Returns a local instance of the selected asset, cached until the selection changes.
	 * Creates a new asset when nothing is selected.
	 */
	public Asset aAsset(){
		_logger.debug("In AssetContainer.aAsset()...");
		// _prevSelectedObject only ever holds an Asset or null, so this cast does not fail.
		_logger.debug("  _prevSelectedObject = " + (_prevSelectedObject == null ? "null" : "" + ((Asset)_prevSelectedObject).assetNumber()));
		Object selectedObject = detailItemDG().selectedObject();
		
		if (selectedObject == null) {
		// Use null selectedObject to force new Asset, even though _aAssetLocalInstance is not null
			_logger.debug("AssetContainer.aAsset(): selectedObject == null; creating new asset.");
			// _createNewAsset selects the new asset in detailItemDG. Later calls then see it as
			// the current selection and do not create another one.
			_aAssetLocalInstance = _createNewAsset();
			
			_prevSelectedObject = _aAssetLocalInstance;
			// A new asset always opens on the basics tab, looked up by its translated label.
			selectedTabName = ((Session)session()).translationDict().objectForKey("lbl.assetBasics");
		}
		else if (selectedObject != _prevSelectedObject) {
			if (selectedObject instanceof Asset){
				_logger.debug("AssetContainer.aAsset(): selectedObject was changed to different asset.");
				// The selection is copied into this component's editing context, so edits stay
				// there until saved or reverted.
				_aAssetLocalInstance = EOUtilities.localInstanceOfObject(ec(), (Asset) selectedObject);
				_prevSelectedObject = selectedObject;
			}
			else {
				_logger.debug("AssetContainer.aAsset(): selectedObject is not an Asset; using the previously selected Asset.");
				// A non-Asset selection keeps the previous asset, as a local instance in ec(). This
				// returns null if no asset was cached yet.
				_aAssetLocalInstance = EOUtilities.localInstanceOfObject(ec(), (Asset) _prevSelectedObject);
			}
		}
		
		_logger.debug("  aAsset().assetNumber = " + (_aAssetLocalInstance == null ? "null" : "" + _aAssetLocalInstance.assetNumber()));
		return _aAssetLocalInstance;
	}
	
	private Asset _createNewAsset() {
		// The subscriber is brought into ec() because a relationship may only join objects in the
		// same editing context.
		Subscriber localSubscriber = EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber());

		Asset newAsset = new Asset();
		// The asset is inserted before any relationship is set, so the subscriber link is made
		// inside ec().
		ec().insertObject(newAsset);
		newAsset.setSubscriber(localSubscriber);

		detailItemDG().setSelectedObject(newAsset);
		
		return newAsset;
	}

	// Handler cached per asset
    private AssetModificationHandler _assetModificationHandler = null;
    private Asset _prevAsset = null;
	
    public AssetModificationHandler assetModificationHandler(){
    	Asset currentAsset = aAsset();
    	// Handlers are compared by asset reference. A new handler is built only when aAsset()
    	// returns a different object.
    	if (currentAsset != _prevAsset) {
	        _assetModificationHandler = new AssetModificationHandler(ec(), currentAsset, currentTech());
	        _prevAsset = currentAsset;
    	}
        return _assetModificationHandler;
    }
    
    /** Public Instance methods */

    public void refreshAssetInfo() {
		// With the cache cleared, aAsset() treats the current selection as changed and takes a
		// fresh local instance.
		_prevSelectedObject = null;
		
    	Asset aAsset = aAsset();

    // Clear the reset flag for the first view
		aAsset.setResetFlag(null);

    // Get current assetType
		if (aAsset.model() != null) {
			selectedAssetType = aAsset.model().assettype();
		}
    // Set up history dictionary (required for Change History)
		// Instantiate historyDict
		historyDict = new NSMutableDictionary();

		// historyDict is a snapshot of the values before editing. Null attributes get no key,
		// while customFields always gets one.
		if (aAsset.location() != null) historyDict.setObjectForKey(aAsset.location(), "location");
		if (aAsset.room() != null) historyDict.setObjectForKey(aAsset.room(), "room");
		if (aAsset.assetstatus() != null) historyDict.setObjectForKey(aAsset.assetstatus(), "status");
		if (aAsset.model() != null) historyDict.setObjectForKey(aAsset.model(), "model");
		if (aAsset.department() != null) historyDict.setObjectForKey(aAsset.department(), "department");
		if (aAsset.assetNumber() != null) historyDict.setObjectForKey(aAsset.assetNumber(), "assetNumber");
		if (aAsset.auditDate() != null) historyDict.setObjectForKey(aAsset.auditDate(), "auditDate");

		// Custom Fields; REQUIRED FOR CHANGE HISTORY
		historyDict.setObjectForKey(CustomFieldUtils.customFieldValueStringDictKeyedByDefId(aAsset.customFieldHandler()), "customFields");

	// If asset object is new, get next assetNumber.
		if (aAsset != null && aAsset.isNew() && new Integer(1).equals(((Session)session()).aPreference().assetNumberIncrement())
			&& aAsset.assetNumber() == null) {
			// A number is generated only when the increment preference is exactly 1. A null
			// preference fails the equals test and leaves the number unset.
			aAsset.setAssetNumber(newAssetNumber());
		}
		
		// Runs after the reset flag was cleared above, so currentAssetNumber is recorded again for
		// this refresh.
		updateCurrentAssetNumber();

		// Reset the values for the individual details view
		// so that the append to response will refresh them as needed
		assetDetailFirstView = true;
		assetTicketsFirstView = true;
		assetHistoryFirstView = true;
		
		showAssetPanel = true;
    }

    /**
     * Unsaved assets (null assetId) are never recorded. For a saved asset, the number is captured
     * once until the reset flag is next cleared.
     */
    public void updateCurrentAssetNumber() {
	    // Record the asset number once for a saved asset until the reset flag is cleared
		if ( (aAsset().resetFlag() == null) && (aAsset().assetId() != null) ) {
			currentAssetNumber = aAsset().assetNumber();
		// Reset resetflag to flag next pass
			aAsset().setResetFlag(new Integer(1));
		}
	}

    public boolean childDefaultAction() { return childDefaultAction; }
    public void setChildDefaultAction(boolean newChildDefaultAction) {
		this.childDefaultAction = newChildDefaultAction;
    }

    public String hideDeletedAsset() { return hideDeletedAsset; }
    public void setHideDeletedAsset(String newHideDeletedAsset) {
		hideDeletedAsset = newHideDeletedAsset;
    }

    public WOComponent deleteAsset() {
		try {
			try {
				// If the handler refuses, its message is shown and the selection and data group
				// stay as they were.
				assetModificationHandler().deleteAsset();
			}
			catch (AssetModificationHandler.CannotDeleteAssetsException e) {
				this.dialogMessageObject().displayErrorMessage(e.getMessage());
				return null;
			}
			// Reached only after the handler's delete succeeded. The row then leaves the data
			// group.
			detailItemDG().deleteSelection();
			cancel();
		}
		catch (Exception ex) {
			this.dialogMessageObject().displayErrorMessage("Error deleting the asset: " + ex);
			_logger.error("Caught Exception deleting the asset " + ex);
		}

		return null;
    }

	// Allows a user to duplicate Asset details
    public WOComponent duplicate() {
	// Instantiate the duplicate and select it; it is not saved here
		com.bravelin.whd.Asset duplicate = new com.bravelin.whd.Asset();
		ec().insertObject(duplicate);

		if (((Session)session()).aPreference().assetNumberIncrement().intValue() == 1) {
			duplicate.setAssetNumber(this.newAssetNumber());
		}

		// Copies only location, model, room, version and subscriber. Purchase, status and
		// department data start empty on the copy.
		duplicate.setLocation(aAsset().location());
		duplicate.setModel(aAsset().model());
		duplicate.setRoom(aAsset().room());
		duplicate.setVersion(aAsset().version());
		duplicate.setIsParent(new Integer(1));
		duplicate.setDeleted(new Integer(0));
		duplicate.setSubscriber(aAsset().subscriber());

		// Selecting the copy makes aAsset() return it on the next call, since it differs from the
		// cached selection.
		detailItemDG().setSelectedObject(duplicate);

		displayMessage("Asset duplicated, but not saved.",2,false);

		return null;
    }

    private String newAssetNumber() {
	return new AssetNumberGenerator(ec(),((Session)session()).aPreference()).generateNextAssetNumber();
    }

    /** Overridden Methods **/
	@Override
	public WOComponent nextItem() {
		_logger.debug("In AssetContainer.nextItem()... aAsset().assetNumber = " + aAsset().assetNumber());
		setFirstView(Boolean.TRUE); // so that refresh info is called

		// Revert to unedited item
		ec().revert();

		detailItemDG().selectNext();
		
		_logger.debug("  aAsset().assetNumber = " + aAsset().assetNumber());

		return null;
	}

    @Override
    public WOComponent previousItem() {
		_logger.debug("In AssetContainer.previousItem()... aAsset().assetNumber = " + aAsset().assetNumber());

		setFirstView(Boolean.TRUE); // so that refresh info is called

		// Revert to unedited item
		ec().revert();

		// Discards unsaved changes first, just as nextItem does.
		detailItemDG().selectPrevious();
		
		_logger.debug("  aAsset().assetNumber = " + aAsset().assetNumber());

		return null;
    }

    // Panel switching and initiation methods. Used when the panel isn't displayed immediately upon display
    // but the first view of that panel does something to initialize the panel
	public boolean showAssetPanel;
	public boolean showTicketPanel;
	public boolean ticketPanelFirstView;
	
	public WOComponent showTicket() {
		showTicketPanel = true;
		showAssetPanel = false;
		// Lets the ticket panel run its one-time setup on its first render.
		ticketPanelFirstView = true;

		return null;
	}

	public WOComponent redisplayAsset() {
		showAssetPanel = true;
		showTicketPanel = false;

		return null;
	}

}
