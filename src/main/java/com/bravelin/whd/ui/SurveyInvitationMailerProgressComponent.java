/*
 * Runs a survey-invitation mailing as a long-response page that redisplays itself every two
 * seconds while the work goes on. performAction builds a descriptor from the preferences, clients
 * and survey and passes it to SurveyInvitationCreator together with a progress status and a flags
 * dictionary. Results and errors are reported on the calling popup's message object, not on this
 * page. Completion and cancellation both return to the calling page's top component with a summary
 * message. setSurvey, setClientList and setCallingPage must be called before the work starts,
 * since performAction and both exit paths use them.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.SurveyInvitationCreator;
import com.bravelin.whd.util.SurveyInvitationDescriptor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.woextensions.WOLongResponsePage;

import org.apache.log4j.Logger;

public class SurveyInvitationMailerProgressComponent
    extends WOLongResponsePage 
{
	// Static Constants
	protected static Logger _logger = LoggerUtils.getLogger(SurveyInvitationMailerProgressComponent.class);
    
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    
    public SurveyInvitationMailerProgressComponent(WOContext aContext) {
        super(aContext);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The 2.0 value makes the status page reload itself every two seconds while the work runs.
        setRefreshInterval(2.0);
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    // Accessors
    // Caching Accessors
    DialogMessage _dialogMessageObjectCache = null;
    
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) _dialogMessageObjectCache = (new DialogMessage(this));
        }
        return _dialogMessageObjectCache;
    }
    
    // Non-caching Accessors
    private Survey _survey = null;
    public Survey survey() {
        return _survey;
    }
    
    public void setSurvey(Survey aSurvey) {
        _survey = aSurvey;
    }
    
    public String label() {
        return "Sending " + survey().title() + " survey...";
    }
    
    private NSArray _clientList = null;
    public NSArray clientList() {
        return _clientList;
    }
    
    public void setClientList(NSArray aClientList) {
        _clientList = aClientList;
    }
    
    private SurveyInvitationMailerPopup _callingPage;
    public void setCallingPage(SurveyInvitationMailerPopup aPage) {
        _callingPage = aPage;
    }
    
    public MDSProgressStatus progressStatus;
    
    public boolean showProgressBar = false;
    
    // Instance Methods
    private boolean _encounteredError = false;
    /**
     * The same dictionary is handed to the sender, and cancelPageForStatus sets its stopFlag entry
     * to true.
     */
    private NSMutableDictionary _flags = new NSMutableDictionary();
    
    public Object performAction() {
        showProgressBar = true;
        _encounteredError = false;
        try {
            dialogMessageObject().clearMessage();
            
            // The stop flag and the progress status are reset at the start of each run, so a
            // previous cancel does not carry over.
            _flags.setObjectForKey(Boolean.FALSE, "stopFlag");
            progressStatus = new MDSProgressStatus();
            
            progressStatus.setStatus("Preparing to send surveys...");
        
            Preference aPreference = ((Session) session()).aPreference();
            
            SurveyInvitationDescriptor sid = new SurveyInvitationDescriptor(aPreference, clientList(), survey());
            EmailResults results = SurveyInvitationCreator.sendSurveyInvitations(aPreference, sid, progressStatus, _flags);
            // Per-recipient results go on the calling page's message object, since that page is
            // what gets shown afterwards. Any recorded exception marks the run as failed, which
            // suppresses the success message.
            results.addResultsToDialogMessage(_callingPage.dialogMessageObject());
            if (!(results.exceptions() == null))
                if (results.exceptions().count() > 0) _encounteredError = true;
        }
        catch (Exception anException) {
            _encounteredError = true;
            String errStr = "An error occurred while attempting to email survey to clients: "
                            + MDSUtils.beautifiedMessageForThrowable(anException);
            // Reported on the calling page's message object, because that page is what gets shown.
            _callingPage.dialogMessageObject().displayErrorMessage(errStr);
            _logger.error("SurveyInvitationMailerPopup: " + errStr, anException);
        }
        return null;
    }
    
    public WOComponent pageForResult(Object anObject) {
        _callingPage.showDoneButton = true;
        if (!_encounteredError) {        	
            String msg = "Successfully sent survey to ";
            // The message depends on stopCount. 1 gives "Successfully sent survey to client.", 2
            // gives "... to 2 clients.", 5 gives "... to all 5 clients." and 0 gives "... to 0
            // clients.".
            if (progressStatus.stopCount != 1) {
                if (progressStatus.stopCount > 2) msg += "all ";
                msg += ((new NSNumberFormatter()).format(new Integer(progressStatus.stopCount))) + " ";
            }
            msg += "client" + ((progressStatus.stopCount == 1) ? "" : "s") + ".";
            _callingPage.dialogMessageObject().displayInfoMessage(msg);
        }
        // The Done button is enabled on the popup before control goes back to the calling page's
        // top component.
        return MDSUtils.topComponent(_callingPage);
    }
    
    public WOComponent cancelPageForStatus(Object anObject) {
        _flags.setObjectForKey(Boolean.TRUE, "stopFlag");
        
        String msg = "Mailing terminated";
        // With currentCount 3 this gives "Mailing terminated after sending 3 surveys.", with 1
        // "... 1 survey." and with 0 only "Mailing terminated.".
        if (progressStatus.currentCount > 0)
            msg += (" after sending "
                    + ((new NSNumberFormatter()).format(new Integer(progressStatus.currentCount)))
                    + " survey" + ((progressStatus.currentCount == 1) ? "" : "s"));
        msg += ".";
        _callingPage.dialogMessageObject().displayWarningMessage(msg);
        
        return MDSUtils.topComponent(_callingPage);
    }
}
