/*
 * Renders one SurveyResponse as a form and handles its submit, cancel and done actions, reading
 * its inputs from bindings by hand on each render. appendToResponse clears the cached editing
 * context and question responses, then rereads the bindings. surveyQuestionResponses lazily builds
 * the per-question responses, which both validation and atLeastOneRequiredField walk. submitSurvey
 * checks required questions, stamps the response date, saves, emails the survey's completion
 * notification addresses, and returns the component bound to submitAction. Every action clears the
 * cached question responses so the next render regenerates them.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.HelpdeskEmailRecipients;
import com.bravelin.whd.util.SurveyCompletionEmailDescriptor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * SurveyComponent class.
 */

public class SurveyComponent extends ERXComponent
{
  // ************************************************************
  // ********************  CLASS VARIABLES  *********************
  // ************************************************************

  /** The Logger object for this class */
  protected static Logger _logger = LoggerUtils.getLogger(SurveyComponent.class);

  // ************************************************************
  // *******************  CLASS CONSTANTS  **********************
  // ************************************************************

  /* Private constants. */
  private static final String _EC_KEY = "ec";
  /**
   * Binding name read by dialogMessageObject; when it is unbound, the component builds its own
   * DialogMessage instead.
   */
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

  // ************************************************************
  // ******************  INDIVIDUAL VARIABLES  ******************
  // ************************************************************

  public SurveyResponse surveyResponse;
  
  /**
   * Reread from its binding on every render, so it is null whenever viewOnly is unbound.
   */
  public Boolean viewOnly;

  public SurveyQuestionResponse aSurveyQuestionResponse;
  
  public int surveyQuestionNumber;
  
  public int selectedQuestionNumber;
  
  /**
   * appendToResponse resets this to false when inPopup is unbound, so a value from an earlier
   * render does not carry over.
   */
  public boolean inPopup = false;
  
  /**
   * May be null when unbound; showCancelButton treats only an explicit false as leave shown.
   */
  public Boolean hideButtons;

  public Boolean clientInterface;
  
  private NSDictionary _translationDict;
  
  /**
   * Fetched from the session on first use and then kept for the life of this component instance.
   */
  public NSDictionary translationDict() {
    if (_translationDict == null) {
      _translationDict = ((Session)session()).translationDict();
    }
    return _translationDict;
  }

  // ************************************************************
  // **********************  CONSTRUCTOR  **********************
  // ************************************************************

  public SurveyComponent(WOContext context) {
    super(context);
  }

  // ************************************************************
  // *****************  RESPONDER METHODS  **********************
  // ************************************************************

  public boolean synchronizesVariablesWithBindings() {return false;}

  public void appendToResponse(WOResponse aResponse,WOContext aContext)
  {
    // Because bindings are not synchronized automatically, clearing these caches makes ec() and
    // surveyQuestionResponses() reread their sources on each render. The dialog message cache is
    // not cleared here.
    _ecCache = null;
    _surveyQuestionResponses = null;
    
    // Assigned only when the binding is non-null, so a previously set surveyResponse survives a
    // render where the binding yields null.
    if (valueForBinding("surveyResponse") != null) {
      surveyResponse = (SurveyResponse) valueForBinding("surveyResponse");
    }
    
    viewOnly = (Boolean) valueForBinding("viewOnly");
    
    if (valueForBinding("inPopup") != null) {
      inPopup = ((Boolean) valueForBinding("inPopup")).booleanValue();
    } else {
      inPopup = false;
    }

    hideButtons = (Boolean) valueForBinding("hideButtons");
    
    clientInterface = (Boolean) valueForBinding("clientInterface");
    
    super.appendToResponse(aResponse, aContext);
    
  }

  // ************************************************************
  // **************************  ACCESSORS  ********************
  // ************************************************************
  
  DialogMessage _dialogMessageObjectCache = null;
  
  /**
   * Lazily takes the bound DialogMessage, or creates one tied to this component, and reuses it on
   * later calls.
   */
  public DialogMessage dialogMessageObject() {
    if (_dialogMessageObjectCache == null) {
      _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      if(_dialogMessageObjectCache == null) {
        _dialogMessageObjectCache = new DialogMessage(this);
      }
    }
    return _dialogMessageObjectCache;
  }
  
  /* -----  input accessors ------ */
  
  private EOEditingContext _ecCache = null;
  /**
   * Falls back to the session's default editing context when ec is unbound, logging that at debug
   * level.
   */
  public EOEditingContext ec() {
    if(_ecCache == null) {
      _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
      if(_ecCache == null) {
        _logger.debug("SurveyComponent: No 'ec' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
    }
    return _ecCache;
  }
  

  
  /* -----  internal accessor variables ------ */

  private NSArray _surveyQuestionResponses;

  /**
   * When surveyResponse is null, this logs an error and returns null without caching, so each
   * later call retries. Callers must handle the null.
   */
  public NSArray surveyQuestionResponses() {
    if (_surveyQuestionResponses == null) {
      if (surveyResponse != null) {
        _surveyQuestionResponses = surveyResponse.generateSurveyQuestionResponses();
      } else {
        String errorMsg = "Recieved null SurveyResponse object for binding in SurveyComponent.";
        _logger.error(errorMsg);
      }
      
    }
    return _surveyQuestionResponses;
  }

  

  
  /* -----  action methods ------ */
  
  public WOComponent submitSurvey() {
    // Validation runs before anything is changed. Returning null keeps the user on the current
    // page with the error displayed.
    String errorMsg = _errorMessageForUnansweredRequiredQuestion();
    if (errorMsg != null) {
      dialogMessageObject().displayErrorMessage(errorMsg);
      return null;
    }
    // The date is set before saveChanges so it is persisted with the answers. If saveChanges
    // throws, no email is sent and no submitAction result is returned.
    surveyResponse.setResponseDate(new NSTimestamp());
    ec().saveChanges();
    sendSurveyCompletionEmail(surveyResponse);
    WOComponent result = (WOComponent)valueForBinding("submitAction");
    
    // Cleared so the next render rebuilds the question responses from the saved SurveyResponse.
    _surveyQuestionResponses = null;
    
    return result;
  }
  
  /**
   * Sends one completion email per parsed address, using the subscriber's default SMTP server. The
   * try block wraps the whole loop, so the first failure skips all remaining addresses and is only
   * logged. It never propagates to submitSurvey.
   */
  private void sendSurveyCompletionEmail (SurveyResponse surveyResponse) {
    String completionNotificationAddresses = surveyResponse.survey().completionNotificationAddresses();
    try {
      if (StringUtils.isNotBlank(completionNotificationAddresses)) {
        Preference preference = surveyResponse.survey().subscriber().preference();
        NSArray<String> notificationAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(completionNotificationAddresses);
        for(String address : notificationAddresses) {
          HelpdeskEmailRecipients recipient = new HelpdeskEmailRecipients(preference.editingContext(), preference, address, null);

          //Use the email format preferred by the matching Tech or Client,
          //falling back to the default preference
          boolean useHtmlEmail;
          NSArray<Tech> techRecip = recipient.techs();
          if(!MDSUtils.isEmptyOrNullArray(techRecip)) {
            // The first matching Tech takes precedence over any matching Client. The subscriber
            // default applies only when neither matches.
            useHtmlEmail = techRecip.objectAtIndex(0).useHTMLEmailBoolean();
          } else {
            NSArray<Client> client = recipient.clients();
            if(!MDSUtils.isEmptyOrNullArray(client)) {
              useHtmlEmail = client.objectAtIndex(0).useHTMLEmailBoolean();
            } else {
              useHtmlEmail = preference.defaultUseHTMLEmailBoolean();
            }
          }
          
          EmailMessageDescriptor descriptor = new SurveyCompletionEmailDescriptor(surveyResponse, recipient, useHtmlEmail);
          SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(surveyResponse.survey().subscriber());
          
          EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);

        }
      }
    } catch (Exception e) {
      // This message names the survey's client and the raw address string, which helps trace which
      // notification failed.
      _logger.error("Error composing email notification for survey completed by "
          + surveyResponse.client().fullName() + " and intended for recipients: "
          + completionNotificationAddresses + ".", e);
    }
  }
  
  private String _errorMessageForUnansweredRequiredQuestion() {
    /* Returns an error message for the first required question that has no response,
     * or null if all required questions are answered.
     */
    String errorMsg = null;
    NSArray surveyQuestionResponses = surveyQuestionResponses();
    if(surveyQuestionResponses != null) {
      Enumeration questionResponsesEnum = surveyQuestionResponses.objectEnumerator();
      SurveyQuestionResponse aQuestionResponse;
      SurveyQuestion aQuestion;
      while (questionResponsesEnum.hasMoreElements()) {
        aQuestionResponse = (SurveyQuestionResponse)questionResponsesEnum.nextElement();
        aQuestion = aQuestionResponse.surveyQuestion();
        if (aQuestion.requiresResponseBoolean()) {
          if(!aQuestionResponse.hasResponse()) {
            // For example, a required, unanswered question with displayOrder 3 yields this message
            // with "3" substituted as variable 1. Questions are checked in the order
            // generateSurveyQuestionResponses returned them.
            String msg = (String) this.translationDict().objectForKey("survey.msg.answerQuestion");
            int replacement = aQuestion.displayOrder().intValue();
            
            errorMsg = LocalizationUtils.replaceVar(msg, 1, "" + replacement);
            
            break; //We'll return immediately
          }
        }
      }
    }
    return errorMsg;
  }
  
  public boolean showCancelButton() {
    // Shown only when hideButtons is explicitly false and a cancelAction is bound. A null or true
    // hideButtons hides the button.
    return (new Boolean(false)).equals(hideButtons) && hasBinding("cancelAction");
  }
        
  /**
   * Returns the bound cancel target without saving or reverting anything in the editing context.
   */
  public WOComponent cancelSurvey() {
    WOComponent result = (WOComponent) valueForBinding("cancelAction");
    _surveyQuestionResponses = null;
    return result;
  }
  
  /**
   * Like cancelSurvey, this clears the cached question responses so a later render regenerates
   * them.
   */
  public WOComponent doneViewingSurvey(){
    WOComponent result = (WOComponent) valueForBinding("doneViewingAction");
    _surveyQuestionResponses = null;
    return result;
  }
  
  public String confirmCancelMessage() {
    return ((Session)session()).translationDict().objectForKey("survey.msg.confirmCancelSurvey");
  }
  
  public String jsConfirmSubmit() {
    String msg = ((Session)session()).translationDict().objectForKey("survey.msg.confirmSubmitSurvey");
    // The message is escaped for a single-quoted JavaScript string. The handler returns the
    // confirm result, so declining the dialog cancels the submit.
    return "return confirm('" + MDSUtils.escapeJavaScriptText(msg) + "')";
  }
  
  /**
   * Stops at the first required question. It returns false when there are no question responses,
   * including when surveyResponse is null.
   */
  public boolean atLeastOneRequiredField() {
    boolean atLeastOneRequiredField = false;
    NSArray questionResponses = surveyQuestionResponses();
    if(questionResponses != null) {
      Enumeration questionsEnum = questionResponses.objectEnumerator();
      SurveyQuestion aSurveyQuestion;
      while(questionsEnum.hasMoreElements()) {
        aSurveyQuestion = ((SurveyQuestionResponse)questionsEnum.nextElement()).surveyQuestion();
        if(aSurveyQuestion.requiresResponseBoolean()) {
          atLeastOneRequiredField = true;
          break;
        }
      }
    }
    return atLeastOneRequiredField;
  }
}
