package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/*
 * Displays a javascript button for toggling the display of a set of rows
 */
public class JSCookieToggleButton extends ERXComponent {
	
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(JSCookieToggleButton.class);
	
	// Constants
	public static final String _COOKIE_NAME_KEY = "cookieName";
	public static final String _UNSELECTED_SRC_KEY = "unselectedSrc";
	public static final String _SELECTED_SRC_KEY = "selectedSrc";
	
	// Constructors
	public JSCookieToggleButton(WOContext context) {
		super(context);
	}
	
	// Override binding synchronization
	public boolean synchronizesVariablesWithBindings() {
		// Each binding below is cached after its first non-null read, until the next render clears
		// those caches.
		return false;
	}
	
	// One instance serves every round of a repetition, so each render reads the bindings again.
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_cookieName = null; _unselectedSrc = null; _selectedSrc = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	/************
	 * Bindings **
	 ************/
	// cookie name
	private String _cookieName = null;
	public String cookieName() {
		if (_cookieName == null) {
			_cookieName = (String)valueForBinding(_COOKIE_NAME_KEY);
		}
		return _cookieName;
	}
	
	// unselected src
	private String _unselectedSrc = null;
	public String unselectedSrc() {
		if (_unselectedSrc == null) {
			_unselectedSrc = (String)valueForBinding(_UNSELECTED_SRC_KEY);
		}
		return _unselectedSrc;
	}
	
	// selected src
	private String _selectedSrc = null;
	public String selectedSrc() {
		if (_selectedSrc == null) {
			_selectedSrc = (String)valueForBinding(_SELECTED_SRC_KEY);
		}
		return _selectedSrc;
	}
	
	/* Convenience methods for repetitions */
	public String jsToExecute() {
		// The cookie name is used verbatim inside a JavaScript identifier. For example, "Notes"
		// gives "javascript:toggleNotesRow();" and the button id "NotesButton".
		return "javascript:toggle" + cookieName() + "Row();";
	}
	public String buttonId() {
		return cookieName() + "Button";
	}
	
}
