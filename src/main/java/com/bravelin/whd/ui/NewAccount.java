package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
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
import com.bravelin.whd.util.EmailDomainFilter;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.helper.ClientHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * This class defines a page for creating a new account.
 */
public class NewAccount extends DetailComponent {
    
    /**
     * Logger for this class.
     */
    protected static Logger _logger = LoggerUtils.getLogger(NewAccount.class);
    
    // Class variables
    public boolean defaultAction;
    public Client aClient;
    public String callBackAction;
    public Location aLocation;
    public WODisplayGroup roomDG;
    public Room aRoom;
    public String passwordConfirm;
    public Department aDepartment;
    public Preference aPreference = ((Session)session()).aPreference();
    public NSArray roomArray = new NSArray();
    
    private Preference _preference = null;
    private ClientPermission _clientPermission;
    private NSDictionary _translationDict;
    private NSDictionary _isHiddenDictionary;
    private String _errorMessageForInvalidSupportLicense;

    /**
     * Returns the current preference record, defining this page's appearance.
     * 
     * @return Preference object
     */
    public Preference preference() {
        if (_preference == null)
            _preference = ((Session)session()).aPreference();
        return _preference;
    }
    
    /**
     * Returns the current preference's ClientPermission object, defining what
     * attributes of a Client should be visible and/or editable, when viewed and/or
     * edited by a Client.
     * 
     * @return ClientPermission object
     */
    public ClientPermission clientPermission() {
        if (_clientPermission == null)
            _clientPermission = preference().clientPermission();
        return _clientPermission;
    }
    
    /**
     * Returns the session's dictionary of translated strings, keyed by lookup key.
     * 
     * @return Dictionary of translated strings
     */
    public NSDictionary translationDict() {
        if (_translationDict == null)
            _translationDict = ((Session) session()).translationDict();
        return _translationDict;
    }
    
    /**
     * Returns an isHidden dictionary. (WOIfs, hidden/visible elements, etc. are
     * bound to entries in this dictionary to make the dictionary-caching technique
     * effective.)
     * 
     * @return isHidden? dictionary
     */
    public NSDictionary isHiddenDictionary() {
        if (_isHiddenDictionary == null) {
            boolean hideNoAttributes = false;
            
            _isHiddenDictionary = clientPermission().generateIsHiddenDictionary(
                    hideNoAttributes);
        }
        
        return _isHiddenDictionary;
    }
    
    /**
     * Public constructor.
     * 
     * @param context WO Context
     */
    public NewAccount(WOContext context) {
        super(context);
    }

    /**
     * At the beginning of a response cycle, this generated WO method nils locally
     * cached variables.
     * 
     * @param aResponse WO Response object
     * @param aContext WO Context
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _errorMessageForInvalidSupportLicense = null;
        
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * At the beginning of a request cycle, this generated WO method nils locally
     * cached variables.
     * 
     * @param aRequest WO Request object
     * @param aContext WO Context
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        
        // Nil cache variables
        _preference = null;
        _clientPermission = null;
        _translationDict = null;
    }

    /**
     * Returns the true/false default-action flag. By default, it is false.
     * 
     * @return True if the component has been given a default action; false otherwise
     */
    public boolean defaultAction() {
        return defaultAction;
    }

    /**
     * Sets the true/false default-action flag. By default, it is false
     * The setter is used as an O-S bridge, whereby it is used to detect when the
     * appendToResponse cycle (or, more precisely, the takeValuesFromRequest part of
     * the cycle) has ended, and the setter should then be set to false (i.e. normal
     * data values), so that on the next request, the conditionals in which the
     * setter method is used will be false.
     * 
     * @param newDefaultAction New value for the flag
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            /*
             * Transfer catcher variables to action-request variables
             */
            setPasswordConfirm(aClient.password());
            filterRooms();
            
            /*
             * Immediately turn off default action, so conditionals won't be reversed
             * on the next request.
             */
            setDefaultAction(false);
        }
    }
    
    /**
     * Returns the Client object. The Client object represents the user page being
     * appended to the response, or restored from the request, depending on the
     * request/response part of the cycle. In request mode, it provides information
     * about the page which was submitted (by the user's sending a request) for
     * restoration.
     * 
     * @return Client object
     */
    public Client aClient() {
        return aClient;
    }

    /**
     * Sets the Client object. In request mode, this setter establishes the current
     * user.
     * 
     * @param newAClient Client object
     */
    public void setAClient(Client newAClient) {
        aClient = newAClient;
    }

    /**
     * Returns the call-back action to perform (typically the ID of an action within
     * the page).
     * 
     * @return Call-back action
     */
    public String callBackAction() {
        return callBackAction;
    }

    /**
     * Sets the call-back action to perform (typically the ID of an action within
     * the page).
     * 
     * @param newCallBackAction Call-back action
     */
    public void setCallBackAction(String newCallBackAction) {
        callBackAction = newCallBackAction;
    }
    
    /**
     * Returns the Location object. The Location object represents the location of
     * the page being appended to the response.
     * 
     * @return Location object
     */
    public Location aLocation() {
        return aLocation;
    }

    /**
     * Sets the Location object. The Location object represents the location of
     * the page being restored, in in request mode.
     * 
     * @param newALocation Location object
     */
    public void setALocation(Location newALocation) {
        aLocation = newALocation;
    }

    /**
     * Filters rooms by client-selected Location value.
     */
    public void filterRooms() {
    	if (aClient.location()!= null) {
    		roomArray = aClient.location().sortedRooms();
    	}
    }
    
    /**
     * Returns the Room object. The Room object represents the room of the page
     * being appended to the response.
     * 
     * @return Room object
     */
    public Room aRoom() {
        return aRoom;
    }

    /**
     * Sets the Room object. The Room object represents the room of the page being
     * restored, in in request mode.
     * 
     * @param newARoom Room object
     */
    public void setARoom(Room newARoom) {
        aRoom = newARoom;
    }
    
    /**
     * Returns the password-confirm string. This string is used to match the entry
     * in the password text field. It is transferred to the Client record if the
     * password-confirmation entries match.
     * 
     * @return Password-confirm string
     */
    public String passwordConfirm() {
        return passwordConfirm;
    }

    /**
     * Sets the password-confirm string. This string is used to match the entry
     * in the password text field. It is transferred to the Client record if the
     * password-confirmation entries match.
     * 
     * @param newPasswordConfirm Password-confirm string
     */
    public void setPasswordConfirm(String newPasswordConfirm) {
        passwordConfirm = newPasswordConfirm;
    }
    
    /**
     * Returns an error message for an invalid support license. If the support 
     * license is not invalid, this method returns null.
     * 
     * @return Error message for invalid support license
     */
    public String errorMessageForInvalidSupportLicense() {
        if (_errorMessageForInvalidSupportLicense == null)
            _errorMessageForInvalidSupportLicense = ClientHelper.
                    errorMessageForInvalidSupportLicense(aClient().supportKey());
        
        return _errorMessageForInvalidSupportLicense;
    }
    
    //---------------------------//
    // REQUEST-HANDLING METHODS
    //---------------------------//

    /**
     * Closes the dialog message if the dialog message object defines a close
     * button.
     * 
     * @return Null
     */
    public WOComponent hideMessageBox() {
        setShowMessage(false);
        
        return null;  // Preserves current page data
    }
    
    /**
     * Filters rooms when the location changes.
     * 
     * @return Null so no page switch occurs but we still accept the data.
     */
    public WOComponent applyRoomFilter() {
        filterRooms();
        
        return null;
    }
    
    /**
     * Creates the new client.
     * 
     * @return Client-tools page
     */
    public WOComponent insertClient() {
        // Enforce required attributes
        ClientPermission clientPermission = aPreference.clientPermission();
        
        try {
            clientPermission.validateRequiredFields(aClient(), aClient(), translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            
            return null;
        }
        
        try {
            ClientValidator.validateUser(aClient(), ((Session) session()).translationDict());
        } catch (Exception e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            
            return null;
        }
        
        // If we're in self enroll with location match mode, let's try to match the client to a location.
        if (Preference.SELF_ENROLL_ENABLED_IF_LOC_MATCH.equals(aPreference.selfEnroll())) {
        
            // First, let's check that the new user's domain is recognized in the preferences.
        	_logger.debug("Checking whether " + aClient.email() + " has a recognized domain...");
            if (!EmailDomainFilter.isRecognizedDomain(aClient.email(), aPreference, false /* allowEmpty */)) {
            	_logger.debug("  Not a recognized domain.");
            	String msg = (String)translationDict().objectForKey("na.msg.unauthorizedDomain");
            	dialogMessageObject().displayErrorMessage(msg);
            	return null;
            }
            
            // The domain is recognized. Now let's look for a matching location.
            _logger.debug("Domain is recognized. Looking for matching location...");
            Location matchingLocation = EmailDomainFilter.locationForEmailAddress(ec(), aClient.email(), aPreference);
            if (matchingLocation != null) {
            	_logger.debug("  Found location '" + matchingLocation.locationName() + "'");
            	aClient.setLocation(matchingLocation);
            	
            	// While we're at it, set the new client's company to that of the location.
            	// If a company was specified for this location, it will become the new
            	// client's group.
            	if (matchingLocation.company() != null) {
            		aClient.setCompany(matchingLocation.company());
            	}
            }
            else {
            	_logger.debug("  No matching location found.");
            }
        }
        
        if (aClient.password() != null && passwordConfirm() != null) {
            if (!aClient.password().equals(passwordConfirm())) {
                String msg = (String) translationDict().objectForKey("profile.msg.passwordMismatch");
                dialogMessageObject().displayErrorMessage(msg);
                
                return null;
            }
            
            // Generate an authkey
            if (NumberHelper.booleanValue(preference().requireEmailAuthentication()))
                aClient.generateAndSetAuthKey();
            
            // Check support license
            String supportLicenseErrorMsg = errorMessageForInvalidSupportLicense();
            
            if (!MDSUtils.isEmptyOrNullString(supportLicenseErrorMsg)) {
                dialogMessageObject().displayErrorMessage(supportLicenseErrorMsg);
                
                return null;
            }
            
            // Let's save the new client
            String plainPassword = aClient.password();
            aClient.setPassword(MD5.encryptIfUnencrypted(plainPassword));
            // The text password stays in newPassword for the new account e-mail's <password> tag.
            aClient.setNewPassword(plainPassword);
            try {
                ec().saveChanges();
            }
            catch (Exception ex) {
                aClient.setPassword(plainPassword);
                _logger.error("Problem inserting new client ", ex);
                // Display error message
                String msg = (String)translationDict().objectForKey("na.msg.unknownAcctCreationProb");
                msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
                dialogMessageObject().displayErrorMessage(msg);
                
                return null;
            }

            // Set session user to new client
            ((Session)session()).setCurrentUser(aClient);
         
         // Return to client tools page and display message about success
            DialogMessageObjectHolder clientTools = 
                (DialogMessageObjectHolder)pageWithName("ClientTools");
            
            // Send auth email
            if (NumberHelper.booleanValue(aPreference.emailOnAccountCreation()) || 
            		NumberHelper.booleanValue(aPreference.requireEmailAuthentication())) {
                try {
                    // Send new account notification
                	EmailMessages.sendNewClientMessageIfEnabled(aPreference, aClient, translationDict());
                	
                    String msg = "";
                    
                    // If there is an extra message, include it
                    if (showMessage())
                        msg += message() + " ";
                    
                    if (NumberHelper.booleanValue(aPreference.requireEmailAuthentication()))
                        msg += (String)translationDict().
                        		objectForKey("na.msg.newAccountEmailNeedsValidation");
                    else
                        msg += (String)translationDict().
                        		objectForKey("na.msg.successfulAcctCreation");

                    msg = LocalizationUtils.
                    		replaceVar(msg, 1, aClient.email());
                    clientTools.dialogMessageObject().displayInfoMessage(msg);
                } catch (Exception e) {
                    _logger.error("New account was created for client '" + 
                            aClient.lastFirstLoginId() + "', but an error occurred when attempting to " +
                            "send a new email-authentication email to the new address. Client email will " +
                            "need to be authenticated manually.", e);
                    
                    String msg = "";
                    
                    // If there is an extra message, include it
                    if (showMessage())
                        msg += message() + " ";
                    
                    if (NumberHelper.booleanValue(aPreference.requireEmailAuthentication()))
                        msg += (String)translationDict().
                            objectForKey("na.msg.newAccountValidationEmailFailed");
                    else
                        msg += (String)translationDict().
                            objectForKey("na.msg.acctCreatedButNoEmail");
                    msg = LocalizationUtils.replaceVar(msg, 1, aClient.email());
                    msg = LocalizationUtils.replaceVar(msg, 2, e.toString());
                    
                    clientTools.dialogMessageObject().displayWarningMessage(msg);
                }
            }

            // Encrypt password
            String md5Password = MD5.encryptIfUnencrypted(aClient.password());
            aClient.setPassword(md5Password);
            setPasswordConfirm(md5Password);
            try {
                ec().saveChanges();
            }
            catch (Exception ex) {
                _logger.error("Problem saving encrypted client password " + ex);
            }

            // See whether system messages must be displayed
            if (!((Session)session()).clientMessagesViewed() && 
                    ((Session)session()).subscriber().clientMessages().count() != 0 
                    && (((Session)session()).currentClient().lastActivity() == null || 
                    ((Session)session()).currentClient().lastActivity().getTime() < 
                    ((Session)session()).subscriber().mostRecentClientMessageDate().getTime()))
                ((Session)session()).setClientMessagesViewed(false);
            else
                ((Session)session()).setClientMessagesViewed(true);

            return (WOComponent)clientTools;
        }
        else {
            String msg = (String)translationDict().objectForKey("na.msg.passwordEmpty");
            dialogMessageObject().displayErrorMessage(msg);
            
            return null;
        }
    }

    /**
     * Checks for a duplicate email address.
     * 
     * @param aEmail - Email address in question
     * @return Client object, if the email duplicates an email of another object
     */
    public Client checkForDuplicateEmail(String aEmail) {
        Client checkClient = null;

        try {
            checkClient = (Client)MDSDatabaseUtils.
                    objectWithFetchSpecificationAndBindings(ec(), "Client", "EmailSearch", 
                        new NSDictionary(aEmail, "email"));
        } catch (Exception ex) {
            // A failed lookup is treated as no duplicate
        }
        
        return checkClient;
    }

    /**
     * Returns the Main page and reverts any changes made to the new
     * account page.
     * 
     * @return Main screen
     */
    public Main cancelNewAccount() {
        Main nextPage = (Main)pageWithName("Main");
        ec().revert();
        return nextPage;
    }

    //------------------------------------//
    // PREFERENCE-BASED DISPLAY METHODS
    //------------------------------------//
    
    /**
     * Tells whether to hide the name field.
     * 
     * @return True if the name field should be hidden; false otherwise
     */
    public boolean hideName() {
        // New accounts always show this field
        if (isNew)
            return false;
        
        return clientPermission().name().equals(Permission.HIDE);
    }
    
    /**
     * Tells whether to hide the email field.
     * 
     * @return True if the email field should be hidden; false otherwise
     */
    public boolean hideEmail() {
        // New accounts always show this field
        if (isNew)
            return false;
        
        return clientPermission().email().equals(Permission.HIDE);
    }
    
    /**
     * Tells whether to hide the phone field.
     * 
     * @return True if the phone field should be hidden; false otherwise
     */
    public boolean hidePhone() {
        return clientPermission().phone().equals(Permission.HIDE);
    }

    /**
     * Tells whether to hide the second phone field.
     * 
     * @return True if the second phone field should be hidden; false otherwise
     */
    public boolean hidePhone2() {
        return clientPermission().phone2().equals(Permission.HIDE);	
    }
    
    /**
     * Tells whether to hide the Location field.
     * 
     * @return True if the Location field should be hidden; false otherwise
     */
    public boolean hideLocation() {
        return clientPermission().location().equals(Permission.HIDE);
    }
    
    /**
     * Tells whether to hide the Room field.
     * 
     * @return True if the Room field should be hidden; false otherwise
     */
    public boolean hideRoom() {
        return clientPermission().room().equals(Permission.HIDE);
    }

    
    /**
     * Tells whether to hide the Department field.
     * 
     * @return True if the Department field should be hidden; false otherwise
     */
    public boolean hideDepartment() {
        return clientPermission().department().equals(Permission.HIDE);	
    }
    
    
    /**
     * Tells whether to hide the user-name field.
     * 
     * @return True if the user-name field should be hidden; false otherwise
     */
    public boolean hideUserName() {
        // New accounts always show this field
        if (isNew)
            return false;
        
        return clientPermission().userName().equals(Permission.HIDE);
    }
    
    /**
     * Tells whether to hide the password field.
     * 
     * @return True if the password field should be hidden; false otherwise
     */
    public boolean hidePassword() {
        return clientPermission().password().equals(Permission.HIDE);
    }
    
    //--------------------------------------------------//
    // TRANSLATION-RELATED AND CHARSET-RELATED METHODS
    //--------------------------------------------------//
    
    /**
     * Returns a true/false flag indicating whether the user name is required to
     * be provided as the login attribute.
     * 
     * @return True if the user name is required as the login attribute; false otherwise
     */
    public boolean userNameRequired() {
        // Return true if name number "two" is set to user name
        return new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(preference().loginAttribute());
    }
    
    /**
     * Returns the UTF-8 character set if no preference is defined. 
     * Otherwise returns the character set defined in the preferences.
     * 
     * @return Character set value
     */
    public String charset() {
        String charset = "UTF-8";

        if (((Session)session()).aPreference() != null)
            charset = aPreference.charset();

        return charset;
    }

}
