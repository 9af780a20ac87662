package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.brimemex.foundation.NSArray;

/**
 * Reminder e-mail for a ticket, sent only to the ticket's client reporter.
 */
public class ClientReminderDescriptor extends AbstractTicketEmailMessageDescriptor
{
	/*
	 * Private static variables
	 */

	// Replacements:
	// <id> <statusTypeName>
	private static final String SUBJECT_FOR_EMAIL = "REMINDER: Ticket <id> <statusTypeName>";


	/*
	 * Constructors
	 */
	public ClientReminderDescriptor( JobTicket aJobTicket )
	{
		super( aJobTicket.preference(), aJobTicket, null );
	}


	/*
	 * Parameters for building message
	 */

	@Override
	public String emailTypeStr( ) { return "Reminder"; }

	/**
	 * Build e-mail subject for client.
	 * @return the subject with ticket id, status and quotation filled in.
	 */
	@Override
	public String clientSubject()
	{
		// replaceAll replaces every occurrence of the placeholder, not just the first.
		String subject = SUBJECT_FOR_EMAIL.replaceAll( "<id>", jobTicket().jobTicketId().toString() );

		subject = subject.replaceAll( "<statusTypeName>", jobTicket().statustype().statusTypeName() );

		// Add the quotation, if present.
		subject += EmailMessageDescriptorUtils.ticketQuotationForTicket( jobTicket() );

		return subject;
	}

	/**
	 * Client template name depends on the simple client e-mail style preference.
	 */
	@Override
	public String templateNameForClients()
	{
		if ( preference().useSimpleClientEmailStyle() )
		{
			return "SimpleTicketUpdateClientMessage";
		}
		else
		{
			return super.templateNameForClients();
		}
	}

	/**
	 * Uses the simple client-side e-mail template, if enabled in the preference.
	 */
	@Override
	public String templateNameForCcClients()
	{
		if ( preference().useSimpleClientEmailStyle() )
		{
			// Same template as in templateNameForClients.
			return "SimpleTicketUpdateClientMessage";
		}
		else
		{
			return super.templateNameForCcClients();
		}
	}

	/**
	 * With the simple style, the HTML suffix is used instead of the plain-HTML one, to go with the
	 * simple template.
	 */
	@Override
	public String templateSuffixForClientPlainHtml()
	{
		if ( preference().useSimpleClientEmailStyle() )
		{
			return templateSuffixForHtml();
		}

		return templateSuffixForPlainHtml();
	}

	/*
	 * Recipients
	 */
	@Override
	public HelpdeskEmailRecipients toRecipients()
	{
		// The client reporter is the only recipient. The other recipient slots are null.
		NSArray techArray = new NSArray( jobTicket().clientReporter() );
		return new HelpdeskEmailRecipients( null, null, null, techArray );
	}
}
