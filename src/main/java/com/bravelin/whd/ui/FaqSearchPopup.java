/*
 * Keeps a form name, text element name and problem type passed to init, and lazily resolves an
 * editing context and a dialog message from its bindings, falling back to defaults. The save and
 * cancel actions work on that editing context, and saving reports its outcome through the dialog
 * message. Each render clears only the editing-context cache, so that binding is read again, while
 * the dialog message is resolved once and then reused.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class FaqSearchPopup extends ERXComponent {
	// ================================================================
	// Logging
	// ================================================================
	protected static Logger _logger = LoggerUtils.getLogger(FaqSearchPopup.class);

	// ================================================================
	// Constants / Global access
	// ================================================================
	// true: affects current editing context (passed in) only; false: affects
	// all editing contexts
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	/**
	 * Binding names read through valueForBinding in ec() and dialogMessageObject().
	 */
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	// ================================================================
	// Constructor
	// ================================================================
	public FaqSearchPopup(WOContext context) {
		super(context);
	}

	/**
	 * A plain setter, so formName(), textElementName() and problemType() return null until it has
	 * been called.
	 */
	public void init(String formName, String textElementName, ProblemType problemType) {
		_formName = formName;
		_textElementName = textElementName;
		_problemType = problemType;
	}

	// ================================================================
	// Synchronization
	// ================================================================
	public boolean synchronizesVariablesWithBindings() {
		// Returning false stops automatic binding sync, so bound values are read only when ec() or
		// dialogMessageObject() ask for them.
		return false;
	}

	// ================================================================
	// Response Cycle
	// ================================================================

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Dropping the cache makes the first ec() call in this render read the "ec" binding again,
		// in case the parent now binds a different context.
		_ecCache = null;
		super.appendToResponse(aResponse, aContext);
	}

	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// ================================================================
	// Derived Accessors
	// ================================================================
	private EOEditingContext _ecCache = null;

	public EOEditingContext ec() {
		if (_ecCache == null) {
			// If the binding is missing or evaluates to null, the session's default editing
			// context is used and cached instead.
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("FaqSearchPopup: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache = null;
	private String _formName;
	private String _textElementName;
	private ProblemType _problemType;

	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				// Without a bound message object, a fresh one tied to this component is cached and
				// reused on later calls.
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	// ****************************************************************
	// formName()
	// ****************************************************************
	public String formName() {
		return _formName;
	}

	// ****************************************************************
	// textElementName()
	// ****************************************************************
	public String textElementName() {
		return _textElementName;
	}

	// ****************************************************************
	// problemType()
	// ****************************************************************
	public ProblemType problemType() {
		return _problemType;
	}

	// ================================================================
	// Methods
	// ================================================================
	// ****************************************************************
	// saveAction()
	// ****************************************************************
	public WOComponent saveAction() {
		// attempt to save
		String msg = "";
		try {
			ec().saveChanges();
			// The flag is true, so only the resolved context is saved. If it were false, the loop
			// would climb parent object stores while each one is an editing context, saving the
			// child before its parent so the child's changes reach the parent before the parent is
			// saved.
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext) parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("FaqSearchPopup: " + msg, e);
			
			// attempt to revert to restore last-known-good state
			try {
				// Revert runs only on the resolved context, so parents already saved by the loop
				// are not rolled back. A failure here is logged and does not replace the save
				// error message.
				ec().revert();
			} catch (Exception e2) {
				_logger.error("FaqSearchPopup: An error occurred while attempting to revert editing context after save failure: "
							+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// report the result to the user
		dialogMessageObject().displayInfoMessage(msg);
		// The message is shown whether the save succeeded or failed. Returning null redisplays the
		// current page.
		return null;
	}

	// ****************************************************************
	// cancelAction()
	// ****************************************************************
	public WOComponent cancelAction() {
		// discard unsaved changes
		ec().revert();
		return null; // do nothing
	}
}
