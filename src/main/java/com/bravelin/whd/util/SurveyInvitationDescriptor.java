/*
 * Holds what a survey invitation run needs: the recipient clients, the survey, and the
 * subscriber's default SMTP server, which is resolved once at construction and gives the From
 * address. The subject comes from the survey, and the plain and HTML template names are fixed.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Survey;
import com.brimemex.foundation.NSArray;

import javax.mail.internet.InternetAddress;

public class SurveyInvitationDescriptor {

	public SurveyInvitationDescriptor(Preference aPreference,
																		NSArray userList,
																		Survey survey) {
		_aPreference = aPreference;
		_smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
		// The user list is passed as the fourth argument to HelpdeskEmailRecipients, the first
		// three being null.
		_toRecipients = new HelpdeskEmailRecipients(null, null, null, userList);
		_survey = survey;
	}

	public HelpdeskEmailRecipients recipients() {
		return _toRecipients;
	}

	public Survey survey() {
		return _survey;
	}

	public String subject() {
		return _survey.invitationSubject();
	}

	public String plainTextTemplateName() {
		return "SurveyInvitationMessage";
	}

	public String htmlTemplateName() {
		// Derived from the plain name, giving "SurveyInvitationMessageHTML".
		return plainTextTemplateName() + "HTML";
	}

	public InternetAddress fromAddress() {
		return _smtpServer.internetAddress();
	}

  private Preference _aPreference;
	private HelpdeskEmailRecipients _toRecipients;
	private Survey _survey;
	private SmtpServer _smtpServer;

}
