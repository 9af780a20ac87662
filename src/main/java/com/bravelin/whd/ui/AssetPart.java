/*
 * Backs the asset section of a job-ticket detail view and reads the ticket, edit mode, initial
 * tech note and first-view flags from its parent's bindings. Each render runs checkFirstView,
 * which on a first view seeds the selected asset type and fills clientAssetDG with the reporting
 * client's assets, adding assets from the client's rooms when rooms are enabled. It then copies
 * the chosen asset's details onto a new ticket. Actions attach or detach assets, set or clear the
 * hot flag, and save. Many of them reset the three row-color generators so striped lists restart
 * unshaded.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetPart extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger(AssetPart.class);

	/**
	 * The appendToResponse and removeAsset methods turn editAsset on. Every call to
	 * toggleAssetEdit flips assetEdit. Every render, every first view and every new assignment
	 * sets refreshAssignedAssetList to true.
	 */
	public boolean assetListFirstView, editAsset, assetEdit, setupDefault, refreshAssignedAssetList, searchResultsVisible;

	public String assetNumber, serialNumber, networkName, version, triggerMessage, assetError, hideMessage;

	public Asset aAsset;

	public Model aModel;

	public Location aLocation;

	public AssetType aAssetType;

	public int viewNumber;

	public NSArray assetArray;

	public NSArray aModelArray;

	public Room aRoom, selectedRoom;

	public NSArray roomArray = new NSArray();

	/**
	 * assetDG feeds the search list panel built in the constructor. clientAssetDG holds the list
	 * that updateClientAssetList fills for the reporting client.
	 */
	public WODisplayGroup assetDG = new WODisplayGroup(), clientAssetDG = new WODisplayGroup();

	public AssetType selectedAssetType;

	public Room searchRoom;

	public Model searchModel;

	public Location searchLocation;

	public AssetType searchAssetType;

	public TechNote initialTechNote;

	public EOQualifier customFieldsQualifier;

	public NSArray customSearchFields;

	public boolean clearCustomSearchFields;

	public ColumnSelectionsHandler columnSelectionsHandler;
	
	public boolean fetchLimitReached = false;
	
	/**
	 * These two generators and the inherited rowColorGenerator are always reset together by
	 * resetRowColor.
	 */
	public RowColorGenerator assetSearchRowColor = new RowColorGenerator(), clientAssetsRowColor = new RowColorGenerator();

	public ListPanel clientAssetListPanel;

	/**
	 * Binding names shared with the parent component. Values are read from the parent, and the
	 * first-view and detail flags are written back through the same names.
	 */
	private static final String _JOB_TICKET_KEY = "aJobTicket";

	private static final String _EDIT_MODE_KEY = "editMode";

	private static final String _INITIAL_TECH_NOTE_KEY = "initialTechNote";

	private static final String _ASSET_FIRST_VIEW_KEY = "assetFirstView";

	private static final String _DETAIL_FIRST_VIEW_KEY = "detailFirstView";

	private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";

	private static final String _QUICK_TICKET_ARRAY_KEY = "quickTicketArray";

	public AssetPart(WOContext context) {
		super(context);
        // There are two panels, one for each display group: the search results and the client's
        // assets.
        listPanel = new ListPanel("AssetPartList", currentTech(), assetDG, (Session)session());
        clientAssetListPanel = new ListPanel("ClientAssetListPanel", currentTech(), clientAssetDG, (Session)session());
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		// On a first view, this reloads the client asset list and clears the assetFirstView
		// binding, so later renders skip the reload.
		checkFirstView();
		updateTicketAssetDetails();
		refreshAssignedAssetList = true;
		// New tickets turn on the inherited editMode field, and a ticket with no asset turns on
		// editAsset. This method never turns either one off.
		if (aJobTicket().isNew())
			editMode = true;
		if (aJobTicket().asset() == null) {
			editAsset = true;
		}
		// Dropping the cached note makes initialTechNote() read the binding again on the next
		// request.
		_initialTechNote = null;
		// The handler is rebuilt on every render from the session preference's asset custom-field
		// definitions and the current tech.
		columnSelectionsHandler = new ColumnSelectionsHandler(((Session)session()).
				aPreference().
				customFieldDefinitionAccessors().assetDefsAccessor(), currentTech, "columnPrefs", 5);
		resetRowColor();
		super.appendToResponse(response, context);
	}

	public static NSArray columnSelectionKeys = new NSArray(new String[] { "deptCol" });

	/**
	 * Returning false means bound values here are read and written only through explicit
	 * valueForBinding and setValueForBinding calls.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void assetSearchCompleteCallback() {
		resetRowColor();
	}

	public void resetRowColor() {
		rowColorGenerator.setStartRowShaded(false);
		assetSearchRowColor.setStartRowShaded(false);
		clientAssetsRowColor.setStartRowShaded(false);
	}

	public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
	}

	@Override
	public boolean editMode() {
        // Unboxes the binding, so an unbound or null editMode throws NullPointerException.
        return ((Boolean)valueForBinding(_EDIT_MODE_KEY)).booleanValue();
	}

	TechNote _initialTechNote = null;
	/**
	 * Caches the bound note until the next render clears it. A null binding is not cached, so it
	 * is read again on every call.
	 */
	public TechNote initialTechNote() {
		if (_initialTechNote == null) {
			_initialTechNote = (TechNote)valueForBinding(_INITIAL_TECH_NOTE_KEY);
		}
		return _initialTechNote;
	}

	public WOComponent dummyAction() {
		return null;
	}

	public void checkFirstView() {
		// The assetFirstView binding must hold a non-null Boolean, or unboxing throws.
		Boolean _assetFirstView = (Boolean) valueForBinding(_ASSET_FIRST_VIEW_KEY);
		if (_assetFirstView.booleanValue()) {
			assetListFirstView = true;
			// Preselects the asset type of the ticket's model, when the ticket has a model.
			if (aJobTicket().model() != null)
				selectedAssetType = aJobTicket().model().assettype();
			refreshAssignedAssetList = true;
			updateClientAssetList();
			// Writing FALSE back to the parent makes this branch run only once per first view.
			setValueForBinding(Boolean.FALSE, _ASSET_FIRST_VIEW_KEY);
		}
	}

	public NSArray quickTicketArray() {
		return (NSArray) valueForBinding(_QUICK_TICKET_ARRAY_KEY);
	}

	@Override
	public WOComponent save() {
		return parentSave();
	}

	/**
	 * Only when save left no error message does this release the ticket lock, clear the detail
	 * selection and return the page from the refreshTicketInfo binding. Otherwise it returns null
	 * and stays on the current page.
	 */
	public WOComponent saveAndNew() {
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			removeTicketLock();
			detailItemDG().setSelectedObject(null);
			dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
			return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
		}
		return null;
	}

	protected void removeTicketLock() {
		JobTicket jobTicket = aJobTicket();
		if (jobTicket != null) {
			try {
                // Releases the lock held by the session's active record on the session's current
                // ticket, then clears the current ticket. Any failure is logged with the ticket id
                // and swallowed, so saveAndNew carries on.
                TicketLockManager.removeTicketLockForSession(
                		(EOObjectStoreCoordinator) ec().rootObjectStore(), 
                		((Session)session()).activeSessionRecord(), 
                		((Session)session()).currentTicket());
                ((Session)session()).setCurrentTicket(null);
            } catch (Throwable e) {
            	_logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e);
            }
		}
	}

	/**
	 * With no reporting client, the list is empty. Otherwise, room assets the client does not own
	 * are collected first, the client's own assets are appended, and the result is sorted
	 * ascending by paddedAssetNumber. For example, if the client owns A2 and its room holds A2 and
	 * A1, roomAssets gets A1, then A2 is appended, and the list becomes A1, A2.
	 */
	public void updateClientAssetList() {
		assetArray = NSArray.EmptyArray;
		NSMutableArray roomAssets;
		if (aJobTicket().clientReporter() != null) {
			NSDictionary bindings = new NSDictionary(aJobTicket().clientReporter(), "client");
			roomAssets = new NSMutableArray();
			// If reading the client's assets throws, the error is logged and assetArray stays
			// empty, so only room assets are listed.
			try {
				assetArray = aJobTicket().clientReporter().assetArray();
			}
			catch (Exception ex) {
				_logger.error("Problem setting the assetArray "+ex);
			}
			// Room assets are added only when the session uses rooms and the showRoomAssets
			// preference equals 1. The same test guards the secondary rooms below.
			if (((Session)session()).useRooms() && aJobTicket().clientReporter().room() != null &&
					((Session)session()).aPreference().showRoomAssets().intValue() == 1) {
				Enumeration enumerator = aJobTicket().clientReporter().room().assetArray().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					Asset aAsset = (Asset)enumerator.nextElement();
					// Skips assets the client owns, because those are appended after the loops.
					if (!assetArray.containsObject(aAsset))
						roomAssets.addObject(aAsset);
				}
			}
			if (((Session)session()).useRooms() && aJobTicket().clientReporter().secondaryRooms() != null && aJobTicket().clientReporter().secondaryRooms().count() != 0 &&
					((Session)session()).aPreference().showRoomAssets().intValue() == 1) {
				Enumeration enumerator = aJobTicket().clientReporter().secondaryRooms().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					Room aRoom = (Room)enumerator.nextElement();
					Enumeration assetEnum = aRoom.assetArray().objectEnumerator();
					while (assetEnum.hasMoreElements()) {
						Asset aAsset = (Asset)assetEnum.nextElement();
						if (!assetArray.containsObject(aAsset))
							roomAssets.addObject(aAsset);
					}
				}
			}
			roomAssets.addObjectsFromArray(assetArray);
			EOSortOrdering assetOrdering = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", 
					EOSortOrdering.CompareAscending);
			NSArray orderings = new NSArray(assetOrdering);
			assetArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(roomAssets, orderings);
		}        
		clientAssetDG.setObjectArray(assetArray);  
		// Shows five assets per batch.
		clientAssetDG.setNumberOfObjectsPerBatch(5);
	}

	/**
	 * Before detaching the asset, its model's asset type is kept as selectedAssetType.
	 * setAsset(null) runs even when no asset was set, then the asset editor is reopened and the
	 * asset number cleared.
	 */
	public WOComponent removeAsset() {
		if (aJobTicket().asset() != null) {
			selectedAssetType = aJobTicket().asset().model().assettype();
			aJobTicket().removeObjectFromBothSidesOfRelationshipWithKey(aJobTicket().asset(), "asset");
		}
		aJobTicket().setAsset((Asset) null);
		assetNumber = null;
		editAsset = true;
		resetRowColor();
		return null;
	}

	public WOComponent toggleAssetEdit() {
		assetEdit = (assetEdit ? false : true);
		return null;
	}

	public String triggerMessage() {
		return triggerMessage;
	}

	public void setTriggerMessage(String newTriggerMessage) {
		triggerMessage = newTriggerMessage;
	}

	public boolean setupDefault() {
		return setupDefault;
	}

	/**
	 * Setting true switches viewNumber to 1 and then at once calls itself with false, so
	 * setupDefault always reads false afterwards. The recursion stops because false skips the
	 * branch.
	 */
	public void setSetupDefault(boolean newSetupDefault) {
		setupDefault = newSetupDefault;
		if (setupDefault) {
			viewNumber = 1;
			setSetupDefault(false);
		}
	}

	public PrintView printView() {
		// Returns a PrintView page bound to this same ticket as the next page.
		PrintView nextPage = (PrintView)pageWithName("PrintView");
		nextPage.setAJobTicket(aJobTicket());
		return nextPage;
	}

	public WOComponent assignAsset() {
		/** check to see if the currently selected asset is associated to the current Job Ticket **/
		if (!MDSUtils.eoArrayContainsEo(aJobTicket().assets(), aAsset)) {
			aJobTicket().addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
			refreshAssignedAssetList = true;
			updateTicketAssetDetails();
		}
		resetRowColor();
		return null;
	}

	/**
	 * Only new tickets are changed. If the ticket has exactly one asset, that asset becomes
	 * aAsset; otherwise the last selected aAsset is used. Non-null location, room name, department
	 * and billing rate are copied, the rate onto the initial tech note. The priority type then
	 * follows the ticket's location, which may be the one just copied.
	 */
	public void updateTicketAssetDetails() {
		if (aJobTicket().isNew()) {
			if (aJobTicket().assets() != null && aJobTicket().assets().count() == 1) {
				aAsset =  (Asset) aJobTicket().assets().objectAtIndex(0);
			}
			if (aAsset != null) {
				if (aAsset.location() != null)
					aJobTicket().setLocation(aAsset.location());
				if (aAsset.room() != null)
					aJobTicket().setRoom(aAsset.room().roomName());
				if (aAsset.department() != null)
					aJobTicket().setDepartment(aAsset.department());
				if (aAsset.department() != null)
					aJobTicket().setDepartment(aAsset.department());
				if (aAsset.billingRate() != null && initialTechNote() != null)
					initialTechNote().setBillingRate(aAsset.billingRate());
			}
			if (aJobTicket().location() != null && aJobTicket().location().priorityType() != null)
				aJobTicket().setPrioritytype(aJobTicket().location().priorityType());
		}
		// Always sets the detailFirstView binding to TRUE, for existing tickets too.
		setValueForBinding(Boolean.TRUE, _DETAIL_FIRST_VIEW_KEY);
	}

	public WOComponent makeItHot() {
		// Any non-null isHot value counts as hot, so a repeat call shows the message without
		// saving. Otherwise isHot becomes 1 and is saved at once.
		if (aJobTicket().isHot() != null) {
			displayMessage("This is already a hot ticket!", 3, false);
			return null;
		}
		aJobTicket().setIsHot(new Integer(1));
		ec().saveChanges();
		return null; 
	}

	public WOComponent makeItCool() {
		// Clears the hot flag, removes the child tickets from childTickets and clears their
		// parent. All of this is committed in a single saveChanges call.
		aJobTicket().setIsHot(null);
		Enumeration enumerator = aJobTicket().childTickets().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			JobTicket aChildTicket = (JobTicket)enumerator.nextElement();
			aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
			aChildTicket.setParent(null);
		}
		ec().saveChanges();
		return null; 
	}

	/**
	 * Returning null keeps the current page after a form submit.
	 */
	public WOComponent formSubmitAction() {
		return null;
	}
}
