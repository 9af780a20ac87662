/*
 * Builds the email sent when a ticket's approval is decided; the subject, the type string and the
 * recipients all branch on whether the ticket is approved. Subjects come from custom labels under
 * a key base with ".approved" or ".denied" appended, and basic ticket variables are then filled
 * in. Recipients follow flags on the approval process of the ticket's problem type.
 */
package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

public class TicketApprovalDescriptor extends AbstractTicketEmailMessageDescriptor {

	private JobTicket _jobTicket;
	
	public TicketApprovalDescriptor(final Preference preference, final JobTicket jobTicket, final HelpdeskUser currentUser) {
		super(preference, jobTicket, currentUser);
		_jobTicket = jobTicket;
	}
	
	@Override
	public NSDictionary<String, Object> templateBindings() {
		// Wraps the parent's bindings in a mutable dictionary so the extra flag can be set.
		final NSMutableDictionary<String, Object> bindings = new NSMutableDictionary(super.templateBindings());
		
		// The flag is set to true for approved and denied tickets alike.
		bindings.takeValueForKey(Boolean.TRUE, "isApprovedTicketEmail");
		
		return bindings;
	}
	
	@Override
	public String emailTypeStr() {
		// Any ticket that is not approved gets the denied label, even if its denial flag is not
		// set.
		return _jobTicket.isApproved() ? "Approved-ticket" : "Denied-ticket" ;
	}

	//////////////////////////////////
	// Subject
	//////////////////////////////////

	@Override
	public String clientSubject() {
		return subjectForLabelKeyBaseAndJobTicket("email.msg.approval.subject.client", _jobTicket, clientLocale());
	}

	@Override
	public String techSubject() {
		return subjectForLabelKeyBaseAndJobTicket("email.msg.approval.subject.tech", _jobTicket, techLocale());
	}
	
	/**
	 * For example, a denied ticket with keyBase "email.msg.approval.subject.client" looks up
	 * "email.msg.approval.subject.client.denied".
	 */
	private static String subjectForLabelKeyBaseAndJobTicket(final String keyBase, final JobTicket jobTicket, final ULocale locale) {
		String subject;

		if(jobTicket.isApproved()) {
			subject = EmailMessageDescriptorUtils.customLabelForKey(keyBase + ".approved", locale);
		}
		else {
			subject = EmailMessageDescriptorUtils.customLabelForKey(keyBase + ".denied", locale);	
		}

		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket);
		return subject;
	}
	
	//////////////////////////////////
	// Recipients
	//////////////////////////////////
	
	@Override
	public HelpdeskEmailRecipients toRecipients() {
		final HelpdeskEmailRecipients recipients = new HelpdeskEmailRecipients();
		// Requires the ticket's problem type and its approval process to be non-null.
		final ApprovalProcess approvalProcess = _jobTicket.problemtype().approvalProcess();
		
		if(_jobTicket.isApproved()) {
			// A flag counts as on only when it equals Integer 1, so null or any other value sends
			// nothing; the client is added only when a reporter exists.
			if(new Integer(1).equals(approvalProcess.emailClientOnApproval()) && _jobTicket.clientReporter() != null) {
				recipients.addClient(_jobTicket.clientReporter());
			}

			if(new Integer(1).equals(approvalProcess.emailTechOnApproval())) {
				addResponsibleTechs(recipients);
			}
		}
		else if(_jobTicket.approvalDenied()) {
			if(new Integer(1).equals(approvalProcess.emailClientOnDenial()) && _jobTicket.clientReporter() != null) {
				recipients.addClient(_jobTicket.clientReporter());
			}

			if(new Integer(1).equals(approvalProcess.emailTechOnDenial())) {
				addResponsibleTechs(recipients);
			}
		}
		
		return recipients;
	}
	
	/**
	 * An assigned ticket notifies only its tech; otherwise every tech in the filtered group level
	 * is added, and no tech is added when that list is null or empty.
	 */
	private void addResponsibleTechs(final HelpdeskEmailRecipients recipients) {
		if(_jobTicket.isAssigned()) {
			recipients.addTech(_jobTicket.clientTech());
		}
		else {
			final NSArray<Tech> levelTechs = _jobTicket.filteredTechGroupLevelTechs();
			if(!MDSUtils.isEmptyOrNullArray(levelTechs)) {
				recipients.addTechs(levelTechs);
			}
		}
		
	}
}
