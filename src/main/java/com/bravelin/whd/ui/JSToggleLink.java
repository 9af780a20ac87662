package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/*
 * Displays a link to toggle the named elements in the page via javascript
 */
public class JSToggleLink extends ERXComponent {
	
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(JSToggleLink.class);
	
	// Constructors
	public JSToggleLink(WOContext context) {
		super(context);
	}
	
	// Override binding synchronization
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	/**
	 * Overrides parent implementation to reset protected variables
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// reset bindings
		toggleLinkName = null;
		// Cleared every render so that bindings and derived strings, including the link id, are
		// worked out afresh for this position on the page.
		_elementsToToggle = null;
		_refreshIfNecessary = null;
		_toggleFunctions = null;
		_toggleAndRefreshIfNecessaryFunction = null;
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	/************
	 * Bindings *
	 ************/
	// Constants
	public static final String _ELEMENTS_TO_TOGGLE_KEY = "elementsToToggle";
	public static final String _REFRESH_IF_NECESSARY_KEY = "refreshIfNecessary";
	
	// the names of the elements in the page which are to be toggled
	private String _elementsToToggle = null;
	public String elementsToToggle() {
		if (_elementsToToggle == null) {
			_elementsToToggle = (String)valueForBinding(_ELEMENTS_TO_TOGGLE_KEY);
		}
		return _elementsToToggle;
	}
	
	/* indicates that a refresh must be done when the toggle link is clicked if needed */
	private Boolean _refreshIfNecessary = null;
	public boolean refreshIfNecessary() {
		if (_refreshIfNecessary == null) {
			_refreshIfNecessary = new Boolean(Boolean.TRUE.equals((Boolean)valueForBinding(_REFRESH_IF_NECESSARY_KEY)));
		}
		return _refreshIfNecessary.booleanValue();
	}
	
	// String of function(s) to call for the specified elements which must be toggled
	private String _toggleFunctions = null;
	public String toggleFunctions() {
		if (_toggleFunctions == null) {
			String functionsToCall = "";
			// elementsToToggle is semicolon-delimited. For example, "A;B" gives
			// "toggleA(e);toggleB(e);".
			NSArray functions = MDSUtils.parseValuesFromSemicolonDelimitedString(elementsToToggle(), false);
			for (int i=0; i<functions.count(); i++) {
				functionsToCall = functionsToCall + "toggle" + (String)functions.objectAtIndex(i) + "(e);";
			}
			_toggleFunctions = functionsToCall;
		}
		return _toggleFunctions;
	}
	
	// Identifier of the transformed elementsToToggle() binding, for use in identifiers like function names
	public String elementsToToggleIdentifier() {
		// Whitespace, semicolons, commas and dots become underscores. For example, "A; B" gives
		// "A__B".
		return elementsToToggle().replaceAll("[\\s;,\\.]", "_");
	}
	
	// Name of the js function to use for toggling and refreshing (if necessary)
	public String _toggleAndRefreshIfNecessaryFunction = null;
	public String toggleAndRefreshIfNecessaryFunction() {
		if (_toggleAndRefreshIfNecessaryFunction == null) {
			// Semicolons and whitespace are removed here, so "A;B" gives "toggleABAndRefreshIfNecessary".
			// This naming differs from elementsToToggleIdentifier().
			_toggleAndRefreshIfNecessaryFunction = "toggle" + elementsToToggle().replaceAll("[\\s;]", "") + "AndRefreshIfNecessary";
		}
		return _toggleAndRefreshIfNecessaryFunction;
	}
	
	// Javascript function as onclick
	public String toggleFunctionOnclick() {
		if (refreshIfNecessary()) {
			// The refresh form is called with no arguments. The plain form passes the event e to
			// each toggle function.
			return toggleAndRefreshIfNecessaryFunction() + "()";
		} else {
			return toggleFunctions();
		}
	}
	
	// Javascript function as href
	public String toggleFunctionHref() {
		if (refreshIfNecessary()) {
			return "javascript:" + toggleAndRefreshIfNecessaryFunction() + "()";
		} else {
			return "javascript:" + toggleFunctions();
		}
	}
	
	/**
	 * Protects against multiple inclusions of the js function used by multiple toggle links on a single page
	 */
	public boolean jsFunctionNeeded() {
		// Always false without refresh. Otherwise only the first link whose function name is not
		// yet in the written output emits the function.
		return (refreshIfNecessary() && context().response().contentString().indexOf(toggleAndRefreshIfNecessaryFunction()) == -1);
	}
	
	/**
	 * Returns the prefix of the HTML ID of this link
	 */
	public String toggleLinkPrefix() {
		return "___JSToggleLink___" + elementsToToggleIdentifier() + "_link";
	}
	
	// HTML ID of this link
	private String toggleLinkName = null;
	public String toggleLinkName() {
		if (toggleLinkName == null) {
			// The suffix is the number of earlier links with the same prefix, so the second link
			// ends in "_link1". The name is cached until the next render.
			toggleLinkName = toggleLinkPrefix() + toggleLinkCount();
		}
		return toggleLinkName;
	}
	
	// Number of JSToggleLink links for the same 'elementsToToggle', before this one in the current page
	public int toggleLinkCount() {
		int count = 0;
		String contentString = context().response().contentString();
		// Counts only ids written exactly as id=" followed by the prefix.
		String searchStr = "id=\"" + toggleLinkPrefix();
		for (int lastIdx = 0; lastIdx != -1; ) {
			// After a hit, the search restarts one character past it so each id is counted once.
			lastIdx = contentString.indexOf(searchStr, (lastIdx == 0)?lastIdx:lastIdx+1);
			if (lastIdx != -1) {
				count++;
			}
		}
		return count;
	}

}
