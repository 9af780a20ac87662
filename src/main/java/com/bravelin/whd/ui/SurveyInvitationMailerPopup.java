/*
 * Shows a popup for choosing a survey, editing its invitation subject and starting a bulk email to
 * a bound list of clients. On each render it reads the selected survey's subject into a text
 * field. On each form submit it writes the edited subject back, but only when the same survey is
 * still selected. The send action saves the survey and hands it, the clients and this page to
 * SurveyInvitationMailerProgressComponent, which reports its outcome on this page's message
 * object. A firstView binding triggers a one-time reset of cached state and is then set back to
 * false through its binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.util.SurveyInvitationFormatter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSNumberFormatter;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class SurveyInvitationMailerPopup
	extends ERXComponent
	implements	DialogMessageObjectHolder
{
    // Static Constants --------------------------------------------------------------------------------
    protected static Logger _logger = LoggerUtils.getLogger(SurveyInvitationMailerPopup.class);
    
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CLIENTS_KEY = "clients";
    private static final String _FIRST_VIEW_KEY = "firstView";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    
    // Instance variables ------------------------------------------------------------------------------
    private Survey _previousSelectedSurvey;
    
    public SurveyInvitationMailerPopup(WOContext aContext) {
        super(aContext);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Only the editing context cache is cleared per render, while the clients list stays
        // cached until the next first view.
        _ecCache = null;
        if (Boolean.TRUE.equals(firstView())) {
            _onFirstView();
            // Pushing false back through the binding makes the first-view reset happen only once
            // per opening.
            setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
        }
        isSurveySelected = (selectedSurvey != null);
        _logger.debug("SurveyInvitationMailerPopup.appendToResponse(): isSurveySelected = " + isSurveySelected);
        if (isSurveySelected)
            surveySubject = selectedSurvey.invitationSubject();
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        _logger.debug("SurveyInvitationMailerPopup.takeValuesFromRequest(): request.formValues = "
                + aRequest.formValues());
        // Captured before form values are applied, so the code below can tell whether this submit
        // changed the selection.
        _previousSelectedSurvey = selectedSurvey;
        _logger.debug("SurveyInvitationMailerPopup.takeValuesFromRequest() before calling super: surveySubject = "
                + surveySubject);
        super.takeValuesFromRequest(aRequest, aContext);
        _logger.debug("SurveyInvitationMailerPopup.takeValuesFromRequest() after calling super: surveySubject = "
                + surveySubject);
        // If the user picked a different survey in this submit, the subject text shown belonged to
        // the previous survey, so it is not written onto the new one.
        if (selectedSurvey != null)
            if (selectedSurvey == _previousSelectedSurvey)
                selectedSurvey.setInvitationSubject(surveySubject);
    }
    
    // Accessors ---------------------------------------------------------------------------------------
    // Caching accessors -------------------------------------------------------------------------------
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            // With no ec binding, the session's default editing context is used.
            if (_ecCache == null) {
                _logger.debug("SurveyInvitationMailerPopup: No '" + _EC_KEY
                            + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }
    
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            // With no binding, the component keeps a private message object of its own.
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage(this);
        }
        return _dialogMessageObjectCache;
    }
    
    // Non-caching accessors ---------------------------------------------------------------------------
    private NSArray _clients;
    public NSArray clients() {
        if (_clients == null)
            _clients = (NSArray) valueForBinding(_CLIENTS_KEY);
        return _clients;
    }
    
    public Survey selectedSurvey;
    public String surveySubject;
    public Survey aSurvey;
    
    public Boolean firstView() {
        return (Boolean) valueForBinding(_FIRST_VIEW_KEY);
    }
    
    public boolean isSurveySelected = false,
                   showDoneButton = false;
    
    // more #BINDINGS
    public String surveySubject() {
        _logger.debug("SurveyInvitationMailerPopup.surveySubject(): returning " + surveySubject);
        return surveySubject;
    }
    
    public void setSurveySubject(String aNewSurveySubject) {
        _logger.debug("SurveyInvitationMailerPopup.setSurveySubject('" + aNewSurveySubject + "')...");
        surveySubject = aNewSurveySubject;
    }
    
    public String recipientsCount() {
        int clientsCount = (clients() == null) ? 0 : clients().count();
        // Returns only the word with a leading space: 1 gives " recipient", while 0 or 5 give "
        // recipients".
        return ((clientsCount == 1) ? " recipient" : " recipients");
    }
    
    public String confirmMessage() {
        int clientsCount = (clients() == null) ? 0 : clients().count();
        // With 1 client this gives "Send survey to this client?". With 25 it gives "Send survey to
        // these 25 clients?", the count being formatted by NSNumberFormatter. A null list counts
        // as 0.
        return ("Send survey to "
                + ((clientsCount == 1) ? "this client" : "these "
                                                            + (new NSNumberFormatter()).format(new Integer(clientsCount))
                                                            + " clients")
                + "?");
    }
    
    public SurveyInvitationFormatter surveyInvitationFormatter() {
        Preference aPreference = ((Session) session()).aPreference();
        boolean showHtml = aPreference.defaultUseHTMLEmailBoolean();
        String
            protocol = aPreference.httpProtocolStringForNonLoginPage(),
            url = (protocol + "://" + aPreference.hostAddressAndPortForLinks() + aPreference.appUrl() + "/...");
        // The first client stands in as the sample recipient for the preview, and null is passed
        // when there are no clients.
        Client clientForExample = ((clients() == null || clients().count() == 0) ? null
                                                                                 : (Client) clients().objectAtIndex(0));
        // aSurvey is the repetition item, and the literal "title" is used when none is set.
        String title = (aSurvey == null ? "title" : aSurvey.title());
        return (new SurveyInvitationFormatter(clientForExample, url, title, showHtml,
                                              ((Session) session()).translationDict(), true));
    }
    
    // WebObjects Actions ------------------------------------------------------------------------------
    public WOComponent emailSurvey() {
        SurveyInvitationMailerProgressComponent nextPage = null;
        // Returning null with the error re-renders this popup instead of moving to the progress
        // page.
        if (selectedSurvey == null)
            dialogMessageObject().displayErrorMessage("Please select a survey");
        else {
            _logger.debug("SurveyInvitationMailerPopup.emailSurvey(): surveySubject = " + surveySubject
                        + ", selectedSurvey.invitationSubject = " + selectedSurvey.invitationSubject());
            // Saving first persists the subject written in takeValuesFromRequest before the
            // invitations are built.
            selectedSurvey.editingContext().saveChanges();
            nextPage = (SurveyInvitationMailerProgressComponent) pageWithName("SurveyInvitationMailerProgressComponent");
            // The calling page is passed along so the progress page can post results on this
            // popup's message object and return to it.
            nextPage.setSurvey(selectedSurvey); nextPage.setClientList(clients()); nextPage.setCallingPage(this);
        }
        return nextPage;
    }
    
    public WOComponent refresh() {
        return null;
    }
    
    public WOComponent cancelAction() {
        _logger.debug("SurveyInvitationMailerPopup.cancelAction()...");
        // Returns whatever component the parent bound as the cancel action.
        return (WOComponent) valueForBinding(_CANCEL_ACTION_KEY);
    }
    
    // Private Methods ---------------------------------------------------------------------------------
    private void _onFirstView() {
        _clients = null;
    }
}
