/*
 * Edits one client record inside a detail view. The client, the first-view flag, the
 * search-results flag and the modification handler are read from bindings by hand, because
 * synchronizesVariablesWithBindings returns false. Each response pass clears the cached client and
 * bulk-action display group, applies any one-shot first-view reset, blanks the password form
 * fields and rebuilds the room lists before rendering, then drops the cached permission. In
 * invokeAction, a submitted method name on the bulk action selector is dispatched by key-value
 * lookup instead of the normal action path. Room, attachment and password actions work in the
 * component's editing context, while e-mail validation saves through a separate temporary context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.AdminContactRole;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.foundation.ERXArrayUtilities;

import org.apache.log4j.Logger;

/**
 * Relies on the inherited ec(), currentUser, dialogMessageObject(), detailItemDG() and the
 * superclass location, department and company arrays.
 */
public class ClientContact extends DetailComponent {

    /*   ===============================
         ====  General Declarations  ====
         =============================== */

	protected static Logger _logger = LoggerUtils.getLogger(ClientContact.class);

    public Client aClient;                                // Client iterated over
    public Location aLocation;                            // The client's location iterated over
    public Location aCabLocation;                         // Location iterated over.
    public Department aCabDepartment;
    public String passwordReset;
    public Room aRoom;                                    // client's room iterated over
    public Department aDepartment;                        // client's department iterated over
    public NSMutableArray employmentStatusArray = new NSMutableArray();
    public NSArray roomArray = new NSArray();                                            // rooms of the client's primary location
    public boolean showRoomEditor;        // Flag for displaying the room editor panel
    public Location selectedLocation;     // The location the user assigns a new room to
    public Room selectedRoom;             // The room the user assigns as a secondary room
    public NSArray newRoomArray;          // Rooms from the selected location.
    public boolean locationVisible;       // Controls display of additional client location fields.
    public boolean addressVisible;        // Controls display of additional client address fields.
    /**
     * Set in appendToResponse: false only when the current user's clientEdit value equals Integer
     * 1.
     */
    public boolean hideToggle;
    public boolean editingFromNewItem = false;
    /**
     * Typed password for a manual reset; appendToResponse sets it to an empty string so the form
     * starts blank on each render.
     */
    public String specifiedPassword;
    
    /**
     * resetPassword only tells MANUAL_PASSWORD_RESET apart from the rest; any other value,
     * NO_PASSWORD_RESET included, generates a password there.
     */
    public static final int NO_PASSWORD_RESET = 0;
    public static final int AUTOMATIC_PASSWORD_RESET = 1;
    public static final int MANUAL_PASSWORD_RESET = 2;
    
    /**
     * For a new client, invokeAction pushes this value up through the passwordResetSelection
     * binding.
     */
    public int passwordResetSelection = AUTOMATIC_PASSWORD_RESET; // Kind of password reset to do, if any.
    
    public GenericAttachment aGenericAttachment;

    /**
     * Key on the bulk action selector; when it is set along with the selector, invokeAction
     * returns that key's value as the next page.
     */
    public String formSubmitActionMethodName;
    public BulkActionSelector bulkActionSelectorInstance;
    /**
     * Passed to resetPasswordTo and reset to false on every response.
     */
    public boolean sendPasswordResetEmail;
    public AdminContactRole aAdminContactRole;
    public Company aCompany;
    /**
     * Taken from the session once, when the component is built, and not refreshed per request.
     */
    public Preference aPreference = ((Session)session()).aPreference();


    /*  ===============================
        ====    Binding Strings    ====
        =============================== */
    private static final String _CLIENT_KEY = "aClient";
    private static final String _PASSWORD_RESET_SELECTION_KEY = "passwordResetSelection";
    /**
     * clientFirstView() writes this binding back to false after acting on it, so the reset runs
     * once per true value.
     */
    private static final String _CLIENT_FIRST_VIEW_KEY = "clientFirstView";
    private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
    private static final String _CLIENT_MODIFICATION_HANDLER_KEY = "clientModificationHandler";


  /*  ===============================
      ====    Initializer(s)     ====
      =============================== */
    public ClientContact(WOContext context) {
        super(context);
    }

    /*  ===============================
        ====      RR-Loops         ====
        =============================== */
    public void takeValuesFromRequest(WORequest r, WOContext c) {
        // Cleared before the form values are read, so only a name submitted with this request can
        // trigger a bulk action dispatch.
        formSubmitActionMethodName = null;
        super.takeValuesFromRequest(r, c);
    }


    public WOActionResults invokeAction(WORequest r, WOContext c) {
        // Bindings are not synchronized automatically, so a new client's reset mode is sent to the
        // parent explicitly.
        if (aClient().isNew()) {
            setValueForBinding(new Integer(passwordResetSelection), _PASSWORD_RESET_SELECTION_KEY);
            _logger.debug("password reset selection: " + valueForBinding(_PASSWORD_RESET_SELECTION_KEY));
        }
        if ((bulkActionSelectorInstance != null) && (! MDSUtils.isEmptyOrNullString(formSubmitActionMethodName))) {
            WOComponent nextPage;
            try {
                // valueForKey resolves the name to the selector method of the same name and
                // returns its result; the superclass action handling is skipped entirely.
                nextPage = (WOComponent)bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
            } catch (NSKeyValueCoding.UnknownKeyException e) {  // a form submit action must have a corresponding method in the bulk action selector.
                throw new RuntimeException("Attempt to call non-existent method: " + formSubmitActionMethodName + "() in BulkActionSelector.java.");
            }
            return nextPage;
        } else {
            return super.invokeAction(r,c);
        }
    }

    public void appendToResponse(WOResponse r, WOContext c) {
        // A null clientEdit also hides the toggle, since only Integer 1 counts.
        if (!new Integer(1).equals(currentUser.clientEdit())) {
            hideToggle = true;
        } else {
            hideToggle = false;
        }
        _aClient = null;  // re-read the client binding on every response.
        // Forces the display group to be rebuilt from the session's bulk actions on the next
        // access.
        _bulkActionDG = null;
        // Called for its side effect: applies the one-shot reset when the first-view binding is
        // true.
        clientFirstView();
        specifiedPassword = "";
        sendPasswordResetEmail = false;
        // Runs after the first-view reset, which may have cleared selectedLocation, so both room
        // lists match the current state.
        updateRoomList();
        super.appendToResponse(r,c);
        _clientPermission = null;         // drop the cached ClientPermission each request.
    }

    /**
     * Bindings are read and written through valueForBinding and setValueForBinding instead of
     * being copied into fields.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }




  /*  ===============================
        ====        Bulk Action Selector        ====
        =============================== */

    private WODisplayGroup _bulkActionDG = null;
    public WODisplayGroup bulkActionDG() {
        if (_bulkActionDG == null) {     // created lazily, reset in appendToResponse.
            _initBulkActionDG();
        }
        return _bulkActionDG;
    }

    private void _initBulkActionDG() {
        _bulkActionDG = new WODisplayGroup();
        _bulkActionDG.setObjectArray(((Session)session()).clientBulkActions());
        // Starts with nothing selected, so no bulk action is preselected.
        _bulkActionDG.setSelectedObject(null);
    }


     /*  ===============================
         ====         Accessors        ====
     =============================== */

    private Tech localTech() {
        // The current user as an instance in this component's editing context, so its
        // relationships can be used alongside the client.
        return EOUtilities.localInstanceOfObject(ec(), currentUser);
    }

    /**
     * Choice order: the client's company locations when a company is set, EmptyArray if it has
     * none; otherwise all locations from the Locations fetch specification for admins or techs
     * with neither a location group limit nor a company limit; otherwise just the tech's own
     * locations.
     */
    public NSArray locationArray() {
        if (aClient().company() != null) {
            return (aClient().company().locations().count() == 0) ? NSArray.EmptyArray : aClient().company().locations();
        } else {
            if (currentUser.isAdmin() || (currentUser.locationGroupLimitBoolean() == false && currentUser.companyLimitBoolean() == false)) {
                return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),"Location", "Locations", bindings());
            } else {
                return localTech().locations();
            }
        }
    }
    
    public NSArray<Location> secondaryLocations() {
        if (aClient().location() != null) {
            // Removes the primary location from the choices, so it can't also be offered as a
            // secondary location.
            return ERXArrayUtilities.arrayMinusObject(locationArray(), aClient().location());
        } else {
            return locationArray();
        }
    }
    
    public NSArray localDepartmentArray() {
        return EOUtilities.localInstancesOfObjects(ec(), departmentArray());
    }

    public NSArray localCompanyArray() {
        // Admins and techs without a company limit get every company from companyArray(); others
        // get only their own companies.
        if (currentUser.isAdmin() || currentUser.companyLimitBoolean() == false) {
            return EOUtilities.localInstancesOfObjects(ec(), companyArray());
        } else {
           return localTech().companies();
       }
    }


  /*  ===============================
        ====     Binding Accessors      ====
        =============================== */

    private Client _aClient = null;
    public Client aClient() {

        // Cached until appendToResponse clears it, so the binding is read at most once per
        // request-response pass.
        if (_aClient == null) {
            _aClient = (Client)valueForBinding(_CLIENT_KEY);
        }
        return _aClient;
    }
    
    public ClientModificationHandler clientModificationHandler() {
        // Not cached; the binding is read on every call.
        return (ClientModificationHandler)valueForBinding(_CLIENT_MODIFICATION_HANDLER_KEY);
    }


    /* Reads the clientFirstView binding; if true, resets the editor state for the client
        and sets the binding back to false.
    */
    private Boolean _clientFirstView;
    public Boolean clientFirstView() {
        _clientFirstView = (Boolean)valueForBinding(_CLIENT_FIRST_VIEW_KEY);
        if (Boolean.TRUE.equals(_clientFirstView)) {
            showRoomEditor = false;
            locationVisible = true;
            selectedLocation = null;
            if (aClient().location() != null) {
                updateRoomList();
            }
            // Address fields start open only if the client already has an address.
            addressVisible = (aClient().address() != null);
            setValueForBinding(Boolean.FALSE, _CLIENT_FIRST_VIEW_KEY);
        }
        return _clientFirstView;
    }

    private ClientPermission _clientPermission = null;
    public ClientPermission clientPermission() {
        if (_clientPermission == null) {
            // Cached until appendToResponse nulls it after rendering.
            _clientPermission = aPreference.clientPermission();
        }
        return _clientPermission;
    }

    /**
     * resetPassword checks the method of the same name, which reads the binding, not this field.
     */
    public boolean searchResultsHandledExternally = false;



    /**
     * Uses the superclass locationArray(), not the override above, and returns null rather than an
     * empty array when there are no locations.
     */
    public NSArray<Location> locationArrayLocalInstance() {
        if (! MDSUtils.isEmptyOrNullArray(super.locationArray())) {
            return MDSUtils.localInstancesOfObjects(ec(), super.locationArray());
        } else return null;
    }
    
    /**
     * Returns null, not an empty array, when the superclass has no departments.
     */
    public NSArray<Department> departmentArrayLocalInstance() {
        if (! MDSUtils.isEmptyOrNullArray(super.departmentArray())) {
            return MDSUtils.localInstancesOfObjects(ec(), super.departmentArray());
        } else return null;
    }


    /**
     * Both arrays become empty when there is no location to draw from; returning null redisplays
     * the same page.
     */
    public WOComponent updateRoomList() {
        if (aClient().location() != null) {
            roomArray = aClient().location().sortedRooms();
        } else {
            roomArray = new NSArray();
        }
        if (selectedLocation != null) {
            newRoomArray = selectedLocation.sortedRooms();
        } else {
            newRoomArray = new NSArray();
        }
        return null;
    }

    public WOComponent resetPassword() {
        dialogMessageObject().clearMessage();
        // Boolean.TRUE.equals treats a missing binding value as false.
        if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
            dialogMessageObject().displayErrorMessage("Password cannot be reset when editing the client from a new ticket.");
            return null;
        }
        // In demo mode a locked client, one whose locked value is Integer 1, is refused and
        // pending edits are reverted.
        if (((Session)session()).demoMode() && new Integer(1).equals(aClient().locked())) {
            dialogMessageObject().displayErrorMessage("Sorry, you cannot edit a Demo account.");
            ec().revert();
            return null;
        }
        // Business Logic
        String newPassword = "";
        // Manual mode needs a non-empty typed password; any other selection generates one from the
        // client and the preferences.
        if (passwordResetSelection == MANUAL_PASSWORD_RESET) {
            if (MDSUtils.isEmptyOrNullString(specifiedPassword)) {
                dialogMessageObject().displayErrorMessage("Cannot reset password to an empty value.");
                return null;
            }
            newPassword = specifiedPassword;
        } else newPassword = HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient(), aPreference);

        // Validation runs before the reset; if it fails, pending edits in ec() are reverted and no
        // password change is attempted.
        if(ClientValidator.isErrorWhileHandlingUserValidation(aClient(), dialogMessageObject(), ((Session)session()).translationDict())){
            ec().revert();
            return null;
        }

        // The handler bound by the parent performs the reset and reports through the same dialog
        // message object.
        clientModificationHandler().resetPasswordTo(newPassword, sendPasswordResetEmail, aPreference, dialogMessageObject());

        return null;
    }



    public WOComponent cancelNewRoom() {
        // Reverting discards every unsaved change in ec(), not just the room choice.
        ec().revert();
        showRoomEditor = false;
        return null;
    }

    public WOComponent saveNewRoom() {
        // A room equal to the primary room is refused; if the client has no primary room, any
        // selection is accepted.
        if ((aClient().room() != null) && (MDSUtils.eoEqualsEo(selectedRoom, aClient().room()))) {
            dialogMessageObject().displayErrorMessage("A secondary room cannot duplicate the primary room.");
            return null;
        }
        // Links the room on both sides but does not save, unlike deleteAssignedRoom.
        aClient().addObjectToBothSidesOfRelationshipWithKey(selectedRoom, "secondaryRooms");
        showRoomEditor = false;
        return null;
    }

    public WOComponent addNewRoom() {
        showRoomEditor = true;
        return null;
    }

    public WOComponent deleteAssignedRoom() {
        aClient().removeObjectFromBothSidesOfRelationshipWithKey(aRoom, "secondaryRooms");
        // The removal is saved at once, and that save also commits any other pending edits in
        // ec().
        ec().saveChanges();
        return null;
    }

    public WOComponent toggleLocation() {
        locationVisible = !locationVisible;
        return null;
    }

    public WOComponent toggleAddress() {
        addressVisible = !addressVisible;
        return null;
    }


    public boolean userNameRequired() {
        return new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(aPreference.loginAttribute()); // username required if loginAttribute == 2.
    }

    public Boolean searchResultsHandledExternally() {
        return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
    }


    public WOComponent save() {
        parentSave();
        return null;
    }

    public WOComponent saveAndNew() {
        save();
        // The selection is cleared only when save left no error message, so the detail view
        // switches to a new client; the info line is appended to any existing message.
        if (! dialogMessageObject().isShowingErrorMessage()) {
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Client.");
        }
        return null;
    }

    public WOComponent showAttchmentWindow() {
        ClientAttachmentUpload nextPage = (ClientAttachmentUpload)pageWithName("ClientAttachmentUpload");
        nextPage.setAClient(aClient());
        // The upload page works in this component's editing context and on the same client object.
        nextPage.setEc(ec());
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        return nextPage;
    }

    public WOComponent deleteAttachment() {
        aClient().removeObjectFromBothSidesOfRelationshipWithKey(aGenericAttachment, "genericAttachments");
        // Unlinks and deletes the attachment in ec() without saving.
        ec().deleteObject(aGenericAttachment);
        return null;
    }
    
    public boolean editMode() {
    	// Casts the parent to ClientDetails; a different parent type throws ClassCastException.
    	return ((ClientDetails)parent()).editMode();
    }

    public NSArray adminContactRoles() {
        // Fetched again on every call; no caching.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "AdminContactRole", "adminContactRoles", bindings());
    }
    
    
    public WOActionResults forceEmailValidation() {
    	try {
        	// A separate editing context on the same coordinator saves only the e-mail fields and
        	// leaves edits pending in ec() untouched.
        	TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec().rootObjectStore(), new TemporaryEditingContext.Client() {
        		public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
        			Client localClient = MDSUtils.localInstanceOfObject(ec, aClient());
        			// The e-mail is read from the client in ec(), so an unsaved edit there is the
        			// address that gets marked as validated.
        			localClient.setAuthenticatedEmail(aClient().email());
        			localClient.setAuthenticationDate(new NSTimestamp());
        			ec.saveChanges();
        			dialogMessageObject().displayInfoMessage(translationDict().objectForKey("lbl.email") + " is now validated.");
        		}
        	});
        } catch (Throwable e) {
        	// Any failure, including one from saveChanges, becomes an error dialog instead of
        	// propagating.
        	dialogMessageObject().displayErrorMessage("Error while attempting to validate e-mail: " + MDSUtils.beautifiedMessageForThrowable(e));
        }
    	return null;	
    }
}
