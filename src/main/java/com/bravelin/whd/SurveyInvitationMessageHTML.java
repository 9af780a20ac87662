package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

/**
 * HTML-version of email invitation to survey.
 */

public class SurveyInvitationMessageHTML extends SurveyInvitationMessage
{
	/***************************************************************************
	 * Init Methods																*
	 ***************************************************************************/
	public SurveyInvitationMessageHTML(WOContext context) {
		super(context);
	}

   /***************************************************************************
    * Content Adjustments                                                     *
    ***************************************************************************/
    /**
     * Determines the appropriate link to be used
     * for the email icon, taken from the client's preference.
     * @return The url to tie to the email icon
     */
    public String hrefForEmailIcon() {
    	// Needs surveyResponse, its client and that client's preference all non-null; any missing
    	// step throws NullPointerException instead of returning a default link.
    	return this.surveyResponse.client().preference().emailIconUrl();
    }
}
