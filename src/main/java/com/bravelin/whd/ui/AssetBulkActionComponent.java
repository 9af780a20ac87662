package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetBulkAction;
import com.bravelin.whd.AssetPermission;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WarrantyType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetBulkActionComponent extends DetailComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(AssetBulkActionComponent.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	private static final String
		_EC_KEY = "ec",
		_DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject",
		_ASSETS_FOR_BULK_ACTION_KEY = "assetsForBulkAction",
		_FIRST_VIEW_KEY = "firstView",
		_CANCEL_ACTION_KEY = "cancelAction";

	public AssetBulkActionComponent(WOContext context)
	{
		super(context);
	}

/**
	* bindings:
	* ec: optional; the editing context for the bulk action. if none is provided, then a new one is created.
	* dialogMessageObject: optional; is used for error messages. if none is provided, then a new one is created.
	* assetsForBulkAction: required; an array of assets for which this bulk action applies.
	* firstView: optional; indicates that the components state (like which assetType popup is currently selected) should be reset.
	* cancelAction: required; reference to the component/page which this page should return to when cancelled.
*/
	public boolean synchronizesVariablesWithBindings()
	{
		// Bindings are read and written through valueForBinding and setValueForBinding, never
		// pushed into instance variables.
		return false;
	}

	/**
	 *
	 * reset the cached state if firstView
	 * filter out the room and asset model popups
	 * clear location, room and related asset links if child/parent changing
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// The asset list is rebuilt from the binding on every render, so a changed
		// 'assetsForBulkAction' binding is picked up on the next response.
		_assetsForBulkAction = null;
		// When firstView is set, the editing context, asset type and cached permission data are
		// dropped before anything else reads them, so every later call in this method works
		// against a fresh editing context.
		if (firstView())
		{
			selectedAssetType = null;
			_ecCache = null;
			_previousBulkAction = null;
			_resetSubcomponentBindings();
		}
		// The asset type popup follows the chosen model whenever no type has been picked, which
		// keeps the model popup filtered to that model's type.
		if (selectedAssetType == null && bulkAction().model() != null)
		{
			selectedAssetType = bulkAction().model().assettype();
		}
		filterPopups();
		// Assets that become children lose their own location and room, and cannot keep child
		// links of their own.
		if (bulkAction().willChangeAssetsToChildren())
		{
			bulkAction().setLocation(null);
			bulkAction().setRoom(null);
			removeChildAssetLinks();
		}
		if (bulkAction().willChangeAssetsToParents())
		{
			removeParentAssetLinks();
		}
		// A null isParent means "no relation change", so neither parent nor child links may remain
		// on the bulk action.
		if (bulkAction().isParent() == null)
		{
			removeChildAssetLinks();
			removeParentAssetLinks();
		}
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
		private void removeParentAssetLinks()
		{
			if (bulkAction() != null && bulkAction().parents() != null && bulkAction().parents().count() != 0)
			{
				try
				{
					for (Asset aParent : new NSArray<Asset>(bulkAction().parents()))
					{
						bulkAction().removeObjectFromBothSidesOfRelationshipWithKey(aParent, "parents");
					}
				}
				catch (Exception ex)
				{
					_logger.error("Caught exception removing parentAsset links: " + ex);
				}
			}
		}

		private void removeChildAssetLinks()
		{
			if (bulkAction() != null && bulkAction().children() != null && bulkAction().children().count() != 0)
			{
				try
				{
					for (Asset aChild : new NSArray<Asset>(bulkAction().children()))
					{
						bulkAction().removeObjectFromBothSidesOfRelationshipWithKey(aChild, "children");
					}
				}
				catch (Exception ex)
				{
					_logger.error("Caught exceptiong removing childAsset links: " + ex);
				}
			}
		}

	// Uses the bound editing context if there is one, otherwise a new one intended for the bulk action objects.
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec()
	{
		// The editing context is cached for the life of the component, and firstView in
		// appendToResponse is the only place that clears it.
		if (_ecCache == null)
		{
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null)
			{
				_logger.debug("AssetBulkActionComponent: No 'ec' binding provided; creating new...");
				_ecCache = MDSEditingContext.newEditingContext("assetBulkActionEc");
			}
		}
		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject()
	{
		if (_dialogMessageObjectCache == null)
		{
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null)
				_dialogMessageObjectCache = new DialogMessage(this);
		}
		return _dialogMessageObjectCache;
	}

	public boolean firstView()
	{
		// A missing or null binding counts as a first view; only an explicit Boolean.FALSE turns
		// it off.
		return !Boolean.FALSE.equals(valueForBinding(_FIRST_VIEW_KEY));
	}
	public void setFirstView(Boolean newFirstView)
	{
		setValueForBinding(newFirstView, _FIRST_VIEW_KEY);
	}

	private NSMutableArray _assetsForBulkAction = null;
	
	public AssetType selectedAssetType;
	public NSArray filteredRoomArray;
	public NSArray filteredModelArray;
	
	public AssetType aAssetType;
	public Model aModel;
		public Location aLocation;
			public Department aDepartment;
		public Client aClient, aClientToAdd;
			public Room aRoom;
		public AssetStatus aStatusType;
		public BillingRate aBillingRate;
	public WarrantyType aWarrantyType;
	public GenericAttachment aGenericAttachment;
	public String aPurchaseOrderNumber;
	public boolean showPurchaseDate, showParentAssetAttacher, showChildAssetAttacher;
	public String anAssetNumber;
	public Asset anAsset;

	public NSArray assetsForBulkAction()
	{
		if (_assetsForBulkAction == null)
		{
			_assetsForBulkAction = new NSMutableArray();
			NSArray assets = (NSArray)valueForBinding(_ASSETS_FOR_BULK_ACTION_KEY);
			EOEditingContext ec = ec();
			// The 'assetsForBulkAction' binding must not be null. Each asset is moved into ec(),
			// so edits to the assets and the bulk action share one editing context.
			Enumeration assetsEnum = assets.objectEnumerator();
			while (assetsEnum.hasMoreElements())
			{
				Asset anAsset = (Asset)assetsEnum.nextElement();
				_assetsForBulkAction.addObject(MDSUtils.localInstanceOfObject(ec, anAsset));
			}
		}
		return _assetsForBulkAction;
	}
	
	private AssetBulkAction _bulkAction = null;
	private AssetBulkAction _previousBulkAction = null; // convenience variable which won't be nulled by _resetSubcomponentBindings().
	public AssetBulkAction bulkAction()
	{
		// With nothing selected, a new bulk action is created and selected. When the selection
		// differs from the last one seen, its ec() instance replaces the cached one. Otherwise the
		// cached instance is returned.
		AssetBulkAction selectedObject = (AssetBulkAction)detailItemDG().selectedObject();
		if (selectedObject == null)
		{
			_bulkAction = _createNewAssetBulkAction();
			detailItemDG().setSelectedObject(_bulkAction);
			_previousBulkAction = _bulkAction;
		}
		else if (selectedObject != _previousBulkAction)
		{
			_bulkAction = MDSUtils.localInstanceOfObject(ec(), selectedObject);
			// The display group's own object is remembered, not the local copy, so the identity
			// check above compares like with like.
			_previousBulkAction = selectedObject;
		}
		return _bulkAction;
	}

	private Preference _localPreference = null; 
	public Preference localPreference()
	{
		if (_localPreference == null)
			_localPreference = EOUtilities.localInstanceOfObject(ec(), ((Session)session()).aPreference());
		return _localPreference;
	}
	
	private Subscriber _localSubscriber = null; 
	public Subscriber localSubscriber()
	{
		if (_localSubscriber == null)
			_localSubscriber = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).subscriber());
		return _localSubscriber;
	}
	
	private Tech _localTech = null; 
	public Tech localTech()
	{
		if (_localTech == null)
			_localTech = MDSUtils.localInstanceOfObject(ec(), currentTech);
		return _localTech;
	}
	
	private AssetPermission _assetPermission = null;
	public AssetPermission assetPermission()
	{
		if (_assetPermission == null)
			_assetPermission = localPreference().assetPermission();
		return _assetPermission;
	}

	/**
	 * Override the parent objects to use localInstancesOfObjects.
	 */
	public NSArray assetTypeArray()
	{
		return EOUtilities.localInstancesOfObjects(ec(), super.assetTypeArray());
	}
	public NSArray assetStatusArray()
	{
		return EOUtilities.localInstancesOfObjects(ec(), super.assetStatusArray());
	}
	public NSArray warrantyTypeArray()
	{
		return EOUtilities.localInstancesOfObjects(ec(), super.warrantyTypeArray());
	}
	public NSArray departmentArray()
	{
		return EOUtilities.localInstancesOfObjects(ec(), super.departmentArray());
	}
	public NSArray billingRateArray()
	{
		return EOUtilities.localInstancesOfObjects(ec(), super.billingRateArray());
	}
	public NSArray locationArray()
	{
		// Non-admins limited by location group see only their tech's locations, which already live
		// in ec() through localTech().
		if (currentUser.isAdmin() == false && currentUser.locationGroupLimitBoolean() == true)
			return localTech().locations(); // localTech() is in same ec as ec() -- good!
		else
			return EOUtilities.localInstancesOfObjects(ec(), super.locationArray());
	}

	private NSDictionary _hiddenAttributeDictionary = null;
	public NSDictionary hiddenAttributeDictionary()
	{
		if (_hiddenAttributeDictionary == null)
		{
			// Admins get a dictionary that hides no attributes.
			boolean hideNoAttributes = currentTech.isAdmin();
			_hiddenAttributeDictionary = assetPermission().generateIsHiddenDictForBulkAction(hideNoAttributes);
		}
		return _hiddenAttributeDictionary;
	}

	/**
	 * Returns a string representing the number of assets which this bulk action applies to.
	 */
	public String assetCountString()
	{
		NSArray itemsForBulkAction = assetsForBulkAction();
		int count = (itemsForBulkAction == null) ? 0 : itemsForBulkAction.count();
		// For example, 1 gives "1 asset", 3 gives "3 assets", and a null list gives "0 assets".
		return String.valueOf(count) + ((count == 1) ? " asset" : " assets");
	}

	/**
	 * Returns the javascript for the onclick event on the Apply Changes button.
	 */
	public String applyButtonOnclick()
	{
		int count = assetsForBulkAction().count();
		// For example, a count of 3 gives "Really perform this bulk action on these 3 assets?"
		// inside a JavaScript confirm().
		String question = "Really perform this bulk action on " + ((count == 1) ? "this asset?" : ("these " + count + " assets?"));
		return "return confirm('" + question + "');";
	}
	
	public NSMutableDictionary bulkActionCustomFieldsDict()
	{
		return bulkAction().customFieldsDict();
	}
	
	public boolean relationNoChange()
	{
		return bulkAction().isParent() == null;
	}
	
	/**
	 * If true is passed, setIsParent(null) is called on the bulk action. Do not set false!
	 */
	public void setRelationNoChange(boolean value)
	{ 
		// Passing false leaves isParent unchanged.
		if (value)
			bulkAction().setIsParent(null);
	}

	public WOComponent nextItem()
	{
		// Clearing the type lets appendToResponse derive it again from the newly selected action's
		// model.
		selectedAssetType = null; // need to reset the filtered lists
		super.nextItem();
		return null; // stay on page
	}

	public WOComponent previousItem()
	{
		selectedAssetType = null; // need to reset the filtered lists
		super.previousItem();
		return null; // stay on page
	}
	
	/**
	 * Saves all changes to the bulk action to the database.
	 */
	public WOComponent saveBulkAction()
	{
		AssetBulkAction bulkAction = bulkAction();
		if (bulkAction.name() == null)
		{
			dialogMessageObject().displayErrorMessage("You must enter a name for this bulk action.");
			return null;
		}
		boolean saveSuccessful = false;
		try
		{
			// An explicitly saved action is marked 0, as opposed to the 1 set when it is only
			// applied.
			bulkAction.setIsForOneTimeUse(new Integer(0));
			ec().saveChanges();
			// The action is refreshed from the database after the save.
			ec().refreshObject(bulkAction);
			RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session)session()).subscriber(), false);
			saveSuccessful = true;
		}
		catch (Exception e)
		{
			_logger.error("Error while saving bulk action: ", e);
			dialogMessageObject().displayErrorMessage("Error while saving bulk action: " + MDSUtils.beautifiedMessageForThrowable(e));
			return null;
		}
		// a newly saved bulk action is appended to the detailItemDG after its first save
		if (saveSuccessful && bulkAction.isNew())
		{
			// The action is appended at the end of the displayed objects. Clearing isNew below
			// means this happens only on the first save.
			detailItemDG().insertObjectAtIndex(bulkAction, detailItemDG().displayedObjects().count());
			detailItemDG().updateDisplayedObjects();
			bulkAction.setIsNew(false); // flags bulk actions which were loaded into memory but never saved
		}
		dialogMessageObject().displayInfoMessage("Bulk action was saved successfully.");
		return null; // stay on page
	}
	
	/**
	 * Deletes an existing bulk action from the database.
	 */
	public WOComponent delete()
	{
		EOEnterpriseObject bulkAction = bulkAction();
		// The action is deleted in its own editing context, which bulkAction() makes ec().
		EOEditingContext ec = bulkAction.editingContext();
		ec.deleteObject(bulkAction);
		ec.saveChanges();
		WODisplayGroup bulkActionDG = detailItemDG();
		bulkActionDG.deleteSelection();
		bulkActionDG.setSelectedObject(null);
		bulkActionDG.updateDisplayedObjects();
		dialogMessageObject().displayInfoMessage("Bulk action was deleted successfully.");
		// After a delete the page returns to the 'cancelAction' target, just as cancel() does.
		return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
	}
	
	/**
	 * If the user cancels this dialog, then the changes in the editing context are reverted and the page will return to the screen which launched the bulk action dialog.
	 */
	public WOComponent cancel()
	{
		// The revert discards every unsaved change in ec(). When an 'ec' binding was supplied,
		// that includes changes the calling page made in the same context.
		ec().revert();
		return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
	}

	/**
	 * If it is a one-time action, the bulkAction is saved so that the fetch for progress bars will return an object.
	 */
	public WOComponent applyChangesToAssets()
	{
		if (bulkAction().isNew())
		{ // don't save asset bulk action if it already exists in the database...
			// The 1 marks the action as one-time use, unlike the 0 set by saveBulkAction().
			bulkAction().setIsForOneTimeUse(new Integer(1));
			ec().saveChanges();
		}
		BulkActionProgressComponent baComponent = (BulkActionProgressComponent)pageWithName("BulkActionProgressComponent");
		return baComponent.nextPageForBulkAction(this, dialogMessageObject(), assetsForBulkAction(), bulkAction());
	}
	
// ************************************ UI methods ****************************************

	public WOComponent filterPopups()
	{
		AssetBulkAction bulkAction = bulkAction();
		// Rooms are limited to the selected location; with no location, the room popup is empty.
		if (bulkAction.location() != null)
			filteredRoomArray = bulkAction.location().sortedRooms();
		else
			filteredRoomArray = new NSArray();
		_filterModels();
		return null;
	}
		public WOComponent addClient()
		{
			// The client is linked on both sides, so the client's inverse relationship is updated
			// as well.
			bulkAction().addObjectToBothSidesOfRelationshipWithKey(aClientToAdd, "clients");
			return null;
		}
		public WOComponent removeClient()
		{
			bulkAction().removeObjectFromBothSidesOfRelationshipWithKey(aClient, "clients");
			return null;
		}
		public WOComponent purchaseDateSwitch()
		{
			// A purchase date and a purchase order number are mutually exclusive; switching to one
			// clears the other.
			showPurchaseDate = true;
			bulkAction().setPurchaseOrderNumber(null);
			return null;
		}
		public WOComponent poNumberSwitch()
		{
			showPurchaseDate = false;
			bulkAction().setPurchaseDate(null);
			return null;
		}
		public WOComponent auditDateToday()
		{
			bulkAction().setAuditDate(new NSTimestamp());
			return null;
		}

	public WOComponent showAttchmentWindow()
	{
		AssetAttachmentUpload nextPage = (AssetAttachmentUpload)pageWithName("AssetAttachmentUpload");
			nextPage.setAssetBulkAction(bulkAction());
			nextPage.setEc(ec());
			nextPage.setUploadComplete(false);
			nextPage.setDefaultAction(true);
		return nextPage;
	}
		public WOComponent deleteAttachment()
		{
			// The attachment is unlinked and then deleted from ec(). Neither change reaches the
			// database until ec() is saved.
			bulkAction().removeFromGenericAttachments(aGenericAttachment);
			ec().deleteObject(aGenericAttachment);
			return null;
		}

/* ************* related asset implementation: START *******************/

	public WOComponent attachParentAsset()
	{
		// An empty asset number closes the attacher without any other change.
		if (anAssetNumber == null)
		{
			showParentAssetAttacher = false;
			return null;
		}
		Asset parentAsset;
		try
		{
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(anAssetNumber, "assetNumber");
			bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
			parentAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings);
		}
		catch (Exception ex)
		{
			dialogMessageObject().displayErrorMessage("There is no asset with this ID.");
			return null;
		}
		// Adding an asset that is already a parent is ignored without a message.
		if (bulkAction().parents().containsObject(parentAsset)) // if the parent already exists, just cancel the add
			return null;
		// Only an asset whose isParent is exactly 1 may become a parent; null and 0 are rejected.
		if (!new Integer(1).equals(parentAsset.isParent()))
		{
			dialogMessageObject().displayErrorMessage("This asset cannot be added as a parent -- it already a child asset.");
			return null;
		}
		try
		{
			bulkAction().addObjectToBothSidesOfRelationshipWithKey(parentAsset, "parents");
		}
		catch (Exception ex)
		{
			_logger.error("Trouble inserting new parent asset " + ex);
		}
		showParentAssetAttacher = false;
		return null;
	}
	
	public WOComponent attachChildAsset()
	{
		if (anAssetNumber == null)
		{
			showChildAssetAttacher = false;
			return null;
		}
		Asset childAsset;
		try
		{
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(anAssetNumber, "assetNumber");
			bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
			childAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", bindings);
		}
		catch (Exception ex)
		{
			dialogMessageObject().displayErrorMessage("There is no asset with this ID.");
			return null;
		}
		if (bulkAction().children().containsObject(childAsset)) // if the child already exists, just cancel the add
			return null;
		// An asset that already has children cannot become a child, which keeps the hierarchy to
		// one level.
		if (childAsset.children().count() != 0) // an asset with children cannot become a child
		{
			dialogMessageObject().displayErrorMessage("This asset cannot be made a child -- it is already a parent asset with children.");
			return null;
		}
		// isParent is set to 0 on the fetched asset before the link is added, and it stays 0 even
		// if adding the link fails.
		childAsset.setIsParent(new Integer(0));
		try
		{
			bulkAction().addObjectToBothSidesOfRelationshipWithKey(childAsset, "children");
		}
		catch (Exception ex)
		{
			_logger.error("Trouble inserting new child asset " + ex);
		}
		showChildAssetAttacher = false;
		return null;
	}
	
	/**
	 * Remove a parent asset relationship from the bulk action.
	 */
	public WOComponent deleteParentAsset()
	{
		try
		{
			// This removes the asset from the bulk action's 'parents' property only.
			bulkAction().removeObjectFromPropertyWithKey(anAsset, "parents");
		}
		catch (Exception ex)
		{
			_logger.error("Problem removing parent from the bulk action: " + ex);
		}
		return null;
	}
	/**
	 * Remove a child asset relationship from the bulk action.
	 */
	public WOComponent deleteChildAsset()
	{
		try
		{
			bulkAction().removeObjectFromPropertyWithKey(anAsset, "children");
		}
		catch (Exception ex)
		{
			_logger.error("Problem removing child from the asset: " + ex);
		}
		return null;
	}

	public WOComponent newChildAsset()
	{
		showChildAssetAttacher = true;
		anAssetNumber = null;
		return null;
	}
	public WOComponent newParentAsset()
	{
		showParentAssetAttacher = true;
		anAssetNumber = null;
		return null;
	}

/* ************* related asset implementation: END *******************/

// ***************************************** Private Methods ***********************************
	
	/**
	 *	Clears the cached local instances and permission dictionaries, and resets the 'firstView' binding unless a relation change is pending.
	 */
	private void _resetSubcomponentBindings()
	{
		_localPreference = null;
		_localSubscriber = null;
		_localTech = null;
		_assetPermission = null;
		_hiddenAttributeDictionary = null;

		// With a relation change pending, firstView stays set, so the next render resets the
		// cached state again.
		if (!bulkAction().relationChange()) // with a pending relation change, 'firstView' is left as it is
			setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
	}
	
	private AssetBulkAction _createNewAssetBulkAction()
	{
		_logger.debug("AssetBulkActionComponent._createNewAssetBulkAction()");
		AssetBulkAction newBulkAction = new AssetBulkAction();
		// The object is inserted into ec() first, so the subscriber and tech set below, both
		// already in ec(), belong to the same context.
		ec().insertObject(newBulkAction);
		newBulkAction.setSubscriber(localSubscriber());
		newBulkAction.setBulkActionCreator(localTech());
		newBulkAction.setIsNew(true);
		return newBulkAction;
	}
	
	/**
	 * Sets the filteredModelArray ivar to the models of the selected asset type, or to all models if none is selected.
	 */
	public void _filterModels()
	{
		if (selectedAssetType != null)
		{
			// The models are moved into ec() so the popup selection can be assigned to the bulk
			// action.
			filteredModelArray = EOUtilities.localInstancesOfObjects(ec(), selectedAssetType.sortedModels());
		}
		else
			filteredModelArray = EOUtilities.localInstancesOfObjects(ec(), modelArray());
	}

	private NSDictionary _editableAssetDictionary = null;
	public NSDictionary editableAssetDictionary()
	{
		if (_editableAssetDictionary == null)
		{
			boolean allAttributesEditable = false;
			// Admins may edit every attribute; all other users follow the asset permission
			// settings.
			if (currentTech.isAdmin())
				allAttributesEditable = true;
			else
				allAttributesEditable = false;
			_editableAssetDictionary = assetPermission().generateIsEditableDictionary(allAttributesEditable); // set allAttributesEditable to true if they can edit anything
		}
		return _editableAssetDictionary;
	}
}
