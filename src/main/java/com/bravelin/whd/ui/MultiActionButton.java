package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * The MultiActionButton is a reusable component for allowing a developer
 * to implement multiple actions on a submit button that are determined by
 * the status of the ALT and SHIFT keys when the button is clicked.  It uses
 * javascript's onclick event to track when ALT or SHIFT is pressed.
 * <p>
 * <strong>Bindings</strong><br>
 * <ul>
 * <li><strong>altAction</strong>  This is where the developer provides
 * the action to occur when the user holds the ALT key while pressing
 * the button.
 * 
 * <li><strong>shiftAction</strong>  This is where the developer provides
 * the action to occur when the user holds the SHIFT key while pressing
 * the button.
 * 
 * <li><strong>altShiftAction</strong>  This is where the developer provides
 * the action to occur when the user holds both the SHIFT and ALT key
 * while pressing the button.
 * 
 * <li><strong>defaultAction</strong>  This is where the developer provides
 * the default action to occur when neither the SHIFT nor ALT key are 
 * pressed.
 * 
 * <li><strong>title</strong>  This is used to override the default
 * title of the button, which is provided for in this component by
 * a translated value (see the wod and wox files)
 * 
 * </ul>
 * 
 * <p>
 * <strong>Use notes</strong><br>
 * <ul>
 * <li>The MultiActionButton modifies the value of the
 * request's response, so for optimum speed it should not be
 * used within any component that is cached.  Caching is typically
 * done with cacheInClassProperty().  If this component IS used in a
 * cached component, it won't work, but there will not be any errors or
 * exceptions that occur from the inserted javascript onclick events, other
 * than the fact that it will not detect the SHIFT or ALT pressed.
 * 
 * <li>This does not support the default button key sequence
 * of Enter or Return.  
 * 
 * <li>If the action bindings are not present, then the current state 
 * of the page is returned as is.
 * 
 * <li>This should be able to be placed anywhere on a page or within
 * a repetition, provided it is not wrapped in a cached component.
 * 
 *
 */
public class MultiActionButton extends ERXComponent {
	protected static Logger _logger = LoggerUtils.getLogger(MultiActionButton.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _ALT_ACTION_KEY = "altAction";
	private static final String _SHIFT_ACTION_KEY = "shiftAction";
	private static final String _BOTH_ACTION_KEY = "altShiftAction";
	private static final String _REGULAR_ACTION_KEY = "defaultAction";

	private static final String _TITLE_KEY = "title";

	/**
	 * These are filled from the hidden inputs set by captureKeyInfo. Only the value "1" counts as
	 * pressed.
	 */
	public String isShiftPressedString;
	public String isAltPressedString;

	

	public MultiActionButton(WOContext context) {
		super(context);
	}

	

	public boolean synchronizesVariablesWithBindings() { return false; }

	

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		// Clear the key states so a later click does not still see
		// the values of a previous one
		isAltPressedString = null;
		isShiftPressedString = null;
	
		_elementIdAtStart = aContext.elementID();

		// Permits revisiting of the same component on the page
		++id;
		// id is static and shared by every instance and session. It wraps from 32001 back to 0, so
		// suffixes stay within 0 to 32000.
		if (id > 32000)
			id = 0;

		super.appendToResponse(aResponse, aContext);
	}
	


	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_elementIdAtStart = aContext.elementID();
		super.takeValuesFromRequest(aRequest, aContext);
	}


	/**
	 * This counter is bumped on every render. Hidden input names come from the element ID, which
	 * is the same when a button is rendered and when its form is read back.
	 */
	public static int id = 0;

	private String _elementIdAtStart;
	
	public String uniquefier() { return _elementIdAtStart; }
	
	public String title() { return (String)valueForBinding(_TITLE_KEY); }


	/**
	 * These names must match the hidden fields that captureKeyInfo writes into.
	 */
	public String isAltKeyPressedInputName() { return "IsAltKeyPressed" + uniquefier(); }

	public String isShiftKeyPressedInputName() { return "IsShiftKeyPressed" + uniquefier(); }
	
	public String onClickString() {
		// The click event and both hidden input names are passed, so the script can record the ALT
		// and SHIFT state.
		return "captureKeyInfo( event, " +
		"'" + isAltKeyPressedInputName() + "','" + isShiftKeyPressedInputName() + "')";
	}
	
	
	
	public boolean isFirstOfThisComponentTypeOnPage() {
		// This scans the response written so far for the marker. The shared script is emitted only
		// while the marker is absent, which needs an uncached, live response.
		return (context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1);
	}



	/**
	 * This marker must appear in the emitted shared script, or the script is written again for
	 * every button.
	 */
	public String sharedJavaScriptHasBeenWrittenFlag = "__MultiActionButton_sharedJavaScript__";


	
	// The actual work here...
	public WOComponent buttonAction() {
		// Priority is ALT+SHIFT, then SHIFT, then ALT, then default. With both keys held but no
		// altShiftAction, the shift action runs. With no action bound, null is returned and the
		// page is redisplayed.
		_logger.debug("In buttonAction()...");
		_logger.debug("hasBinding( shiftAction ) = " + hasBinding(_SHIFT_ACTION_KEY));
		_logger.debug("hasBinding( altAction ) = " + hasBinding(_ALT_ACTION_KEY));
		_logger.debug("hasBinding( altShiftAction ) = " + hasBinding(_BOTH_ACTION_KEY));
		_logger.debug("hasBinding( regularAction ) = " + hasBinding(_REGULAR_ACTION_KEY));

		_logger.debug("isShiftPressedString = " + isShiftPressedString + ", isAltPressedString = " + isAltPressedString);

		WOComponent nextPage = null;
		String bindingName = null;
		
		// Comparing with "1".equals treats a null field as not pressed.
		boolean isShiftPressed = "1".equals(isShiftPressedString);
		boolean isAltPressed = "1".equals(isAltPressedString);
		
		if (isShiftPressed && isAltPressed && hasBinding(_BOTH_ACTION_KEY))
			bindingName = _BOTH_ACTION_KEY;
		else if (isShiftPressed && hasBinding(_SHIFT_ACTION_KEY))
			bindingName = _SHIFT_ACTION_KEY;
		else if (isAltPressed && hasBinding(_ALT_ACTION_KEY))
			bindingName = _ALT_ACTION_KEY;
		else if (hasBinding(_REGULAR_ACTION_KEY))
			bindingName = _REGULAR_ACTION_KEY;
		
		if (bindingName != null) {
			_logger.debug("Calling action for binding '" + bindingName + "'...");
			// Reading the action binding invokes the parent's action method and returns its page.
			nextPage = (WOComponent)valueForBinding(bindingName);
		}
		
		return nextPage;
	}
}
