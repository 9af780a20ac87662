/*
 * Builds the confirmation text shown after a ticket is created. It picks one of two translated
 * templates from the session by the client's receipt preference, fills in the client's email if
 * needed, then inserts the ticket id read from the parent component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class FinalizeTicket extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(FinalizeTicket.class);

	public FinalizeTicket(WOContext context) {
		super(context);
	}

	public Boolean defaultAction;

	public Boolean defaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(Boolean newDefaultAction) {
		defaultAction = newDefaultAction;
	}

	public Client aClient;

	public Client aClient() {
		return aClient;
	}

	public void setAClient(Client newAClient) {
		aClient = newAClient;
	}

	public String callBackAction;

	public String callBackAction() {
		return callBackAction;
	}

	public void setCallBackAction(String newCallBackAction) {
		callBackAction = newCallBackAction;
	}

	public String emailConfirmationMessage() {
		String msg;
		// Clients whose preference equals NO_EMAIL_ON_CLIENT_UPDATES get the template without an
		// email address. aClient must be set or this line fails with a NullPointerException.
		if (Preference.NO_EMAIL_ON_CLIENT_UPDATES.equals(aClient().preference().sendReceiptConfirmation())) {
			msg = ((Session)  session()).translationDict().objectForKey("ft.msg.tktCreationConfirmation");
		}
		else {
			msg = ((Session)  session()).translationDict().objectForKey("ft.msg.emailConfirmation");
			// Placeholder 2 takes the client's email; placeholder 1 is filled below for both
			// templates.
			msg = LocalizationUtils.replaceVar(msg, 2, aClient.email());
		}
		Number ticketId = (Number)parent().valueForKey("newTicketId"); // The new ticket ID comes from the parent component
		String ticketIdStr = null;
		if (ticketId == null) {
			// A missing id still yields a message, with "unavailable" in place of the number.
			ticketIdStr = "unavailable";
			// Log info needed to follow up...
			_logger.error("INTERNAL ERROR: Could not get Ticket ID in FinalizeTicket.emailConfirmationMessage().");
		}
		else {
			ticketIdStr = ticketId.toString();
		}
		msg = LocalizationUtils.replaceVar(msg, 1, ticketIdStr);
		return msg;
	}

}
