/*
 * A component that gathers survey-report filter criteria from its form, turns them into a
 * qualifier and fetch of SurveyResponse objects, and hands the result back to its parent through
 * bindings. Each render clears the per-response caches of bound values and lookup lists, and fills
 * in a month-to-date range when either date is missing. filterAction builds a
 * SurveyReportDescriptor (title, qualifier, fetched responses), writes it to the
 * 'surveyReportDescriptor' binding and returns the page from the 'filterAction' binding.
 * saveAction and cancelAction work on the editing context from the 'ec' binding, or the session
 * default when that binding is absent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import java.text.Format;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class SurveyReportFilterComponent extends ERXComponent {


  //----------------------------------------------------------------
  // Class Vars
  //----------------------------------------------------------------
  protected static Logger _logger = LoggerUtils.getLogger(SurveyReportFilterComponent.class);
  /**
   * When true, saveAction commits only the component's own editing context; when false it also
   * saves each parent editing context in turn. It is never changed in the shown code, so only the
   * current context is saved.
   */
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
  
  
  //----------------------------------------------------------------
  // Keys
  //----------------------------------------------------------------
  private static final String _EC_KEY = "ec";
  /**
   * These binding names must match the bindings declared by the embedding page; values are read
   * with valueForBinding and only the descriptor is written back.
   */
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  private static final String _PREFERENCE_KEY = "preferenceObject";
  private static final String _FILTER_ACTION_KEY = "filterAction";
  private static final String _CURRENT_TECH_KEY = "currentTech";
  private static final String _SURVEY_REPORT_DESCRIPTOR = "surveyReportDescriptor";
  
  
  //----------------------------------------------------------------
  // Constructor
  //----------------------------------------------------------------
  public SurveyReportFilterComponent(WOContext context) {
    super(context);
  }
  
  
  //----------------------------------------------------------------
  // Defaults
  //----------------------------------------------------------------

  public boolean synchronizesVariablesWithBindings() {
    // With automatic synchronization off, bindings are pulled on demand by the lazy accessors, and
    // only the descriptor binding is pushed, explicitly, in filterAction and
    // resetSearchParameters.
    return false;
  }
  
  
  //----------------------------------------------------------------
  // AppendToResponse
  //----------------------------------------------------------------
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Reset all saved components.
    //
    _ecCache = null;
    
    // Clearing these caches before rendering makes every accessor re-read its binding or session
    // list for this response, so values are not carried over from an earlier request.
    _preference = null;
    _currentTech = null;  
    _surveys = null;
    _problemTypes = null;
    _techs = null;
    
    // Initial default date values (i.e., start of month to today).
    //
    if ((fromDate == null) || (toDate == null)) {
      // Runs whenever either date is null, so after resetSearchParameters nulls both, the next
      // render restores the start-of-month to now range.
      _initSearchDates();
    }
    
    super.appendToResponse(aResponse, aContext);
  }

  
  //----------------------------------------------------------------
  // Take Values From Request
  //----------------------------------------------------------------
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }
  
  
  //----------------------------------------------------------------
  // Accessors
  //----------------------------------------------------------------
  private EOEditingContext _ecCache = null;
  /**
   * Resolves the context once per render: the 'ec' binding if given, otherwise the session's
   * default editing context; appendToResponse clears the cache.
   */
  public EOEditingContext ec() {
    if (_ecCache == null) {
      _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
      if (_ecCache == null) {
        _logger.debug("SurveyReportFilterComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
        _ecCache = session().defaultEditingContext();
      }
    }
    return _ecCache;
  }
  
  
  DialogMessage _dialogMessageObjectCache = null;
  /**
   * Uses the bound DialogMessage or creates one owned by this component; unlike the other caches
   * it is not cleared in appendToResponse, so it lasts for the component's lifetime.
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
  
  
  private Preference _preference = null;
  /**
   * Has no fallback, so it returns null without the 'preferenceObject' binding; surveys() and
   * _fetchQualifier() call subscriber() on it and so need that binding.
   */
  public Preference preference() {
    if (_preference == null) {
      _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
    }
    return _preference;
  }


  /**
   * Cached value of the 'currentTech' binding; _initSearchDates and _dateFormatter instead use the
   * session's current tech.
   */
  private Tech _currentTech = null;

  //----------------------------------------------------------------
  // Public
  //----------------------------------------------------------------
  // Search parameters.
  //
  public NSTimestamp fromDate, toDate;
  /**
   * Each "a..." field is the loop item for a list in the template and each "selected..." field
   * holds the chosen value that _fetchQualifier and _title read.
   */
  public Survey aSurvey, selectedSurvey;
  public ProblemType aProblemType, selectedProblemType;
  public Tech aTech, selectedTech;
  public String clientLastName, clientFirstName;
  public Location aLocation, selectedLocation;
  /**
   * Multiple selection of techs; _fetchQualifier ORs one "tech = ..." test per entry.
   */
  public NSArray selectedTechs;
  /**
   * Any non-null value makes _fetchQualifier match only responses with no tech and clear
   * selectedTechs.
   */
  public Integer unassignedTickets;
  public LocationGroup aLocationGroup, selectedLocationGroup;
  public TechGroup aTechGroup, selectedTechGroup;

  
  public Tech currentTech() {
    if (_currentTech == null) {
      _currentTech = (Tech)valueForBinding(_CURRENT_TECH_KEY);
    }
    return _currentTech;
  }


  private NSArray _surveys = null;
  public NSArray surveys() {
    if (_surveys == null) {
      // Active surveys of the preference's subscriber, cached until the next render.
      _surveys = preference().subscriber().activeSurveys();
    }
    return _surveys;
  }


  private NSArray _techs = null;
  public NSArray techs() {
    if (_techs == null) {
      _techs = ((Session) session()).techArray();
    }
    return _techs;
  }


  public NSArray _problemTypes = null;
  public NSArray problemTypes() {
    if (_problemTypes == null) {
      _problemTypes = ((Session) session()).problemTypeArrayForCurrentTech();
    }
    return _problemTypes;
  }
  
  
  
  
  //----------------------------------------------------------------
  // Actions
  //----------------------------------------------------------------
  public WOComponent saveAction() {
    String msg = "";
    
    try {
      // The component's own context is always saved first; the parent loop below only runs when
      // the class flag is false.
      ec().saveChanges();
      
      // Bubble up and save everything if set to do so.
      //
      if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
        EOEditingContext ec = ec();
        EOObjectStore parentObjectStore;
        // Walks up while the parent store is itself an editing context, saving each, and stops at
        // the first non-context store; e.g. child, then parent context, then stops at the root
        // store.
        while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
          ec = (EOEditingContext)parentObjectStore;
          ec.saveChanges();
        }
      }
      msg = "Changes have been saved.";
    } catch (Exception e) {
      msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
      _logger.error("SurveyReportFilterComponent: " + msg, e);
      
      // On any failure the component's context is reverted, discarding its pending changes; a
      // failure of the revert is only logged, so the error message is still displayed.
      try {
        ec().revert();
      } catch (Exception e2) {
        _logger.error("SurveyReportFilterComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
      }
    }
    
    dialogMessageObject().displayInfoMessage(msg);
    
    // Returning null keeps the user on the current page with the info message shown.
    return null;
  }
  
  
  public WOComponent cancelAction() {
    // Discards uncommitted changes in the component's context only; parent contexts are not
    // touched.
    ec().revert();
    return null;
  }
  
  
  /**
   * Updates the 'surveyReportDescriptor' with a new one
   *  containing all current filters & their associated
   *  survey responses, then returns the page given
   *  by the 'filterAction' binding.
   * 
   * @return WOComponent; the 'filterAction' destination page.
   */
  public WOComponent filterAction() {
    // Build new descriptor with current settings.
    //
    SurveyReportDescriptor descriptor = new SurveyReportDescriptor();
    descriptor.survey = selectedSurvey;
    descriptor.title = _title();
    descriptor.fetchQualifier = _fetchQualifier();
    // _fetchSpec builds its own qualifier by calling _fetchQualifier again, which yields the same
    // conditions as fetchQualifier because the search fields have not changed in between.
    descriptor.surveyResponses = ec().objectsWithFetchSpecification(_fetchSpec());
    
    // Update the binding for the report descriptor with
    //  the new one (that we just built).
    //
    setValueForBinding(descriptor, _SURVEY_REPORT_DESCRIPTOR);
    
    // Switch to the page from the 'filterAction' binding.
    //
    WOComponent nextPage = (WOComponent)valueForBinding(_FILTER_ACTION_KEY);

    // The destination is whatever the 'filterAction' binding yields; a null value keeps the
    // current page.
    return nextPage;
  }


  /**
   * Sets the search dates to the current month.
   */
  private void _initSearchDates() {
    // Set "from" date so that it represents the
    //  start of the current month in the tech's
    //  business zone.
    //
    Calendar myCalendar = new GregorianCalendar(
        TimeZone.getTimeZone(
            ((Session) session()).currentTech().resolvedBusinessZone().timeZoneObject().getID()
        )
    );
    // Both calendars use the current session tech's business zone, so "start of month" and "now"
    // are computed in that zone rather than the server's.
    myCalendar.setTime(new Date());
    // Truncates to the first day at midnight; e.g. at 14:30 on day 17, fromDate becomes day 1 at
    // 00:00:00.000 of that month in that zone.
    myCalendar.set(Calendar.DAY_OF_MONTH, 1);
    myCalendar.set(Calendar.HOUR_OF_DAY, 0);
    myCalendar.set(Calendar.MINUTE, 0);
    myCalendar.set(Calendar.SECOND, 0);
    myCalendar.set(Calendar.MILLISECOND, 0);
    fromDate = new NSTimestamp(myCalendar.getTime());
    
    // Set "to" date so that it represents the current day.
    //
    Calendar toCalendar = new GregorianCalendar(
        TimeZone.getTimeZone(
            ((Session) session()).currentTech().resolvedBusinessZone().timeZoneObject().getID()
        )
    );
    toCalendar.setTime(new Date());
    // toDate is the current instant; _fetchQualifier later adds 23:59:59 to it to form the upper
    // bound.
    toDate = new NSTimestamp(toCalendar.getTime());
  }


  /**
   * Generates a title for the Survey Report list page
   *  based on the current filter settings.
   * 
   * @return String; the desired title.
   */
  private String _title() {
    // Start with the survey name.
    //
    String title = (selectedSurvey == null ? "All Surveys" : selectedSurvey.title());

    NSMutableArray filters = new NSMutableArray();
    
    // Add tech name (if selected).
    //
    if (selectedTech != null) {
      filters.addObject(selectedTech.fullName());
    }
    
    // Add date range (if any).
    //
    if ((fromDate != null) || (toDate != null)) {
      // Three cases: both dates give "from - to", only toDate gives "Before ...", only fromDate
      // gives "After ...".
      if ((fromDate != null) && (toDate != null)) {
        filters.addObject(_dateFormatter().format(fromDate) + " - " + _dateFormatter().format(toDate));
      } else if (fromDate == null) {
        filters.addObject("Before " + _dateFormatter().format(toDate));
      } else {
        filters.addObject("After " + _dateFormatter().format(fromDate));
      }
    }
    
    // Add problem type (if selected).
    //
    if (selectedProblemType != null) {
      filters.addObject(selectedProblemType.detailDisplayName());
    }
    
    // Add client names (if both or either provided).
    //
    if ((! MDSUtils.isEmptyOrNullString(clientLastName)) || (! MDSUtils.isEmptyOrNullString(clientFirstName))) {
      String clientsStr = "Client(s): ";
      
      // When only a first name is given, "*" stands in for the last name, giving "Client(s): *, "
      // followed by the first-name pattern.
      clientsStr += (MDSUtils.isEmptyOrNullString(clientLastName) ? "*" : MDSUtils.appendAsterisk(clientLastName));
      
      if (! MDSUtils.isEmptyOrNullString(clientFirstName)) {
        clientsStr += ", " + MDSUtils.appendAsterisk(clientFirstName);
      }
      
      filters.addObject(clientsStr);
    }
    
    
    // If there were any filter criteria, add them to the
    //  title.
    //
    if (filters.count() > 0) {
      // E.g. a selected tech and both dates give "SurveyTitle (tech name, from - to)".
      title += " (" + filters.componentsJoinedByString(", ") + ")";
    }
    
    return title;
  }
  
  
  /**
   * Resets all search parameters to nil
   *  and initializes all filters.
   * 
   * @return null.
   */
  public WOComponent resetSearchParameters() {
    // Dates are nulled here but refilled with the month-to-date defaults by the next
    // appendToResponse; unassignedTickets is not among the cleared fields.
    selectedSurvey = null;
    selectedLocation = null;
    selectedLocationGroup = null;
    selectedProblemType = null;
    selectedTech = null;
    selectedTechs = null;
    selectedTechGroup = null;
    toDate = null;
    fromDate = null;
    clientLastName = null;
    clientFirstName = null;

    // Update the binding for the report descriptor to
    //  make sure any ongoing stuff in the report list
    //  page is cleared out.
    //
    setValueForBinding(new SurveyReportDescriptor(), _SURVEY_REPORT_DESCRIPTOR);
    
    return null;
  }
  
  
  /**
   * Generates a complex qualifier based on
   *  all requested filter criteria.
   * 
   * @return EOAndQualifer; the desired qualifier.
   */
  private EOQualifier _fetchQualifier() {
    NSMutableArray andQuals = new NSMutableArray();
    
    
    EOQualifier qual;
    
    // Provide qualifier for survey.
    //
    NSMutableDictionary bindings = new NSMutableDictionary();
    // Every entry becomes an equality test ANDed by qualifierToMatchAllValues; the subscriber
    // entry is always present, so results are limited to surveys of the preference's subscriber.
    bindings.setObjectForKey(preference().subscriber(), "survey.subscriber");
    if (selectedSurvey != null) {
      bindings.setObjectForKey(selectedSurvey, "survey");
    }
    if (selectedLocation != null) {
      bindings.setObjectForKey(selectedLocation, "client.location");
    }
    if (selectedLocationGroup != null) {
      bindings.setObjectForKey(selectedLocationGroup, "client.location.locationgroup");    
    }
    if (selectedTechGroup != null) {
      bindings.setObjectForKey(selectedTechGroup, "jobTicket.problemtype.techgroup");
    }
    qual = EOQualifier.qualifierToMatchAllValues(bindings);
    andQuals.addObject(qual);

    // Provide qualifier for removing deleted &
    //  not-responded surveys.
    //
    String qualStr = "((deleted = 0) or (deleted = nil)) and (not (responseDate = nil))";
    andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(qualStr, null));
    
    // Provide qualifier for responses falling within the
    //  requested date range.
    //
    if (fromDate != null) {
      // Both bounds are inclusive.
      andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("responseDate >= %@", new NSArray(fromDate)));
    }
    if (toDate != null) {
      // Adding 23:59:59 lets a midnight toDate cover that whole day; e.g. toDate at 00:00:00 gives
      // an upper bound of 23:59:59 the same day.
      andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("responseDate <= %@", new NSArray(toDate.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59))));
    }

    // Qualify client's last and first name.
    //
    if (! MDSUtils.isEmptyOrNullString(clientLastName)) {
      // Names are compared case-insensitively with caseInsensitiveLike against the pattern that
      // appendAsterisk builds, the same pattern shown in the title.
      andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("client.lastName caseInsensitiveLike %@", new NSArray(MDSUtils.appendAsterisk(clientLastName))));
    }
    if (! MDSUtils.isEmptyOrNullString(clientFirstName)) {
      andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("client.firstName caseInsensitiveLike %@", new NSArray(MDSUtils.appendAsterisk(clientFirstName))));
    }
    
    
    // Qualify problem type.
    //
    if (selectedProblemType != null) {
      // The problem type supplies its own OR qualifier on the given key path, which covers the
      // type and its children.
      andQuals.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("jobTicket.problemtype"));
    }
    
    // Qualify tech(s).
    //
    if (unassignedTickets != null) {
      // The unassigned option wins over any tech selection, and clearing selectedTechs also drops
      // that selection from the form.
      selectedTechs = null;
      andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("tech = nil", null));
    }
    else if ((selectedTechs != null) && (selectedTechs.count() != 0)) {
      // An empty or null selection adds no tech condition, so responses of all techs match.
      NSMutableArray qualArray = new NSMutableArray();
      Iterator techsIterator = selectedTechs.iterator();
      while (techsIterator.hasNext()) {
        Tech aTech = (Tech)techsIterator.next();
        qualArray.addObject(EOQualifier.qualifierWithQualifierFormat("tech = %@", new NSArray(aTech)));
      }
      andQuals.addObject(new EOOrQualifier(qualArray));
    }
    
    // All collected conditions must hold together.
    return new EOAndQualifier(andQuals);
  }
  
  
  private EOFetchSpecification _fetchSpec() {
    // Results are ordered by survey id, then client last name, then first name.
    NSArray sortOrderings = new NSArray(new EOSortOrdering[] {
        new EOSortOrdering("survey.id", EOSortOrdering.CompareAscending),
        new EOSortOrdering("client.lastName", EOSortOrdering.CompareAscending),
        new EOSortOrdering("client.firstName", EOSortOrdering.CompareAscending)
    });

    EOFetchSpecification fetchSpec = new EOFetchSpecification(
        "SurveyResponse",
        _fetchQualifier(),
        sortOrderings
    );
    
    // Refetched objects overwrite snapshots already held by the editing context, so the report
    // shows current database values.
    fetchSpec.setRefreshesRefetchedObjects(true);
    
    return fetchSpec;
  }
  
  
  //----------------------------------------------------------------
  // Accessors
  //----------------------------------------------------------------
  private Format _dateFormatter() {
    // Dates in the title are formatted with the session's current tech business-zone formatter,
    // matching the zone used for the default dates.
    return ((Session)session()).currentTech().resolvedBusinessZone().dateFormatter();
  }
  

  
}
