package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

/**
 * HTML-version of email invitation to survey
 * that abbreviates the HTML "flair" of the original
 */

public class SurveyInvitationMessagePlainHTML extends SurveyInvitationMessageHTML
{
	/***************************************************************************
	 * Init Methods																*
	 ***************************************************************************/
	public SurveyInvitationMessagePlainHTML(WOContext context) {
		// Adds no behavior of its own; bindings and hrefForEmailIcon come unchanged from
		// SurveyInvitationMessageHTML.
		super(context);
	}

}
