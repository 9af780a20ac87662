/*
 * A component for a survey report page. It holds a report descriptor and a response display group,
 * and toggles a detail panel for a selected response. The editing context and the dialog message
 * object come from optional bindings. When those are absent it falls back to the session's default
 * editing context and a new DialogMessage. The editing-context cache is cleared on each render,
 * but the dialog cache is not. Save commits the editing context and reports the result through the
 * dialog, while cancel reverts it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class SurveyReport extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(SurveyReport.class);
	/**
	 * Fixed at true, so saveAction commits only this component's own editing context and skips the
	 * parent-chain walk.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	public SurveyReport(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Forces ec() to resolve the binding again on each render; _dialogMessageObjectCache is
		// kept across requests.
		_ecCache = null;
		super.appendToResponse(aResponse, aContext);
	}

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

    private EOEditingContext _ecCache = null;
	/**
	 * Tries the binding first, then the session's default editing context, so a missing binding is
	 * not an error.
	 */
	public EOEditingContext ec() {
		if(_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if(_ecCache == null) {
				_logger.debug("SurveyReport: No 'ec' binding provided; using session-default editing context.");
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

    /**
     * Created with the component and held for its whole lifetime.
     */
    public SurveyReportDescriptor surveyReportDescriptor = new SurveyReportDescriptor();

    /**
     * Set by selectSurveyResponseAction and cleared by closeSurveyResponseDetailAction to show or
     * hide the detail panel.
     */
    public boolean showingDetailPanel = false;
    public WODisplayGroup surveyResponseDG;

    /**
     * Saves the editing context, and the parent chain too only when the flag allows. Any failure
     * is logged, the context is reverted and the error text becomes the message. Both outcomes go
     * through displayInfoMessage, and the action returns null.
     */
    public WOComponent saveAction() {
		String msg = "";
		try {
			//save current ec changes
			ec().saveChanges();

			if(!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				//save parent ec changes (if any)
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				// Climbs one level at a time and saves each parent after its child, stopping at
				// the first parent store that is not an EOEditingContext.
				while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}

			msg = "Changes have been saved.";
		} catch(Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SurveyReport: " + msg, e);
			// A failed revert is only logged, so the save error message still reaches the dialog.
			try { ec().revert(); } catch(Exception e2) {_logger.error("SurveyReport: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);}
		}
		dialogMessageObject().displayInfoMessage(msg);

		return null;
    }

	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}

    public WOComponent selectSurveyResponseAction() {
        showingDetailPanel = true;
        return null;
    }

	public WOComponent closeSurveyResponseDetailAction() {
        showingDetailPanel = false;
        return null;
    }

}
