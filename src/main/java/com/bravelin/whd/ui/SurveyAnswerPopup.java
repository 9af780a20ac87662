/*
 * Renders a survey question as a popup list. Each entry's value is an Integer index into the
 * question's answer option strings, and its label is the string at that index. The list of index
 * values is built once and dropped before each request is handled. The response's selection is
 * read as one of those Integer indexes.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * SurveyAnswerPopup class.
 */

public class SurveyAnswerPopup extends SurveyAnswer
{
  // ************************************************************
  // ******************  INDIVIDUAL VARIABLES  ******************
  // ************************************************************

  private NSMutableArray _answerOptionsValues;

  /**
   * The option value currently being rendered, one of the indexes from answerOptionsValues.
   */
  public Integer anAnswerOptionValue;

  // ************************************************************
  // **********************  CONSTRUCTOR  **********************
  // ************************************************************

  public SurveyAnswerPopup(WOContext context) {
    super(context);
  }

  // ************************************************************
  // *****************  RESPONDER METHODS  **********************
  // ************************************************************

  public void takeValuesFromRequest(WORequest aRequest,WOContext aContext)
  {
    // The list is cleared here, and the parent clears its cached options, so both are rebuilt from
    // the question after a request.
    _answerOptionsValues = null;
    super.takeValuesFromRequest(aRequest,aContext);
  }

  // ************************************************************
  // **************************  ACCESSORS  ********************
  // ************************************************************

  public NSMutableArray answerOptionsValues() {
    // Builds the indexes 0 to count minus 1: three answer options give [0, 1, 2]. Null options
    // give an empty list.
    if(_answerOptionsValues == null) {
      _answerOptionsValues = new NSMutableArray();
      NSArray answerOptionsArray = answerOptionsArray();
      if(answerOptionsArray != null) {
        for(int i=0;i<answerOptionsArray.count();i++) {
          _answerOptionsValues.addObject(new Integer(i));
        }
      }
    }
    return _answerOptionsValues;
  }
  
  public String answerOptionStringForValue(Integer value) {
    String answerOptionString = "";
    try {
      // The Integer is unboxed for the lookup, so a null value or an index out of range throws,
      // and that is caught below.
      answerOptionString = (String)answerOptionsArray().objectAtIndex(value);
    }
    catch(Exception e) {
      // On any failure the label falls back to the empty string set above, so rendering goes on.
      _logger.warn("Unable to get string representation of answer option for index " + value + " due to the following error: " + e);
    }
    return answerOptionString;
  }
  
  public String answerOptionStringForOptionValue() {
    return answerOptionStringForValue(anAnswerOptionValue);
  }
  
  public String answerOptionStringForSelectedValue() {
    // The selection is treated as an Integer index. When nothing is selected it is null and the
    // label comes out empty.
    return answerOptionStringForValue((Integer)aSurveyQuestionResponse.selection());
  }

}
