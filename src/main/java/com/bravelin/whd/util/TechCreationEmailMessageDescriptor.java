/*
 * Describes a new-ticket email. Recipients and construction come from the update descriptor, while
 * the type string and the tech, SMS, client and CC-client subjects are read from newTicket label
 * keys in the matching locale and filled with the ticket's basic subject variables.
 */
package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;

public class TechCreationEmailMessageDescriptor extends
		TechUpdateEmailMessageDescriptor {

	public TechCreationEmailMessageDescriptor(JobTicket aJobTicket,
			Tech currentUser, String clientSecondaryAddr) {
		super(aJobTicket, currentUser, clientSecondaryAddr);
	}
	
	public TechCreationEmailMessageDescriptor(JobTicket aJobTicket, Tech currentUser,
			String clientSecondaryAddr, boolean overrideRecipients,
			EmailRecipientSettings emailRecipientsOverride, NSArray recipientsToShowButNotSendTo) {
		super(aJobTicket, currentUser, clientSecondaryAddr, overrideRecipients, emailRecipientsOverride, recipientsToShowButNotSendTo);
	}

	@Override
	public String emailTypeStr() {
		return "New-Ticket";
	}

	@Override
	public String techSubject() {
		// The tech and SMS subjects use techLocale() and the client subject uses clientLocale(),
		// so each audience gets its own localized label before the same substitution.
		String subject = EmailMessageDescriptorUtils.customLabelForKey(
																								"email.msg.newTicket.subject.tech",
																								techLocale());
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		return subject;
	}
	
	@Override
	public String techSmsSubject() {
		String subject = EmailMessageDescriptorUtils.customLabelForKey(
																								"email.msg.newTicket.subject.sms",
																								techLocale());
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		return subject;
	}

	@Override
	public String clientSubject() {
		ULocale locale = clientLocale();

		String subject = EmailMessageDescriptorUtils.customLabelForKey(
				"email.msg.newTicket.subject.client", locale);
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		return subject;
	}

	@Override
	public String ccClientSubject() {
		// The CC copy reuses the client subject, so both client-facing messages share one label
		// and locale.
		return clientSubject();
	}

}
