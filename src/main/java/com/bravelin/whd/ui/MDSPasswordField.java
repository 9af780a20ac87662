package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * The form shows a fixed mask instead of the stored password. The binding is written only when the
 * submitted field differs from that mask.
 */
public class MDSPasswordField extends WOComponent {
	
	// Logging support
	private static Logger _logger = LoggerUtils.getLogger(MDSPasswordField.class);

	// Constants for binding keys
	private static String _PASSWORD_KEY = "value";
	private static String _DISABLED_KEY = "disabled";
	private static String _IS_EDIT_MODE_KEY = "isEditMode";
	private static String _SIZE_KEY = "size";
	private static String _MAXLENGTH_KEY = "maxlength";
	private static String _LEAVE_BLANK_KEY = "leaveBlankIfEmpty";
	
	// Constant for hidden password value
	private static String _HIDDEN_PASSWORD_VALUE = "********";
	
	/** hiddenPassword replaces value for form display */
	public String hiddenPassword;
	
	/**
	 * Public constructor
	 * @param context
	 */
	public MDSPasswordField(WOContext context) {
		super(context);
	}

	
	/**
	 * (AbstractWebObject override) Make sure variables do not synchronize
	 * with their bindings
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	
	
	/**
	 * Sets hiddenPassword to the masked value (or blank, if the password
	 * is empty and leaveBlankIfEmpty is set) before appending the response.
	 * @param aResponse (WOResponse) the response
	 * @param aContext (WOContext) the current context
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		/* Set hiddenPassword based on password value */
		if (leaveBlankIfEmpty()
			&& MDSUtils.isEmptyOrNullString((String) valueForBinding(_PASSWORD_KEY))) {
			// An empty password shows a blank field rather than a mask that would suggest a value
			// is set.
			hiddenPassword = "";
		} else {
			hiddenPassword = _HIDDEN_PASSWORD_VALUE;
		}
		
		/* Call superclass method */
		super.appendToResponse(aResponse, aContext);

	}
	
	/**
	 * Update our bindings from the request, and pass the request to our 
	 * children. 
	 * @param aRequest (WORequest) the incoming request
	 * @param aContext (WOContext) the current context
	 */
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

		// This must run first, because it fills hiddenPassword from the submitted field.
		super.takeValuesFromRequest(aRequest, aContext);
		
		// Update "password" binding if changed
		if (!_HIDDEN_PASSWORD_VALUE.equals(hiddenPassword)) {
			setValueForBinding(hiddenPassword, _PASSWORD_KEY);
		}
		
	}
	
	/**
	 * Binding: leaveBlankIfEmpty. Defaults to true if unset.
	 * @return true (default)
	 */
	public boolean leaveBlankIfEmpty() {
		// Only an explicit Boolean.FALSE turns this off. Null or any other value counts as true.
		return !Boolean.FALSE.equals(
			(valueForBinding(_LEAVE_BLANK_KEY))
		);
	}
	
	/**
	 * Binding: disabled. Defaults to false if unset.
	 * @return false (default)
	 */
	public boolean disabled() {
		return Boolean.TRUE.equals(
			(valueForBinding(_DISABLED_KEY))
		);
	}
	
	/**
	 * Binding: isEditMode. Defaults to true if unset.
	 * @return true (default)
	 */
	public boolean isEditMode() {
		return !Boolean.FALSE.equals(
			(valueForBinding(_IS_EDIT_MODE_KEY))
		);
	}
	
	/**
	 * Binding: maxlength. Default 50 if unset
	 * @return #
	 */
	public Number maxlength() {
		Number value = (Number) valueForBinding(_MAXLENGTH_KEY);
		if (value == null) {
			// A null binding means a maximum length of 50.
			value = new Integer(50);
		}
		return value;
	}

}
