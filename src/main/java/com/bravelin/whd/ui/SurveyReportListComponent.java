/*
 * Shows the SurveyResponse objects from a bound SurveyReportDescriptor in a paged WODisplayGroup,
 * with the batch size picked from a fixed list and rows colored by a generator that is reset on
 * every render. Each render re-reads the editing context and descriptor. The display group is
 * reloaded only when the descriptor's surveyResponses array is a different object, so sorting and
 * paging survive re-renders of the same result. Actions save or revert the editing context, hand
 * the chosen response to the selectionAction page through the surveyResponsesDG binding, or open a
 * TSV export or a print view.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyResponse;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * 
 * BINDINGS [string]
 *    (standard)
 *    ec                    - Editing context to use
 *    dialogMessageObject   - A DialogMessage object
 *    selectionAction       - Custom action to be performed when a survey response in the list is activated
 */
public class SurveyReportListComponent extends ERXComponent {

  
  //----------------------------------------------------------------
  // Class Vars
  //----------------------------------------------------------------
  protected static Logger _logger = LoggerUtils.getLogger(SurveyReportListComponent.class);
  /**
   * True, so saveAction saves only ec() and never walks up to parent editing contexts.
   */
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
  
  
  //----------------------------------------------------------------
  // Keys
  //----------------------------------------------------------------
  private static final String _EC_KEY = "ec";
  /**
   * surveyReportDescriptor is required and is only read; surveyResponsesDG is only written, when a
   * response is selected.
   */
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  private static final String _SURVEY_REPORT_DESCRIPTOR_KEY = "surveyReportDescriptor";
  private static final String _SELECTION_ACTION_KEY = "selectionAction";
  private static final String _SURVEY_RESPONSES_DG_KEY = "surveyResponsesDG";
  
  
  //----------------------------------------------------------------
  // Constructor
  //----------------------------------------------------------------
  public SurveyReportListComponent(WOContext context) {
    super(context);
  }

  
  /**
   * Reset at the start of every render, so row colors begin the same way each time.
   */
  public RowColorGenerator rowColorGenerator = new RowColorGenerator();
  
  //----------------------------------------------------------------
  // Defaults
  //----------------------------------------------------------------
  public boolean synchronizesVariablesWithBindings() { return false; }


  //----------------------------------------------------------------
  // AppendToResponse
  //----------------------------------------------------------------
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Reset all saved components.
    //
    _ecCache = null;
    
    // Clearing the descriptor cache picks up a new descriptor that the filter component has bound;
    // _listPanel and the dialog message are kept.
    _surveyReportDescriptor = null;
    
    rowColorGenerator.reset();
    
    // Get browser type and version.
    //
    browserInfo = MDSUtils.browserInfo(aContext.request());

    // Rendering starts only after the resets and after browserInfo is refreshed for this request.
    super.appendToResponse(aResponse, aContext);
  }

  
  //----------------------------------------------------------------
  // Take Values From Request
  //----------------------------------------------------------------
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }

  
  //----------------------------------------------------------------
  // Public
  //----------------------------------------------------------------
  public NSArray maxDisplayValues = new NSArray(new Number[] { new Integer(10), new Integer(25), new Integer(50), new Integer(100)});
  /**
   * Starts at 10, the first choice; a null maxDisplay later becomes a batch size of 0.
   */
  public Number maxDisplay = (Number)maxDisplayValues.objectAtIndex(0);
  
  
  //----------------------------------------------------------------
  // Accessors
  //----------------------------------------------------------------
  private EOEditingContext _ecCache = null;
  /**
   * Resolves the ec binding once per render, falling back to the session's default editing
   * context.
   */
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
      if (_ecCache == null) {
        _logger.debug("SurveyReportListComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
    }
    return _ecCache;
  }
  
  
  DialogMessage _dialogMessageObjectCache = null;
  private SurveyReportDescriptor _surveyReportDescriptor;
  
  /**
   * Uses the bound DialogMessage or creates one for this component; saveAction reports through it.
   */
  public DialogMessage dialogMessageObject() {
    if (_dialogMessageObjectCache == null) {
      _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      if (_dialogMessageObjectCache == null) {
        _dialogMessageObjectCache = 
            new DialogMessage(this);
      }
    }
    return _dialogMessageObjectCache;
  }
  
  
  /**
   * Required binding: a null value throws, so this component cannot render without a descriptor.
   */
  public SurveyReportDescriptor surveyReportDescriptor() {
    if (_surveyReportDescriptor == null) {
      _surveyReportDescriptor = (SurveyReportDescriptor)valueForBinding(_SURVEY_REPORT_DESCRIPTOR_KEY);
      if (_surveyReportDescriptor == null) throw new RuntimeException("INTERNAL ERROR: Null or no object for '" + _SURVEY_REPORT_DESCRIPTOR_KEY + "' binding.");
    }
    return _surveyReportDescriptor;
  }
  
  
  /**
   * Remembers the array last loaded into the display group; the group itself is one instance for
   * the component's life.
   */
  private NSArray _previousSurveyResponses = null;
  private WODisplayGroup _surveyResponseDG = new WODisplayGroup();
  public WODisplayGroup surveyResponseDG() {
    // Compares by reference, so a new array from a fresh filterAction reloads the group even when
    // its contents are equal, and the same array leaves the sort and paging state alone.
    if (surveyReportDescriptor().surveyResponses != _previousSurveyResponses) {
      _logger.debug("Updating surveyResponseDG...");
      _surveyResponseDG.setObjectArray(surveyReportDescriptor().surveyResponses);
      
      // A batch size of 0 means WODisplayGroup does no batching and shows every object.
      int objectsPerBatch = (maxDisplay == null ? 0 : maxDisplay.intValue());
      _surveyResponseDG.setNumberOfObjectsPerBatch(objectsPerBatch);
      
      _previousSurveyResponses = surveyReportDescriptor().surveyResponses;
    }
    
    return _surveyResponseDG;
  }
  
  
  /**
   * Built once with the single display group, so it keeps pointing at current data after reloads.
   */
  ListPanel _listPanel = null;
  
  public SurveyResponse aSurveyResponse;
  public MDSUtils.BrowserInfo browserInfo;
  
  
  /**
   * Built lazily for the "SurveyReport" list, with the session's current tech and the display
   * group.
   */
  public ListPanel listPanel() {
    if (_listPanel == null) {
      _listPanel = 
        new ListPanel(
            "SurveyReport", 
            ((Session)session()).currentTech(), 
            surveyResponseDG(), 
            (Session)session()
        );
    }
    return _listPanel;
  }
  
  
  
  
  //----------------------------------------------------------------
  // Actions
  //----------------------------------------------------------------
  public WOComponent saveAction() {
    String msg = "";
    
    try {
      // Failures, including any from a parent save, go to the catch below, which reverts and
      // reports.
      ec().saveChanges();
      
      // Bubble up and save everything if set to do so.
      //
      if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
        // Would save each parent that is an EOEditingContext; skipped because the flag is true.
        EOEditingContext ec = ec();
        EOObjectStore parentObjectStore;
        while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
          ec = (EOEditingContext)parentObjectStore;
          ec.saveChanges();
        }
      }
      msg = "Changes have been saved.";
    } catch (Exception e) {
      msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
      _logger.error("SurveyReportListComponent: " + msg, e);
      
      try {
        ec().revert();
      } catch (Exception e2) {
        _logger.error("SurveyReportListComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
      }
    }
    
    // Reports success or failure, then null keeps the user on this page.
    dialogMessageObject().displayInfoMessage(msg);
    
    return null;
  }
  
  
  public WOComponent cancelAction() {
    // Discards every unsaved change in ec() and stays on the current page.
    ec().revert();
    return null;
  }
  
  
  /**
   * Sets the selected survey response
   *  and calls the action specified in
   *  the 'selectionAction' binding (if any)
   *  to do something with it.
   * 
   * @return WOComponent; destination page.
   */
  public WOComponent selectResponseAction() {
    // aSurveyResponse must be non-null and have a survey, since its title is read before anything
    // else.
    _logger.debug("Calling selectionAction for survey response of type '" + aSurveyResponse.survey().title() + "'...");
    
    // Set binding for selected survey response in this DG
    //  for the external page.
    //
    surveyResponseDG().setSelectedObject(aSurveyResponse);
    // The display group itself is passed on with its selection set, so the receiving page sees the
    // same objects, sort order and batch.
    setValueForBinding(surveyResponseDG(), _SURVEY_RESPONSES_DG_KEY);
    
    // Call action.
    //
    WOComponent nextPage = (WOComponent)valueForBinding(_SELECTION_ACTION_KEY);
    
    // A null selectionAction binding re-renders the current page.
    return nextPage;
  }
  
  
  /**
   * Updates the listing with all changes
   *  made by the user. (Does not reexecute
   *  the query, but updates the page so that
   *  the user can see the results of things like
   *  refreshes, sorts, ordering, paging, etc).
   * 
   * @return null.
   */
  public WOComponent update() {
    // Applies a changed maxDisplay without reloading the object array, using the same null-to-0
    // rule as surveyResponseDG.
    int objectsPerBatch = (maxDisplay == null ? 0 : maxDisplay.intValue());
    _surveyResponseDG.setNumberOfObjectsPerBatch(objectsPerBatch);

    return null;
  }
  
  
  /**
   * Creates a TSV formatted export of the 
   *  current list.
   * 
   * @return SurveyReportTSV; the desired destination page.
   */
  public WOComponent downloadTSV() {
    // The TSV page receives the whole descriptor, not the display group or its current batch.
    SurveyReportTSV nextPage = (SurveyReportTSV)pageWithName("SurveyReportTSV");
    nextPage.init(surveyReportDescriptor());
    return nextPage;
  }
  
  
  /**
   * Returns a print-optimized view of the ticket
   *  of the current survey response.
   * 
   * @return PrintView; the desired destination component.
   */
  public PrintView printView() {
    PrintView nextPage = (PrintView)pageWithName("PrintView");
    // The print view is built from the current row's job ticket, and that ticket's own preference
    // is passed on; the last two init arguments are null.
    nextPage.setAJobTicket(aSurveyResponse.jobTicket());
    nextPage.init(
        aSurveyResponse.jobTicket().preference(),
        new EmbeddableResourcesManager("/helpdesk", "helpdesk", false),
        null,
        null);
    return nextPage;
  }
  
  
  
}
