/*
 * Web component that lists a subscriber's report groups in a paged, name-sorted display group and
 * switches to an inline editor for creating or editing one. Each render first handles the
 * first-view binding. Unless the editor is showing, it then rebuilds the list from a fresh fetch
 * and carries the current page index across the rebuild. The editing context, dialog message
 * object and preference each come from a binding when one is provided, otherwise from the session,
 * and are cached in fields. Actions save or revert that shared editing context and set the editor
 * flags that the template reads.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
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

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ReportGroups extends ERXComponent {
	/* ***** convenience accessors ***** */

	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	/* ****** Static Members ****** */

	protected static Logger _logger = LoggerUtils.getLogger(ReportGroups.class);

	/**
	 * With this true, saveAction commits only ec() and skips its loop over parent contexts.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	// when set, the editing context is wrapped in a nested one
	private static boolean _USE_NESTED_EC = false;

	/**
	 * Binding names read through valueForBinding; a parent may leave any of them unbound and the
	 * accessors fall back to the session.
	 */
	private static final String _EC_KEY = "ec";

	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	private static final String _IS_FIRST_VIEW_KEY = "isFirstView";

	private static final String _PREFERENCE_KEY = "preference";

	/* ****** Constructor ****** */
	public ReportGroups(WOContext context) {
		super(context);
	}

	/* ****** WOComponent overrides ****** */
	public boolean synchronizesVariablesWithBindings() {
		// Returning false turns off automatic binding synchronization, so each binding is read
		// explicitly with valueForBinding and written only with setValueForBinding.
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// An unbound or null isFirstView counts as a first view, and such a binding cannot be set
		// to false, so a parent that never binds it gets the first-view refresh on every render.
		if (_isFirstView()) {
			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			}
			_onFirstView();
		}

		// Shading restarts each render so alternating row colors do not carry over from the
		// previous response.
		rowColorGenerator.reset();

		// While the editor is open the list is left alone, so the selected group and any unsaved
		// new group stay in the display group. Otherwise the page the user is on is saved first,
		// because refreshList reapplies _currentBatchIndex after replacing the objects.
		if (!showReportGroupEditor) {
			_currentBatchIndex = _listDG.currentBatchIndex();
			refreshList();
		}

		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/* ****** Member Variables and Accessors ****** */
	/* *** ec accessor *** */
	private EOEditingContext _ec = null;

	/**
	 * Resolves the context once and caches it: the 'ec' binding first, then the session default,
	 * optionally wrapped in a nested context. _onFirstView clears the cache so the next call
	 * resolves it again.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding(_EC_KEY);

			if (_ec == null) {
				_logger
						.debug("ReportGroups: No 'ec' binding provided; using session-default editing context.");
				_ec = ((Session) session()).defaultEditingContext();
			}

			if (_USE_NESTED_EC)
				_ec = MDSEditingContext.newEditingContext(_ec);
		}

		return _ec;
	}

	/* *** dialogMessageObject accessor *** */
	/* cache */
	DialogMessage _dialogMessageObjectCache = null;

	/**
	 * Uses the bound message object, or creates a local one when none is bound, so saveAction can
	 * always post its message.
	 */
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

	/**
	 * Uses the bound preference, else the session's, and keeps it for the component's lifetime;
	 * _subscriber reads the subscriber through it, so every fetch and every new group depends on
	 * it.
	 */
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

	/**
	 * Created once with the component; refreshList replaces its objects rather than the group
	 * itself, so the selection and batch settings stay on this instance.
	 */
	private WODisplayGroup _listDG = new WODisplayGroup();

	public WODisplayGroup listDG() {
		return _listDG;
	}

	/**
	 * Fetches through the 'ReportGroups' fetch specification bound on subscriberId. Each group's
	 * 'reports' relationship goes through MDSDatabaseUtils.refreshToManyRelationship before the
	 * array is shown sorted by name, 25 per page, on the remembered page.
	 */
	public void refreshList() {
		NSDictionary bindings = new NSDictionary(_subscriber().id(), "subscriberId");

		NSArray objects = EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "ReportGroup",
				"ReportGroups", bindings);

		/* must refresh reports eoToManys */
		for (Enumeration<ReportGroup> e = objects.objectEnumerator(); e.hasMoreElements();)
			MDSDatabaseUtils.refreshToManyRelationship(e.nextElement(), "reports");

		_listDG.setObjectArray(objects);
		_listDG.setSortOrderings(new NSArray(new EOSortOrdering("name",
				EOSortOrdering.CompareCaseInsensitiveAscending)));
		_listDG.setNumberOfObjectsPerBatch(25);
		_listDG.setCurrentBatchIndex(_currentBatchIndex);
	}

	public boolean editMode;
	public ReportGroup aReportGroup;
	public Report aReport;
	public boolean showReportGroupEditor;
	public boolean isFirstEditorView;

	/* ****** Form Buttons ****** */

	public WOComponent saveAction() {
		String msg = "";
		try {
			// On failure ec() is reverted, which discards every pending change in it, not only the
			// failing one; a failed revert is only logged, so the error text still reaches the
			// dialog.
			ec().saveChanges();

			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;

				while ((parentObjectStore = ec().parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext) parentObjectStore;
					ec.saveChanges();
				}
			}

			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);

			_logger.error("ReportGroups: " + msg, e);

			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ReportGroups: An error occurred while attempting to revert editing context"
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

	/**
	 * Reverting before closing the editor also discards a group inserted by newAction that was
	 * never saved.
	 */
	public WOComponent cancelReportGroupEditing() {
		ec().revert();

		showReportGroupEditor = false;

		return null;
	}

	/**
	 * Only hides the editor; the next render refetches the list.
	 */
	public WOComponent deleteCallbackAction() {
		showReportGroupEditor = false;

		return null;
	}

	public WOComponent editAction() {

		// Selects aReportGroup, the row the action came from, before the editor is shown for it.
		listDG().setSelectedObject(aReportGroup);

		isFirstEditorView = true;
		showReportGroupEditor = true;
		editMode = true;

		return null;
	}

	public WOComponent newAction() {
		// The new group exists only in ec() until saveAction commits it. It is linked to the
		// subscriber both by relationship and by id, appended at the end of the list and selected.
		ReportGroup reportGroup = (ReportGroup) EOUtilities.createAndInsertInstance(ec(), "ReportGroup");

		reportGroup.setSubscriber(_subscriber());
		reportGroup.setSubscriberId(_subscriber().id());

		listDG().insertObjectAtIndex(reportGroup, listDG().allObjects().count());
		listDG().setSelectedObject(reportGroup);

		isFirstEditorView = true;

		showReportGroupEditor = true;
		editMode = true;

		return null;
	}

	public WOComponent filterGroups() {
		// Refetches first, so the qualifier is applied to the latest objects; shading then
		// restarts unshaded.
		refreshList(); // just to be safe
		listDG().qualifyDisplayGroup();

		rowColorGenerator.setStartRowShaded(false);
		return null;
	}

	/* ****** Misc ****** */

	/* helper */
	private Subscriber _subscriber() {
		return preference().subscriber();
	}

	private boolean _isFirstView() {
		// True unless the binding holds Boolean.FALSE exactly, so null counts as a first view.
		return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}

	private void _onFirstView() {
		// refreshList runs while the old context is still cached; clearing _ec afterwards makes
		// the next ec() call resolve the binding again.
		refreshList();
		_ec = null;
	}

	/*
	 * Tags to support 'current page' mute retention of current page on user
	 * actions/navigation
	 */
	private int _currentBatchIndex = 1;
}
