package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/*
 * Displays all the content in the body for use as a row which can be toggled to be hidden
 */
public class JSCookieToggleRowComponent extends ERXComponent {
	
	// Constructors
	public JSCookieToggleRowComponent(WOContext context) {
		super(context);
	}
	
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(JSCookieToggleRowComponent.class);

	// Bindings and styling
	public MDSUtils.BrowserInfo browserInfo;
	public String rowDisplayType = "table-row";
	
	/************
	 * Bindings *
	 ************/
	// Constants
	public static final String _COOKIE_NAME_KEY = "cookieName";
	
	// Override binding synchronization
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	// Styling
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// One instance serves every round of a repetition, so each render reads the binding again.
		_cookieName = null;
		// IE rows get display "block" instead of "table-row". The field is never set back, so it
		// stays "block" once an IE request has been rendered.
		browserInfo = MDSUtils.browserInfo(aContext.request());
		if (browserInfo.isIE) {
			rowDisplayType = "block";
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	// cookie name
	private String _cookieName = null;
	public String cookieName() {
		if (_cookieName == null) {
			// Cached after the first non-null read until the next render.
			_cookieName = (String)valueForBinding(_COOKIE_NAME_KEY);
		}
		return _cookieName;
	}
	
	/* Convenience methods for repetitions */
	public String rowId() {
		// For example, the cookie name "Notes" gives "NotesRow".
		return cookieName() + "Row";
	}
	
}
