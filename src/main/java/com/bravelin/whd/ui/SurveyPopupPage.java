package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/** This component provides the user-interface for a panel (pop-up
  * window) containing a survey's question/answer form.  It allows
  * a client to view or take a survey, or a tech to view it.
*/
public class SurveyPopupPage extends ERXComponent {

    /**  When true, only this component's editing context is saved;
         otherwise the changes are also saved up through all parent editing contexts. */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    
    protected static Logger _logger = LoggerUtils.getLogger(SurveyPopupPage.class);

    /**
     * Binding names read through valueForBinding; each must match the parent's binding key
     * exactly.
     */
    private static final String _EC_KEY =                        "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY =     "dialogMessageObject";
    private static final String _TICKET_KEY =                    "ticket";
    private static final String _SURVEY_RESPONSE_KEY =           "surveyResponse";
    private static final String _IS_TECH_VIEW_KEY =              "isTechView";
    
    public SurveyPopupPage(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Dropped on every render so the preference is read again from the session rather than
        // held across requests.
        _aPreference = null; // will force refresh with new ec from session...
        // Runs before super.appendToResponse so every string rendered in this response uses the
        // chosen language.
        _initializeTranslationDictionaryForSession(aContext);
        super.appendToResponse(aResponse, aContext);
    }
    
    private void _initializeTranslationDictionaryForSession(WOContext context)
    {
        // Uses the client's language from the last login if a client is known,
        // otherwise the language of the request.
        Client client;
        TranslationDictionary translationDictionary;
        
        // A ticket's reporting client takes precedence over the survey response's client.
        if (ticket() != null)
            client = ticket().clientReporter();
        else if (surveyResponse() != null)
            client = surveyResponse().client();
        else
            client = null;
        
        if (client != null)
        {
            translationDictionary = client.translationDictFromLastLogin();
        }
        else
        {
            translationDictionary = LocalizationUtils.translationDictionaryForRequest(context.request());
        }
        
        ((Session)session()).setTranslationDictionary(translationDictionary);
    }
    
     public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
         super.takeValuesFromRequest(aRequest, aContext);
    }

    ////////////////////////////////  Bindings  /////////////////////////////////

    /* Sets the cached isTechView value, defaulting to false when none is given. */
    public void initIsTechView(Boolean isTechView)
    {
        _isTechViewCache = isTechView;
        if ( _isTechViewCache == null) {
             // Guarantees isTechView never returns null once cached.
             _isTechViewCache = new Boolean(false);
        }
    }
    
    private Boolean _isTechViewCache = null;
    
    /** Binding: If true, allows "tech mode" viewing/editing behavior.  Default is false.  */
    public Boolean isTechView() {
        if (_isTechViewCache == null) {
             initIsTechView((Boolean)valueForBinding(_IS_TECH_VIEW_KEY));
        }
        return _isTechViewCache;
    }

    
    public void initEc(EOEditingContext ec)
    {
        _ecCache = ec;
        _logger.debug("Setting ec to " + ec);
        if (_ecCache == null)
        {
            // This may result in uncommitted changes remaining in the main ec, but oh well...
            _logger.debug("DirectActionSurvey: No 'ec' binding provided; using session-default editing context.");
            _ecCache =  session().defaultEditingContext();
        }
        
    }
    
    private EOEditingContext _ecCache = null;
    
    /** Binding: Optional parent editing context to be used.  If not provided,
        the default session editing context will be used.  */
    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            initEc((EOEditingContext)valueForBinding(_EC_KEY));
        }

        return _ecCache;
    }
        
    DialogMessage _dialogMessageObjectCache = null;
    
     /** Binding: Dialog Message object (for error handling) */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null)
        {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
            {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }

        return _dialogMessageObjectCache;
    }

    private JobTicket _ticketCache = null;    
    
    public void initTicket(JobTicket ticket)
    {
        _logger.debug("in initTicket()");
        JobTicket  previousTicket = _ticketCache;
        _ticketCache = ticket;
        // A ticket from another editing context is localized so its changes land in ec() and are
        // saved by saveAction.
        if (_ticketCache != null && _ticketCache.editingContext() != ec())
        {
            _ticketCache = MDSUtils.localInstanceOfObject(ec(), _ticketCache);
        }
        // Messages are shown only when the ticket is missing or differs from the one already
        // shown, so re-reading the same ticket does not repeat them.
        if (_ticketCache == null || _ticketCache != previousTicket)
        {
            _validateTicketAtFirstViewing(_ticketCache, dialogMessageObject());
        }
        if (_ticketCache != null && _ticketCache.isSurveyDefined() && !_ticketCache.isSurveyCompleted())
        {
            /* This will look for an existing survey response, and if not found, will create
             * a new one belonging to the newly fetched ticket.   It will not actually
             * save this new (blank) response to the database.  It is up to the client
             * to enter values and submit them.
             */
            _addNewSurveyResponseToTicket(_ticketCache);
        }
        // A newly set ticket always starts on the survey form, not the thank-you page.
        showThankYou = false;
    }

    private SurveyResponse _surveyResponseCache = null;

    public void initSurveyResponse(SurveyResponse surveyResponse)
    {
        SurveyResponse previousSurveyResponse = _surveyResponseCache;
        _surveyResponseCache = surveyResponse;
        if (_surveyResponseCache != null)
        {
            if (_surveyResponseCache.editingContext() != ec())
            {
                _surveyResponseCache = MDSUtils.localInstanceOfObject(ec(), _surveyResponseCache);
            }
            // Generated question responses are saved straight into ec() on setup, before the
            // client answers anything.
            _surveyResponseCache.generateSurveyQuestionResponses();
            ec().saveChanges();
        }
        if (_surveyResponseCache == null || _surveyResponseCache != previousSurveyResponse)
        {
            _validateSurveyResponseAtFirstViewing(_surveyResponseCache, dialogMessageObject());
        }
        showThankYou = false;
        // Marks this page as driven by a survey response rather than a ticket.
        isGenericSurvey = true;
    }
    
    
    /** Binding: The job ticket for which the survey was created. */
    public JobTicket ticket()
    {
        if (_ticketCache == null) {
            JobTicket aTicket = (JobTicket)valueForBinding(_TICKET_KEY);
            if (aTicket != null)
            {
                initTicket(aTicket);
            }
        }

        return _ticketCache;
    }

    /** Binding: The survey response when ticket is not used */
    public SurveyResponse surveyResponse()
    {
        if (_surveyResponseCache == null) {
            SurveyResponse surveyResponse = (SurveyResponse)valueForBinding(_SURVEY_RESPONSE_KEY);
            if (surveyResponse != null)
            {
                initSurveyResponse(surveyResponse);
            }
            // With no bound response, the ticket's response is used; ticket() may have just
            // created it through initTicket.
            if (_surveyResponseCache == null && ticket() != null) {
                _surveyResponseCache = ticket().surveyResponse();
            }
            else if (_surveyResponseCache == null)
            {
                _logger.error("Both surveyResponse and ticket are null");
            }

        }

        return _surveyResponseCache;
    }

    /** When true, means the thank you page should be shown in place of the survey
     *  form, because the client has completed the survey. */
    public boolean showThankYou = false;
    
    public boolean isGenericSurvey = false;
    
    ////////////////////////////////////   End Bindings   ////////////////////////////////////

    //////////////////////////////////  begin convenience methods ///////////////////////////////

    public boolean isClientView() { return !new Boolean(true).equals(isTechView()); }

    // Cached session preference; reset on every appendToResponse:
    private Preference _aPreference = null;
    public Preference aPreference() {
        if (_aPreference == null) {
            _aPreference = ((Session)session()).aPreference();
        }
        return _aPreference;
    }

    public boolean viewSurveyOnly() {
        boolean viewSurveyOnly;
        // A ticket decides completion itself; without one, a response counts as taken once it has
        // a response date.
        if (ticket() != null)
            viewSurveyOnly = ticket().isSurveyCompleted();
        else
            viewSurveyOnly = surveyResponse().responseDate() != null;
        return viewSurveyOnly;
    }

    public String charset() {
        // Falls back to UTF-8 when the session has no preference.
        String charset = "UTF-8";
        if (aPreference() != null)
                charset = aPreference().charset();
        return charset;
    }
    
    public boolean isSurveyDefined()
    {
        boolean isSurveyDefined;
        if (ticket() != null)
            isSurveyDefined = ticket().isSurveyDefined();
        else
            isSurveyDefined = surveyResponse() != null;
        
        return isSurveyDefined;
    }
    
    /////////////////////////////////   end convenience methods     //////////////////////////////


    //////////////////////////////////   Actions   //////////////////////////////////////////////

    public WOComponent saveAction()
    {
        String msg = "";
        
        try
        {
            // Each save is retried once before giving up.
            try
            {
                // A failed save is retried once; a second failure escapes to the outer catch,
                // which shows the error and reverts.
                ec().saveChanges();
            }
            catch (Exception e)
            {
                _logger.warn("SurveyPopupPage.saveAction(): trying to save ec again...", e);
                ec().saveChanges();
            }
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
            {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Walks up through nested editing contexts, saving each, and stops at the first
                // parent that is not an editing context.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)
                {
                    ec = (EOEditingContext)parentObjectStore;
                    _logger.debug("Saving changes to parent ec: " + ec);
                    try
                    {
                        ec.saveChanges();
                    }
                    catch (Exception e)
                    {
                        _logger.warn("SurveyPopupPage.saveAction(): trying to save parent ec again...", e);
                        ec.saveChanges();
                    }
                }
            }
            
            _logger.debug("Changes were saved successfully.");
            msg = "Changes have been saved.";
            // Set only after every level saved, so the thank-you page never follows a failed save.
            showThankYou = true;
        }
        catch (Exception e)
        {
            _logger.error("DirectActionSurvey: " + msg + ": " + e, e);
            msg = "We\'re sorry, an error occurred while attempting to save the survey. " +
                  "Please try again later.";
            dialogMessageObject().displayErrorMessage(msg);
            try
            {
                // Revert failures are logged only, so the user sees the save error rather than
                // this one.
                ec().revert();
            }
            catch (Exception e2)
            {
                _logger.error("DirectActionSurvey: An error occurred while attempting to " +
                              "revert editing context after save failure: " +
                              MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        return null;
    }

    public WOComponent cancelAction()
    {
        ec().revert();
        return null;
    }

    public WOComponent doneViewingAction()
    {
        return null;
    }

    //////////////////////////////////   Private Utility Methods   ////////////////////////////
    
    private boolean _validateTicketAtFirstViewing(JobTicket ticket, DialogMessage dlgMsg)
    {
        _logger.debug("in _validateTicketAtFirstViewing()");
        boolean isValid = true;
        // Checks run in order: missing ticket, then no survey, then already taken; only the first
        // applicable message is shown.
        if (ticket == null)
        {
            dlgMsg.displayErrorMessage("We\'re sorry, an error occurred while " +
                          "attempting to locate your ticket information. " +
                          "Please try again later.");
            isValid = false;
        }
        else if (!ticket.isSurveyDefined())
        {
            dlgMsg.displayErrorMessage("We\'re sorry, the survey for " +
                          "this ticket is no longer available.");
            isValid = false;
        }
        else if (!isTechView() && !ticket.isSurveyTakeable())
        {
            dlgMsg.displayInfoMessage("This survey has already been taken.");
            isValid = false;
        }
        return isValid;
    }

    private boolean _validateSurveyResponseAtFirstViewing(
            SurveyResponse surveyResponse, DialogMessage dlgMsg)
    {
        boolean isValid = true;
        if (surveyResponse == null)
        {
            dlgMsg.displayErrorMessage("We're sorry, an error occurred while " +
                          "attempting to locate your survey. " +
                          "Please try again later.");
            isValid = false;
        }
        else if (!isTechView() && surveyResponse.responseDate() != null)
        {
            dlgMsg.displayInfoMessage("This survey has already been taken.");
            isValid = false;
        }
        return isValid;
    }

    /** Looks for an existing survey response, and if not found, creates
     * a new one and adds it to the ticket. */
    private void _addNewSurveyResponseToTicket(JobTicket aJobTicket)
    {
        SurveyResponse aSurveyResponse = null;
        Survey surveyForTicket = aJobTicket.survey();
        if (surveyForTicket != null)
        {
            // An existing response is reused so a ticket never gets a second response here.
            aSurveyResponse = aJobTicket.surveyResponse();

            if (aSurveyResponse == null)
            {
                aSurveyResponse = new SurveyResponse();


                // Marked not deleted and inserted before any relationship is set, so every related
                // object is in ec().
                aSurveyResponse.setDeleted(new Integer(0));
                ec().insertObject(aSurveyResponse);

                // Add to-many side of the to-many relationships involved:
                surveyForTicket.addToSurveyResponses(aSurveyResponse);
                aSurveyResponse.setSurvey(surveyForTicket);
                aSurveyResponse.setJobTicket(aJobTicket);

                // Set the ticket's to-one side:
                aJobTicket.setSurveyResponse(aSurveyResponse);

                // When creating a survey response, ensure that the client and
                // tech keys are provided:
                Client currentClient = aJobTicket.clientReporter();
                // Client and tech are copied from the ticket; the new response is not saved here.
                aSurveyResponse.setClient(currentClient);
                aSurveyResponse.setTech(aJobTicket.clientTech());

                // Also add the response to the client's surveyResponses relationship.
                currentClient.addToSurveyResponses(aSurveyResponse);
            }
        }
        else
        {
            _logger.warn("INTERNAL ERROR: DirectActionSurvey." +
                          "_newSurveyResponseForTicket() called for " +
                          "a ticket without a survey.");
        }
    }

    

} // end class SurveyPopupPage
