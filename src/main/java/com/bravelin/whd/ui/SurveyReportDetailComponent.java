/*
 * Shows one survey response, the one selected in a display group supplied by the parent, with
 * save, cancel and next/previous navigation. The editing context, dialog message, preference and
 * display group come from bindings and are cached in fields. The editing context falls back to the
 * session's default editing context when unbound, and the dialog message falls back to a new
 * DialogMessage. Saving commits the editing context and reports the outcome in the dialog. Cancel
 * reverts and returns the parent's cancel action. Navigation moves the display group's selection
 * and redisplays this page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyResponse;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class SurveyReportDetailComponent extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(SurveyReportDetailComponent.class);
	/**
	 * Because this is true, saveAction commits only ec() and does not walk up its parent object
	 * stores.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _SURVEY_RESPONSES_DG_KEY = "surveyResponseDG";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	private static final String _PREFERENCE_KEY = "preference";

	
	public SurveyReportDetailComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// These caches are cleared so each render reads the bindings again; the dialog message
		// cache is not cleared here, so one DialogMessage instance stays in use across renders.
		_ecCache = null;
		_surveyResponseDG = null;
		_preference = null;
		super.appendToResponse(aResponse, aContext);
	}

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

    private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if(_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if(_ecCache == null) {
				_logger.debug("SurveyReportDetailComponent: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}

    DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
		if(_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if(_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	private Preference _preference = null;
	public Preference preference() {
		if(_preference == null) {
			_preference = (Preference)valueForBinding(_PREFERENCE_KEY);
		}
		return _preference;
	}

	private WODisplayGroup _surveyResponseDG = null;
	/**
	 * Returns null when the binding is unset; selectedSurveyResponse and both navigation actions
	 * call methods on this result.
	 */
	WODisplayGroup surveyResponseDG() {
		if(_surveyResponseDG == null) {
			_surveyResponseDG = (WODisplayGroup)valueForBinding(_SURVEY_RESPONSES_DG_KEY);
		}
		return _surveyResponseDG;
	}

	public SurveyResponse selectedSurveyResponse() {
		// Null when the display group has no selection.
		return (SurveyResponse)surveyResponseDG().selectedObject();
	}

	/**
	 * Client display name followed by the response date, formatted for the current tech's business
	 * zone. The session must be a com.bravelin.whd.Session.
	 */
	public String selectedSurveyResponseLabel() {
		// Both parts look up the selected response, so this label needs a selection to exist.
		return selectedSurveyResponse().client().displayName() + " " + 
			((Session)session()).currentTech().resolvedBusinessZone().dateFormatter().format(selectedSurveyResponse().responseDate());
	}

    public WOComponent saveAction() {
		String msg = "";
		try {
			//save current ec changes
			ec().saveChanges();

			if(!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				//save parent ec changes (if any)
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				// For a child editing context nested in a parent that sits on the root store, the
				// loop saves the parent after the child. It stops at the first parent store that
				// is not an EOEditingContext.
				while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}

			msg = "Changes have been saved.";
		} catch(Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SurveyReportDetailComponent: " + msg, e);
			// Revert discards the failed changes. A failure of the revert itself is only logged,
			// so the save error message still reaches the dialog.
			try { ec().revert(); } catch(Exception e2) {_logger.error("SurveyReportDetailComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);}
		}
		// Success and failure both go out as an info message, with only the text differing.
		dialogMessageObject().displayInfoMessage(msg);

		// Returning null keeps this page displayed.
		return null;
    }

	public WOComponent cancelAction() {
		// Reverting before handing control back discards unsaved edits in ec(), which is the
		// session default when no editing context is bound.
		ec().revert();
		return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
	}

    public WOComponent nextItem() {
		// Returning null redisplays this page with the newly selected response.
		surveyResponseDG().selectNext();
		return null;
	}
	public WOComponent prevItem() {
		surveyResponseDG().selectPrevious();
		return null;
	}
}
