package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Generates a pop-up window with a list of responses
 * (displayed using RowColorGenerator) to a specified
 * question in a survey.
 *
 * @binding ec                   Editing context to use; if not provided, <code>session().defaultEditingContext()</code> is used.
 * @binding dialogMessageObject  Dialog message object to use; if not provided, a new one is created.
 */
public class TextResponsesPopup extends ERXComponent
{
  protected static Logger _logger = LoggerUtils.getLogger (TextResponsesPopup.class);

  /**
   * While this stays true, saveAction saves only this component's editing context and never walks
   * up the parent chain.
   */
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

  // Instance variables
  public RowColorGenerator rowColorGenerator = new RowColorGenerator ();

  // BINDING KEYS
  private static final String _EC_KEY = "ec";
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

  public TextResponsesPopup (WOContext context, SurveyReportQuestionData questionData)
  {
    this (context);
    // init runs after the base constructor, because it needs the session and bindings that
    // constructor sets up.
    init (questionData);
  }

  public void init (SurveyReportQuestionData questionData)
  {
    surveyReportQuestionData = questionData;
    surveyQuestionString = surveyReportQuestionData.surveyQuestion.question ();
    // Answers are matched by the question's display order across every survey response in the
    // report.
    _surveyQuestionResponses = _getResponsesToSpecificQuestionNumber (surveyReportQuestionData.surveyReportDescriptor.surveyResponses, surveyReportQuestionData.surveyQuestion .displayOrder ());
    // Building the list panel calls surveyQuestionResponsesDG(), which creates the display group
    // with the batch size current at that moment.
    listPanel = new ListPanel ("TextResponseList", currentTech (), surveyQuestionResponsesDG (), (Session)session ());
  }

  public TextResponsesPopup (WOContext context) {
    super (context);
  }

  /** 
  * Don't automatically synchronize variables with bindings.
  * @return <code>false</code>
  */
  public boolean synchronizesVariablesWithBindings () {
    return false;
  }

  /** 
  * Clears the cached editing context and resets the row shading before appending the response.
  * @param aResponse is the response to append the data to
  * @param aContext is the WOContext to append the data to
  */
  public void appendToResponse (WOResponse aResponse, WOContext aContext)
  {
    // The editing context is re-read from the binding on every render. The dialog message cache is
    // not cleared here.
    _ecCache = null;
    // Shading restarts on every render, so the first row always starts unshaded.
    rowColorGenerator.setStartRowShaded(false);
    super.appendToResponse (aResponse, aContext);
  }

  public void takeValuesFromRequest (WORequest aRequest, WOContext aContext)
  {
    super.takeValuesFromRequest (aRequest, aContext);
  }

  public NSArray maxDisplayValues = new NSArray (new Number[] {new Integer (25), new Integer (50), new Integer (100)});
  /**
   * The batch size defaults to 50, the middle of the 25, 50 and 100 choices.
   */
  public Number maxDisplay = (Number) maxDisplayValues.objectAtIndex (1);

  private EOEditingContext _ecCache = null;
  /**
  * The editingContext to be used for this component.  The component first checks to see whether one has been
  * provided through the "ec" binding.  If so, that is used.  If no context is available through the binding, its value
  * is set equal to <code>session().defaultEditingContext()</code>.
  * @return the editingContext to be used for this component
  */
  public EOEditingContext ec ()
  {
    if (_ecCache == null)
    {
      _ecCache = (EOEditingContext) valueForBinding (_EC_KEY);
      if (_ecCache == null)
      {
        _logger.debug ("TextResponsesPopup: No 'ec' binding provided; using session-default editing context.");
        _ecCache = session ().defaultEditingContext ();
      }
    }
    return _ecCache;
  }

  DialogMessage _dialogMessageObjectCache = null;
  public String surveyQuestionString;
  public SurveyQuestionResponse aSurveyQuestionResponse;
  public ListPanel listPanel;
  public SurveyReportQuestionData surveyReportQuestionData;

  /** holds value of property dialogMessageObject */
  public DialogMessage dialogMessageObject ()
  {
    if (_dialogMessageObjectCache == null)
    {
      _dialogMessageObjectCache = (DialogMessage) valueForBinding (_DIALOG_MESSAGE_OBJECT_KEY);
      if (_dialogMessageObjectCache == null)
      {
        // Without a binding, this component owns a dialog message of its own, kept for its
        // lifetime.
        _dialogMessageObjectCache = new DialogMessage (this);
      }
    }
    return _dialogMessageObjectCache;
  }
  private NSArray _surveyQuestionResponses = null;
  private WODisplayGroup _surveyQuestionResponsesDG = null;
  /**
   * holds value of property surveyQuestionResponsesDG
   */
  public WODisplayGroup surveyQuestionResponsesDG ()
  {
    // The display group is built once. Later changes to the response array or to maxDisplay reach
    // it only through update.
    if (_surveyQuestionResponsesDG == null)
    {
      // Set up the response list
      _logger.debug ("Updating _surveyQuestionResponsesDG...");
      _surveyQuestionResponsesDG = new WODisplayGroup ();
      if (_surveyQuestionResponses != null)
      {
        _surveyQuestionResponsesDG.setObjectArray (_surveyQuestionResponses);
      }
      // A null maxDisplay becomes 0, and a display group with a batch size of 0 shows all objects
      // in one batch.
      int objectsPerBatch = (maxDisplay == null) ? 0 : maxDisplay.intValue ();
      _surveyQuestionResponsesDG.setNumberOfObjectsPerBatch (objectsPerBatch);
    }
    return _surveyQuestionResponsesDG;
  }

  public Tech currentTech () {
    // The session's tech is brought into this component's editing context so it can be used with
    // objects fetched there.
    return EOUtilities.localInstanceOfObject (ec (), ((Session) session ()).currentTech ());
  }

  public WOComponent update ()
  {
    int objectsPerBatch = (maxDisplay == null) ? 0 : maxDisplay.intValue ();
    // This uses the field directly, relying on init having already built the display group.
    _surveyQuestionResponsesDG.setNumberOfObjectsPerBatch (objectsPerBatch);
    return null;
  }

  public WOComponent saveAction ()
  {
    String msg = "";
    try
    {
      ec ().saveChanges ();
      if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
      {
        // If there are parent ec's available, start popping up the nested ec stack until there are no more
        // parent ec's available.
        EOEditingContext ec = ec ();
        EOObjectStore parentObjectStore;
        while ( (parentObjectStore = ec ().parentObjectStore ()) instanceof EOEditingContext)
        {
          ec = (EOEditingContext) parentObjectStore;
          ec.saveChanges ();
        }
      }
      msg = "Changes have been saved.";
    }
    catch (Exception e)
    {
      // On failure, the editing context is reverted. An error during that revert is only logged,
      // so the save error is still reported.
      msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable (e);
      _logger.error ("TextResponsesPopup: " + msg, e);
      try
      {
        ec ().revert ();
      }
      catch (Exception revertException)
      {
        _logger.error ("TextResponsesPopup: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable (revertException), revertException);
      }
    }
    // Success and failure messages are both shown through the info message.
    dialogMessageObject ().displayInfoMessage (msg);
    return null;
  }

  public WOComponent cancelAction ()
  {
    ec ().revert ();
    return null;
  }

  private NSArray _getResponsesToSpecificQuestionNumber (NSArray surveyResponses, Number questionNumber)
  {
    // Null or empty input returns null, which leaves the display group empty.
    if (surveyResponses == null || surveyResponses.count () == 0)
    {
      return null;
    }
    // Go through each of surveyResponses and collect all responses to the given question
    NSMutableArray surveyQuestionResponses = new NSMutableArray ();
    Enumeration responsesEnum = surveyResponses.objectEnumerator ();
    while (responsesEnum.hasMoreElements ())
    {
      SurveyResponse aResponse = (SurveyResponse) responsesEnum.nextElement ();
      SurveyQuestionResponse responseToQuestion = aResponse.responseToQuestionNumber (questionNumber);
      // Responses with no answer to this question are skipped with a warning, so the list can be
      // shorter than the number of survey responses.
      if (responseToQuestion != null)
      {
        surveyQuestionResponses.addObject (responseToQuestion);
      } else
      {
        _logger.warn ("Could not find response to question " + questionNumber + " while retrieving list of text responses");
      }
    }
    return surveyQuestionResponses;
  }
}
