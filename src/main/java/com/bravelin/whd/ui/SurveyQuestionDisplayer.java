/*
 * Renders a single survey question with the answer widget that matches its display style. Bindings
 * are read by hand on every appendToResponse. With a bound response, the question comes from that
 * response. In creator mode, a bound question is wrapped in a new response that is never inserted
 * into a context. Question numbers are 0-based in bindings and 1-based on screen. displayOrders
 * offers choices 1 to count for reordering, and the edit and delete actions are passed to the
 * parent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyQuestionResponse;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class SurveyQuestionDisplayer extends ERXComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestionDisplayer.class);
    
    public SurveyQuestion aSurveyQuestion;
    public SurveyQuestionResponse surveyQuestionResponse;
    public int surveyQuestionNumber;
    public int surveyQuestionCount;
    public boolean surveyCreatorMode;       // implies viewOnly == false
    public Boolean viewOnly;
    
    public Boolean disabled()
    {
        // A missing disabled binding counts as false.
        Boolean disabled = (Boolean)valueForBinding("disabled");
        if(disabled == null)
        {
            disabled =  new Boolean(false);
        }
        return disabled;
    }
    
    public SurveyQuestionDisplayer(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        
        Integer surveyQuestionNumberObj = (Integer)valueForBinding("surveyQuestionNumber");
        // The binding holds a 0-based index, so a bound 0 shows as question 1; a missing binding
        // also shows as 1.
        surveyQuestionNumber = (surveyQuestionNumberObj == null ? 1
                : (surveyQuestionNumberObj.intValue() + 1));
        
        Integer surveyQuestionCountInt = (Integer)valueForBinding("surveyQuestionCount");
        setSurveyQuestionCount((surveyQuestionCountInt == null)? 0: surveyQuestionCountInt.intValue());
        
        viewOnly = (Boolean)valueForBinding("viewOnly");
        // A true viewOnly forces surveyCreatorMode to false whatever its binding says, so
        // read-only display wins.
        if ( (viewOnly != null) && viewOnly.booleanValue() == true)
            surveyCreatorMode = false;
        else
        {
            Boolean surveyCreatorModeBool = (Boolean)valueForBinding("surveyCreatorMode");
            surveyCreatorMode = (surveyCreatorModeBool == null)? false : surveyCreatorModeBool.booleanValue();
        }
        
        surveyQuestionResponse = (SurveyQuestionResponse)valueForBinding("surveyQuestionResponse");
        if (surveyQuestionResponse != null)
        {
            aSurveyQuestion = surveyQuestionResponse.surveyQuestion();
        }
        else if (surveyCreatorMode)
        {
            aSurveyQuestion = (SurveyQuestion)valueForBinding("aSurveyQuestion");

            // This response only carries the question for display in creator mode and is not
            // inserted into any editing context here.
            surveyQuestionResponse = new SurveyQuestionResponse();
            surveyQuestionResponse.setSurveyQuestion(aSurveyQuestion);
        }
        else
        {
            if (surveyQuestionResponse != null)
                aSurveyQuestion = surveyQuestionResponse.surveyQuestion();
            else
                _logger.error("The binding for surveyQuestionResponse was not set.");
        }
        super.appendToResponse(aResponse, aContext);
    }

    public void setSurveyQuestionCount(int newCount)
    {
        // The cached choices are dropped only when the count really changes; for example, going
        // from 5 to 6 questions clears them, so the next call lists 1 to 6.
        if (surveyQuestionCount != newCount)
        {
            // reset displayOrders (force lazy rebuild from actual question count)
            // if the number of questions changes...
            _displayOrders = null;
            surveyQuestionCount = newCount;
        }
    }

    public void setSurveyQuestionNumber(int newNumber)
    {
        // Turns the 1-based choice back into an index, so picking 3 pushes 2 as
        // selectedQuestionNumber. It also pushes the question itself so the parent knows which one
        // moved.
        surveyQuestionNumber = newNumber - 1;
        setValueForBinding(new Integer(surveyQuestionNumber), "selectedQuestionNumber");
        setValueForBinding(aSurveyQuestion, "aSurveyQuestion");
    }

    private NSMutableArray _displayOrders;

    public NSMutableArray displayOrders()
    {
        if (_displayOrders == null)
        {
            _displayOrders = new NSMutableArray();
            // For a count of 3 this builds [1, 2, 3]; a count of 0 leaves the list empty.
            for (int i = 0; i < surveyQuestionCount; i++)
            {
                _displayOrders.addObject(new Integer(i+1));
            }
        }

        return _displayOrders;
    }

    public void editSurveyQuestion()
    {
        // Hands the action to the parent component under this action name, so the parent does the
        // editing.
        performParentAction("editSurveyQuestion");
    }


    public void deleteSurveyQuestion()
    {
        performParentAction("deleteSurveyQuestion");
    }


    public String answerTypeComponentName()
    {
        String answerTypeComponentName = null;
        // Maps each style to the name of the answer component to embed; any other style throws,
        // which stops the render.
        switch (aSurveyQuestion.displayStyle())
        {
            case TEXT:
                answerTypeComponentName = "SurveyAnswerText";
                break;
            case CHECKBOX:
                answerTypeComponentName = "SurveyAnswerCheckBox";
                break;
            case RADIO_BUTTON:
                answerTypeComponentName = "SurveyAnswerRadioButton";
                break;
            case POPUP:
                answerTypeComponentName = "SurveyAnswerPopup";
                break;
            default:
                throw new RuntimeException("Unsupported display style " + aSurveyQuestion.displayStyle() +
                                           " for survey question '" + aSurveyQuestion.question() + "'");
        }

        return answerTypeComponentName;
    }

 }
