package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/*
 * Displays content in the body whose visibility can be toggled via javascript
 */
public class JSToggleComponent extends ERXComponent {
	
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(JSToggleComponent.class);
	
	/************
	 * Bindings *
	 ************/
	// Constants
	public static final String _NAME_KEY = "name";
	public static final String _IS_PERSISTENT_KEY = "isPersistentIfInAForm";
	public static final String _RESET_KEY = "reset";
	
	// Constructors
	public JSToggleComponent(WOContext context) {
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
		_name = null;
		// Cached bindings are cleared every render so they are reread. The toggle state string is
		// kept only when the toggle is persistent and not reset.
		_isPersistent = null;
		_inToggleMode = null;
		// isPersistent() reads the binding again here because its cache was just cleared.
		if (isReset() || !isPersistent()) {
			_inToggleModeStr = null;
		}
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	// name
	protected String _name = null;
	public String name() {
		if (_name == null) {
			_name = (String)valueForBinding(_NAME_KEY);
		}
		return _name;
	}
	
	// determines if the state of the toggle should be persistent
	protected Boolean _isPersistent = null;
	public boolean isPersistent() {
		if (_isPersistent == null) {
			// Only Boolean.TRUE counts; an unbound or null binding means not persistent.
			_isPersistent = new Boolean(Boolean.TRUE.equals((Boolean)valueForBinding(_IS_PERSISTENT_KEY)));
		}
		return _isPersistent.booleanValue();
	}
	
	// Method to reset
	public boolean isReset() {
		// Reads the same key as _RESET_KEY, uncached, so every render sees the current value.
		return Boolean.TRUE.equals(valueForBinding("reset"));
	}
	
	// Persistent toggle mode state (String because this needs to be updatable in request handling phase)
	public String _inToggleModeStr = null;
	// [START NOTE:]
	// Must use two variables, this variable and inToggleMode below, which caches the value
	// [END NOTE]
	public String inToggleModeStr() {
		if (_inToggleModeStr == null) {
			// A null state is reported as "false".
			_inToggleModeStr = "false";
		}
		return _inToggleModeStr;
	}
	public void setInToggleModeStr(String newInToggleModeStr) {
		_inToggleModeStr = newInToggleModeStr;
	}
	
	/**
	 * Returns true if the js for this toggle name is not yet contained in the page
	 */
	public boolean jsAlreadyContainedInPage() {
		// True when name + "Visible" does not yet occur in the response written so far. It only
		// sees output rendered earlier on the page, and it scans the whole content each call.
		return (context().response().contentString().indexOf(name() + "Visible") == -1);
	}
	
	public String initiallyVisibleStyle() {
		String initiallyVisibleStyle = null;
		// Persistent and in toggle mode: this block starts hidden and the other starts shown.
		// Otherwise it is the reverse.
		if (isPersistent() && inToggleMode()) { // if mode is persistent and we're in toggle mode
			initiallyVisibleStyle = "none";
		} else {
			initiallyVisibleStyle = "block";
		}
		return initiallyVisibleStyle;
	}
	
	public String initiallyNotVisibleStyle() {
		String initiallyNotVisibleStyle = null;
		if (isPersistent() && inToggleMode()) { // if mode is persistent and we're in toggle mode
			initiallyNotVisibleStyle = "block";
		} else {
			initiallyNotVisibleStyle = "none";
		}
		return initiallyNotVisibleStyle;
	}
	
	/* [START NOTE:]
	 * inToggleMode & inToggleModeStr work together to keep variables properly managed across calls
	 * see note above about inToggleMode */
	protected Boolean _inToggleMode = null;
	public boolean inToggleMode() {
		if (_inToggleMode == null) {
			// Reads the field directly rather than inToggleModeStr(), so null means false. Only
			// the exact string "true" is true. The result is cached until the next
			// appendToResponse.
			_inToggleMode = new Boolean("true".equals(_inToggleModeStr) ? true : false);
		}
		return _inToggleMode.booleanValue();
	}
	// [END NOTE]
	
	/************************************
	 ** Convenience methods for io *
	 ************************************/
	// inToggleModeId
	public String inToggleModeId() {
		// For example, the name "details" gives "detailsInToggleMode".
		return name() + "InToggleMode";
	}	
	
}
