/*
 * Serves a survey report as a tab-separated download named surveys.txt, built on the inherited TSV
 * component. The caller stores the report descriptor through init before rendering, and bindings
 * read it back through surveyReportDescriptor().
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.SurveyResponse;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class SurveyReportTSV  extends TSVComponent {

	protected static Logger _logger = LoggerUtils.getLogger(SurveyReportTSV.class);

    
	public SurveyReportTSV(WOContext context) {
        super(context);
    }

	
	// ----------------------------------- Support Items (BEGIN) -------------------------------------

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Set before calling super so the inherited response generation sees this filename.
		setFilename("surveys.txt");
		super.appendToResponse(aResponse, aContext);
    }
	
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/**
	 * Returning false turns off automatic binding push and pull, so fields such as the descriptor
	 * change only through init.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	
	// -------------------------------------- Survey Report Descriptor (IN) --------------------------------------------

	private SurveyReportDescriptor _surveyReportDescriptor;

	/**
	 * Must run before rendering; there is no null check, so a null descriptor is stored as given.
	 */
	public void init(SurveyReportDescriptor surveyReportDescriptor) {
		_surveyReportDescriptor = surveyReportDescriptor;
	}
	
	public SurveyReportDescriptor surveyReportDescriptor() {
		return _surveyReportDescriptor;
	}

	
	// ---------------------------------- Generic Display Items -------------------------------------


	// --- RUNNING VARIABLES ---

	public SurveyQuestion      aSurveyQuestion;
	public SurveyResponse      aSurveyResponse;
	public SurveyQuestionResponse aSurveyQuestionResponse;
	

}
