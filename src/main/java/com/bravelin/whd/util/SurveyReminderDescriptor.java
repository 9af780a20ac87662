/*
 * Builds the reminder email for one survey response. The constructor hands the parent the
 * subscriber's preference, the survey's reminder subject and a body descriptor. It addresses the
 * response's client in the first recipient group and leaves the other three empty. The body is a
 * RemoteSurveyLink component bound to the response, an HTML flag and the survey's reminder text.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.ui.ComponentInstanceDescriptor;
import com.bravelin.whd.ui.RemoteSurveyLink;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

public class SurveyReminderDescriptor extends GenericEmailMessageDescriptor {
	/**
	 * Builds a reminder email addressed to the client of the given survey response.
	 * @param aSurveyResponse
	 */
	public SurveyReminderDescriptor(SurveyResponse aSurveyResponse) {
		// The body descriptor comes from a static method because it must exist before the
		// superclass constructor runs.
		super(aSurveyResponse.survey().subscriber().preference(), "Survey Reminder", aSurveyResponse.survey().reminderSubject(), createBodyComponentDescriptor(aSurveyResponse),
			new HelpdeskEmailRecipients(null, null, null, new NSArray(aSurveyResponse.client())),
			HelpdeskEmailRecipients.EMPTY_RECIPIENTS, 
			HelpdeskEmailRecipients.EMPTY_RECIPIENTS, 
			HelpdeskEmailRecipients.EMPTY_RECIPIENTS);
	}
	
	private static ComponentInstanceDescriptor createBodyComponentDescriptor(SurveyResponse aSurveyResponse) {
		NSMutableDictionary<String, Object> messageBodyBindings = new NSMutableDictionary<String, Object>();
		messageBodyBindings.takeValueForKey(aSurveyResponse, "surveyResponse");
		Client client = aSurveyResponse.client();
		// The client's own HTML setting decides; without a client, the subscriber preference's
		// default is used.
		boolean isHtml = client == null ? aSurveyResponse.survey().subscriber().preference().defaultUseHTMLEmailBoolean() : client.useHTMLEmailBoolean();
		messageBodyBindings.takeValueForKey(Boolean.valueOf(isHtml), "isHtml");
		messageBodyBindings.takeValueForKey(aSurveyResponse.survey().reminderMessage(), "unformattedSurveyMsg");
		return new ComponentInstanceDescriptor(RemoteSurveyLink.class, messageBodyBindings);
	}
	
}
