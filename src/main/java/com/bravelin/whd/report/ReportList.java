/*
 * Web component that lists a subscriber's reports, filtered by the current tech's chosen report
 * group and by visibility, and lets the user edit, create, run, print or export them as PDF. The
 * display group and the group filter list are built lazily and dropped at each render unless the
 * editor is open, so each such render refetches; the page index is saved first and reapplied. The
 * editing context and local tech caches are also cleared each render and resolved again on demand.
 * The run, print and PDF actions save ec(), look up a ReportEngine for the report's type id in
 * ReportRegistry, initialize it and use the components it returns.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ReportList extends ERXComponent {
	/* ***** convenience accessors ***** */

	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	/* ****** Static Members ****** */

	protected static Logger _logger = LoggerUtils.getLogger(ReportList.class);

	/**
	 * With true, saveAction commits only ec(); with false it would also save each parent editing
	 * context up the chain.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _EC_KEY = "ec";

	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	private static final String _PREFERENCE_KEY = "preference";

	private static final String _IS_FIRST_VIEW_KEY = "isFirstView";

	/* ****** Constructor ****** */
	public ReportList(WOContext context) {
		super(context);
		// _willShowReport lasts one render: runReportAction sets it, appendToResponse copies it
		// into showReport and then clears it.
		_willShowReport = false;
	}

	/* ****** WOComponent overrides ****** */
	public boolean synchronizesVariablesWithBindings() {
		// False means bindings are read and written only through explicit valueForBinding and
		// setValueForBinding calls.
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing these caches makes ec() and localTech() resolve again during this render, so a
		// changed 'ec' binding or session tech takes effect.
		_ecCache = null;
		_localTech = null;

		rowColorGenerator.reset();

		// Outside the editor the list and filter list are dropped so listDG() and
		// reportGroupFilterList() rebuild them while rendering; the page index is kept first. The
		// null check avoids reading a group that is already gone.
		if (!showReportEditor && _listDG != null) {
			_currentBatchIndex = _listDG.currentBatchIndex();

			_listDG = null;
			_reportGroupFilterList = null;
		}

		// Only an explicit TRUE triggers first-view handling here; an unbound or null binding does
		// not.
		if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW_KEY))) {
			onFirstView();

			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			}
		}

		// The template reads showReport, so a run report appears only in the response right after
		// runReportAction.
		showReport = _willShowReport;

		super.appendToResponse(aResponse, aContext);

		_willShowReport = false;
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public void onFirstView() {
		_willShowReport = false;
	}
	
	/* ****** Member Variables and Accessors ****** */
	/* *** ec accessor *** */
	private EOEditingContext _ecCache = null;

	/**
	 * Binding first, else the session's default context; the cache is cleared at each
	 * appendToResponse.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);

			if (_ecCache == null) {
				_logger.debug("ReportList: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}

		return _ecCache;
	}

	/* *** dialogMessageObject accessor *** */
	/* cache */
	DialogMessage _dialogMessageObjectCache = null;

	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			/* not cached, so, let's grab it from our binding */
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

			/*
			 * hmmm... must not exist; we'll create one to ensure this returns
			 * non-null
			 */
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}

		return _dialogMessageObjectCache;
	}

	/* *** preference accessor *** */
	private Preference _preference;

	public Preference preference() {
		if (_preference == null) {
			_preference = (Preference) valueForBinding(_PREFERENCE_KEY);

			if (_preference == null) {
				/*
				 * not provided; so, we must be the ones to fetch the pref
				 * instance (and cache it, of course)
				 */
				_preference = ((Session) session()).aPreference();
			}
		}

		return _preference;
	}

	public boolean editMode;
	public Report aReport;
	public boolean showReportEditor;
	public WOComponent reportComponentInstance;
	public boolean isFirstEditorView;
	public ReportGroup aReportGroup;

	private NSDictionary<String, String> _translationDict;

	/**
	 * Read once from the session's 'translationDict' key and handed to every engine's init.
	 */
	public NSDictionary<String, String> translationDict() {
		if (_translationDict == null) {
			_translationDict = (NSDictionary<String, String>) session().valueForKey("translationDict");
		}

		return _translationDict;
	}

	private WODisplayGroup _listDG = null;

	/**
	 * Fetches through the 'Reports' specification bound on subscriberId, plus reportGroup when a
	 * filter applies. It then drops reports hidden by their engine and, for non-admins, keeps only
	 * reports visible to the tech. Each report gets the tech as current user, and the list is
	 * sorted by name, 25 per page, on _currentBatchIndex.
	 */
	public WODisplayGroup listDG() {
		if (_listDG == null) {
			NSMutableDictionary bindings = new NSMutableDictionary(_subscriber().id(), "subscriberId");
			ReportGroup selectedReportGroup = localTech().reportGroupFilterPref();

			// A preferred group that is missing or no longer visible to the tech adds no group
			// binding, so every report of the subscriber is fetched.
			if (selectedReportGroup != null && selectedReportGroup.isVisibleToUser(localTech())) {

				/* the unassignment group selects reports without a group */
				if (selectedReportGroup.isUnassignmentGroupBoolean()) {
					bindings.setObjectForKey(NSKeyValueCoding.NullValue, "reportGroup");
				} else
					bindings.setObjectForKey(selectedReportGroup, "reportGroup");
			}
			
			/* ok, now, fetch our reports */
			NSArray reports = EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "Report",
					"Reports", bindings);

			/* ensure only reports appropriate to this subscriber are shown */
			reports = _visibleReports(reports);
			
			/* filter for group/location */
			if (!localTech().isAdmin())
				reports = _reportsFilteredForTechGroupsAndLocationGroups(reports, localTech());
			
			/* ensure the current user is set on every report */
			for (Enumeration<Report> e = reports.objectEnumerator(); e.hasMoreElements();) {
				Report aReport = e.nextElement();
				aReport.setCurrentUser(localTech());
			}

			_listDG = new WODisplayGroup();

			_listDG.setObjectArray(reports);
			_listDG.setSortOrderings(new NSArray(new EOSortOrdering("name",
					EOSortOrdering.CompareCaseInsensitiveAscending)));
			_listDG.setNumberOfObjectsPerBatch(25);
			_listDG.setCurrentBatchIndex(_currentBatchIndex);
		}

		return _listDG;
	}

	/* tech object; specific instance is from _ecCache */
	private Tech _localTech;

	/**
	 * Copy of the session's current tech in ec(), so it belongs to the same context as the fetched
	 * reports and groups; it is cleared each render along with _ecCache.
	 */
	public Tech localTech() {
		if (_localTech == null) {
			_localTech = MDSUtils.localInstanceOfObject(ec(), ((Session) session()).currentTech());
		}

		return _localTech;
	}

	public NSArray _reportGroupFilterList;

	/**
	 * Fetches every group through 'AllReportGroups' for this subscriber and keeps the unassignment
	 * group and any group visible to the tech. The list is cached until appendToResponse or
	 * updateReportGroupFilter drops it.
	 */
	public NSArray reportGroupFilterList() {
		if (_reportGroupFilterList == null) {
			NSArray reportGroups = EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "ReportGroup",
					"AllReportGroups", new NSDictionary(_subscriber().id(), "subscriberId"));
			NSMutableArray filteredReportGroupList = new NSMutableArray();

			/* We need to also ensure this user is allowed to view this group */
			for (Enumeration e = reportGroups.objectEnumerator(); e.hasMoreElements();) {
				ReportGroup aReportGroup = (ReportGroup) e.nextElement();

				if (aReportGroup.isUnassignmentGroupBoolean() || aReportGroup.isVisibleToUser(localTech()))
					filteredReportGroupList.addObject(aReportGroup); // can also
																		// currently
																		// see
																		// this
																		// group
			}

			_reportGroupFilterList = filteredReportGroupList;
		}

		return _reportGroupFilterList;
	}

	/* ****** Form Buttons ****** */

	public WOComponent saveAction() {
		// A failure reverts ec(), discarding all its pending changes; a failed revert is only
		// logged, so the message still reaches the dialog.
		String msg = "";
		try {
			ec().saveChanges();

			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;

				// Climbs while the parent store is itself an editing context, saving each one, and
				// stops at the first store that is not.
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext) parentObjectStore;
					ec.saveChanges();
				}
			}

			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);

			_logger.error("ReportList: " + msg, e);

			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ReportList: An error occurred while attempting to revert editing context"
						+ " after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction() {
		ec().revert();

		return null;
	}

	public WOComponent cancelReportEditing() {
		// Leaves ec() as is, so an unsaved new report or pending edits stay in it and are
		// committed by the next saveChanges, including those in runReportAction and
		// updateReportGroupFilter.
		showReportEditor = false;

		return null;
	}

	public WOComponent deleteCallbackAction() {
		showReportEditor = false;

		return null;
	}

	public WOComponent editAction() {

		listDG().setSelectedObject(aReport);

		isFirstEditorView = true;
		showReportEditor = true;
		// Clearing _willShowReport keeps showReport false in the next render while the editor is
		// open.
		_willShowReport = false;
		editMode = true;

		return null;
	}

	public WOComponent newAction() {
		Report aReport = (Report) EOUtilities.createAndInsertInstance(ec(), "Report");

		// A new report starts with deleted set to 0 and is linked to the subscriber by
		// relationship and id. It is appended last and selected, and exists only in ec() until
		// saved.
		aReport.setDeleted(new Integer(0));
		aReport.setSubscriber(_subscriber());
		aReport.setSubscriberId(_subscriber().id());

		listDG().insertObjectAtIndex(aReport, listDG().allObjects().count());
		listDG().setSelectedObject(aReport);

		isFirstEditorView = true;
		showReportEditor = true;
		_willShowReport = false;
		editMode = true;

		return null;
	}

	public WOComponent runReportAction() {
		/* save current changes first */

		ec().saveChanges();

		_logger.debug("ReportList.runReportAction()...");

		/* need to instantiate engine for this type */
		ReportEngine engine = (ReportEngine) ReportRegistry.getDefaultInstance()
				.pluginEngineForPluginId(aReport.reportTypeId());

		// With no engine for the type id nothing is shown, and reportComponentInstance keeps its
		// previous value.
		if (engine != null) {
			_willShowReport = true;

			engine.init(aReport, ((Session) session()).currentTech(), translationDict());

			reportComponentInstance = engine.chartComponent(context());
		}

		return null;
	}

	/**
	 * Returns a new ReportPrintView page given the engine's chart component and the report name as
	 * title. With no engine it returns null, so the current page renders again.
	 */
	public WOComponent printReportAction() {
		_logger.debug("ReportList.printReportAction()...");

		ec().saveChanges();

		WOComponent nextPage = null;

		/* need to instantiate engine for this type */
		ReportEngine engine = (ReportEngine) ReportRegistry.getDefaultInstance().createPluginEngine(
				aReport.reportTypeId());

		if (engine != null) {
			engine.init(aReport, ((Session) session()).currentTech(), translationDict());

			WOComponent printViewComponent = pageWithName("ReportPrintView");
			printViewComponent.takeValueForKey(engine.chartComponent(context()), "reportComponentInstance");
			printViewComponent.takeValueForKey(aReport.name(), "title");

			nextPage = printViewComponent;
		}

		return nextPage;
	}

	public boolean reportSupportsPDF() {
		// Always true, so every report is offered the PDF action.
		return true;
	}

	/**
	 * Action methods to generate PDFs
	 */
	public WOComponent actionGeneratePDF() {
		_logger.debug("ReportList.actionGeneratePDF()...");

		ec().saveChanges();

		WOComponent nextPage = null;

		/* need to instantiate engine for this type */
		ReportEngine engine = (ReportEngine) ReportRegistry.getDefaultInstance().createPluginEngine(
				aReport.reportTypeId());

		if (engine != null) {
			engine.init(aReport, ((Session) session()).currentTech(), translationDict());

			// The PDF body comes from foComponent rather than chartComponent. The container page
			// receives it and the report through MDSUtils.setComponentAssociations.
			WOComponent bodyComponent = engine.foComponent(context());

			nextPage = pageWithName("PdfReportContainer");
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(bodyComponent, "bodyComponent");
			bindings.setObjectForKey(aReport, "report");
			MDSUtils.setComponentAssociations(nextPage, bindings);
		}

		return nextPage;
	}

	public WOComponent updateReportGroupFilter() {
		// Saves ec(), then outside the editor drops the list and filter list while keeping the
		// page index, so the next render rebuilds them from the tech's current
		// reportGroupFilterPref.
		ec().saveChanges();

		if (!showReportEditor && _listDG != null) /* just to be safe */
		{
			_currentBatchIndex = _listDG.currentBatchIndex();

			_listDG = null;
			_reportGroupFilterList = null;

			rowColorGenerator.reset();
		}

		return null;
	}

	/* ****** Misc ****** */

	/* helper */
	private Subscriber _subscriber() {
		return preference().subscriber();
	}

	/* filters for relevance and prefs */
	private NSArray _visibleReports(NSArray reports) {
		// Reports without a descriptor are kept. Any other report stays only if the registry has
		// an engine for its type id and that engine says it is visible for preference(). An
		// exception from the lookup or check leaves that report out and is logged, so the rest of
		// the list still builds.
		NSMutableArray visibleReports = new NSMutableArray();

		for (Enumeration<Report> e = reports.objectEnumerator(); e.hasMoreElements();) {
			Report aReport = e.nextElement();

			/* if we have no descriptor, go ahead and add it */
			if (aReport.descriptor() == null) {
				visibleReports.addObject(aReport);
				continue;
			}

			// only need to know if visible; don't feed'm yet
			try {
				ReportEngine engine = (ReportEngine) ReportRegistry.getDefaultInstance().pluginEngineForPluginId(
						aReport.reportTypeId());

				if (engine != null && engine.isVisibleForPreference(preference()))
					visibleReports.addObject(aReport);
			} catch (Exception e2) {
				_logger.error("Error while getting engine for report '" + aReport.name() + "' with id " + aReport.reportTypeId()
						+ " (ignored): " + e2, e2);
			}

		}

		return visibleReports;
	}
	
	/**
	 * Private convenience method for filtering a list of reports for a Tech's group and location group membership
	 *
	 * @param reports to use for filtering
	 * @param currentTech used to determine which reports are visible based on group/location
	 * @return reports already filtered for group and location
	 */
	private NSArray _reportsFilteredForTechGroupsAndLocationGroups(NSArray reports, Tech currentTech) {
		// A null reports array or tech gives null; otherwise the result keeps the input order.
		if (reports == null || currentTech == null) return null;
		
		NSMutableArray includedReports = new NSMutableArray();
		
		for (Enumeration<Report> e = reports.objectEnumerator(); e.hasMoreElements(); ) {
			Report aReport = e.nextElement();
			
			if (aReport.isVisibleToUser( currentTech ) )
				includedReports.addObject( aReport );
		}
		
		return includedReports;
	}

	/*
	 * Tags to support 'current page' mute retention of current page on user
	 * actions/navigation
	 */
	private int _currentBatchIndex = 1;

	/*
	 * Tags to support display of report within page
	 */
	public boolean showReport;
	/**
	 * Set only by runReportAction; cleared by the constructor, onFirstView, editAction, newAction
	 * and at the end of each render.
	 */
	private boolean _willShowReport;

}
