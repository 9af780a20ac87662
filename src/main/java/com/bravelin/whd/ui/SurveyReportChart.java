/*
 * Builds per-question chart data for the survey in a bound report descriptor. For each question it
 * decides whether to draw a bar chart, a pie chart or a link to text responses.
 * surveyReportQuestionDataObjects walks the survey's ordered questions. Text questions get empty
 * label and value lists, and other questions get one label per answer option plus a count of
 * matching SurveyResponse rows. The public aSurveyReportQuestionData and aLabel fields hold the
 * current item and label, and the chart predicates and valueForLabel read them. The editing
 * context and dialog have fallbacks when unbound, the descriptor does not, and the ec and
 * descriptor caches are cleared per render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FetchCounting;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyReportChart extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(SurveyReportChart.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	/**
	 * Single-selection questions with more than this many options switch from a pie to a bar
	 * chart; exactly 8 options still get a pie.
	 */
	private static final int _MAX_LABELS_FOR_PIE_CHART = 8;

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _SURVEY_REPORT_DESCRIPTOR_KEY = "surveyReportDescriptor";

	public SurveyReportChart(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_ecCache = null;
		_surveyReportDescriptor = null;
		super.appendToResponse(aResponse, aContext);
	}

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

    private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if(_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if(_ecCache == null) {
				_logger.debug("SurveyReportChart: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}

    DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
		if(_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if(_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	private SurveyReportDescriptor _surveyReportDescriptor;
	/**
	 * Unlike ec, this binding is required: a null value throws a RuntimeException at first use in
	 * a render.
	 */
	public SurveyReportDescriptor surveyReportDescriptor() {
		if(_surveyReportDescriptor == null) {
			_surveyReportDescriptor = (SurveyReportDescriptor)valueForBinding(_SURVEY_REPORT_DESCRIPTOR_KEY);
			if(_surveyReportDescriptor == null) {
				throw new RuntimeException("INTERNAL ERROR: Null or no object for '" + _SURVEY_REPORT_DESCRIPTOR_KEY + "' binding.");
			}
		}
		return _surveyReportDescriptor;
	}

	public SurveyReportQuestionData aSurveyReportQuestionData;
    public String aLabel;
    /**
     * Finds the label by identity, not equals, so aLabel must be the very String instance held in
     * labels. Because values runs parallel to labels, that index picks the option's count.
     */
    public Number valueForLabel() {
		return (Number)aSurveyReportQuestionData.values.objectAtIndex(
			aSurveyReportQuestionData.labels.indexOfIdenticalObject(aLabel));
	}

	/**
	 * Rebuilt on every call, with fresh count fetches each time; returns an empty array when the
	 * descriptor has no survey.
	 */
	public NSArray surveyReportQuestionDataObjects() {
		NSMutableArray surveyDataObjects = new NSMutableArray();
		Survey survey = surveyReportDescriptor().survey;
		if(survey != null) {
			for(Enumeration e = survey.createOrderedSurveyQuestionsArray().objectEnumerator(); e.hasMoreElements();) {
				SurveyQuestion aSurveyQuestion = (SurveyQuestion) e.nextElement();
				// Text questions get no option counts; every other display style is counted per
				// option.
				if(aSurveyQuestion.displayStyle().isTextType()) {
					SurveyReportQuestionData sd = _surveyReportQuestionDataForTextQuestion(aSurveyQuestion, surveyReportDescriptor());
					surveyDataObjects.addObject(sd);
				} else {
					SurveyReportQuestionData sd = _surveyReportQuestionDataForNonTextQuestion(aSurveyQuestion, surveyReportDescriptor());
					surveyDataObjects.addObject(sd);
				}
			}
		}
		return surveyDataObjects;
	}


	/**
	 * Checkbox questions always use bars; single-selection questions fall back to bars only when
	 * they have too many options.
	 */
	public boolean useBarChart() {return aSurveyReportQuestionData.surveyQuestion.displayStyle().isCheckBoxType() || _isPieChartWithTooManyLabels();}
	/**
	 * For a single-selection question exactly one chart is chosen: with 5 options usePieChart is
	 * true and useBarChart false, and with 9 it is the reverse. Styles that are neither checkbox
	 * nor single-selection get neither chart.
	 */
	public boolean usePieChart() {return _isSingleSelectionQuestion() && !_isPieChartWithTooManyLabels();}
	/**
	 * Also true for choice questions that ask for an explanation, so those can offer text
	 * responses alongside a chart.
	 */
	public boolean questionContainsTextResponses() {return aSurveyReportQuestionData.surveyQuestion.displayStyle().isTextType() || aSurveyReportQuestionData.surveyQuestion.needsAnswerExplanation();}

	private boolean _isSingleSelectionQuestion(){return aSurveyReportQuestionData.surveyQuestion.displayStyle().isRadioBtnType()||aSurveyReportQuestionData.surveyQuestion.displayStyle().isPopupType();}
	private boolean _isPieChartWithTooManyLabels() {
		boolean hasTooManySlices = aSurveyReportQuestionData.labels.count() > _MAX_LABELS_FOR_PIE_CHART;
		return hasTooManySlices && _isSingleSelectionQuestion();
	}

    /**
     * Same save-and-report flow as the other report components; with the flag at true only ec() is
     * saved.
     */
    public WOComponent saveAction() {
		String msg = "";
		try {
			//save current ec changes
			ec().saveChanges();

			if(!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				//save parent ec changes (if any)
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}

			msg = "Changes have been saved.";
		} catch(Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SurveyReportChart: " + msg, e);
			try { ec().revert(); } catch(Exception e2) {_logger.error("SurveyReportChart: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);}
		}
		dialogMessageObject().displayInfoMessage(msg);

		return null;
    }

	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}

	/**
	 * labels and values share one empty array, which keeps them parallel with zero entries.
	 */
	private SurveyReportQuestionData _surveyReportQuestionDataForTextQuestion(SurveyQuestion question, SurveyReportDescriptor descriptor) {
		SurveyReportQuestionData data = new SurveyReportQuestionData();
		data.surveyReportDescriptor = descriptor;
		data.surveyQuestion = question;
		data.labels = data.values = new NSArray();
		return data;
	}

	/**
	 * Runs one count fetch per answer option, so a question with 4 options issues 4 counts.
	 */
	private SurveyReportQuestionData _surveyReportQuestionDataForNonTextQuestion(SurveyQuestion question, SurveyReportDescriptor descriptor) {
		SurveyReportQuestionData data = new SurveyReportQuestionData();
		data.surveyReportDescriptor = descriptor;
		data.surveyQuestion = question;
		data.labels = new NSMutableArray();
		data.values = new NSMutableArray();
		// optionIdx is the 0-based option position, which is the value the stored selection and
		// checkbox answers are matched against.
		int optionIdx = 0;
		for(Enumeration l = question.answerOptionsArray().objectEnumerator(); l.hasMoreElements();) {
			String option = (String)l.nextElement();
			((NSMutableArray)data.labels).addObject(option);

			NSMutableArray andQuals = new NSMutableArray();
			// Every count is narrowed by the descriptor's fetchQualifier, so the counts follow the
			// report's filter.
			andQuals.addObject(descriptor.fetchQualifier);
			andQuals.addObject(
				EOQualifier.qualifierWithQualifierFormat(
				"surveyQuestionResponses.surveyQuestion = %@",
				new NSArray(question)));
			// Checkbox answers are matched as a semicolon-delimited string with a wildcard, for
			// example '*;2;*' for the third option. Other styles compare the selection number
			// exactly.
			if(question.displayStyle().isCheckBoxType()) {
				//wildcard for ";x;"
				andQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
					"surveyQuestionResponses.checkBoxResponse like %@",
					new NSArray("*;" + optionIdx + ";*")));
			} else {
				andQuals.addObject(
					EOQualifier.qualifierWithQualifierFormat(
					"surveyQuestionResponses.selection = %@",
					new NSArray(new Integer(optionIdx))));
			}
			EOFetchSpecification fetchSpec = new EOFetchSpecification("SurveyResponse", new EOAndQualifier(andQuals), null);
			// Counts the matching SurveyResponse rows in ec() instead of returning the objects.
			int count = FetchCounting.objectCountWithFetchSpecification(ec(), fetchSpec);
			((NSMutableArray)data.values).addObject(new Integer(count));
			optionIdx++;
		}
		return data;
	}

	/**
	 * Opens the text responses page for the question currently in aSurveyReportQuestionData, so
	 * that field must be set when this action fires.
	 */
	public com.bravelin.whd.ui.TextResponsesPopup openTextResponsesPopup() {
		TextResponsesPopup nextPage = (TextResponsesPopup)pageWithName("TextResponsesPopup");
		nextPage.init(aSurveyReportQuestionData);
		return nextPage;
	}

}
