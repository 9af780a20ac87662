/*
 * Renders a survey invitation link for a ticket or a survey response, reading its inputs from
 * bindings since the component is stateless and does not synchronize variables. When a survey
 * response is bound it takes precedence: the survey, client and reply URL come from it; otherwise
 * they come from the ticket and the URL targets the survey action. The ticket, survey response and
 * translation dictionary are cached per render and cleared before each appendToResponse. The two
 * static URL builders put an id and the license name into an ActionKey whose string becomes the
 * action query parameter of a direct action URL.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.util.SurveyInvitationFormatter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class RemoteSurveyLink extends ERXComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(RemoteSurveyLink.class);

    /**
     * Binding for the ticket; read once per render through ticket().
     */
    private static final String _TICKET_KEY = "ticket";
    public static final String SURVEY_RESPONSE_KEY = "surveyResponse";  //this is optional (may be null)
    public static final String IS_HTML_KEY = "isHtml"; //defaults to true
    public static final String IS_TECH_VIEW_KEY = "isTechView"; //this is optional (may be null) defaults to false
    public static final String UNFORMATTED_SURVEY_MSG_KEY = "unformattedSurveyMsg"; //overrides the survey's invitation message when bound

    public RemoteSurveyLink(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public boolean isStateless() {
        return true;
    }

    /**
     * A stateless instance is reused across pages, so the cached ticket is dropped and the next
     * use reads its own binding.
     */
    public void reset() {
        _ticketCache = null;    
    }

    /**
     * Clears every cache before rendering so values from an earlier use of this shared instance
     * are never shown.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _ticketCache = null;
        _surveyResponseCache = null;
        _translationDict = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    private JobTicket _ticketCache = null;
    
    public JobTicket ticket() {
        if (_ticketCache == null) {
            _ticketCache = (JobTicket)valueForBinding(_TICKET_KEY);
        }
        return _ticketCache;
    }

    private SurveyResponse _surveyResponseCache = null;
    private NSDictionary _translationDict;

    /**
     * May be null
     */
    public SurveyResponse surveyResponse() {
        if (_surveyResponseCache == null) {
            _surveyResponseCache = (SurveyResponse)valueForBinding(SURVEY_RESPONSE_KEY);
        }
        return _surveyResponseCache;
    }
    
    public Boolean isHtml() {
        Boolean isHtml = (Boolean) valueForBinding(IS_HTML_KEY);
        if (isHtml == null) {
            isHtml = new Boolean(true);
        }        
        return isHtml;
    }
    
    public Boolean isTechView() {
        Boolean isTechView = (Boolean) valueForBinding(IS_TECH_VIEW_KEY);
        if (isTechView == null) {
            isTechView = new Boolean(false);
        }
        return isTechView;
    }

    /**
     * When a survey response is bound, its survey is used rather than the ticket's.
     */
    public Survey survey() {
        Survey survey;
        if (surveyResponse() != null) {
            survey = surveyResponse().survey();
        } else {
            survey = ticket().survey();
        }
        return survey;
    }

    private String unformattedSurveyMsg() {
        return (String) valueForBinding(UNFORMATTED_SURVEY_MSG_KEY);
    }
    
    /** 
     * Returns the client's translation dictionary from the last login, or the default
     * locale's dictionary with substitutions when there is no client.
     */
    public NSDictionary translationDict() {
        // The client comes from the ticket when one is bound, else from the survey response; with
        // no client the default locale's dictionary is used, and the result is cached until the
        // next render.
        if (_translationDict == null) {
            Client client;
            if (ticket() != null) {
                client = ticket().clientReporter();
            } else {
                client = surveyResponse().client();
            }
            if (client != null) {
                _translationDict = client.translationDictionaryFromLastLogin();
            } else {
                _translationDict = LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();
            }
        }
        return _translationDict;
    }

    
    public SurveyInvitationFormatter surveyInvitationFormatter() {
        SurveyInvitationFormatter surveyInvitationFormatter;
        // The response branch links to the reply URL and its survey's title; the ticket branch
        // uses the ticket's reporter and survey URL, with a null title when the ticket has no
        // survey.
        if (surveyResponse() != null) {
            surveyInvitationFormatter = new SurveyInvitationFormatter(
                    surveyResponse().client(), 
                    surveyUrlForSurveyResponse(surveyResponse(), isTechView()),
                    surveyResponse().survey().title(),
                    (isHtml().booleanValue()),
                    translationDict(), 
                    false);
        } else {
            String surveyTitle = null;
            if (ticket().survey() != null) {
                surveyTitle = ticket().survey().title();
            }
            surveyInvitationFormatter = new SurveyInvitationFormatter(
                    ticket().clientReporter(), 
                    surveyUrlForTicket(ticket(), isTechView()), 
                    surveyTitle,
                    (isHtml().booleanValue()),
                    translationDict(),
                    false);
        }
        return surveyInvitationFormatter;
    }

    /** 
     * Returns the message bound to UNFORMATTED_SURVEY_MSG_KEY, or the survey's
     * invitation message when nothing is bound.
     **/
    public String unformattedSurveyMessage() {
        String unformattedSurveyMsg = unformattedSurveyMsg();
        if (unformattedSurveyMsg == null) {
            unformattedSurveyMsg = survey().invitationMessage();
        }
        return unformattedSurveyMsg;
    }
    

    /** 
     * Builds the survey direct action url for a ticket.
     * @param ticket the ticket, may not be null
     * @param isTechView if true, adds the techView parameter to the url
     * @return the survey url
     **/
    public static String surveyUrlForTicket(JobTicket ticket, boolean isTechView) {

        Preference preference = ticket.preference();

        ActionKey surveyAction = new ActionKey();
        // The ticket id and the license name make the action key; with isTechView true the query
        // holds action and techView=y.
        surveyAction.setAction(ticket.jobTicketId().intValue(), preference.whdLicenseName());
    
        NSMutableDictionary queryDict = new NSMutableDictionary(surveyAction.toString(),"action");
        
        if (isTechView) {
            queryDict.setObjectForKey("y" /* for yes */, "techView");
        }
        
        String url = preference.directActionUrlForAction("SurveyActions/survey",queryDict);

        return url;        
    }


    /** 
     * Builds the survey reply direct action url for a survey response.
     * @param surveyResponse the survey response, may not be null
     * @param isTechView if true, adds the techView parameter to the url
     * @return the survey reply url
     **/
    public static String surveyUrlForSurveyResponse(SurveyResponse surveyResponse, boolean isTechView) {

        Preference aPreference = surveyResponse.client().preference();
        
        ActionKey surveyAction = new ActionKey();
        
        _logger.debug("survey response ec = " + surveyResponse.editingContext());
        // A survey response is identified by its database primary key rather than a ticket id.
        Integer primaryKeyForSurveyResponse = MDSDatabaseUtils.primaryKeyForObject(surveyResponse);        
        surveyAction.setAction(primaryKeyForSurveyResponse.intValue(), aPreference.whdLicenseName());

        NSMutableDictionary queryDict = new NSMutableDictionary(surveyAction.toString(),"action");

        if (isTechView) {
            queryDict.setObjectForKey("y" /* for yes */, "techView");
        }
        
        String url = aPreference.directActionUrlForAction("SurveyActions/reply",queryDict);

        return url;
    }
}
