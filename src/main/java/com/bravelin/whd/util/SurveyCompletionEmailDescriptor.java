/*
 * Builds the notification email sent when a response to a survey arrives. It hands the superclass
 * the survey subscriber's preference, a subject built from the title, a body descriptor and the
 * given recipients. The body is not rendered here: it is a RemoteSurveyLink component plus
 * bindings for the response, the HTML flag and a message template.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.ui.ComponentInstanceDescriptor;
import com.bravelin.whd.ui.RemoteSurveyLink;
import com.brimemex.foundation.NSMutableDictionary;

public class SurveyCompletionEmailDescriptor extends GenericEmailMessageDescriptor {

	private static final String _SURVEY_COMPLETION_EMAIL_SUBJECT_FORMAT = "Received response for survey: %s";
	/**
	 * The angle-bracket placeholders are not filled in here; the raw template goes into the body
	 * bindings under "unformattedSurveyMsg".
	 */
	private static final String _SURVEY_COMPLETION_EMAIL_MSG_FORMAT = "<first_name> <last_name> has responded to the survey entitled '<survey_title>'.  Click <survey_link text=\"here\"> to view the results.";
	
	/**
	 * The helpers are static because they run while the arguments to super are being built. The
	 * remaining three recipient lists are passed as empty.
	 */
	public SurveyCompletionEmailDescriptor(SurveyResponse surveyResponse, HelpdeskEmailRecipients recipients, boolean useHtmlEmail) {
		super(surveyResponse.survey().subscriber().preference(),
				"Survey-completion Notification",
				createSubjectForSurvey(surveyResponse.survey()),
				createBodyComponentDescriptor(surveyResponse, useHtmlEmail),
				recipients,
				HelpdeskEmailRecipients.EMPTY_RECIPIENTS,
				HelpdeskEmailRecipients.EMPTY_RECIPIENTS,
				HelpdeskEmailRecipients.EMPTY_RECIPIENTS);
	}

	private static String createSubjectForSurvey(Survey survey) {
		// For example, the title "Onboarding" gives "Received response for survey: Onboarding".
		return String.format(_SURVEY_COMPLETION_EMAIL_SUBJECT_FORMAT, survey.title());
	}

	private static ComponentInstanceDescriptor createBodyComponentDescriptor(SurveyResponse surveyResponse, boolean useHtmlEmail) {
		NSMutableDictionary<String, Object> messageBodyBindings = new NSMutableDictionary();
		messageBodyBindings.takeValueForKey(surveyResponse, "surveyResponse");
		messageBodyBindings.takeValueForKey(useHtmlEmail, "isHtml");
		messageBodyBindings.takeValueForKey(_SURVEY_COMPLETION_EMAIL_MSG_FORMAT, "unformattedSurveyMsg");
		// isTechView is always true for this email, whatever the recipients.
		messageBodyBindings.takeValueForKey(Boolean.TRUE, "isTechView");
		return new ComponentInstanceDescriptor(RemoteSurveyLink.class, messageBodyBindings);
	}
	

}
