/*
 * Handles the email-confirmation link for a new client account. It reads the 'id', 'client' and
 * 'auth' form values from the request and looks up the client in the session's default editing
 * context. When the supplied key equals the client's decrypted authentication key, it records the
 * authenticated email and date and saves. Every outcome, including any exception, returns the same
 * Main page with an info or error dialog message.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ui.Main;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.appserver.ERXDirectAction;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ClientActions extends ERXDirectAction
{
    private static Logger _logger = LoggerUtils.getLogger(ClientActions.class);
    
    /**
     * Names of the request form values read by confirmEmailAction; the confirmation link's query
     * parameters must use these keys.
     */
    public static final String CLIENT_KEY = "client";
    public static final String AUTHENTICATION_KEY = "auth";

    public ClientActions(WORequest r)
    {
        super(r);
    }

    /**
     * Confirms a client account creation via email by way of a clickable URL that directs to this action handler.
     */
    public WOActionResults confirmEmailAction()
    {
        // The page is created before any checks so that every branch, including the catch block,
        // reports through the same dialog object.
        Main mainPage = pageWithName(Main.class);
        EOEditingContext ec = session().defaultEditingContext();

        try
        {
            // The subscriber id is parsed and stored on the session before any client checks, so
            // it stays set even when later validation fails. A non-integer id makes parseInt
            // throw, which ends in the generic error message from the catch block.
            String subscriberIdStr = (String)request().formValueForKey("id");
            if (subscriberIdStr == null)
            {
                mainPage.dialogMessageObject.displayErrorMessage("Malformed URL; no 'id' parameter provided");
                return mainPage;
            }
                            
            ((Session)session()).subscriberIdFromDirectAction = Integer.parseInt(subscriberIdStr);
            
            String clientIdStr = (String)request().formValueForKey(CLIENT_KEY);
            // isNumber also accepts forms such as "1.5" or "1e3". Those pass this check, but then
            // make new Integer throw, so they reach the catch block rather than a message here.
            if (clientIdStr == null || ! NumberUtils.isNumber(clientIdStr))
            {
                mainPage.dialogMessageObject.displayErrorMessage("Malformed URL; no 'client' parameter provided");
                return mainPage;                
            }
            else
            {
                Client client = (Client)EOUtilities.objectMatchingKeyAndValue(ec, "Client", "id", new Integer(clientIdStr));
                // A null result is treated as an unknown client and gets the same generic message
                // as a key mismatch, with the detail only in the log.
                if (client == null)
                {
                    _logger.error("Unable to find client with id '" + clientIdStr + "' while attempting to confirm client's email.");
                    mainPage.dialogMessageObject.displayErrorMessage(((Session)session()).translationDict().objectForKey("na.msg.emailValidationUnknownError"));
                    return mainPage;                     
                }
                else 
                {   
                    ((Session)session()).setAPreference(client.preference());
                    
                    // This is checked before the auth key, so clicking the link again after
                    // confirmation yields an informational message and never rewrites the stored
                    // authenticated email or date.
                    if (client.isAuthenticated())
                    {
                        String msg = client.translationDict().objectForKey("na.msg.emailValidatedPreviously");
                        mainPage.dialogMessageObject.displayInfoMessage(msg);
                        return mainPage;                                             
                    }
                    
                    String authKey = (String)request().formValueForKey(AUTHENTICATION_KEY);
                    if (authKey == null)
                    {
                        mainPage.dialogMessageObject.displayErrorMessage("Malformed URL; no 'auth' parameter provided");
                        return mainPage;                                                                     
                    }
                    else
                    {                        
                        // The key from the URL must equal the client's stored key after
                        // decryption. Only then is the account marked authenticated, by copying
                        // its current email into the authenticated email and stamping the current
                        // time. saveChanges then persists both in one save.
                        if (authKey.equals(client.decryptedAuthenticationKey()))
                        {
                            _logger.info("Received email confirmation for client '" + client.lastFirstLoginId() + "'. Enabling client account...");
                            client.setAuthenticatedEmail(client.email());
                            client.setAuthenticationDate(new NSTimestamp());
                            ec.saveChanges();
                            mainPage.dialogMessageObject.displayInfoMessage(client.translationDict().objectForKey("na.msg.emailValidated"));
                            return mainPage;                                                
                        }
                        else
                        {
                            _logger.error("Received email confirmation for client '" + client.lastFirstLoginId()
                                    + "' but the authorization key did not match the client's key. Cannot enable account.");
                            mainPage.dialogMessageObject.displayErrorMessage(((Session)session()).translationDict().objectForKey("na.msg.emailValidationUnknownError"));
                            return mainPage;                                                
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from parsing, fetching or saving lands here, so the user always sees a
            // page rather than an error response.
            _logger.error("Exception while attempting to process email confirmation request.", e);
            mainPage.dialogMessageObject.displayErrorMessage(((Session)session()).translationDict().objectForKey("na.msg.emailValidationUnknownError"));
            return mainPage;
        }
    }
}
