package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.PublicMessageViewer;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Action class responsible for handling 
 * requests to allow logged out users
 * to view a list of messages.
 */
public class MessageActions extends WODirectAction {
    
    protected static Logger _logger = LoggerUtils.getLogger(MessageActions.class);

    /**
     * Public constructor.
     */
    public MessageActions(WORequest aRequest) {
        super(aRequest);
    }
    
    /**
     * Shows the message list (allowing logged out users) for the account
     * referenced by the "id" form value in the request.
     * @return assigned page, ready to display
     */
    public WOActionResults viewClientMessagesAction() {
        //session == null when action invoked standalone
    	EOEditingContext ec = (existingSession() != null)
            ? session().defaultEditingContext()
            : MDSEditingContext.newEditingContext("viewClientMessagesEc");

        // Throws RuntimeException for an unknown or non-numeric id, or an account without a
        // preference, so no page is built in those cases.
        Preference preference = _preferenceFromRequest(ec, request());

        PublicMessageViewer messageViewer = (PublicMessageViewer) pageWithName("PublicMessageViewer");
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(preference, "preference");

        // "y", "yes", "Y…" or exactly "1" turn snippet mode on; any other value, or none, leaves
        // isSnippet unbound.
        String useRawStr = request().stringFormValueForKey("snippet");
        if ((useRawStr != null) && (useRawStr.toLowerCase().startsWith("y") || useRawStr.equals("1"))){
        	bindings.setObjectForKey(Boolean.TRUE, "isSnippet");
        }

        // The bindings must be set on the page before it is returned, or it renders with no
        // preference.
        MDSUtils.setComponentAssociations(messageViewer, bindings);
        return messageViewer; 
    }
        
    /**
     * Helper method to return the preference object associated with
     * the "id" value in the given request (defaulting to 1).
     * Throws a RuntimeException if the lookup failed.
     * @param ec EO editing context
     * @param request request
     * @return preference object
     */
    private Preference _preferenceFromRequest(EOEditingContext ec, WORequest request) {
        Preference aPreference = null;
        String subscriberIdStr = (String) request.formValueForKey("id");
        // With no id in the request, account 1 is shown.
        if (subscriberIdStr == null) subscriberIdStr = "1";
        
        Subscriber subscriber = null;
        // A non-numeric id makes new Integer throw NumberFormatException. That is caught here
        // along with no-match and multiple-match lookup errors, and all are rethrown as one
        // RuntimeException.
        try {
            subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(ec, "Subscriber", "id", new Integer(subscriberIdStr));
        } catch (Exception e) {
            _logger.error("MessageActions._preferenceFromRequest(): Unable to locate subscriber having id=" + subscriberIdStr + ": " + e, e);
            throw new RuntimeException("ERROR: Unable to locate account for id=" + subscriberIdStr + ": " + MDSUtils.beautifiedMessageForThrowable(e), e);
        }

        if (subscriber == null) {
            throw new RuntimeException("ERROR: No account could be found having id=" + subscriberIdStr + ".");
        }

        aPreference = subscriber.preference();
        if (aPreference == null) {
        	throw new RuntimeException("INTERNAL ERROR: No preference object found for account with id=" + subscriberIdStr);
        }

        return aPreference;
    }

    
    /**
     * Helper method to return the tech object whose client ID
     * matches the given ID, or null if the lookup failed.
     * @param ec EO editing context
     * @param techId tech ID
     * @return tech object
     */
    private static Tech _techForTechId(EOEditingContext ec, int techId) {
        // Matches on clientId, not on a primary key. No match or several matches are logged and
        // give null; any other exception propagates.
        Tech tech = null;
        try {
            tech = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "clientId", new Integer(techId));
        } catch (EOUtilities.MoreThanOneException e) {
            tech = null;
            _logger.error("INTERNAL ERROR: More than one tech found for ID " + techId + ":", e);
        } catch (EOObjectNotAvailableException e) {
            tech = null;
            _logger.error("INTERNAL ERROR: Could not find tech for ID " + techId + ":", e);
        }

        return tech;
    }
   
}
