/*
 * Lets a page choose an interval type through a bound IntervalSelectionProvider, with automatic
 * binding sync turned off, so every accessor reads or writes its binding directly. Before each
 * render the component re-reads the provider, records its current interval type in
 * lastIntervalTypeSelection, and adds the interval_selection.js script to the page head. The Ajax
 * action intervalTypeChangedAction refreshes the same field after the type changes on the client.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.ajax.AjaxUtils;

import org.apache.log4j.Logger;

public class IntervalSelection extends WOComponent {
	
	// Class variables
	private Logger _logger = LoggerUtils.getLogger(IntervalSelection.class);
	
	// Constants
	private static final String _IS_EDIT_MODE_KEY = "isEditMode";
	private static final String _INTERVAL_TYPE_SELECTION_KEY = "intervalTypeSelection";
	private static final String _INTERVAL_SELECTION_PROVIDER_KEY = "intervalSelectionProvider";
	
	// Constructors
	public IntervalSelection(WOContext context) {
		super(context);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("IntervalSelection.appendToResponse()");
		// Clears the cached provider so the value comes fresh from the binding; the provider
		// binding must be set, since intervalType() is called on it directly.
		_intervalSelectionProvider = null;
		lastIntervalTypeSelection = intervalSelectionProvider().intervalType();
		super.appendToResponse(aResponse, aContext);
		AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/interval_selection.js");
	}
	
	// Override binding synchronization
	public boolean synchronizesVariablesWithBindings() {
		// Returning false means values move only through valueForBinding and setValueForBinding,
		// never through same-named fields.
		return false;
	}
	
	/************
	 * Bindings *
	 ************/
	// edit mode
	public boolean isEditMode() {
		// Only an explicit Boolean.FALSE turns edit mode off; an unbound or null binding, or any
		// other value, counts as edit mode.
		return !Boolean.FALSE.equals(valueForBinding(IntervalSelection._IS_EDIT_MODE_KEY));
	}
	// interval type selection
	public Number intervalTypeSelection() {
		return (Number)valueForBinding(IntervalSelection._INTERVAL_TYPE_SELECTION_KEY);
	}
	public void setIntervalTypeSelection(Number newIntervalTypeSelection) {
		setValueForBinding(newIntervalTypeSelection, IntervalSelection._INTERVAL_TYPE_SELECTION_KEY);
	}
	
	// interval type selection provider
	private IntervalSelectionProvider _intervalSelectionProvider = null;
	public IntervalSelectionProvider intervalSelectionProvider() {
		// Re-reads the binding on every call, so the cached field only ever holds the latest value
		// read.
		_intervalSelectionProvider = (IntervalSelectionProvider)valueForBinding(IntervalSelection._INTERVAL_SELECTION_PROVIDER_KEY);
		return _intervalSelectionProvider;
	}
	
	public Number lastIntervalTypeSelection;
	
	/*************
	 * AJAX Sync
	 *************/
	public WOComponent intervalTypeChangedAction() {
		// Returns null so no new page is produced by the Ajax call.
		lastIntervalTypeSelection = intervalSelectionProvider().intervalType();
		_logger.debug("IntervalSelection.intervalTypeChangedAction()");
		return null;
	}
	

}
