/*
 * Edits one TicketBulkAction, which is either a reusable bulk action or a quick ticket, and
 * applies it to the tickets handed in through bindings. Bindings supply the editing context,
 * dialog message object, display group of bulk actions, ticket list, first-view flag, cancel page,
 * quick-ticket flag and an optional progress-complete action. Each is read lazily and cached in a
 * field. On the first render appendToResponse clears those caches so they reload from the
 * bindings. bulkTicket() follows the display group's selection, and the action methods save,
 * delete, step through, revert or hand the work to BulkActionProgressComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketBulkAction;
import com.bravelin.whd.util.helper.NumberHelper;
import com.bravelin.whd.util.helper.TicketAttachmentHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver._private.WOKeyValueAssociation;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Overrides DetailComponent's ec(), dialogMessageObject(), billingRateArray(), cancel(),
 * nextItem() and previousItem() so they work from this component's bindings and its own
 * bulkActionEc().
 */
public class BulkActionComponent extends DetailComponent {

	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger( BulkActionComponent.class );
	
	/**
	 * Binding names read with valueForBinding; _BULK_ACTION_EC_KEY is used only as the name given
	 * to the editing context created in bulkActionEc().
	 */
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
	private static final String _BULK_ACTION_EC_KEY = "bulkActionEc";
	private static final String _TICKETS_FOR_BULK_ACTION_KEY = "ticketsForBulkAction";
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	private static final String _QUICK_TICKET_KEY = "isQuickTicket";
	private static final String _PROGRESS_COMPLETE_ACTION_KEY = "progressCompleteAction";
	
	///////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// Page support methods ////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
	
	public BulkActionComponent(WOContext context) {
		super(context);
	}
	
	/**
	 * Bindings are never pushed or pulled automatically; each one is read explicitly and cached,
	 * and firstView is the only binding written back.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// On the first render, the cached editing context and last-seen selection are dropped
		// before the reset. This lets the bulkTicket() call inside updateRoomValue() rebuild the
		// working bulk action from the display group's current selection instead of reusing the
		// old one.
		if (firstView()) {
			_ecCache = null;
			_previousBulkAction = null;
			_resetSubcomponentBindings();
			
			setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
			_logger.debug(
					"BulkActionComponent.appendToResponse(): " + _FIRST_VIEW_KEY + " binding = " + firstView());
			
		}
		// Copies the name of the Room chosen from the popup into the bulk action's room string
		// before rendering.
		if (selectedRoom != null) {
			bulkTicket().setRoom(selectedRoom.roomName());
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		// Runs after the form values are taken, so a room picked in this request overrides the
		// room string that was just submitted.
		if (selectedRoom != null) {
			bulkTicket().setRoom(selectedRoom.roomName());
		}
		
	}
	
	public boolean firstView() {
		// Anything but Boolean.FALSE counts as a first view, including an unbound null; for
		// example, a missing binding yields true.
		return !Boolean.FALSE.equals(valueForBinding(_FIRST_VIEW_KEY));
	}
	
	public boolean quickTicket() {
		_logger.debug("BulkActionComponent.quickTicket(): valueForBinding = " + valueForBinding(_QUICK_TICKET_KEY));
		// Only Boolean.TRUE means quick ticket; null or an unbound key means a bulk action.
		return Boolean.TRUE.equals(valueForBinding(_QUICK_TICKET_KEY));
	}

	
	private EOEditingContext _ecCache = null;
	
	/**
	 * Caches the editing context taken from the binding.
	 */
	@Override
	public EOEditingContext ec() {
		// Resolved once. A quick ticket with a bound ec gets a new editing context built on the
		// bound one. A quick ticket without one throws. A bulk action uses the bound ec as is, or
		// bulkActionEc() when none is bound.
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			
			// If this is a quick ticket, we'll need an ec to create local instances of tickets
			if (quickTicket()) {
				if (_ecCache != null) {
					_ecCache = MDSEditingContext.newEditingContext(_ecCache, "ticketBulkActionEc");
				} else {
					throw new RuntimeException( 
							"INTERNAL ERROR: '" + _EC_KEY + "' binding is required for BulkActionComponent "
							+ "if '" + _QUICK_TICKET_KEY + "' is true, so that a local instance of a new " 
							+ "ticket can be created.");
				}
			} else if (_ecCache == null) { // not a quick ticket so use new bulkActionEc()
				_ecCache = bulkActionEc();
			}
		}
		return _ecCache;
	}
	DialogMessage _dialogMessageObjectCache = null;
	/**
	 * Caches the dialog message object taken from the binding.
	 */
	@Override
	public DialogMessage dialogMessageObject() {
		// Falls back to a DialogMessage owned by this component, so the later displayErrorMessage
		// and displayInfoMessage calls have an object to use; this cache is not cleared on a
		// first-view reset.
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			// insurance
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}
	
	
	private NSArray _ticketsForBulkAction = null;
	public NSArray ticketsForBulkAction() {
		// The binding must hold an array, because the debug message calls hashCode() and count()
		// on it. The result is local instances in ec(), so quick-ticket tickets live in the new
		// context rather than the bound one.
		if (_ticketsForBulkAction == null) { 
			_ticketsForBulkAction = new NSMutableArray();
			NSArray tickets = (NSArray)valueForBinding(_TICKETS_FOR_BULK_ACTION_KEY);
			_logger.debug(
					"BulkActionComponent.ticketsForBulkAction():"
					+ " tickets = " + tickets.hashCode() 
					+ " count = " + tickets.count());
			
			_logger.debug(
					"BulkActionComponent.ticketsForBulkAction():"
					+ " Creating instances of tickets for bulk action that are local to " + ec() + "...");
			_ticketsForBulkAction = MDSUtils.localInstancesOfObjects(ec(), tickets);
			
			_logger.debug(
					"BulkActionComponent.ticketsForBulkAction():"
    				+ " _ticketsForBulkAction = " + _ticketsForBulkAction.hashCode() 
    				+ " count = " + _ticketsForBulkAction.count());
		}
		return _ticketsForBulkAction;
	}
	
	private WODisplayGroup _bulkActionDG = null;
	/**
	 * Caches the display group taken from the binding.
	 */
	public WODisplayGroup bulkActionDG() {
		// bulkTicket() calls methods on this result directly, so the display group binding is
		// required.
		if (_bulkActionDG == null) {
			_bulkActionDG = (WODisplayGroup)valueForBinding(_BULK_ACTION_DG_KEY);
			_logger.debug("BulkActionComponent.bulkActionDG(): " + _bulkActionDG);
		}
		return _bulkActionDG;
	}
	
	private EOEditingContext _bulkActionEc = null;
	public EOEditingContext bulkActionEc() {
		// Created once per component instance and not cleared by _resetSubcomponentBindings.
		// cancel(), nextItem() and previousItem() revert it to throw away unsaved edits.
		if (_bulkActionEc == null) {
			_bulkActionEc = MDSEditingContext.newEditingContext(_BULK_ACTION_EC_KEY);
		}
		return _bulkActionEc;
	}
	
	public String saveAsActionLabel() {
		String label = "";
		// The quick-ticket flag selects between two translation keys, as in the two label methods
		// that follow.
		if (quickTicket()) {
			label = translationDict().objectForKey("lbl.saveQuickTicketAs");
		} else {
			label = translationDict().objectForKey("lbl.saveBulkActionAs");
		}
		return label;
	}
	
	public String actionLabel() {
		String label = "";
		if (quickTicket()) {
			label = translationDict().objectForKey("lbl.quickTicket");
		} else {
			label = translationDict().objectForKey("lbl.bulkAction");
		}
		return label;
	}
	
	public String actionDetailsLabel() {
		String label = "";
		if (quickTicket()) {
			label = translationDict().objectForKey("lbl.quickTicketDetails");
		} else {
			label = translationDict().objectForKey("lbl.bulkActionDetails");
		}
		return label;
	}
	
	private TicketBulkAction _bulkTicket = null;
	private TicketBulkAction _previousBulkAction = null;
	
	public TicketBulkAction bulkTicket() {
		// Recomputes when nothing is cached, or when the selection is non-null and differs from
		// the last one seen. For example, after selectNext moves from A to B, _previousBulkAction
		// is still A, so a copy of B replaces the cached one. If the selection becomes null while
		// a bulk action is cached, that bulk action is kept.
		if (_bulkTicket == null || (bulkActionDG().selectedObject() != null
				&& bulkActionDG().selectedObject() != _previousBulkAction)) {
			TicketBulkAction selectedObject = (TicketBulkAction)bulkActionDG().selectedObject();
			
			if (selectedObject == null) {
				_logger.debug("BulkActionComponent.bulkTicket(): selectedObject = null");
				// The new bulk action becomes the selection and _previousBulkAction, so the next
				// call sees an equal selection and does not create another one.
				_bulkTicket = _createNewTicketBulkAction();
				bulkActionDG().setSelectedObject(_bulkTicket);
				_previousBulkAction = _bulkTicket;
			
			// the selected bulk action has changed
			} else if (selectedObject != _previousBulkAction) {
				_logger.debug("BulkActionComponent.bulkTicket(): selectedObject has changed; creating local instance...");
				// _previousBulkAction keeps the display group's object for the identity check,
				// while _bulkTicket holds its copy in bulkActionEc(), where all edits and saves
				// happen.
				_bulkTicket = MDSUtils.localInstanceOfObject(bulkActionEc(), selectedObject);
				_previousBulkAction = selectedObject;
			}
		}
		return _bulkTicket;
	}
	
	/**
	 * selectedRoom is set by updateRoomValue() and supplies the room name copied in
	 * appendToResponse and takeValuesFromRequest; aTicketAttachment is the attachment that
	 * deleteAttachment and deleteNoteAttachment act on.
	 */
	public Department aDepartment;
	public Tech aTechnician;
	public TicketAttachment aTicketAttachment;
	public BillingRate aBillingRate;
	public StatusType aStatusType;
	public PriorityType aPriorityType;
	public Location aLocation;
	public Room aRoom;
	public Room selectedRoom;

	/**
	 * The preference, subscriber and tech copies live in ec() and are cached until the next
	 * first-view reset.
	 */
	private Preference _localPreference = null;
	public Preference localPreference() {
		if (_localPreference == null) {
			_localPreference = MDSUtils.localInstanceOfObject(ec(), aPreference());
		}
		return _localPreference;
	}
	
	private Subscriber _localSubscriber = null;
	public Subscriber localSubscriber() {
		if (_localSubscriber == null) {
			_localSubscriber = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).subscriber());
		}
		return _localSubscriber;
	}

	private Tech _localTech = null;
	public Tech localTech() {
		if (_localTech == null) {
			_localTech = MDSUtils.localInstanceOfObject(ec(), currentTech);
		}
		return _localTech;
	}
	
	private HotTicket _hotTicketComponent = null;
	public HotTicket hotTicketComponentInstance() {
		if (_hotTicketComponent == null) {
			// Built once with the current ec() and bulkTicket(). It is not rebuilt when the
			// selection later changes; only a first-view reset clears it.
			_hotTicketComponent = new HotTicket(context(), this.ec(), this.bulkTicket());
		}
		return _hotTicketComponent;
	}
	
	
	
	@Override
	public NSArray billingRateArray() {
		return ((Session)session()).billingRateArray();
	}
	
	public String ticketCountString() {
		// Example: one ticket gives "1 ticket", three give "3 tickets", and zero gives "0
		// tickets".
		int count = ticketsForBulkAction() == null ? 0 : ticketsForBulkAction().count();
		
		return String.valueOf(count) + (count == 1 ? " ticket" : " tickets");
	}
	
	/**
	 * Example: a bulk action on 3 tickets yields return confirm('Really perform this <label> on
	 * these 3 tickets?'); a quick ticket omits the count.
	 */
	public String applyButtonOnclick() {
		String message;
		int count = ticketsForBulkAction().count();
		if (quickTicket()) {
			message = "Really execute this " + actionLabel() + "?"; 
		} else {
			message = "Really perform this " + actionLabel() + " on " 
					+ (count == 1 ? "this ticket?" : "these " + count + " tickets?");
		}
		return "return confirm('" + message + "');";
	}
	
	public NSMutableDictionary bulkTicketcustomFieldsDict() {
		return bulkTicket().customFieldsDict();
	}
	
	public NSArray<TicketAttachment> techNoteAttachments() {
		return bulkTicket().techNote().ticketAttachmentsSortedByDate(localPreference());
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// Actions /////////////////////////////////////////
	
	public WOComponent dummyAction() {
		return null;
	}
	
	public String confirmDeleteMessage() {
		return "Really delete this " + actionLabel() + "?";
	}
	
	public WOComponent applyChangesToTickets() {
		
		BulkActionProgressComponent nextPage = (BulkActionProgressComponent)
		pageWithName("BulkActionProgressComponent");
		
		_logger.debug("BulkActionComponent.applyChangesToTickets():"
				+" Checking to see if this is a one-time-use bulk action . . .");
		// A bulk action that has never been saved under a name is stored as one-time-use (1)
		// before it is applied. saveBulkAction sets 0 for named, reusable ones.
		if (bulkTicket().isNew()) {
			bulkTicket().setIsForOneTimeUse(Integer.valueOf(1));
			bulkTicket().editingContext().saveChanges();
		}
		
		if (hasBinding(_PROGRESS_COMPLETE_ACTION_KEY)) {
			_logger.debug("BulkActionComponent.applyChangesToTickets(): has '" 
					+ _PROGRESS_COMPLETE_ACTION_KEY + "' binding...");
			
			// Takes the key path bound to progressCompleteAction, rather than evaluating the
			// binding now, and turns it into a selector sent to parent() when the progress page
			// completes. The binding must be a key-value association for this cast.
			WOKeyValueAssociation association = 
				(WOKeyValueAssociation)_keyAssociations.objectForKey(_PROGRESS_COMPLETE_ACTION_KEY);
			NSSelector selector = new NSSelector(association.keyPath());
			nextPage.setProgressCompleteListener(
					new MDSSelector(parent(), selector));
		}
		
		// quick tickets are edited in a child of the bound editing context
		if (quickTicket()) {
			nextPage.setParentEditingContext(ec());
		}
		
		// The progress page decides which page comes next and does the work on the tickets.
		return nextPage.nextPageForBulkAction(
				this, dialogMessageObject(), ticketsForBulkAction(), bulkTicket());
	}
	
	public WOComponent showAttachmentWindow() {
		TicketAttachmentComponent nextPage = 
			(TicketAttachmentComponent)pageWithName(
					"TicketAttachmentComponent");
		
		nextPage.setTicketBulkAction(bulkTicket());
		nextPage.setCurrentUser(localTech());
		nextPage.setUpdateContainerIds("AttachmentUpdateContainerDiv");
		nextPage.setUploadComplete(false);
		nextPage.setDefaultAction(true);
		_logger.debug("BulkActionComponent.showAttachmentWindow(): ec() = " + ec());
		// Passes ec() to the attachment page as its ec binding, so uploads are made in the same
		// context this component reads from.
		MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), _EC_KEY));
		
		return nextPage;
	}
	
	
	public WOComponent showNoteAttachmentWindow() {
		TicketAttachmentComponent nextPage = 
			(TicketAttachmentComponent)pageWithName(
					"TicketAttachmentComponent");
		
		nextPage.setTicketBulkAction(bulkTicket());
		// Same as showAttachmentWindow, but it also hands over the tech note and targets the note
		// container, so uploads attach to the note.
		nextPage.setTechNote(bulkTicket().techNote());
		nextPage.setCurrentUser(localTech());
		nextPage.setUpdateContainerIds("NoteAttachmentUpdateContainerDiv");
		nextPage.setUploadComplete(false);
		nextPage.setDefaultAction(true);
		_logger.debug("BulkActionComponent.showAttachmentWindow(): ec() = " + ec());
		MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), _EC_KEY));
		
		return nextPage;
	}
	
	
	public WOComponent deleteAttachment() {
		// Unlinks both sides of the relationship before deleting; nothing is saved here, so the
		// deletion stays pending in ec().
		bulkTicket().removeObjectFromBothSidesOfRelationshipWithKey(aTicketAttachment, "ticketAttachments");
		ec().deleteObject(aTicketAttachment);
		return null;
	}
	
	public WOComponent deleteNoteAttachment() {
		bulkTicket().removeObjectFromBothSidesOfRelationshipWithKey(aTicketAttachment, "ticketAttachments");
		// A note attachment must also be detached from the tech note before it is deleted.
		TicketAttachmentHelper.removeAttachmentFromTicketNote(aTicketAttachment, bulkTicket().techNote());
		ec().deleteObject(aTicketAttachment);
		return null;
	}
	
	public WOComponent deleteClient() {
		bulkTicket().setClientReporter(null);
		return null;
	}
	
	public WOComponent unlinkFromParent() {
		bulkTicket().setParent(null);
		return null;
	}
	
	public WOComponent saveBulkAction() {
		// For quick tickets whose problem type hides the subject or detail, those fields are
		// cleared so hidden values are not saved.
		if (quickTicket()) {
			ProblemType problemtype = bulkTicket().problemtype();
			if (problemtype != null) {
				if (NumberHelper.booleanValue(problemtype.hideSubject())) {
					bulkTicket().setSubject(null);
				} 
				if (NumberHelper.booleanValue(problemtype.hideDetail())) {
					bulkTicket().setQuestionText(null);
				}
			}
		}
		
		// A name is required; returning null redisplays this page with the error.
		if (bulkTicket().name() == null) {
			dialogMessageObject().displayErrorMessage(
					"You must enter a name for this " + actionLabel() + ".");
			return null;
		}
		
		boolean saveSuccessful = false;
		try {
			// Saving under a name marks the bulk action reusable (0), the opposite of the one-time
			// flag set in applyChangesToTickets.
			bulkTicket().setIsForOneTimeUse(Integer.valueOf(0));
			_logger.debug("BulkActionComponent.saveBulkAction(): bulkActionEc = " + bulkActionEc());
			MDSDatabaseUtils.saveChangesToDatabase(bulkTicket().editingContext());
			
			// tell other subscriber instances to refresh their data
			RefreshFlagHandler.updateRefreshFlagForSubscriber(
					((Session)session()).subscriber(),
					false);
			
			// Clearing the session's cached list forces it to reload, so the saved entry appears
			// in later lists.
			if (!quickTicket()) {
				// Force Session to reload bulk actions
				((Session)session())._ticketBulkActions = null;
			} else {
				// Force Session to reload quick tickets
				((Session)session())._quickTicketActions = null;
			}
			
			saveSuccessful = true;
		} catch (Exception e) {
			_logger.error("Error while saving " + actionLabel() + ": ", e);
			dialogMessageObject().displayErrorMessage(
					"Error while saving " + actionLabel() + ": " + MDSUtils.beautifiedMessageForThrowable(e));
			return null;
		}
		// Have display group insert a newly saved bulk action into its list.
		if (saveSuccessful && bulkTicket().isNew()) {
			bulkActionDG().insertObjectAtIndex(bulkTicket(), bulkActionDG().displayedObjects().count());
			bulkActionDG().updateDisplayedObjects();
			bulkTicket().setIsNew(false);
		}
			
		dialogMessageObject().displayInfoMessage(actionLabel() + " was saved successfully.");
		return null;
	}
	
	public WOComponent delete() {
		WOComponent nextPage = null;
		boolean success = false;
		
		try {
			// On failure the error is shown and null keeps the user here. On success the display
			// group drops the selection, the session list is reset and the cancel binding supplies
			// the next page.
			bulkTicket().editingContext().deleteObject(bulkTicket());
			bulkTicket().editingContext().saveChanges();
			success = true;
		} catch (Exception e) {
			_logger.error(e, e);
			dialogMessageObject().displayErrorMessage(
					"Error while attempting to delete " + actionLabel() + ": " + e);
		}
		
		if (success) {
			WODisplayGroup bulkActionDG = bulkActionDG();
			bulkActionDG.deleteSelection();
			bulkActionDG.setSelectedObject(null);
			bulkActionDG.updateDisplayedObjects();
			if (!quickTicket()) {
				((Session)session())._ticketBulkActions = null;
			} else {
				((Session)session())._quickTicketActions = null;
			}
			
			dialogMessageObject().displayInfoMessage(actionLabel() + " was deleted successfully.");
			nextPage = (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
		} 
		return nextPage;
	}
	
	@Override
	public WOComponent cancel() {
		// Discards unsaved changes in bulkActionEc(), where the working bulk action lives, before
		// returning the bound cancel page.
		bulkActionEc().revert();
		return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
	}
	
	@Override
	public WOComponent nextItem() {
		// The selection moves first, so the next bulkTicket() call builds a fresh copy of the new
		// item. The revert discards edits made to the one being left.
		bulkActionDG().selectNext();
		bulkActionEc().revert();
		return null;
	}
	
	@Override
	public WOComponent previousItem() {
		bulkActionDG().selectPrevious();
		bulkActionEc().revert();
		return null;
	}
	
	public void updateRoomValue() {
		// Find the Room object for the Location for this ticket.
		if (bulkTicket().room() != null && ((Session)session()).aPreference().roomPopup()) {
			NSMutableDictionary roomDict = new NSMutableDictionary();
			roomDict.setObjectForKey(bulkTicket().room(), "roomName");
			roomDict.setObjectForKey(Integer.valueOf(0), "deleted");
			if (bulkTicket().location() != null) {
				roomDict.setObjectForKey(bulkTicket().location(), "location");
			}
			try {
				selectedRoom = (Room)EOUtilities.objectMatchingValues(ec(), "Room", roomDict);
			} catch (Exception ex) {
				// the room could not be found
				selectedRoom = null;
				bulkTicket().setRoom(null);
			}
		}
		else if (bulkTicket().room() == null) {
			selectedRoom = null;
		}	
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// Utility methods //////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private void _resetSubcomponentBindings() {
		// _ecCache and _previousBulkAction are cleared by the caller. updateRoomValue() runs last
		// because it calls bulkTicket(), which must rebuild from the cleared caches.
		_ticketsForBulkAction = null;
		_bulkActionDG = null;
		_bulkTicket = null;
		_localPreference = null;
		_localSubscriber = null;
		_localTech = null;
		_hotTicketComponent = null;
		updateRoomValue();
		
		setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
	}
	
	private TicketBulkAction _createNewTicketBulkAction() {
		// The tech note is inserted and saved to the database before the bulk action exists. The
		// bulk action itself is only inserted and waits for saveBulkAction or
		// applyChangesToTickets.
		TechNote techNote = new TechNote();
		bulkActionEc().insertObject(techNote);
		
		techNote.setDate(new NSTimestamp());
		techNote.setCreationDate(new NSTimestamp());
		techNote.setClientTech(localTech());
		techNote.setHidden(localPreference().noteVisibleDefault());
		
		MDSDatabaseUtils.saveChangesToDatabase(bulkActionEc());
		
		TicketBulkAction newBulkAction = new TicketBulkAction();
		bulkActionEc().insertObject(newBulkAction);
		
		if (quickTicket()) {
			newBulkAction.setIsQuickTicket(Integer.valueOf(1));
		}
		
		newBulkAction.setSubscriber(localSubscriber());
		newBulkAction.setBulkActionCreator(localTech());
		
		// set relationship with TechNote and vice-versa
		newBulkAction.setTechNote(techNote);
		// The relationship is set from both sides so each object reaches the other within
		// bulkActionEc().
		techNote.setBulkAction(newBulkAction);
		
		// isNew drives the one-time-use save in applyChangesToTickets and the display group insert
		// in saveBulkAction.
		newBulkAction.setIsNew(true);
		
		return newBulkAction;
	}
}
