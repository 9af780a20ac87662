/*
 * Wraps an already-built report component in a printable page, flagging the response as a print
 * view through its userInfo before rendering. The caller sets the report component and a title by
 * key; setting the component also stamps the current time for display.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ReportPrintView extends ERXComponent {
	/* ****** Static Members ****** */

	protected static Logger _logger = LoggerUtils.getLogger(ReportPrintView.class);

	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	/* ****** Constructor ****** */
	public ReportPrintView(WOContext context) {
		super(context);
	}

	/* ****** WOComponent overrides ****** */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The response's userInfo is copied into a mutable dictionary, so existing entries are
		// kept and isPrintView is added or overwritten with TRUE.
		NSDictionary userInfo = aResponse.userInfo();
		NSMutableDictionary newUserInfo = userInfo == null ? new NSMutableDictionary() : userInfo
				.mutableClone();

		newUserInfo.setObjectForKey(Boolean.TRUE, "isPrintView");
		aResponse.setUserInfo(newUserInfo);

		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/* ****** Member Variables and Accessors ****** */

	/* *** dialogMessageObject accessor *** */
	/* cache */
	DialogMessage _dialogMessageObjectCache = null;

	/**
	 * Always returns a non-null object, creating a DialogMessage owned by this component when none
	 * is bound.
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

	private WOComponent _reportComponentInstance;
	public WOComponent reportComponentInstance;

	/**
	 * Key-value coding prefers this setter over the public field of the same name, so
	 * takeValueForKey("reportComponentInstance") lands here and also refreshes currentTime.
	 */
	public void setReportComponentInstance(WOComponent component) {
		_reportComponentInstance = component;
		currentTime = new NSTimestamp(); // sort of a convenience!
	}

	public WOComponent reportComponentInstance() {
		return _reportComponentInstance;
	}

	/**
	 * Shown when no title is set by the caller.
	 */
	private String _title = "Print View";

	public void setTitle(String title) {
		_title = title;
	}

	public String title() {
		return _title;
	}

	/**
	 * Set at construction and replaced each time a report component is set.
	 */
	public NSTimestamp currentTime = new NSTimestamp();

}
