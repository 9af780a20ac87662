/*
 * Header component for a report tab that does not sync bindings into fields.
 */
package com.bravelin.whd.report;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ReportTabHeader extends ERXComponent {	
	public ReportTabHeader(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
}
