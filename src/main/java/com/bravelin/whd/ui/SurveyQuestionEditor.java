/*
 * Lets a parent page edit one survey question and choose its display position, reading the
 * question, its current position and the total question count only through explicit binding calls.
 * Each render clears the cached binding values, rebuilds the position list from 1 to the count,
 * and resets selectedSurveyQuestionNumber to the bound position. Saving checks the question text,
 * writes the chosen position back through the position binding and returns the result of the
 * parent's save action. Cancel and delete return the parent's own actions unchanged.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.SurveyQuestion;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class SurveyQuestionEditor extends ERXComponent {
	protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestionEditor.class);
	//bindings
	private static final String _SURVEY_QUESTION_KEY = "surveyQuestion";
	private static final String _SURVEY_QUESTION_NUMBER_KEY = "surveyQuestionNumber";
	private static final String _SURVEY_QUESTION_COUNT_KEY = "surveyQuestionCount";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	private static final String _SAVE_ACTION_KEY = "saveAction";
	private static final String _DELETE_ACTION_KEY = "deleteAction";
	private static final String _IS_NEW_KEY = "isNew";

	public SurveyQuestionEditor(WOContext context) {
		super(context);
	}
	/**
	 * Returning false turns off automatic binding sync, so bound values are reached only through
	 * the lazy getters below and the one setValueForBinding call in saveQuestion.
	 */
	public boolean synchronizesVariablesWithBindings() {return false;}
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the caches makes this render read the bindings again, so a question or count
		// cached from an earlier request is not shown.
		_surveyQuestion = null;
		_surveyQuestionCount = null;
		_surveyQuestionNumber = null;
		_displayOrders = null;
		// The selection is reset to the bound position on every render; surveyQuestionNumber
		// throws IllegalArgumentException when that binding yields null.
		selectedSurveyQuestionNumber = surveyQuestionNumber();
		super.appendToResponse(aResponse, aContext);
	}

	private DialogMessage _dialogMessageObject = null;
	public DialogMessage dialogMessageObject() {
		if(_dialogMessageObject == null) {
			_dialogMessageObject = new DialogMessage(this);
		}
		return _dialogMessageObject;
	}

	/**
	 * Holds the position the user picks between render and save; only saveQuestion copies it back
	 * to the parent.
	 */
	public Number selectedSurveyQuestionNumber;
	
	public WOComponent saveQuestion() {
		// An empty or null question shows an error and returns null, which keeps this page; the
		// position binding is then left untouched.
		if(MDSUtils.isEmptyOrNullString(surveyQuestion().question())) {
			dialogMessageObject().displayErrorMessage("Please provide a Question.");
			return null;
		}
		// The new position is pushed before the save action runs, so the parent's save sees the
		// chosen order.
		setValueForBinding(selectedSurveyQuestionNumber, _SURVEY_QUESTION_NUMBER_KEY);
		return (WOComponent)valueForBinding(_SAVE_ACTION_KEY);
	}

	public WOComponent cancelQuestionEdit() {
		return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
	}
	
	public WOComponent deleteQuestion() {
		return (WOComponent)valueForBinding(_DELETE_ACTION_KEY);
	}
	
	private NSMutableArray _displayOrders;
	public NSMutableArray displayOrders() {
		if(_displayOrders == null) {
			_displayOrders = new NSMutableArray();
			// A count of 3 gives [1, 2, 3] and a count of 0 gives an empty list; a null count
			// throws from surveyQuestionCount.
			for (int i = 0; i < surveyQuestionCount().intValue(); i++) {
				_displayOrders.addObject(new Integer(i + 1));
			}
		}
		return _displayOrders;
	}

	private SurveyQuestion _surveyQuestion = null;
	public SurveyQuestion surveyQuestion() {
		if(_surveyQuestion == null) {
			_surveyQuestion = (SurveyQuestion)valueForBinding(_SURVEY_QUESTION_KEY);
		}
		return _surveyQuestion;
	}

	private Number _surveyQuestionCount = null;
	public Number surveyQuestionCount() {
		if(_surveyQuestionCount == null) {
			_surveyQuestionCount = (Number)valueForBinding(_SURVEY_QUESTION_COUNT_KEY);
			if(_surveyQuestionCount == null) {
				throw new IllegalArgumentException("Binding for '" + _SURVEY_QUESTION_COUNT_KEY+ "' must not be null.");
			}
		}
		return _surveyQuestionCount;
	}

	private Number _surveyQuestionNumber = null;
	public Number surveyQuestionNumber() {
		if(_surveyQuestionNumber == null) {
			_surveyQuestionNumber = (Number)valueForBinding(_SURVEY_QUESTION_NUMBER_KEY);
			if(_surveyQuestionNumber == null) {
				throw new IllegalArgumentException("Binding for '" + _SURVEY_QUESTION_NUMBER_KEY+ "' must not be null.");
			}
		}
		return _surveyQuestionNumber;
	}

	public Boolean isNew() {
		// The cast result is null when the binding is unset.
		return (Boolean)valueForBinding(_IS_NEW_KEY);
	}
}
