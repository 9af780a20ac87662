package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyQuestion;
import com.brimemex.foundation.NSArray;

//
//		Holding area for the report data of a survey question
//

public class SurveyReportQuestionData {
	
	/**
	 * This is a plain holder with public fields and no logic. Every field starts null.
	 */
	public SurveyReportDescriptor surveyReportDescriptor;
	public SurveyQuestion surveyQuestion;
	public NSArray labels;
	public NSArray values;
	
}
