/*
 * Shows one FAQ in a popup with a heading, an answer the user can show or hide, and save and
 * cancel actions on an editing context. The FAQ and the translation dictionary come in through the
 * public constructor. The editing context and the dialog message object are read from bindings on
 * first use and then cached. Save and cancel both act on whatever ec() returns, and both keep the
 * user on this page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class FaqPopupPage extends ERXComponent {
	// ================================================================
	// Logging
	// ================================================================
	protected static Logger _logger = LoggerUtils.getLogger(FaqPopupPage.class);

	// ================================================================
	// Constants / Global access
	// ================================================================
	// true: affects current editing context (passed in) only; false: affects
	// all editing contexts
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	/**
	 * Binding read by ec(); if the parent binds nothing under this name, the session's default
	 * editing context is used instead.
	 */
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	// ================================================================
	// Constructor
	// ================================================================
	public FaqPopupPage(WOContext context, FAQ faq, NSDictionary translationDict) {
		// Chains to the private constructor, so code outside this class can only build the page
		// with its FAQ and dictionary supplied.
		this(context);
		_faq = faq;
		_translationDict = translationDict;
	}

	private FaqPopupPage(WOContext context) {
		super(context);
	}

	// ================================================================
	// Synchronization
	// ================================================================
	public boolean synchronizesVariablesWithBindings() {
		// With syncing off, bindings are read only where valueForBinding is called, as in ec() and
		// dialogMessageObject().
		return false;
	}

	// ================================================================
	// Response Cycle
	// ================================================================

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The cache is cleared before each render so a changed 'ec' binding is picked up. The
		// dialog message cache is never cleared and lasts as long as the component.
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
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("FaqPopupPage: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache = null;
	public FAQAttachment faqAttachment;

	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			// A bound message object lets the parent show the save result. Without one, a
			// DialogMessage tied to this component is created.
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	// ****************************************************************
	// faqHeading()
	// ****************************************************************
	public String faqHeading() {
		// The label comes from the dictionary passed to the constructor. With a label of "FAQ" and
		// a faqId of 12, the heading is "FAQ 12". With no FAQ, only the label is returned.
		String heading = (String) translationDict().objectForKey("lbl.faq");
		if (faq() != null)
			heading += (" " + faq().faqId());
		return heading;
	}

	// ****************************************************************
	// preference()
	// ****************************************************************
	public Preference preference() {
		Preference preference = null;
		// Null when there is no FAQ or the FAQ has no subscriber; charset() then falls back to
		// UTF-8.
		if (faq() != null && faq().subscriber() != null)
			preference = faq().subscriber().preference();
		return preference;
	}

	// ****************************************************************
	// faq() and translationDict() - passed in to elimitate need for lookup
	// ****************************************************************
	private FAQ _faq = null;
	private NSDictionary _translationDict;

	public FAQ faq() {
		return _faq;
	}

	public NSDictionary translationDict() {
		return _translationDict;
	}

	// ================================================================
	// Methods
	// ================================================================
	// ****************************************************************
	// charset()
	// ****************************************************************
	public String charset() {
		String charset = "UTF-8";
		if (preference() != null)
			charset = preference().charset();
		return charset;
	}

	// ****************************************************************
	// saveAction()
	// ****************************************************************
	public WOComponent saveAction() {
		// attempt to save
		String msg = "";
		try {
			ec().saveChanges();
			// The flag is true as set here, so only the current context is saved. Otherwise the
			// loop climbs the parent stores, saving each one that is itself an editing context,
			// and stops at the first that is not.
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
			_logger.error("FaqPopupPage: " + msg, e);
			
			// attempt to revert to restore last-known-good state
			try {
				// Reverting drops the edits that failed to save. A failure here is only logged, so
				// the error message still reaches the user.
				ec().revert();
			} catch (Exception e2) {
				_logger.error("FaqPopupPage: An error occurred while attempting to revert editing context after save failure: "
							+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// report the result to the user
		dialogMessageObject().displayInfoMessage(msg);
		// Returning null re-renders this same page, now carrying the message.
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

	// ****************************************************************
	// toggleAnswerVisibility()
	// ****************************************************************
	public WOComponent toggleAnswerVisibility() {
		// The flag lives on the FAQ object rather than on this page. toggleActionTitle reads the
		// same flag to choose its label.
		faq().answerVisible = !faq().answerVisible;
		return null; // do nothing
	}

	public String toggleActionTitle() {
		// The labels come from the session's translation dictionary, not from the dictionary
		// passed to the constructor.
		return (faq().answerVisible ? (String) ((Session) session())
				.translationDict().valueForKey("faq.msg.hideAnswer")
				: (String) ((Session) session()).translationDict().valueForKey(
						"faq.msg.showAnswer"));
	}
}
