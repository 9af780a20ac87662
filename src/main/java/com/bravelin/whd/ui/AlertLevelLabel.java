/*
 * Renders a label for the alert bound as "anAlert", made of left, middle and right pieces. Each
 * piece's CSS class is the alert's cssBase plus a position suffix. Nothing is cached: every
 * accessor reads the binding again, so the label follows whatever alert the parent supplies at
 * render time. The overrides of appendToResponse and takeValuesFromRequest only call the
 * superclass.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Alert;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * A AlertLevelLabel displays a label for an <code>Alert</code>, styled with CSS classes
 * derived from the <code>Alert</code>'s CSS base.
 *
 * @binding anAlert (MANDATORY)  The <code>Alert</code> in question
 *
 */
public class AlertLevelLabel extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(AlertLevelLabel.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	private static final String _ALERT_KEY = "anAlert";

	public AlertLevelLabel(WOContext context) {
		super(context);
	}

	//---------------------------------------------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		// The alert is pulled from the binding on demand and nothing is ever pushed back to the
		// parent.
		return false;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	//---------------------------------------------------------------------------------------------
	public Alert anAlert(){
		// With no binding this returns null, and each alertToken method then throws a
		// NullPointerException when it calls cssBase().
		return (Alert) valueForBinding(_ALERT_KEY);
	}
	
	//---------------------------------------------------------------------------------------------
	public String alertTokenLeft(){
		// With a cssBase of "alertHigh", the three methods return "alertHighLeft",
		// "alertHighMiddle" and "alertHighRight". This lets the stylesheet style the ends and the
		// body of the label separately.
		return anAlert().cssBase() + "Left";
	}
	
	//---------------------------------------------------------------------------------------------
	public String alertTokenMiddle(){
		return anAlert().cssBase() + "Middle";
	}
	
	//---------------------------------------------------------------------------------------------
	public String alertTokenRight(){
		return anAlert().cssBase() + "Right";
	}
}
