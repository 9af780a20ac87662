/*
 * Renders one checkbox per answer option of a multiple-choice survey question. A box is checked
 * when the response's list of checked option indexes contains the current answerOptionsArrayIndex.
 * Toggling it adds that index to the response or removes it. The list of checked indexes is cached
 * and dropped before each render.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

/**
 * SurveyAnswerCheckBox class.
 */

public class SurveyAnswerCheckBox extends SurveyAnswer
{
  // ************************************************************
  // ******************  INDIVIDUAL VARIABLES  ******************
  // ************************************************************

  private NSArray _individualCheckBoxResponses;

  // ************************************************************
  // **********************  CONSTRUCTOR  **********************
  // ************************************************************

  public SurveyAnswerCheckBox(WOContext context) {
    super(context);
  }

  // ************************************************************
  // *****************  RESPONDER METHODS  **********************
  // ************************************************************

  public void appendToResponse(WOResponse aResponse,WOContext aContext)
  {
    // Dropping the cache before rendering makes the page show the indexes added or removed by
    // setChecked during the request just handled.
    _individualCheckBoxResponses = null;
    super.appendToResponse(aResponse, aContext);
  }
  
  public void takeValuesFromRequest(WORequest aRequest,WOContext aContext)
  {
    super.takeValuesFromRequest(aRequest,aContext);
  }

  // ************************************************************
  // **************************  ACCESSORS  ********************
  // ************************************************************

  public NSArray individualCheckBoxResponses() {
    if(_individualCheckBoxResponses == null) {
      _individualCheckBoxResponses = aSurveyQuestionResponse.individualCheckBoxResponses();
    }
    return _individualCheckBoxResponses;
  }

  /* -----  outputs ------ */

  public boolean checked() {
    // containsObject compares by value, so for example a stored Integer 2 matches
    // answerOptionsArrayIndex 2 and that box renders checked.
    return individualCheckBoxResponses().containsObject(answerOptionsArrayIndex);
  }
  
  public void setChecked(boolean checked) {
    _logger.debug("Setting checked to " + checked);
    // The submitted state decides: a checked box records the current option's index on the
    // response, and an unchecked one removes it.
    if(checked) {
      aSurveyQuestionResponse.addToCheckBoxResponses(answerOptionsArrayIndex);
    } else {
      aSurveyQuestionResponse.removeFromCheckBoxResponses(answerOptionsArrayIndex);
    }
  }

}
