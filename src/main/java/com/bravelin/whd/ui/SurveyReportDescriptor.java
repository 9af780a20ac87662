/*
 * Public mutable fields with no logic group a report title, its survey, a qualifier and a response
 * array.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Survey;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

public class SurveyReportDescriptor {
	public String title;
	public Survey survey;
	public EOQualifier fetchQualifier;
	public NSArray surveyResponses;
}
