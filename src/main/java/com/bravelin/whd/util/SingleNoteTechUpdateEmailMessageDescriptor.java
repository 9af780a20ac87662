/*
 * Describes a technician update e-mail that carries exactly one ticket note. The constructor feeds
 * the parent descriptor the note's job ticket, client tech and client CC settings, and keeps the
 * note for the template bindings and the history label. The tech and SMS templates and the to and
 * cc recipients come straight from the parent, and bcc is always empty.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.brimemex.foundation.NSDictionary;

public class SingleNoteTechUpdateEmailMessageDescriptor
	extends TechUpdateEmailMessageDescriptor {

	/**
	 * The note given to the constructor, exposed to templates and used in the history label.
	 */
	private TicketNote _ticketNote;

	/** 
	 *  @param ticketNote	The single note to send. Must not be null.
	 */
	public SingleNoteTechUpdateEmailMessageDescriptor(TechNote ticketNote) {
		// The note is dereferenced here before the field is set, so a null argument fails at once.
		// The client CC addresses are used only when the ticket's sendToClientCcList equals 1.
		super(ticketNote.jobticket(),
					ticketNote.clientTech(),
					null,
					true,
					new EmailRecipientSettings(false,
																		 (new Integer(1).equals(ticketNote.jobticket().sendToClientCcList())),
																		 true, false, false, false, false,
																		 null, ticketNote.jobticket().ccAddressesForClient(),
																		 null),
					null);
		_ticketNote = ticketNote;
	}

	public String emailTypeStr() {
  	return "Note";
	}
 
	/**
	 * For a note whose id is 42 this yields "Note 42".
	 */
	protected String emailTypeHistoryStr() {
  	return emailTypeStr() + " " + _ticketNote.id();
	}

	public String clientSubject() {
		return simpleClientSubject();
	}

	/**
	 * With a label of "Ticket", id 42 and subject "Printer" this gives "Ticket 42: Printer"; a
	 * null or empty subject leaves just "Ticket 42".
	 */
	protected String simpleClientSubject() {
		String ticketLbl = EmailMessageDescriptorUtils.customLabelForKey("lbl.ticket", clientLocale());
		String subject = ticketLbl + ' ' + jobTicket().jobTicketId();
		if ( !MDSUtils.isEmptyOrNullString(jobTicket().subject()) ) {
			subject += ": " + jobTicket().subject();
		}
		return subject;
	}

	public String templateNameForClients() {
		return "SimpleTicketUpdateClientMessage";
	}

	public String templateNameForCcClients() {
		return templateNameForClients();
	}  

	public String templateSuffixForClientPlainHtml() {
		return templateSuffixForHtml();
	}

	public String templateNameForTechs() {
		return super.templateNameForTechs();
	}

	public String templateNameForSms() {
		return super.templateNameForSms();
	}

	public NSDictionary<String, Object> templateBindings() {
		// Works on a mutable clone so the added key is not put into the dictionary the parent
		// returned.
		NSDictionary<String, Object> bindings = super.templateBindings().mutableClone();
		
		// Add the single note to the bindings
		bindings.takeValueForKey(_ticketNote, "singleTicketNoteToSend");

		return bindings;
	}

	public HelpdeskEmailRecipients toRecipients() {
		return super.toRecipients();
	}

	public HelpdeskEmailRecipients ccRecipients() {
		return super.ccRecipients();
	}

	public HelpdeskEmailRecipients bccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

}
