/*
 * Edits a client bulk action and applies it to a bound list of clients. Every entity accessor
 * pulls local instances into the single editing context returned by ec(), which comes from the
 * "ec" binding or is created on demand. Each render clears the cached client list, resets the
 * per-view caches on the first view and recomputes the room lists before drawing. bulkAction()
 * reads the display group's selection, or creates and selects a fresh action when there is none.
 * saveBulkAction stores the action as reusable and lists it in the display group, while
 * applyChangesToClients saves a new action as one-time and hands everything to
 * BulkActionProgressComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientBulkAction;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.foundation.ERXArrayUtilities;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientBulkActionComponent extends DetailComponent {

    //========================= WOCOMPONENT METHODS =========================//

    public ClientBulkActionComponent(WOContext context) {
        super(context);
    }

    /**
     * Returning false means bindings are read and written only through the explicit
     * valueForBinding and setValueForBinding calls below.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Cleared on every render so clientsForBulkAction() rebuilds the list from the binding, in
        // the current ec(), instead of reusing instances from an earlier request.
        _clientsForBulkAction = null;
        // On the first view the editing context and the last-seen selection are dropped, so a new
        // "ec" binding or selection is picked up rather than a cached one.
        if(firstView()) {
            _ecCache = null;
            _previousBulkAction = null;
            _resetSubcomponentBindings();
        }
        // Runs before super so the template draws room lists that match the action's current
        // location and the location chosen in the room editor.
        _updateRoomLists();

        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    //=============================== LOGGER ================================//

    protected static Logger _logger = LoggerUtils.getLogger(ClientBulkActionComponent.class);


    //============================= CONSTANTS ==============================//

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    //============================ BINDING KEYS ============================//

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CLIENTS_FOR_BULK_ACTION_KEY = "clientsForBulkAction";
    private static final String _FIRST_VIEW_KEY = "firstView";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";

    //=========================== BINDINGS =================================//

    public boolean firstView() {
        // Only an explicit Boolean.FALSE counts as not first; an unbound or null value yields
        // true, and a Boolean.TRUE binding also yields true.
        return !Boolean.FALSE.equals(valueForBinding(_FIRST_VIEW_KEY));
    }

    //============================== TRANSIENTS =============================//

    private EOEditingContext _ecCache = null;

    @Override
    public EOEditingContext ec() {
        // Cached until the next first view clears it, so every accessor in this component shares
        // one context.
        if(_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ecCache == null) {
                _logger.debug("ClientBulkActionComponent: No 'ec' binding provided; creating new...");
                _ecCache = MDSEditingContext.newEditingContext("clientBulkActionEc");
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;

    @Override
    public DialogMessage dialogMessageObject() {
        if(_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }

    private NSMutableArray _clientsForBulkAction = null;

    /**
     * Each bound Client is converted to its local instance in ec(), so the list can be used
     * alongside the bulk action in the same context; the result lives until the next
     * appendToResponse.
     */
    public NSArray clientsForBulkAction() {
        if(_clientsForBulkAction == null) {
            _clientsForBulkAction = new NSMutableArray();
            NSArray clients = (NSArray)valueForBinding(_CLIENTS_FOR_BULK_ACTION_KEY);
            EOEditingContext ec = ec();
            for(Enumeration clientsEnum = clients.objectEnumerator(); clientsEnum.hasMoreElements(); ) {
                Client aClient = (Client)clientsEnum.nextElement();
                _clientsForBulkAction.addObject(MDSUtils.localInstanceOfObject(ec, aClient));
            }
        }
        return _clientsForBulkAction;
    }

    public boolean locationVisible = true;
    public Location aLocation;
    public Room aRoom;
    public NSArray roomArray = new NSArray();
    public NSArray otherRoomArray;
    public Location selectedLocation;
    public Room selectedRoom;
    public boolean showRoomEditor;

    public Department aDepartment;
    public Company aCompany;

    private ClientBulkAction _bulkAction = null;
    private ClientBulkAction _previousBulkAction = null;


    /**
     * There are three cases. With no selection, a new action is created in ec() and selected. A
     * selection that differs from the last one seen is localized into ec(). Otherwise the cached
     * local instance is returned, so repeated calls during a request do not localize it again.
     */
    public ClientBulkAction bulkAction() {
        ClientBulkAction selectedObject = (ClientBulkAction)detailItemDG().selectedObject();
        if(selectedObject == null) {
            _bulkAction = _createNewClientBulkAction();
            detailItemDG().setSelectedObject(_bulkAction);
            _previousBulkAction = _bulkAction;
        }
        else if(selectedObject != _previousBulkAction) {
            _bulkAction = MDSUtils.localInstanceOfObject(ec(), selectedObject);
            _previousBulkAction = selectedObject;
        }
        return _bulkAction;
    }

    private Preference _localPreference = null;

    public Preference localPreference() {
        if(_localPreference == null) {
            _localPreference = MDSUtils.localInstanceOfObject(ec(), aPreference());
        }
        return _localPreference;
    }

    private Subscriber _localSubscriber = null;

    public Subscriber localSubscriber() {
        if(_localSubscriber == null) {
            _localSubscriber = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).subscriber());
        }
        return _localSubscriber;
    }

    private Tech _localTech = null;

    public Tech localTech() {
        if(_localTech == null) {
            _localTech = MDSUtils.localInstanceOfObject(ec(), currentTech);
        }
        return _localTech;
    }

    /**
     * A chosen company restricts the list to its locations, with EmptyArray when it has none. A
     * non-admin under a location-group or company limit sees only the tech's locations. Everyone
     * else gets the "Locations" fetch.
     */
    @Override
    public NSArray locationArray() {
        if(bulkAction().company() != null) {
            return bulkAction().company().locations().count() == 0 ? NSArray.EmptyArray : bulkAction().company().locations();
        }

        if(!currentUser.isAdmin() && (currentUser.locationGroupLimitBoolean() || currentUser.companyLimitBoolean())) {
            return localTech().locations();
        }

        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Location", "Locations", bindings());
    }

    /**
     * Excludes the primary location when one is set. With no primary location it drops the first
     * entry instead, so [L1, L2, L3] becomes [L2, L3].
     */
    public NSArray<Location> secondaryLocations() {
        if(bulkAction().location() != null) {
            return ERXArrayUtilities.arrayMinusObject(locationArray(), bulkAction().location());
        }
        else {
            return ERXArrayUtilities.arrayByRemovingFirstObject(locationArray());
        }
    }

    public NSArray localCompanyArray() {
        System.out.println("localCompanyArray!!");
        // A company-limited non-admin sees only the tech's companies; everyone else sees the full
        // company list as local instances.
        if(!currentUser.isAdmin() && currentUser.companyLimitBoolean()) {
            return localTech().companies();
        }
        return EOUtilities.localInstancesOfObjects(ec(), companyArray());
    }

    public NSArray localDepartmentArray() {
        return EOUtilities.localInstancesOfObjects(ec(), departmentArray());
    }

    public String clientCountString() {
        // The count is pluralised, so 1 gives "1 client" while 0 or 5 give "0 clients" or "5
        // clients".
        int count = clientsForBulkAction() == null ? 0 : clientsForBulkAction().count();
        return String.valueOf(count) + (count == 1 ? " client" : " clients");
    }

    public String applyButtonOnclick() {
        int count = clientsForBulkAction().count();
        String question = "Really perform this bulk action" + " on " + (count == 1 ? "this client?" : "these " + count + " clients?");
        // The confirm result is returned from the onclick handler, so declining stops the click.
        // For 3 clients the question ends "these 3 clients?".
        return "return confirm('" + question + "');";
    }


    public NSMutableDictionary bulkActionCustomFieldsDict() {
        return bulkAction().customFieldsDict();
    }

    //========================= ACTION METHODS ============================//

    public WOComponent saveBulkAction() {
        // A name is required before the action can be saved.
        if(bulkAction().name() == null) {
            dialogMessageObject().displayErrorMessage(
                    "You must enter a name for this bulk action.");
            return null;
        }

        ClientBulkAction bulkAction = bulkAction();

        // A manual password reset must carry a non-empty password, otherwise the clients would be
        // given a blank one.
        if(ClientBulkAction.MANUAL_PASSWORD_RESET.equals(bulkAction.passwordResetAttribute())
                && MDSUtils.isEmptyOrNullString(bulkAction.password())) {

            dialogMessageObject().displayErrorMessage(
                    "You cannot reset the password to an empty value.");
            return null;
        }

        boolean saveSuccessful = false;
        try {
            // 0 marks the action as reusable, whereas applyChangesToClients saves a new action
            // with 1.
            bulkAction().setIsForOneTimeUse(new Integer(0));
            ec().saveChanges();
            ec().refreshObject(bulkAction());
            RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session)session()).subscriber(), false);
            saveSuccessful = true;
        }
        catch (Exception e) {
            _logger.error("Error while saving bulk action: ", e);
            dialogMessageObject().displayErrorMessage(
                    "Error while saving bulk action: " + MDSUtils.beautifiedMessageForThrowable(e));
            return null;
        }

        // A newly created action is appended after the displayed objects and its isNew flag
        // cleared, so a later save does not append it again.
        if(saveSuccessful && bulkAction().isNew()) {
            detailItemDG().insertObjectAtIndex(bulkAction(), detailItemDG().displayedObjects().count());
            detailItemDG().updateDisplayedObjects();
            bulkAction().setIsNew(false);
        }

        dialogMessageObject().displayInfoMessage("Bulk action was saved successfully.");
        return null;
    }

    public WOComponent delete() {
        ClientBulkAction bulkAction = bulkAction();
        // The action is deleted and saved in its own editing context, which is ec() once
        // bulkAction() has localized it.
        EOEditingContext ec = bulkAction.editingContext();
        ec.deleteObject(bulkAction);
        ec.saveChanges();

        WODisplayGroup bulkActionDG = detailItemDG();
        // Removing and clearing the selection makes the next bulkAction() call create a fresh
        // action.
        bulkActionDG.deleteSelection();
        bulkActionDG.setSelectedObject(null);
        bulkActionDG.updateDisplayedObjects();

        dialogMessageObject().displayInfoMessage("Bulk action was deleted successfully.");

        return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
    }

    @Override
    public WOComponent cancel() {
        // Reverting discards every unsaved change in ec(), including a newly inserted action and
        // any unsaved secondary rooms.
        ec().revert();
        return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
    }

    public WOComponent toggleLocation() {
        locationVisible = !locationVisible;
        return null;
    }

    public boolean addressVisible;

    public WOComponent toggleAddress() {
        addressVisible = !addressVisible;
        return null;
    }

    public WOComponent cancelNewRoom() {
        showRoomEditor = false;
        return null;
    }

    public WOComponent saveNewRoom() {
        // A secondary room cannot match the primary room; the comparison runs only when a primary
        // room is set.
        if((bulkAction().room() != null) && (MDSUtils.eoEqualsEo(selectedRoom, bulkAction().room()))) {
            dialogMessageObject().displayErrorMessage("A secondary room cannot duplicate the primary room.");
            return null;
        }
        // The room is linked on both sides but not saved here; it is persisted by saveBulkAction
        // or discarded by cancel.
        bulkAction().addObjectToBothSidesOfRelationshipWithKey(selectedRoom, "secondaryRooms");
        showRoomEditor = false;
        return null;
    }

    public WOComponent addNewRoom() {
        showRoomEditor = true;
        return null;
    }

    public WOComponent deleteAssignedRoom() {
        // Unlike saveNewRoom, removal is saved to ec() at once.
        bulkAction().removeObjectFromBothSidesOfRelationshipWithKey(aRoom, "secondaryRooms");
        ec().saveChanges();
        return null;
    }



    public WOComponent applyChangesToClients() {
        BulkActionProgressComponent nextPage =
                (BulkActionProgressComponent)pageWithName("BulkActionProgressComponent");

        // A never-saved action is stored as one-time (1) so the progress page receives a persisted
        // object; an existing action keeps its flag.
        if(bulkAction().isNew()) {
            bulkAction().setIsForOneTimeUse(new Integer(1));
            ec().saveChanges();
        }

        return nextPage.nextPageForBulkAction(
                this, dialogMessageObject(), clientsForBulkAction(), bulkAction());
    }

    //==================== HELPER METHODS ==========================//

    private void _resetSubcomponentBindings() {
        // The local instances are cleared so they are re-created in the possibly new editing
        // context.
        _localPreference = null;
        _localSubscriber = null;
        _localTech = null;
        // Writing false to the binding makes firstView() report false on later renders until the
        // parent binds a different value.
        setValueForBinding(false, _FIRST_VIEW_KEY);
    }

    public void _updateRoomLists() {
        // roomArray follows the action's primary location, while otherRoomArray follows the
        // location chosen in the room editor. Each falls back to an empty array when its location
        // is null.
        if(bulkAction().location() != null) {
            roomArray = bulkAction().location().sortedRooms();
        }
        else roomArray = new NSArray();
        if(selectedLocation != null) otherRoomArray = selectedLocation.sortedRooms();
        else otherRoomArray = new NSArray();
    }

    /**
     * The action is inserted into ec() and owned by the local subscriber and tech. isNew tells
     * saveBulkAction to add it to the display group and tells applyChangesToClients to save it as
     * one-time.
     */
    private ClientBulkAction _createNewClientBulkAction() {
        ClientBulkAction newBulkAction = new ClientBulkAction();
        ec().insertObject(newBulkAction);
        newBulkAction.setSubscriber(localSubscriber());
        newBulkAction.setBulkActionCreator(localTech());
        newBulkAction.setIsNew(true);
        return newBulkAction;
    }
}
