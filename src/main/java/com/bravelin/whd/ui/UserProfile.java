/*
 * Backs a web page where a client edits their own profile: it binds the edited client, checks
 * required fields, validation rules and a retyped password, and saves through the editing context.
 * Preference, client permission, hidden-field dictionary and translations are cached lazily and
 * dropped after each response is written. takeValuesFromRequest resets email authentication when
 * the address changes, and awake records the current password so save can tell whether a new one
 * was typed. A new password is hashed with MD5 before saving, and the client is emailed about it
 * when the help desk has a sender address. After saving, an unauthenticated client gets a
 * confirmation email instead of the success message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.helper.ClientHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class UserProfile extends DetailComponent {

    protected static Logger _logger =
                              LoggerUtils.getLogger(UserProfile.class);

    public boolean defaultAction;
    public Client aClient;
    public String callBackAction;
    public Location aLocation;
    public Room aRoom;
    public String passwordConfirm;
    public Department aDepartment;
    public NSMutableArray employmentStatusArray = new NSMutableArray();
    /**
     * Password of the session's current client, copied in awake; save compares against it to
     * detect a change and restores it when the retyped password does not match.
     */
    private String oldPassword;
    /**
     * Rooms for the page's room list, refilled by filterRooms from currentClient's location; empty
     * when there is no location.
     */
    public NSArray roomArray = new NSArray();
    /**
     * The four fields below are lazy per-loop caches: null means not yet loaded, and
     * appendToResponse resets them after rendering.
     */
    private Preference _preference = null;
    private ClientPermission _clientPermission;
    private NSDictionary _isHiddenDictionary;
    private NSDictionary<String,String> _translationDict;
    /**
     * Cached result of ClientHelper for the client's support key; a null result is not cached, so
     * the helper is asked again on each call.
     */
    private String _errorMessageForInvalidSupportLicense;

	//***********************************
	// Clear cached values at the end of each request-response loop

	public Preference preference() {
		if ( _preference == null ) {
			_preference = ((Session)session()).aPreference();
		}
		return _preference;
	}

	public ClientPermission clientPermission() {
		if ( _clientPermission == null ) {
			_clientPermission = preference().clientPermission();
		}
		return _clientPermission;
	}

	public NSDictionary isHiddenDictionary() {
		if ( _isHiddenDictionary == null ) {
			boolean hideNoAttributes = false;
			// false is passed so the permission builds the dictionary without hiding every
			// attribute; the result is kept until the response is written.
			_isHiddenDictionary = clientPermission().generateIsHiddenDictionary(hideNoAttributes);
		}
		return _isHiddenDictionary;
	}

	/**
	 * Returns the session's translation dictionary, cached until the end of the
	 * current request-response loop.
	 *
	 * @return a translation dictionary
	 */
	public NSDictionary<String,String> translationDict() {
		if ( _translationDict == null ) {
			_translationDict = ((Session) session()).translationDict();
		}
		return _translationDict;
	}
	//***********************************

    public UserProfile(WOContext context) {
        super(context);

        filterRooms();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

			//clear cached value that may have been set at the end of a previous rx-rp loop
			_errorMessageForInvalidSupportLicense = null;
			// Only warns when no message is already queued in the parent ClientTools component or
			// in this page, so another notice is not buried under the validation reminder.
			if ( ! aClient.isAuthenticated() ) {
            DialogMessage parentDialogMessage =
                    ((ClientTools) parent()).dialogMessageObject();
            if ( ! parentDialogMessage.showMessage() &&
                 ! dialogMessageObject().showMessage() ) {

              String msg = translationDict().objectForKey("profile.msg.emailNeedsValidation");
							// Variable 1 of the translated text is replaced with the client's
							// email address.
							msg = LocalizationUtils.replaceVar(msg, 1, aClient.email());
              dialogMessageObject().displayWarningMessage(msg);
            }
        }

			String supportLicenseErrorMsg = errorMessageForInvalidSupportLicense();
			if ( MDSUtils.isEmptyOrNullString(supportLicenseErrorMsg) == false ) {
				String existingMsg = dialogMessageObject().message();
				// An empty dialog gets the license error as a fresh warning; otherwise it is
				// appended so an earlier message such as the email warning stays visible.
				if ( MDSUtils.isEmptyOrNullString(existingMsg) ) {
					dialogMessageObject().displayWarningMessage(supportLicenseErrorMsg);
				} else {
					dialogMessageObject().appendWarningMessage(supportLicenseErrorMsg);
				}
			}

        super.appendToResponse(aResponse, aContext);

			// Cleared after super renders the page, so the next request reloads preference,
			// permission and translations from the session rather than reusing stale values.
			_preference = null;
			_clientPermission = null;
			_isHiddenDictionary = null;
			_translationDict = null;
    }

		public String errorMessageForInvalidSupportLicense() {
			if ( _errorMessageForInvalidSupportLicense == null ) {
				_errorMessageForInvalidSupportLicense = ClientHelper.errorMessageForInvalidSupportLicense( aClient().supportKey() );
			}
			return _errorMessageForInvalidSupportLicense;
		}

    /**
     * The email is captured before super binds the form values, because binding overwrites it and
     * the two must be compared afterwards.
     */
    public void takeValuesFromRequest(WORequest request, WOContext context) {
        String emailBefore = aClient.email();
        super.takeValuesFromRequest(request, context);
        if ( NumberHelper.booleanValue(preference().requireEmailAuthentication()) ) {
            String emailAfter = aClient.email();
            if ( emailAfter != null && ! emailAfter.equalsIgnoreCase(emailBefore) ) {
                // The email changed: regenerate the authentication key and clear the
                // authentication date.
              _logger.warn("Email changed for client '" +
                           aClient.lastFirstLoginId() +
                           "'. Resetting authentication key...");
              aClient.generateAndSetAuthKey();
              aClient.setAuthenticationDate(null);
            }
        }
    }

    public void awake() {
        Session session = (Session) session();
        // Reads the session's current client, not aClient, and copies the string so later edits to
        // the client do not change the saved value.
        if ( session.currentClient().password() != null ) {
            oldPassword = new String(
                              session.currentClient().password());
        } else {
            oldPassword = null;
        }
    }

    public boolean showSaveButton() {
        Session session = (Session) session();
        return clientPermission().isClientEditableForUser(session.currentUser(),aClient);
    }

    public boolean defaultAction() {
        return defaultAction;
    }

    /**
     * Setting this to true from a binding acts as a reset: unsaved edits are reverted, the confirm
     * field is refilled with the stored password, and rooms are refiltered.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if ( defaultAction ) {
            ec().revert();
            setPasswordConfirm(aClient.password());
            filterRooms();
            // The recursive call with false only stores false, so the reset runs once per request.
            setDefaultAction(false);
            // validate required fields
            Session session = (Session) session();
            ClientPermission clientPermission = clientPermission();
            try {
							clientPermission.validateRequiredFields(session.currentUser(),
							                                        aClient,
							                                        ((Session) session()).translationDict() );
            } catch ( Permission.RequiredAttributeNotProvidedException e ) {
                dialogMessageObject().displayMessage(e.getMessage(),
                                                     3,
                                                     false);
                // Returning here skips setShowMessage(false), so the validation message raised
                // above stays on screen.
                return;
            }
            setShowMessage(false);
        }
    }

    public Client aClient() {
        return aClient;
    }

    public void setAClient(Client newAClient) {
        aClient = newAClient;
    }

    public String callBackAction() {
        return callBackAction;
    }

    public void setCallBackAction(String newCallBackAction) {
        callBackAction = newCallBackAction;
    }

    public WOComponent save() {
        _logger.debug("UserProfile.save(): about to save changes...");

        dialogMessageObject().clearMessage();

        Session session = (Session) session();

        if ( session.demoMode() == true ) {
            // In demo mode a client whose locked value equals 1 cannot be edited; edits are
            // reverted so the record goes back to its stored state.
            if ( new Integer(1).equals(aClient.locked()) ) {
              String msg = translationDict().objectForKey("profile.msg.demoAcctUneditable");
                dialogMessageObject().displayMessage(msg,
                                                     3,
                                                     false);
                ec().revert();
                return null;
            }
        }

        // Subscriber and its id are set before validation because the permission used below is
        // read from the client's subscriber.
        aClient.setSubscriber(session.subscriber());
        aClient.setSubscriberId( aClient.subscriber().id() );

        // validate required fields
        ClientPermission clientPermission = aClient.subscriber().preference().clientPermission();
        try {
					clientPermission.validateRequiredFields(session.currentUser(),
					                                        aClient,
					                                        ((Session) session()).translationDict() );
        } catch ( Permission.RequiredAttributeNotProvidedException e ) {
            dialogMessageObject().displayMessage(e.getMessage(),
                                                 3,
                                                 false);
            return null;
        }

        // validate the client
        if (ClientValidator.isErrorWhileHandlingUserValidation(
                 aClient,
                 dialogMessageObject(),
                 ((Session) session()).translationDict() )) {
          return null;
        }

        // Check for password retyped
        if ( ! aClient.isLdapClient() && aClient.password() != null ) {

            // An unchanged password equals its stored hash in both fields, because awake and
            // setDefaultAction load the stored value, so only newly typed text can mismatch.
            if (!aClient.password().equals(passwordConfirm())) {

                String msg = translationDict().objectForKey("profile.msg.passwordMismatch");

                dialogMessageObject().displayMessage(msg,
                                                     3,
                                                     false);
                // The refused password must not stay in the client, or the next save takes it as
                // unchanged and stores it unencrypted.
                aClient.setPassword(oldPassword);
                return null;
            }

            // Send notification e-mail if the password changed.
            if (!aClient.password().equals(oldPassword)) {
                Preference aPreference = session.aPreference();
                String msgUserName =
                         (String) aClient.valueForKey(
                                                        aPreference.loginAttributeString());
                SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(
                                           aPreference.subscriber());
                String fromAddress = smtpServer.fromAddress();
                // Without a sender address no reset email is sent; the password is still hashed
                // and saved below.
                if ( fromAddress == null ) {
                    fromAddress = "";
                    _logger.error("Attempt to e-mail new password to " +
                                  aClient.email() +
                                  " without first setting the help desk email address.");
                } else {

                    try {
                        // send client password reset confirmation email
                        EmailMessages.sendPasswordResetByClientMessage(aPreference,
                                                                       aClient,
                                                                       translationDict() );
                    } catch ( Exception e ) {
                        _logger.error("An error occurred while attempting to e-mail " +
                                      "new password to " + aClient.email() + ": " +
                                      com.bravelin.util.MDSUtils.beautifiedMessageForThrowable(e), e);
                    }
                }

                String newPassword = aClient.password();
                // ...encrypt it (can't be undone)
                String md5Password = MD5.encrypt(newPassword);
                // ...and save it to the data base and display.
                aClient.setPassword(md5Password);
                // The confirm field gets the hash too, so after this save both fields match the
                // stored value.
                setPasswordConfirm(md5Password);
            }
        }

        // Update timestamp for last activity
        aClient.setLastActivity(new NSTimestamp());

        // Any exception from saveChanges is shown to the user with its text as variable 1 and
        // stops the save before the email and success steps.
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("ERROR while saving user profile: " + ex, ex);
            String msg = translationDict().objectForKey("profile.msg.unknownErrorDuringSave");
					  msg = LocalizationUtils.replaceVar(msg,1,ex.toString());
            dialogMessageObject().displayMessage(msg,
                                                 3,
                                                 false);
            return null;
        }
        // An unauthenticated client, for example after the email reset in takeValuesFromRequest,
        // gets a confirmation email and an info message instead of the success message.
        if (! aClient.isAuthenticated() ) {
            try {
                EmailMessages.sendConfirmEmailMessageIfEnabled(preference(),
                                                               aClient,
                                                               translationDict(),
                                                               false); // not a new client.
                String msg = translationDict().objectForKey(
                                   "profile.msg.profileUpdatedEmailNeedsValidation");
						  msg = LocalizationUtils.replaceVar(msg,1,aClient.email());
                dialogMessageObject().displayInfoMessage(msg);

            } catch (Exception e) {
                _logger.error("Email address changed for client '" +
                             aClient.lastFirstLoginId() +
                             "', but an error occurred when attempting to send a new " +
                             "email-authentication email to the new address. Client email " +
                             "will need to be authenticated manually.", e);
                String msg = translationDict().objectForKey("profile.msg.profileUpdatedButNoEmail");
						  msg = LocalizationUtils.replaceVar(msg,1,aClient.email());
                dialogMessageObject().displayInfoMessage(msg);
            }
            _logger.warn("Email address changed for client '" +
                         aClient.lastFirstLoginId() + "'. Hiding all but profile...");

            return null;
        }

        String msg = translationDict().objectForKey("profile.msg.successfulProfileUpdate");
        // Appended rather than displayed so messages raised earlier in this save stay visible.
        dialogMessageObject().appendMessage(msg, 1, false);
        return null;
    }

    public Location aLocation() {
        return aLocation;
    }

    public void setALocation(Location newALocation) {
        aLocation = newALocation;
    }

    /**
     * Uses currentClient's location, not aLocation, so the list follows the client being edited;
     * called from the constructor and on reset.
     */
    public void filterRooms() {
        if (currentClient.location() != null) {
            roomArray = currentClient.location().sortedRooms();
        } else {
            roomArray = new NSArray();
        }
    }



    public Room aRoom() {
        return aRoom;
    }

    public void setARoom(Room newARoom) {
        aRoom = newARoom;
    }

    public String passwordConfirm() {
        _logger.debug("Returning passwordConfirm");
        return passwordConfirm;
    }

    public void setPasswordConfirm(String newPasswordConfirm) {
        _logger.debug("Setting passwordConfirm");

        passwordConfirm = newPasswordConfirm;
    }

    public boolean hideName() {
        // Name and email are never hidden while a new client is being created.
        if ( isNew ) {
            return false;
        }
        return clientPermission().name().equals(Permission.HIDE);
    }

    public boolean hideEmail() {
        if ( isNew ) {
            return false;
        }
        return clientPermission().email().equals(Permission.HIDE);
    }

    public boolean hideUserName() {
        // For a new client the user name is shown only when it is the login attribute; otherwise
        // the permission decides as for an existing client.
        if ( isNew && userNameRequired() ) {
            return false;
        }
        return clientPermission().userName().equals(Permission.HIDE);
    }

    public boolean userNameRequired() {
        // True only when the preference's login attribute equals
        // Preference.LOGIN_ATTRIBUTE_USER_NAME as an Integer; a null attribute gives false.
        return (new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(preference().loginAttribute()));
    }

    public boolean htmlEmailDisplayModeDisabled() {
        return ! clientPermission().htmlEmailDisplayModeEditable();
    }

    public NSArray<Location> locationArray() {
	    // Locations are limited to the client's company when there is one; otherwise the inherited
	    // list is used.
	    if ( currentClient.company() != null ) {
		    return currentClient.company().locations();
	    } else {
		    return super.locationArray();
	    }
    }

    public boolean hasServiceTimeBlocks() {
        // Returns true at the first admin-contact location that has service time blocks; with no
        // such locations the loop is skipped and false is returned.
        if ( currentClient.adminContactLocations().count() > 0 ) {
            Collection<Location> locations = currentClient.adminContactLocations();
            for (Iterator<Location> iter = locations.iterator(); iter.hasNext();) {
                Location aLocation = iter.next();
                if ( aLocation.hasServiceTimeBlocks() ) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

}
