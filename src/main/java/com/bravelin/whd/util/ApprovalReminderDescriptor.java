/*
 * Builds a reminder email for a client's approval vote on a ticket. It takes the preference from
 * the vote's client, and the ticket from the vote. It adds the vote to the ticket bindings as
 * "aVote", uses the "TicketApprovalMessage" client template and fills a localized approval subject
 * with basic ticket variables.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

public class ApprovalReminderDescriptor extends AbstractTicketEmailMessageDescriptor {

	private TicketApprovalStepClientVote _aVote;

	public static final int NUM_TYPE_BITS = 0;
	public static final int APPROVAL_TYPE = 0;

	public ApprovalReminderDescriptor( TicketApprovalStepClientVote aVote ) {
		super( aVote.client().preference(), aVote.jobTicket(), null );
		_aVote = aVote;
	}

	public NSDictionary templateBindings() {
		// Clones the parent's bindings so that "aJobTicket" stays next to "aVote".
		NSMutableDictionary bindings = super.templateBindings().mutableClone();
		bindings.setObjectForKey( _aVote, "aVote" );
		return bindings;
	}

	public String emailTypeStr() {
		return "Approval";
	}

	public String clientSubject() {
		String subject = EmailMessageDescriptorUtils.customLabelForKey( "email.msg.approval.subject.client", clientLocale() );
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars( subject, jobTicket() );
		return subject;
	}

	public HelpdeskEmailRecipients toRecipients() {
		NSArray techArray = new NSArray( _aVote.client() );
		return new HelpdeskEmailRecipients( null, null, null, techArray );
	}

	public String templateNameForClients() {
		return "TicketApprovalMessage";
	}

}
