package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * ClientValidator
 *
 * Class for performing various checks on client and tech data, including checking for validity of
 * e-mail address, user name, password, etc. Use this class whenever adding or updating
 * a client or tech.
 */
public class ClientValidator {
    protected static Logger _logger = LoggerUtils.getLogger(ClientValidator.class);

    public static final int CLIENT_USER = 1;
    public static final int TECH_USER = 2;

    /**
     * @param aUser HelpdeskUser to be validated.
     * @param translationDictionary An NSDictionary of localized strings for error / warning msgs.
     * @return true if validation failed with an error, false otherwise.
     */
    public static boolean isErrorWhileHandlingUserValidation(
            HelpdeskUser aUser, DialogMessage dialogMessageObject, NSDictionary translationDictionary) {

        // Only an ErrorException reports failure. After a warning is shown the method returns
        // false, so the caller goes on to save.
        boolean errorOccurred = false;

        try {
            validateUser(aUser, translationDictionary);
        } catch (ErrorException errEx) {
            dialogMessageObject.displayErrorMessage(errEx.getMessage());
            errorOccurred = true;
        } catch (WarningException warnEx) {
            dialogMessageObject.displayWarningMessage(warnEx.getMessage());
        }

        return errorOccurred;
    }

    /**
     * @param aUser HelpdeskUser to be validated.
     * @param translationDictionary An NSDictionary of localized strings for error / warning msgs.
     * @return true if validation failed with an error, false otherwise.
     */
    public static boolean isErrorWhileHandlingUserValidation(
            HelpdeskUser aUser, MessageDisplayer messageDisplayer, NSDictionary translationDictionary) {
        boolean errorOccurred = false;

        try {
            validateUser(aUser, translationDictionary);
        } catch (ErrorException errEx) {
            // Errors and warnings are passed to the displayer at different levels. In both cases
            // the last argument is false.
            messageDisplayer.displayMessage(errEx.getMessage(), 3, false);
            errorOccurred = true;
        } catch (WarningException warnEx) {
            messageDisplayer.displayMessage(warnEx.getMessage(), 2, false);
        }

        return errorOccurred;
    }


    public static void validateUser(HelpdeskUser aUser, NSDictionary translationDictionary)
                                                            throws ErrorException, WarningException {
        // Any user that is not a client is cast to Tech.
        if (aUser.isClientUser())
            _validateClient((Client)aUser, translationDictionary);
        else
            _validateTech((Tech)aUser, translationDictionary);
    }

    /**
     * _validateClient
     *
     * Checks that client info is valid.
     * @param translationDictionary An NSDictionary of localized strings for error / warning msgs.
     * @throws ErrorException when a validation error occurs.
     * @throws WarningException when a validation warning occurs.
     */
    private static void _validateClient(Client aClient, NSDictionary translationDictionary)
                                                                throws ErrorException, WarningException {
        _logger.debug ("Checking validity of client " + aClient.fullName() + "...");
        String errorMessage = null;
        String warningMessage = null;
        Preference preference = aClient.subscriber().preference();
        ObjectWrapper objectWrapper = new ObjectWrapper ();


        // LDAP clients skip every error check. Only the warning about a user name shared with a
        // tech can apply to them.
        if (!aClient.isLdapClient()) {
            if (MDSUtils.isEmptyOrNullString(aClient.lastName())) {    // last name cannot be null
                errorMessage = (String) translationDictionary.objectForKey("profile.msg.lastNameEmpty");
            } else if (MDSUtils.isEmptyOrNullString(aClient.email())) {    // email cannot be null
                errorMessage = (String) translationDictionary.objectForKey("profile.msg.emailEmpty");
            } else if (!_attributeOfUserIsUniqueWithinSubscriberForEntityType("email", aClient, CLIENT_USER)) {
                // Client's primary email address is already registered
                errorMessage = (String) translationDictionary.objectForKey("profile.msg.emailInUse");
            } else if (!_valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(
                                                                    aClient.email(), "secondaryEmail", aClient, CLIENT_USER)) {
                // Client's primary email address has already been registered as a secondary email address
                errorMessage = (String) translationDictionary.objectForKey("profile.msg.emailInUse");
            } else if (aClient.secondaryEmail() != null &&
                       _conflictingSecondaryEmailUserForUserAndEntityType(aClient, CLIENT_USER, objectWrapper) != null) {
                // Client's seconary email address has already been registered
                errorMessage = (String) translationDictionary.objectForKey("profile.msg.secondaryEmailInUse");
                // objectWrapper was filled by the conflict lookup in the same condition. It holds
                // the single conflicting secondary address, which replaces variable 1 in the
                // localized message.
                errorMessage = LocalizationUtils.replaceVar(
                                                  errorMessage, 1, objectWrapper.object().toString());
            }

            // User-name checks apply only when the subscriber logs clients in by user name rather
            // than email. Running them after the email chain keeps the first error found.
            if (errorMessage == null && !preference.usingEmailAttribute()) {
                _logger.debug ("Checking for duplicate clients with same username...");

                if (MDSUtils.isEmptyOrNullString(aClient.userName())) {    // username cannot be null if user name and not email address is used as attribute
                    errorMessage = (String) translationDictionary.objectForKey("profile.msg.userNameEmpty");
                } else if (!_attributeOfUserIsUniqueWithinSubscriberForEntityType("userName", aClient, CLIENT_USER)) {
                    errorMessage = (String) translationDictionary.objectForKey("profile.msg.userNameInUse");
                }
            }
        }

        if (errorMessage == null) {
            // The empty string lets warnings be appended with +=. If an error was found,
            // warningMessage stays null and no warning is built.
            warningMessage = "";

            if (!MDSUtils.isEmptyOrNullString(aClient.userName()) && !preference.usingEmailAttribute() &&
                    !_attributeOfUserIsUniqueWithinSubscriberForEntityType("userName", aClient, TECH_USER)) {
                // Client's user name has already been registered as a tech's user name
                warningMessage += (String) translationDictionary.objectForKey("profile.msg.userNameInUseByTech") + "<br><br>";
            }
        }

        // The email is lowercased below after all uniqueness checks have run, and even when an
        // ErrorException is about to be thrown. The checks therefore see the address as entered;
        // email comparisons are case-insensitive anyway.
        if (_logger.isDebugEnabled()) {
            _logger.debug ("Validating client. Error msg = " + errorMessage + "\nWarning msg = " + warningMessage);
        }
        // Make the client's email address all-lowercase
        if (aClient.email() != null)
            aClient.setEmail(aClient.email().toLowerCase());
        // An error always wins over a warning. A warning is thrown only when validation otherwise
        // passed.
        if (!MDSUtils.isEmptyOrNullString(errorMessage)) {
            throw new ErrorException (errorMessage);
        } else if (!MDSUtils.isEmptyOrNullString(warningMessage)) {
            throw new WarningException (warningMessage);
        }
    }

    /**
     * Validates the tech's info.
     * @param aTech Tech to be validated.
     * @param translationDictionary An NSDictionary of localized strings for error / warning msgs.
     * @throws ErrorException when a validation error occurs.
     * @throws WarningException when a validation warning occurs.
     */
    private static void _validateTech(Tech aTech, NSDictionary translationDictionary)
                                                            throws ErrorException, WarningException {
        // Tech messages are fixed English strings; translationDictionary is not consulted in this
        // method.
        String errorMessage = null;
        String warningMessage = null;
        HelpdeskUser duplicateUser = null;
        ObjectWrapper objectWrapper = new ObjectWrapper ();

        // Each check runs only if all earlier ones passed, so exactly one error message is
        // produced. The three password checks are skipped when useLdapAuthentication equals 1; a
        // null value counts as not using LDAP.
        if (MDSUtils.isEmptyOrNullString(aTech.lastName())) {    // last name cannot be null
            errorMessage = "You must enter a Last Name.";
        } else if (MDSUtils.isEmptyOrNullString(aTech.email())) {    // Primary email cannot be null
            errorMessage = "You must enter an e-mail address.";
        } else if ((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("email", aTech, TECH_USER)) != null) {
            // Tech's primary email address is already registered
            errorMessage = "This primary e-mail address has already been registered by technician "
                                    + duplicateUser.displayName() + ". Please choose another.";
        } else if ((duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(
                                                                        aTech.email(), "secondaryEmail", aTech, TECH_USER)) != null) {
            // Tech's primary email address has already been registered as a secondary email address
            errorMessage = "This primary e-mail address has already been registered by technician "
                                    + duplicateUser.displayName() + ". Please choose another.";
        } else if ((duplicateUser = _conflictingSecondaryEmailUserForUserAndEntityType(aTech, TECH_USER, objectWrapper)) != null) {
            // Tech's secondary email address has already been registered
            errorMessage = "The secondary e-mail address \"" + objectWrapper.object() +
                                "\" has already been registered by technician " + duplicateUser.displayName() + ". Please choose another.";
        } else if (MDSUtils.isEmptyOrNullString(aTech.userName())) {        // username cannot be null
            errorMessage = "You must provide a user name.";
        } else if ((duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType("userName", aTech, TECH_USER)) != null) {
            // Tech's user name is already registered
            errorMessage = "This user name has already been registered by technician "
                                    + duplicateUser.displayName() + ". Please choose another.";
        } else if (MDSUtils.isEmptyOrNullString(aTech.password()) &&                                 // Password cannot be null unless LDAP authentication is used
                            !new Integer(1).equals(aTech.useLdapAuthentication())) {
            errorMessage = "You must provide a password.";
        } else if (MDSUtils.isEmptyOrNullString(aTech.passwordConfirm()) &&
                            !new Integer(1).equals(aTech.useLdapAuthentication())) {
            errorMessage = "Please confirm your password.";
        } else if (!new Integer(1).equals(aTech.useLdapAuthentication()) &&                         // Password and password confirm must match unless LDAP auth is used
                            (aTech.password() != null && !aTech.password().equals(aTech.passwordConfirm()))) {
            errorMessage = "Password and confirmation did not match. Please re-type.";
        } else if (aTech.clienttype().clientTypeId().intValue() == ClientType.TECH && aTech.supervisor() == null) { // Techs of client type 2 must have a supervisor
            errorMessage = "This technician must have a Supervising Administrator assigned.";
        }

        if (errorMessage == null) {
            warningMessage = "";

            // Checks if this tech's user name matches a client's user name
            // and puts an appropriate warning in the warning message
            if ( (duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType(
                                                            "userName", aTech, CLIENT_USER)) != null) {
                // Warnings accumulate, so a tech can receive both the user-name warning and the
                // LDAP warning in one message.
                warningMessage += "Client " + duplicateUser.displayName() +
                                             " has already registered this user name." +
                                             " When using user name as the login attribute," +
                                             " the client will no longer be able to log in.<br><br>";
            }

            // Checks if LDAP authentication will be used and whether an RDN has been set and
            // warns the user if the LDAP connection needs to be synchronized so that the RDN
            // can be set for this tech
            if (new Integer(1).equals(aTech.useLdapAuthentication()) && aTech.rdn() == null) {
                // This assumes a tech with LDAP authentication enabled has an ldapConnection set.
                warningMessage += "You must synchronize the " + aTech.ldapConnection().displayName() + " LDAP connection" +
                        " before attempting to authenticate this Tech.";
            }
        }
        // Make the tech's email address all-lowercase
        if (aTech.email() != null)
            aTech.setEmail(aTech.email().toLowerCase());

        // The tech's email was lowercased just above, whether or not an error follows.
        _logger.debug ("Validating tech. Error msg = " + errorMessage + "\nWarning msg = " + warningMessage);

        if (!MDSUtils.isEmptyOrNullString(errorMessage)) {
            throw new ErrorException (errorMessage);
        } else if (!MDSUtils.isEmptyOrNullString(warningMessage)) {
            throw new WarningException (warningMessage);
        }
    }

    /**
     * Checks to see if any of the secondary email address strings for the incoming user
     * match the primary email address or one of the secondary email address strings of another
     * user within the same subscriber.
     * @param user The user whose secondary email address strings need checking.
     * @param entityType Either CLIENT_USER or TECH_USER
     * @return A reference to the first user found whose primary or secondary emails conflict with
     * the incoming user's secondary email, null if no conflicting users were found.
     */
    private static HelpdeskUser _conflictingSecondaryEmailUserForUserAndEntityType(
                                            HelpdeskUser user, int entityType, ObjectWrapper conflictingAddressWrapper) {
        HelpdeskUser conflictingSecondaryEmailUser = null;

        // A null or empty secondaryEmail returns null at once. This is why the tech check can call
        // this helper without its own null guard.
        if (!MDSUtils.isEmptyOrNullString(user.secondaryEmail())) {
            NSArray secondaryEmails = MDSUtils.parseValuesFromDelimitedString(
                                                    user.secondaryEmail(), null);
            Enumeration objEnum = secondaryEmails.objectEnumerator();

            // The loop stops at the first conflicting address, so only that address is reported
            // through the wrapper. Each address is checked against other users' primary email
            // first, then against their secondary emails.
            while (conflictingSecondaryEmailUser == null && objEnum.hasMoreElements()) {
                String address = (String) objEnum.nextElement();
                conflictingSecondaryEmailUser =
                        _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(address, "email", user, entityType);

                if (conflictingSecondaryEmailUser == null)
                    conflictingSecondaryEmailUser =
                            _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(address, "secondaryEmail", user, entityType);

                // The wrapper is optional; callers that only need the user may pass null.
                if (conflictingSecondaryEmailUser != null && conflictingAddressWrapper != null)
                    conflictingAddressWrapper.setObject(address);
            }
        }

        return conflictingSecondaryEmailUser;
    }

    /**
     * Checks to see if another user of the same entity type exists within the
     * same subscriber containing the <code>value</code> parameter and has a matching value for
     * the <code>attributeName</code> parameter.
     * @param value The value of the <code>attributeName</code> to check against.
     * @param attributeName The name of the <code>HelpdeskUser</code> attribute to check.
     * @param aUser The user of <code>entityType</code> whose <code>attributeName</code> value must be unique.
     * @param entityType The kind of user to check for duplicates
     * @return A reference to the duplicate user if the value is not unique among users of the entity type
     * within the subscriber, null if there are no duplicates.
     * @throws RuntimeException if the user is not inserted in an EditingContext.
     */
    private static HelpdeskUser _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(
                                                                    Object value,
                                                                    String attributeName,
                                                                    HelpdeskUser aUser,
                                                                    int entityType) {
        HelpdeskUser duplicateUser = null;
        EOEnterpriseObject userEO = (EOEnterpriseObject)aUser;

        // The user must have a subscriber; its id scopes every lookup.
        Subscriber subscriber = (Subscriber) userEO.valueForKey("subscriber");
        EOEnterpriseObject existingUserWithAttribute = null;
        NSMutableDictionary bindings = new NSMutableDictionary();
        // These bindings only feed the debug log below. The query itself is built from the
        // qualifiers.
        bindings.setObjectForKey(value, attributeName);
        bindings.setObjectForKey(subscriber.id(), "subscriberId");

        // The object must already be inserted into an EditingContext
        EOEditingContext ec = userEO.editingContext();
        // Both the fetch and the global-ID identity test need the user's editing context, so a
        // user that was never inserted cannot be checked.
        if (ec == null) {
            _logger.error("INTERNAL ERROR: Encountered user object that has not been inserted into an editing context. User: "
                                            + userEO, new Exception ("STACK TRACE"));
            throw new RuntimeException ("INTERNAL ERROR: Encountered user that has not been inserted into an editing context.");
        }

        boolean isUnique = false;
        // Any entityType other than CLIENT_USER searches the Tech entity.
        String userEntity = (entityType == CLIENT_USER) ? "Client" : "Tech";
        NSMutableArray andQuals = new NSMutableArray ();
        // Every lookup is confined to the user's own subscriber.
        andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("subscriberId = " + subscriber.id(), null));

        String opStr = "=";
        if ("email".equals(attributeName) || "secondaryEmail".equals(attributeName)) {
            // Email addresses compare case-insensitively; other attributes need an exact match.
            opStr = "caseInsensitiveLike";
        }
        // value must be non-null because toString() dereferences it. Every caller in this class
        // gets here only after checking that the attribute is not empty.
        String valueStr = value.toString();
        // Only attributes other than secondaryEmail get a value qualifier. A secondaryEmail lookup
        // is filtered after the fetch, further down.
        if ("secondaryEmail".equals(attributeName)) {
            valueStr = "*" + value + "*";
        } else {
            andQuals.addObject(
                    EOQualifier.qualifierWithQualifierFormat(
                            attributeName + " " + opStr + " %@",
                            new NSArray(valueStr)));
        }

        // Deleted users, whether flagged 0 or left nil, are ignored, so their addresses and user
        // names can be reused.
        andQuals.addObject(
                EOQualifier.qualifierWithQualifierFormat(
                        "(deleted = 0) or (deleted = nil)",
                        null));
        EOQualifier qual = new EOAndQualifier(andQuals);

        EOFetchSpecification fetchSpec = new EOFetchSpecification (userEntity, qual, null);
        NSArray existingUsersWithAttribute = ec.objectsWithFetchSpecification(fetchSpec);

        // For secondaryEmail the fetch above is not narrowed by address, so it returns every
        // non-deleted user of the entity in the subscriber. Matching happens here in memory, one
        // user at a time, through HelpdeskUserUtils.userHasSecondaryEmail.
        if ("secondaryEmail".equals(attributeName)) {
            NSMutableArray filteredUsers = new NSMutableArray();
            Enumeration objEnum = existingUsersWithAttribute.objectEnumerator();

            while (objEnum.hasMoreElements()) {
                HelpdeskUser aFetchedUser = (HelpdeskUser)objEnum.nextElement();

                if (HelpdeskUserUtils.userHasSecondaryEmail(aFetchedUser, (String)value)) {
                    filteredUsers.addObject(aFetchedUser);
                }
            }

            existingUsersWithAttribute = filteredUsers;
        }

        _logger.debug("Found " + existingUsersWithAttribute.count() +
                        " records in " + userEntity + " for bindings: " + bindings);

        // A match counts as a duplicate only if it is a different object from aUser, compared by
        // global ID in the editing context. With no matches, or one match that is aUser itself,
        // the value is unique. With several matches, the first one that is not aUser is returned.
        if (existingUsersWithAttribute.count() == 0) {
            isUnique = true;
        } else if (existingUsersWithAttribute.count() != 1) {
            isUnique = false;

            // More than one match: the duplicate is the first user that is not
            // the incoming user itself.
            Enumeration objEnum = existingUsersWithAttribute.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                existingUserWithAttribute = (EOEnterpriseObject) objEnum.nextElement();
                // Check if they are two different objects -- IDENTITY TEST
                if (ec.globalIDForObject(existingUserWithAttribute)
                            != ec.globalIDForObject(userEO)) {
                    duplicateUser = (HelpdeskUser)existingUserWithAttribute;
                    break;
                }
            }
        } else {                // The array contains exactly 1 user of the same entity type. Now check
            // if they have the same global ID (which they should if they are the same object).
            existingUserWithAttribute = (EOEnterpriseObject) existingUsersWithAttribute.objectAtIndex(0);

            if (ec.globalIDForObject(existingUserWithAttribute)
                    == ec.globalIDForObject(userEO)) {
                isUnique = true;
            } else {
                isUnique = false;
                duplicateUser = (HelpdeskUser)existingUserWithAttribute;
            }
        }

        // This fires only if several rows matched and none resolved to a global ID different from
        // aUser's.
        if (!isUnique && duplicateUser == null)
            throw new IllegalStateException ("INTERNAL ERROR: Found duplicate user but could not retrieve the record.");

        return duplicateUser;
    }

    /**
     * Checks to see if another user of the same entity type exists within the
     * same subscriber and has a matching value for the <code>attributeName</code> parameter.
     * @param attributeName The name of the <code>HelpdeskUser</code> attribute to check.
     * @param aUser The user of <code>entityType</code> whose <code>attributeName</code> value must be unique.
     * @param entityType The kind of user to check for duplicates
     * @return A reference to the duplicate user if there is a duplicate value of <code>attributeName</code> within the
     * same subscriber and the same entity type, null if there are no duplicates.
     */
    private static HelpdeskUser _userWithDuplicateAttributeWithinSubscriberForEntityType(
                                            String attributeName,
                                            HelpdeskUser aUser,
                                            int entityType) {
        // This reads aUser's own current value of the attribute and checks it against other users
        // of entityType.
        return _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(
                    ((EOEnterpriseObject)aUser).valueForKey(attributeName),
                    attributeName, aUser, entityType);
    }

    /**
     * Checks to see if another user of the same entity type exists within the
     * same subscriber and has a matching value for the <code>attributeName</code> parameter.
     * @param attributeName The name of the <code>HelpdeskUser</code> attribute to check.
     * @param aUser The user of <code>entityType</code> whose <code>attributeName</code> value must be unique.
     * @param entityType The kind of user to check for duplicates
     * @return True if the user's <code>attributeName</code> value is unique among users of the entity type
     * within the subscriber, false otherwise.
     */
    private static boolean _attributeOfUserIsUniqueWithinSubscriberForEntityType(
                                            String attributeName,
                                            HelpdeskUser aUser,
                                            int entityType) {
        HelpdeskUser duplicateUser = _userWithDuplicateAttributeWithinSubscriberForEntityType(
                                                                    attributeName, aUser, entityType);

        return duplicateUser == null;
    }

    /**
     * Checks to see if another user of the same entity type exists within the
     * same subscriber containing the <code>value</code> parameter and has a matching value for
     * the <code>attributeName</code> parameter.
     * @param value The value of the <code>attributeName</code> to check against.
     * @param attributeName The name of the <code>HelpdeskUser</code> attribute to check.
     * @param aUser The user of <code>entityType</code> whose <code>attributeName</code> value must be unique.
     * @param entityType The kind of user to check for duplicates
     * @return True if the supplied <code>value</code> is unique among users with the same <code>attributeName</code>
     * among the entity type and subscriber, false otherwise.
     */
    private static boolean _valueForAttributeOfUserIsUniqueWithinSubscriberForEntityType(
                                                        Object value, String attributeName, HelpdeskUser aUser, int entityType) {
        HelpdeskUser duplicateUser = _userWithDuplicateValueForAttributeWithinSubscriberForEntityType(
                                                                    value, attributeName, aUser, entityType);

        return duplicateUser == null;
    }

    /**
     * Thrown when validation fails; the message is ready for display.
     */
    public static class ErrorException extends Exception {
        public ErrorException (String errorMsg) {
            super (errorMsg);
        }
    }

    /**
     * Thrown when validation passes with notes; the message may hold several warnings joined by
     * <br><br>.
     */
    public static class WarningException extends Exception {
        public WarningException (String warningMsg) {
            super (warningMsg);
        }
    }
}
