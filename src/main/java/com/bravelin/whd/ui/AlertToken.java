/*
 * Renders a three-part token for the job ticket bound as "aJobTicket". The left, middle and right
 * pieces each get a CSS class built from the ticket's cssBase plus a position suffix. The ticket
 * is read from the binding on every call and is never cached, so each render reflects the ticket
 * the parent supplies at that moment. The request-phase overrides only delegate to the superclass.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * A AlertToken displays an alert token for a <code>JobTicket</code>, styled with CSS classes
 * derived from the <code>JobTicket</code>'s CSS base.
 *
 * @binding aJobTicket (MANDATORY)  The <code>JobTicket</code> in question
 */
public class AlertToken extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(AlertToken.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _JOB_TICKET_KEY = "aJobTicket";

	public AlertToken(WOContext context) {
		super(context);
	}

	//---------------------------------------------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		// The ticket is read on demand through valueForBinding, and nothing is copied back to the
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
	public JobTicket aJobTicket(){
		// Returns null when the binding is missing. The alertToken methods then throw a
		// NullPointerException when they call cssBase() on it.
		return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
	}
	
	//---------------------------------------------------------------------------------------------
	public String alertTokenLeft(){
		// With a cssBase of "ticketUrgent", the three methods give "ticketUrgentLeft",
		// "ticketUrgentMiddle" and "ticketUrgentRight". Only the suffix differs between the
		// pieces.
		return aJobTicket().cssBase() + "Left";
	}
	
	//---------------------------------------------------------------------------------------------
	public String alertTokenMiddle(){
		return aJobTicket().cssBase() + "Middle";
	}
	
	//---------------------------------------------------------------------------------------------
	public String alertTokenRight(){
		return aJobTicket().cssBase() + "Right";
	}
}
