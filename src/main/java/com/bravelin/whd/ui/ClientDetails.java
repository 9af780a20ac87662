/*
 * Backs a client detail page that shows one client from a display group, lets a technician edit or
 * create it, and switches among client, asset and ticket panels. Each render recomputes edit mode
 * from the technician's rights, the new-client state and the editMode binding, and each action
 * phase writes it back to that binding. aClient() copies the group's selection into a private
 * editing context, or creates and selects a new client when nothing is selected;
 * clientModificationHandler() is rebuilt whenever that client changes. New clients are saved by
 * insertClient(), existing ones through the handler, and both may hand the saved client to a bound
 * parent object.
 */
package com.bravelin.whd.ui;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

// This is a DetailComponent which also synchronizes the editMode binding with its 
// value.
//
public class ClientDetails
	extends DetailComponent
// -----------------------------------------------------------------------

{
	protected static Logger _logger = LoggerUtils.getLogger(ClientDetails.class);

// ============================ Instance Variables ===================================
// See DetailComponent for other instance variables.

	public boolean demoMode = ((Session)session()).demoMode();
	public ULocale selectedLocale;
	/**
	 * Chosen password option; any value other than ClientContact.MANUAL_PASSWORD_RESET makes
	 * insertClient() generate the password instead of requiring a typed one.
	 */
	public Integer passwordResetSelection;
	public boolean ticketsFirstView;
	public boolean assetsFirstView;
	public boolean clientFirstView;
	/**
	 * Set true after a save whose results go to the parent object; refreshClientInfo() clears it
	 * again.
	 */
	public boolean hideWindow; 
	/**
	 * Panel flags: showAsset(), showTicket() and redisplayClient() each set exactly one of the
	 * three true and the other two false.
	 */
	public boolean showClientPanel;
	public boolean showAssetPanel;
	public boolean showTicketPanel;
	public boolean ticketPanelFirstView;
	public boolean assetPanelFirstView;
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
	private static final String _PARENT_OBJECT_KEY = "parentObject";
	/**
	 * Editing context for this page, created lazily by ec(); the client edited here is a local
	 * instance in it rather than the display group's object.
	 */
	private EOEditingContext _ec = null;

	/**
	 * Creates the editing context on the first call and returns that same one afterwards.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("clientDetailEc");
		}
		return _ec;
	}
	
// ===================================================================================

	
	// constructor
	public ClientDetails(WOContext context) {
		super(context);
    // Publishes the session subscriber's id under the bindings key subscriberId.
    bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
	}
	
	
	/**
	 * Returning false turns off automatic binding transfer; this class reads bindings with
	 * valueForBinding and writes editMode back itself in invokeAction.
	 */
	public boolean synchronizesVariablesWithBindings() {return false;}
	

	// Overrides method in WOComponent.
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		
		((Session)session()).setIsListVisibleForContextId(false, aContext.contextID());
		
		// Force edit mode to be false in case the current user doesn't have sufficient
		// rights to edit client information.
		if (!new Integer(1).equals(currentTech().clientEdit())) editMode = false;
		
		// If firstView is set, refresh the client info.
		if (Boolean.TRUE.equals(firstView())) refreshClientInfo();
		
		// If adding a new client, automatically enter edit mode.
		if (aClient().isNew()) editMode = true;
		//
		// Otherwise use the editMode binding
		else {
			// For an existing client, edit mode follows the editMode binding, and a missing
			// binding counts as not editing.
			Boolean editModeBinding = (Boolean)valueForBinding("editMode");
			if (editModeBinding == null) editModeBinding = false;
			editMode = editModeBinding;
		}
		
		// Override all other editMode settings to force edit mode to be false if 
		// this techician doesn't have sufficient rights to edit client information.
		if (!new Integer(1).equals(currentTech().clientEdit())) editMode = false;
		
		// Edit mode is settled before the superclass renders; the rights check runs last and
		// overrides both the new-client and binding cases, so clientEdit must equal 1 for any
		// editing.
		super.appendToResponse(aResponse, aContext);

	}

	
	// Pushes the current editMode back to the editMode binding.
	// Overrides method in WOComponent.
	public WOActionResults invokeAction (WORequest aRequest, WOContext aContext) {
		
		// The superclass runs the action first, so any editMode change made by that action is what
		// gets written back.
		WOActionResults results = super.invokeAction(aRequest, aContext);
		// Written only when the parent bound a settable editMode.
		if (canSetValueForBinding("editMode"))
			setValueForBinding(new Boolean(editMode), "editMode");
		return results;

	}

	
	/**
	 * When this bound flag is TRUE the next render calls refreshClientInfo(), which sets the
	 * binding back to FALSE.
	 */
	public Boolean firstView() {
		return (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	
	public EOEnterpriseObject parentObject() {
		return (EOEnterpriseObject)valueForBinding(_PARENT_OBJECT_KEY);
	}
	

	
	/**
	 * Cache of the edited client and the selection it came from; aClient() makes a new local copy
	 * only when the selection object changes.
	 */
	private Client _aClientLocalInstance = null;
	private Object _prevSelectedObject = null;
	public Client aClient() {
		Object selectedObject;
		// With no selection a new client is created. Example: selection null, so
		// _createNewClient() inserts a Client into ec() and selects it; on the next call the
		// selection is that client, equal to _prevSelectedObject, so no second copy is made.
		if ((selectedObject = detailItemDG().selectedObject()) == null) {
			_aClientLocalInstance = _createNewClient();
			_prevSelectedObject = _aClientLocalInstance;
			editMode = true;
			selectedTabName = "Client Info";
		}
		else if(selectedObject != _prevSelectedObject) {
			// A different selection is copied into ec(), so edits happen in this page's editing
			// context and not in the display group's.
			_aClientLocalInstance = 
					EOUtilities.localInstanceOfObject(ec(), (Client)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		return _aClientLocalInstance;
	}

	
	// Helper invoked from aClient() only, when editing client does not already exist.
	private Client _createNewClient() {
		
		// The subscriber must be a local instance in ec() before it can be related to a client
		// inserted there.
		Subscriber localSubscriber = 
			EOUtilities.localInstanceOfObject(ec(),((Session)session()).subscriber());
		Client newClient	= new Client();
		ec().insertObject(newClient);
		newClient.setSubscriber(localSubscriber);
		// Selecting the new client lets later aClient() calls see it as the unchanged previous
		// selection.
		detailItemDG().setSelectedObject(newClient);
		return newClient;
		
	}
	
	
	private ClientModificationHandler _clientModificationHandler = null;
	private Client _prevClient = null;
	public ClientModificationHandler clientModificationHandler() {
		
		Client currentClient = aClient();
		// A handler is built only when aClient() returns a different object, so each handler stays
		// tied to one client.
		if (currentClient != _prevClient) {
			_clientModificationHandler =
				new ClientModificationHandler(ec(), currentClient, currentTech(), demoMode);
			_prevClient = currentClient;
		}
		return _clientModificationHandler;
		
	}

	
	public void refreshClientInfo() {
		
		// Resets view state for a newly shown client and clears the firstView binding so the reset
		// runs once per refresh request.
		hideWindow = false;
		clientFirstView = true;
		ticketsFirstView = true;
		assetsFirstView = true;
		showClientPanel = true;
		setValueForBinding(Boolean.FALSE,_FIRST_VIEW_KEY);
		
	}
	
	
	/**
	 * Saves a new client: sets its subscriber, settles the password, checks required fields and
	 * validation, saves ec(), reports the login details, optionally e-mails the client, then lists
	 * it. Each failed step shows a message and returns null, leaving the page in place.
	 */
	public WOComponent insertClient() {
		
		dialogMessageObject().clearMessage();
		Preference aPreference = ((Session)session()).aPreference();
		_logger.debug("ec() = " + ec());
		_logger.debug("session.subscriber = " + ((Session)session()).subscriber());
		aClient().setSubscriber(EOUtilities.localInstanceOfObject(ec(),
													((Session)session()).subscriber()));
		
		_logger.debug("passwordResetSelection = " + passwordResetSelection);
		// Unless manual reset was chosen, a password is generated from the client and preference;
		// with manual reset, the typed password must be non-empty.
		if (!passwordResetSelection.equals(new Integer(ClientContact.MANUAL_PASSWORD_RESET))) {
			_logger.debug("generating password");
			String newPassword = 
				HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient(),aPreference);
			aClient().setPassword(newPassword);
		}
		else {
			if (MDSUtils.isEmptyOrNullString(aClient().password())) {
				dialogMessageObject().displayErrorMessage(
					"You must provide a password.");
				return null;
			}
		}
		
		// Required-field rules come from the subscriber's preference; a missing field shows the
		// exception message and stops before any save.
		ClientPermission clientPermission = aClient().subscriber().preference().clientPermission();
		try {
			clientPermission.validateRequiredFields(
				((Session)session()).currentTech(),
				aClient(),
				((Session)session()).translationDict());
		}
		catch (Permission.RequiredAttributeNotProvidedException e) {
			dialogMessageObject().appendMessage(e.getMessage(),3,false);
			return null;
		}
		
		if (ClientValidator.isErrorWhileHandlingUserValidation(
				aClient(),dialogMessageObject(),((Session)session()).translationDict())) {
			return null;
		}

		
		try {
			ec().saveChanges();
		}
		catch (Exception ex) {
			// Reverting drops the pending insert and edits; the client is inserted again so a
			// corrected submission can still be saved.
			ec().revert();
			ec().insertObject(aClient());
			_logger.error("Problem inserting new client " + ex);
			dialogMessageObject().appendMessage(
				"There was a problem adding the client " + ex,
				3,false);
			return null;
		}
		
		// The login name shown is read from the client by whatever attribute key the preference
		// names as the login attribute.
		String msgUserName = (String)aClient().valueForKey(aPreference.loginAttributeString());
		dialogMessageObject().appendMessage(
			"The client was added successfully and can log in with " +
			aPreference.friendlyLoginAttributeString().toLowerCase() +
			" \"" + msgUserName + 
			"\" and password \"" +
			aClient().password() + "\".<br><br>",
			1,false);
		
		// A null from address only adds a warning; the e-mail branch below checks it again, so no
		// mail is attempted then.
		SmtpServer smtpServer =
			SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
		String fromAddress = smtpServer.fromAddress();
		// The client is already saved at this point. The new-account e-mail is skipped below,
		// but the list insertion and parent handoff still run.
		if (fromAddress == null) {
			fromAddress = "";
			_logger.error("Attempt to e-mail password to " + aClient().email() + 
				" without first setting the Help Desk email address.");
			dialogMessageObject().appendMessage(
				"However, login information could not be mailed to " + aClient().email() +
				" because the Help Desk email address has not been specified. " +
				"(See Setup > E-Mail > Incoming Mail Account > E-Mail Address and " +
				"Setup > E-Mail > Outgoing Mail Account > Help Desk E-Mail Address.)",
				3,false);
		}
		
		// If enabled, send a message to the new user about their new account.  If anything
		// fails here, indicate that the account was successfully created but unable to send
		// the e-mail.
		if (smtpServer.fromAddress() != null &&
				new Integer(1).equals(aPreference.emailOnAccountCreation())) {
			// A mail failure is appended after the success text; the saved client is kept.
			try {
				EmailMessages.sendNewClientMessageIfEnabled(
					aPreference,aClient(),aClient().translationDictionaryFromLastLogin());
				dialogMessageObject().appendMessage(
					"An e-mail has been sent to " + aClient().email() + ".",
					1,false);
			}
			catch(Exception e) {
				dialogMessageObject().appendMessage(
					"However, an error occurred while attempting to e-mail login information to " + 
						aClient().email() + ": " + e.toString(),
						1,false);
			}			
		}
		
		// Add the new client to the list; if the search results are managed within another
		// page, also hand the client to the parent object and hide the window.
		detailItemDG().insertObjectAtIndex(aClient(), 0);
		// The parent receives a local instance in its own editing context under clientReporter,
		// plus assigningNewEntity set TRUE.
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
			parentObject().takeValueForKey(
				EOUtilities.localInstanceOfObject(
					parentObject().editingContext(),aClient()),"clientReporter");
			parentObject().takeValueForKey(Boolean.TRUE,"assigningNewEntity");
			hideWindow = true;
		}
		
		return null;
		
	}
	
	
	/**
	 * Updates an existing client through clientModificationHandler(): required values, validation,
	 * then save, each stopping with an error message on failure. New clients go to insertClient()
	 * instead.
	 */
	public WOComponent saveChanges() {

		// If new, delegate to insertClient().
		if (aClient().isNew()) {
			insertClient();
			return null;
		}
		
		dialogMessageObject().clearMessage();
		try {
			clientModificationHandler().checkForRequiredValues(((Session)session()).translationDict());
		}
		catch (ClientModificationHandler.RequiredValueException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		
		if (clientModificationHandler().isErrorWhileValidatingClient(
				dialogMessageObject(),((Session)session()).translationDict())) {
			return null;
		}
		
		try {
			clientModificationHandler().saveChanges();
		}
		catch (ClientModificationHandler.ErrorWhileSavingChangesException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		
		// As in insertClient(), the saved client is handed to the parent when search results are
		// handled externally.
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
			try {
				parentObject().takeValueForKey(
					EOUtilities.localInstanceOfObject(
						parentObject().editingContext(),aClient()),"clientReporter");
				parentObject().takeValueForKey(Boolean.TRUE,"assigningNewEntity");  
			}
			catch (NSKeyValueCoding.UnknownKeyException e) {
				// A parent without those keys is treated as a plain update and gets the success
				// message instead.
				dialogMessageObject().appendMessage("The record was updated successfully.",
					1,false);
			}
			// The window is hidden whether or not the parent accepted the keys.
			hideWindow = true;
		}
		else {
			dialogMessageObject().appendMessage("The record was updated successfully.",
				1,false);
		}
		
		return null;
		
	} // saveChanges()

	
	/**
	 * Leaves edit mode and shows a message; this method itself sets no password.
	 */
	public WOComponent passwordReset() {
		setEditMode(false);
		dialogMessageObject().displayInfoMessage("The Password has been set to the Client E-mail address");
		return null;
	}
			
	
	public WOComponent showAsset() {
		showAssetPanel = true;
		showTicketPanel = false;
		showClientPanel = false;
		assetPanelFirstView = true;
		return null;
	}
	
	
	public WOComponent showTicket() {
		showTicketPanel = true;
		showAssetPanel = false;
		showClientPanel = false;
		ticketPanelFirstView = true;
		return null;
	}
	
	
	public WOComponent redisplayClient() {
		showClientPanel = true;
		showAssetPanel = false;
		showTicketPanel = false;
		return null;
	}
	
	
	/**
	 * The selection is removed from the display group and cancel() runs only when the handler
	 * deletes without an exception.
	 */
	public WOComponent deleteClient() {
		try {
			clientModificationHandler().deleteClient();
		}
		catch (ClientModificationHandler.ErrorWhileDeletingClientException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		detailItemDG().deleteSelection();
		cancel();
		return null;
	}
	
	
	public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}
	
	
	/**
	 * Sets firstView before moving, so the next render refreshes panel state for the newly
	 * selected client.
	 */
	public WOComponent nextItem() {
		setValueForBinding(Boolean.TRUE,_FIRST_VIEW_KEY);
		detailItemDG().selectNext();
		return null;
	}
	
	
	public WOComponent previousItem() {
		setValueForBinding(Boolean.TRUE,_FIRST_VIEW_KEY);
		detailItemDG().selectPrevious();
		return null;
	}
	
	
	private NSArray _tabPanelArray;
	/**
	 * Tab labels are looked up once from the session translation dictionary and cached, in Client
	 * Info, Assigned Assets, Ticket History order.
	 */
	public NSArray tabPanelArray() {
		
		if (_tabPanelArray == null) {
			NSMutableArray tabPanelArray = new NSMutableArray();
			tabPanelArray.addObject(((Session)session())
									.translationDict().objectForKey("lbl.clientInfo"));
			tabPanelArray.addObject(((Session)session())
									.translationDict().objectForKey("lbl.assignedAssets"));
			tabPanelArray.addObject(((Session)session())
									.translationDict().objectForKey("lbl.ticketHistory"));
			_tabPanelArray = new NSArray(tabPanelArray);
		}
 	   return _tabPanelArray;
	}
	
	
} // ClientDetails
