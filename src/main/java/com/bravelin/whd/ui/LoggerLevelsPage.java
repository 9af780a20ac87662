/*
 * Guards access to logger levels behind a username and password check against Tech records, and
 * keeps its own message state by implementing MessageDisplayer. authenticate sets
 * successfullyAuthenticatedToLoggers only when exactly one Tech matches, its stored password
 * equals MD5.encrypt of the entered password and it is an admin; logout clears that flag and the
 * entered credentials. Messages are shown by setting fields that the page reads when it renders,
 * and removeMessageBox or clearMessage hide them again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Page that authenticates an administrator before the log4j logger levels can be changed.
 */
public class LoggerLevelsPage extends ERXComponent implements MessageDisplayer {
    /**
     * The category is LoggerLevels.class, so this page's messages are logged under that
     * component's logger.
     */
    protected static Logger _logger = com.bravelin.util.LoggerUtils.getLogger(LoggerLevels.class);

    public LoggerLevelsPage(WOContext context) {
        super(context);
    }


    /*************************************************************
     * AUTHENTICATION
     ************************************************************/
    public static class NoUserFoundException extends Exception {}

    public static class MoreThanOneUserFoundException extends Exception {}

    

    public DisplayableLogger displayableDaemonLogger;
    public DisplayableLogger displayableHelpdeskLogger;
    public DialogMessage dialogMessageObject = new DialogMessage();
    public Preference aPreference;
    public String username;
    public String password;
    public boolean successfullyAuthenticatedToLoggers = false;
    public String dialogMessage;
    public int messageType;
    public boolean showMessage;
    public boolean showButton;
    /**
     * Exposes the page itself as the MessageDisplayer, so it can be handed to bindings that expect
     * one.
     */
    public MessageDisplayer thisMessageDisplayer = this;




    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        
        super.appendToResponse(aResponse, aContext);
    }


    public void clearMessage() {
        showMessage = false;

    }

    /**
     * Stores the text, type and button setting and turns the message on; every call in this class
     * passes type 3 without a button.
     */
    public void displayMessage(String message, int type, boolean showButton) {
        showMessage = true;
        dialogMessage = message;
        messageType = type;
        this.showButton = showButton;
    }



    public WOComponent authenticate() {
        EOEditingContext ec = session().defaultEditingContext();

        // Only null is rejected here; an empty string goes on to the lookup.
        if (username == null) {
            _logger.debug("Did not enter a user name");
            displayMessage("Please enter a user name.", 3, false);
            return null;
        }
        if (password == null) {
            _logger.debug("Did not enter a password");
            displayMessage("Please enter a password.", 3, false);
            return null;
        }

        Tech aTech = null;
        try {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(new Integer(1), "subscriberId");
            bindings.setObjectForKey(username, "userName");
            // Looks up Techs with the EmailSearch fetch specification, binding userName to the
            // entered name and subscriberId to 1.
            NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
            
            // Both exceptions are caught just below and leave aTech null, and both show the same
            // text as a wrong password.
            if (techArray.count() > 1) {
                throw new MoreThanOneUserFoundException();
            }
            if (techArray.count() == 0) {
                throw new NoUserFoundException();
            }

            aTech = (Tech)techArray.objectAtIndex(0);
        } catch (MoreThanOneUserFoundException ex) {
            _logger.error("More than one match found for technician '" + username + ".", ex);
            displayMessage("Incorrect username or password.  Please try again.", 3, false);
        } catch (NoUserFoundException ex) {
            _logger.debug("Could not find Tech: " + username + " in database.");
            displayMessage("Incorrect username or password.  Please try again.", 3, false);
        }

        if (aTech != null) {
            if (aTech.isAdmin()) {
                // The stored password is compared with MD5.encrypt of the entered one; a match for
                // an admin records the tech's preference, marks the page authenticated and hides
                // any message.
                if (!(aTech.password().equals(MD5.encrypt(password)))) {
                    _logger.debug("Incorrect username or password.");
                    displayMessage("Incorrect username or password.  Please try again.", 3, false);
                    return null;
                } else {
                    aPreference = aTech.preference();
                    successfullyAuthenticatedToLoggers = true;
                    showMessage = false;
                }
            } else {
                if (!(aTech.password().equals(MD5.encrypt(password)))) {
                    _logger.debug("Incorrect username or password.");
                    displayMessage("Incorrect username or password.  Please try again.", 3, false);
                    return null;
                } else {
                    // A correct password from a non-admin only shows this message and leaves
                    // successfullyAuthenticatedToLoggers as it was.
                    _logger.debug("You must be an administrator to change the loggers.");
                    displayMessage("You must be an administrator to change the loggers.", 3, false);
                }
            }
        }
        

        return null;
    }

    public WOComponent removeMessageBox() {
        showMessage = false;
        return null;
    }

    public WOComponent logout() {
        successfullyAuthenticatedToLoggers = false;
        username = null;
        password = null;
        return null;
    }
}
