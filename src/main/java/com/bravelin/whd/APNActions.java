/*
 * Serves plain-text HTTP direct actions for a mobile app's push-notification support: checking
 * tech credentials, reporting a badge count either for a tech's credentials or for a registered
 * device, and registering a device token. Each action reads its form values and opens a new object
 * store coordinator with an editing context inside it. It locks both, does its work, then unlocks
 * them in reverse order and disposes the coordinator in finally blocks. Credential checks go
 * through userForLoginIdAndMd5Password, which fetches the subscriber, looks up the user by login
 * and validates the MD5 password. Any error becomes the body with status 403, while success
 * returns 200 with a version header line followed by the result.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.util.UserAuthenticator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSDictionary;

import er.extensions.eof.ERXObjectStoreCoordinator;

import org.apache.log4j.Logger;

/**
 * Server actions for registering and using Apple Push Notifications from
 * WHDMobile.
 */
public class APNActions extends WODirectAction
{
    /**
     * Shared by every action; failures are logged with only the throwable's toString, while the
     * client receives the beautified message instead.
     */
    protected static Logger _logger = LoggerUtils.getLogger(APNActions.class);

    /**
     * Built once when the class loads, so each successful body starts with "Web Help Desk", the
     * app version and a newline; a badge reply of 3 is that line followed by "3".
     */
    private static String SUCCESSFUL_REPLY_HEADER_STRING = "Web Help Desk " + AppProperties.appVersion() + "\n";

    //
    // Constructor
    //

    public APNActions(WORequest aRequest)
    {
        super(aRequest);
    }

    //
    // Direct Actions
    //

    public static class AuthenticationErrorException extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown by userForLoginIdAndMd5Password with an already beautified message. No action
         * method catches it by type, so it always reaches their outer Throwable handler, which
         * still produces a 403.
         */
        public AuthenticationErrorException(String msg)
        {
            super(msg);
        }

        public AuthenticationErrorException(Throwable cause)
        {
            super(cause);
        }

        public AuthenticationErrorException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Checks that the credentials passed as accountId, loginId and md5Password
     * belong to a tech account.
     */
    public WOActionResults validateTechLoginAction()
    {
        // Status and body are chosen at the end from errorMessage alone: null gives 200 with the
        // authorized text, and any other value gives 403 with that value as the body.
        WOResponse response = new WOResponse();
        String errorMessage = null;

        try
        {
            // First, we must get a tech to authenticate user.
            String subscriberIdStr = (String) request().formValueForKey("accountId");
            // A missing accountId falls back to subscriber 1. A present but non-numeric value
            // makes parseInt throw NumberFormatException, which the outer catch turns into a 403.
            if (subscriberIdStr == null)
            {
                subscriberIdStr = "1";
            }
            int subscriberId = Integer.parseInt(subscriberIdStr);

            String loginId = (String) request().formValueForKey("loginId");
            String md5Password = (String) request().formValueForKey("md5Password");
            // Callers may send the bare hash or one already prefixed: "abc" becomes "{MD5}abc",
            // "{MD5}abc" is left as is, and null stays null.
            if ((md5Password != null) && !md5Password.startsWith("{MD5}"))
            {
                md5Password = "{MD5}" + md5Password;
            }

            HelpdeskUser authenticatedUser = null;

            // A new coordinator for this request only. It is locked before the editing context is
            // created inside it, and it is unlocked and disposed in finally so it is released even
            // when authentication throws.
            EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
            osc.lock();
            try
            {
                EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "apnValidateTechEc");
                // The context lock nests inside the coordinator lock and is released first by the
                // inner finally, keeping the unlock order the reverse of the lock order.
                ec.lock();
                try
                {
                    // A bad login or password surfaces as AuthenticationErrorException, which the
                    // inner catch below does not match. It passes through both finally blocks to
                    // the outer Throwable handler, so it is also logged.
                    authenticatedUser = userForLoginIdAndMd5Password(ec, subscriberId, loginId, md5Password);
                    // instanceof is false for null as well as for non-tech users, so either case
                    // throws this message, which the inner catch copies into errorMessage.
                    if (!(authenticatedUser instanceof Tech))
                    {
                        throw new UserAuthenticator.AuthenticationException("'" + loginId
                                + "' is not a valid Tech account.");
                    }
                }
                catch (UserAuthenticator.AuthenticationException uae)
                {
                    errorMessage = uae.getMessage();
                }
                finally
                {
                    ec.unlock();
                }
            }
            finally
            {
                osc.unlock();
                osc.dispose();
            }
        }
        catch (Throwable t)
        {
            errorMessage = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error("Encountered error while handling verifyTechLoginAction: " + t);
        }

        // Sets the content-type header to text/plain; the body is either the error text or the
        // header line plus a result.
        response.setHeader("text/plain", "content-type");
        response.setStatus(errorMessage != null ? 403 : 200);
        response.setContent(errorMessage != null ? errorMessage : (SUCCESSFUL_REPLY_HEADER_STRING + "Technician account is authorized."));

        return response;
    }

    /**
     * Handles badge number requests from the mobile app for a tech.
     * 
     * The following parameters are read from the form or query string:
     * - accountId, loginId, md5Password: the tech's credentials
     * - badgeType: an integer representing the desired badge number from the
     * server. It is mapped through mobileAppBadgeTypeToServerBadgeType from
     * the values seen in the mobile app to the ones used by the server
     */
    public WOActionResults techBadgeCountAction()
    {
        WOResponse response = new WOResponse();
        // The value -1 is only a placeholder. The body uses badgeCount only when no error was
        // recorded, and on that path badgeCountForUser has already replaced it.
        int badgeCount = -1;
        String errorMessage = null;

        try
        {
            EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
            osc.lock();
            try
            {
                EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "techBadgeCountEc");
                ec.lock();
                try
                {
                    String badgeTypeStr = (String) request().formValueForKey("badgeType");
                    // A missing badgeType yields UNRECOGNIZED. Otherwise the number is a
                    // mobile-app index into mobileAppBadgeTypeToServerBadgeType, so "2" becomes
                    // server id 6. An index outside 0 to 4 or non-numeric text throws, and the
                    // outer catch answers 403.
                    TicketBadgeType badgeType = ((badgeTypeStr == null) ? TicketBadgeType.UNRECOGNIZED
                            : TicketBadgeType.badgeTypeForId(APNActions.mobileAppBadgeTypeToServerBadgeType[Integer.parseInt(badgeTypeStr)]));

                    // First, we must get a tech to authenticate user.
                    String subscriberIdStr = (String) request().formValueForKey("accountId");
                    // Same defaulting and parsing as in validateTechLoginAction, done here while
                    // the editing context is already locked.
                    if (subscriberIdStr == null)
                    {
                        subscriberIdStr = "1";
                    }
                    int subscriberId = Integer.parseInt(subscriberIdStr);

                    String loginId = (String) request().formValueForKey("loginId");
                    String md5Password = (String) request().formValueForKey("md5Password");
                    if ((md5Password != null) && !md5Password.startsWith("{MD5}"))
                    {
                        md5Password = "{MD5}" + md5Password;
                    }

                    HelpdeskUser authenticatedUser = null;
                    // First, scan the session for an already-authenticated tech whose credentials
                    // match the current request
                    if (context().hasSession() && (((Session) session()).currentTech() != null))
                    {
                        // The session path is taken only when a session exists and already holds a
                        // tech; otherwise the database lookup below runs.
                        authenticatedUser = ((Session) session()).currentTech();
                        if (authenticatedUser != null)
                        {
                            // This is not good enough. The password could
                            // have changed!
                            if ((loginId != null) && loginId.equals(authenticatedUser.loginId())
                                    && (new Integer(subscriberId).equals(authenticatedUser.subscriberId())))
                            {
                                // Only loginId and subscriberId are compared, and the int is boxed
                                // so equals can compare it with the user's value. The request's
                                // md5Password is never checked on this path, so a matching session
                                // tech skips userForLoginIdAndMd5Password entirely.
                                _logger.debug("Session already has tech for techBadgeCountAction; using it instead of fetching from database.");
                            }
                            else
                            {
                                // The tech stored in the session doesn't match the request; clear it out.
                                authenticatedUser = null;
                            }
                        }
                    }

                    // If we cannot find an authenticated tech in the session, then we need to fetch a tech from the database and authenticate with credentials sent in the request
                    if (authenticatedUser == null)
                    {

                        // Reached when there is no session tech or it did not match. Failures here
                        // end in the outer handler exactly as in validateTechLoginAction.
                        authenticatedUser = userForLoginIdAndMd5Password(ec, subscriberId, loginId, md5Password);
                        if (!(authenticatedUser instanceof Tech))
                        {
                            throw new UserAuthenticator.AuthenticationException("'" + loginId
                                    + "' is not a valid Tech account.");
                        }
                    }

                    // Counted with the badge type parsed above, for whichever user was chosen: the
                    // session tech or the freshly authenticated one.
                    badgeCount = badgeType.badgeCountForUser(authenticatedUser);
                }
                catch (UserAuthenticator.AuthenticationException uae)
                {
                    errorMessage = uae.getMessage();
                }
                finally
                {
                    ec.unlock();
                }
            }
            finally
            {
                osc.unlock();
                osc.dispose();
            }
        }
        catch (Throwable t)
        {
            errorMessage = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error("Encountered error while handling verifyTechLoginAction: " + t);
        }

        response.setHeader("text/plain", "content-type");
        response.setStatus(errorMessage != null ? 403 : 200);
        response.setContent(errorMessage != null ? errorMessage : (SUCCESSFUL_REPLY_HEADER_STRING + badgeCount));

        return response;
    }

    /**
     * Handles badge number requests from the mobile app for a registered device.
     * 
     * The following parameter must be passed to the action in the form or query string:
     * - udid: the string sent by the iOS device to uniquely identify the machine
     */
    public WOActionResults badgeCountAction()
    {
        WOResponse response = new WOResponse();
        String errorMessage = null;
        int badgeCount = -1;

        try
        {
            EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
            osc.lock();
            try
            {
                // No credentials are read by this action; the udid alone selects the device, and
                // through it the tech and badge type whose count is returned.
                String udid = (String) request().formValueForKey("udid");
                // A null or empty udid is rejected before any editing context is opened. The
                // coordinator is still unlocked and disposed by the finally below.
                if (MDSUtils.isEmptyOrNullString(udid))
                {
                    errorMessage = "Missing or unrecognized device id: " + udid;
                }
                else
                {
                    EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "apnBadgeCountEc");
                    ec.lock();
                    try
                    {
                        APNDevice device = APNDeviceManager.sharedManager().getDeviceForUDID(ec, udid);
                        // An unknown udid gives a 403 carrying this message rather than a count of
                        // zero.
                        if (device == null)
                        {
                            errorMessage = "No device has been registered for device id " + udid;
                        }
                        else
                        {
                            // Both the badge type and the tech come from the stored device record,
                            // not from the request.
                            badgeCount = device.badgeType().badgeCountForUser(device.tech());
                        }
                    }
                    finally
                    {
                        ec.unlock();
                    }
                }
            }
            finally
            {
                osc.unlock();
                osc.dispose();
            }
        }
        catch (Throwable t)
        {
            errorMessage = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error("Encountered error while handling registerApnTokenAction: " + t);
        }

        response.setHeader("text/plain", "content-type");
        response.setStatus(errorMessage != null ? 403 : 200);
        response.setContent(errorMessage != null ? errorMessage : (SUCCESSFUL_REPLY_HEADER_STRING + badgeCount));

        return response;

    }

    /** Converts badge types from the order used in the mobile app to the order used in the server */
    public static int[] mobileAppBadgeTypeToServerBadgeType = {
            0,
            5,
            6,
            10,
            11
        };

    /**
     * Handles registration requests from the mobile app.
     * 
     * Reads accountId, loginId, md5Password, token, udid, deviceName, badgeType,
     * playSound and showMessage from the form or query string.
     */
    public WOActionResults registerApnTokenAction()
    {
        WOResponse response = new WOResponse();
        String errorMessage = null;

        try
        {
            // First, we must get a tech to authenticate user.
            String subscriberIdStr = (String) request().formValueForKey("accountId");
            if (subscriberIdStr == null)
            {
                subscriberIdStr = "1";
            }
            int subscriberId = Integer.parseInt(subscriberIdStr);

            String loginId = (String) request().formValueForKey("loginId");
            String md5Password = (String) request().formValueForKey("md5Password");
            if ((md5Password != null) && !md5Password.startsWith("{MD5}"))
            {
                md5Password = "{MD5}" + md5Password;
            }
            // Every form value, including the badge mapping, is parsed before the coordinator
            // exists. A bad accountId or badgeType therefore fails before any coordinator or
            // editing context is created.
            String token = (String) request().formValueForKey("token");
            String udid = (String) request().formValueForKey("udid");
            String deviceName = (String) request().formValueForKey("deviceName");
            String badgeTypeStr = (String) request().formValueForKey("badgeType");
            TicketBadgeType badgeType = ((badgeTypeStr == null) ? TicketBadgeType.UNRECOGNIZED
                    : TicketBadgeType.badgeTypeForId(APNActions.mobileAppBadgeTypeToServerBadgeType[Integer.parseInt(badgeTypeStr)]));

            // Only the exact string "1" enables a flag; "0", "true" or a missing value all give
            // false.
            boolean playSound = "1".equals(request().formValueForKey("playSound"));
            boolean showMessage = "1".equals(request().formValueForKey("showMessage"));

            HelpdeskUser authenticatedUser = null;

            EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
            osc.lock();
            try
            {
                EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "apnRegistrationEc");
                ec.lock();
                try
                {
                    authenticatedUser = userForLoginIdAndMd5Password(ec, subscriberId, loginId, md5Password);
                    // Registration is reached only for Tech users. The manager receives
                    // showMessage before playSound, the reverse of the order in which they are
                    // read above. Unlike the other actions, this rejection message does not
                    // include the login.
                    if (!(authenticatedUser instanceof Tech))
                    {
                        throw new UserAuthenticator.AuthenticationException("Notifications are only supported for tech accounts.");
                    }

                    // Store the device, which must be stored since we cannot provide a badge count
                    // unless the unique ID is available

                    APNDeviceManager.sharedManager().storeDeviceRegistration(ec, authenticatedUser, token, udid, deviceName, badgeType, showMessage, playSound);
                }
                catch (UserAuthenticator.AuthenticationException uae)
                {
                    errorMessage = uae.getMessage();
                }
                finally
                {
                    ec.unlock();
                }
            }
            finally
            {
                osc.unlock();
                osc.dispose();
            }
        }
        catch (Throwable t)
        {
            errorMessage = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error("Encountered error while handling registerApnTokenAction: " + t);
        }

        response.setHeader("text/plain", "content-type");
        response.setStatus(errorMessage != null ? 403 : 200);
        response.setContent(errorMessage != null ? errorMessage : (SUCCESSFUL_REPLY_HEADER_STRING + "APN registration successful."));

        return response;
    }

    /**
     * Returns the user matching the login within the given subscriber, or throws
     * AuthenticationErrorException carrying a readable message. A null lookup raises "Invalid
     * username." and is converted to that exception like any other failure.
     */
    private HelpdeskUser userForLoginIdAndMd5Password(EOEditingContext ec
            , int subscriberId
            , String loginId
            , String md5Password) throws AuthenticationErrorException
    {
        HelpdeskUser authenticatedUser = null;
        // Filled by whichever catch runs and checked once at the end, so both failure paths leave
        // through the same throw.
        String errorMessage = null;
        try
        {
            // The Subscriber is fetched by id. If the fetch fails, or its preference cannot be
            // read, the outer catch logs the error and its message becomes the thrown error.
            Subscriber subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(ec, "Subscriber", "id", subscriberId);
            try
            {
                // Passing null builds the translation dictionary without a request; the dictionary
                // is only handed to the lookup below.
                NSDictionary<String, String> translationDict = LocalizationUtils.translationDictionaryForRequest(null).dictWithSubstitutions();

                authenticatedUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec
                        , "Tech"
                        , 1
                        , loginId
                        , subscriber.preference()
                        , translationDict
                        , false);

                if (authenticatedUser == null)
                {
                    throw new UserAuthenticator.AuthenticationException("Invalid username.");
                }

                // If validatePassword returns without throwing, authenticatedUser stays set and is
                // returned. An AuthenticationException from it is handled just below.
                UserAuthenticator.validatePassword(ec, authenticatedUser, null, md5Password, null);
            }
            catch (UserAuthenticator.AuthenticationException uae)
            {
                errorMessage = MDSUtils.beautifiedMessageForThrowable(uae);

                // authenticatedUser is non-null here only when the username was found, so the LDAP
                // note is added only to failures from the password stage, never to "Invalid
                // username.".
                if ((authenticatedUser != null) && authenticatedUser.isLdapClient())
                {
                    // If the tech exists and is an LDAP client, then add a message letting them
                    // know that they must have authenticated through the standard interface
                    // instead of told that their username is invalid
                    errorMessage += " (NOTE: You must have successfully authenticated through the standard web interface before you can authenticate through WHD Mobile.)";
                }
            }
        }
        catch (Throwable t)
        {
            // Failures other than AuthenticationException are logged here and reported to the
            // caller through the same exception type.
            errorMessage = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error("Encountered error while handling registerApnTokenAction: " + t);
        }

        if (errorMessage != null)
        {
            // Even when a user was found, any recorded error discards it. Callers get either a
            // validated user or this exception.
            throw new AuthenticationErrorException(errorMessage);
        }

        return authenticatedUser;
    }
}
