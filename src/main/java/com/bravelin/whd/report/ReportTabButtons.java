/*
 * Button bar for a report tab that offers a run action only when the parent component binds one.
 */
package com.bravelin.whd.report;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ReportTabButtons extends ERXComponent {	
	/*
	 * Private...
	 */
	private final String _RUN_REPORT_ACTION_KEY = "runReportAction";

	public ReportTabButtons(WOContext context) {
		super(context);
	}

	/**
	 * Bindings are read on demand through the accessors below instead of being pushed into fields.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/*
	 * Public bindings...
	 */
	public boolean hasRunReportAction() {
		return hasBinding(_RUN_REPORT_ACTION_KEY);
	}

	public WOActionResults runReportAction() {
		return (WOActionResults) valueForBinding(_RUN_REPORT_ACTION_KEY);
	}
}
