package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestionResponse;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * SurveyAnswer class.
 */

public class SurveyAnswer extends ERXComponent
{
  // ************************************************************
  // ********************  CLASS VARIABLES  *********************
  // ************************************************************

  /** The Logger object for this class */
  protected static Logger _logger = LoggerUtils.getLogger(SurveyAnswer.class);

  // ************************************************************
  // ******************  INDIVIDUAL VARIABLES  ******************
  // ************************************************************

  public SurveyQuestionResponse aSurveyQuestionResponse;
  
  /**
   * Cached question options. The cache is reset after each takeValuesFromRequest.
   */
  private NSArray _answerOptionsArray;
  
  public Integer answerOptionsArrayIndex;

  public String anAnswerOptionString;

  /* -----  public bindings ------ */
  
  public Boolean viewOnly; //input
  public Boolean disabled;

  public boolean viewOnlyOrDisabled() {
    // A null viewOnly or disabled counts as false.
    boolean viewOnlyValue = (viewOnly == null) ? false : viewOnly.booleanValue();
    boolean disabledValue = (disabled == null) ? false : disabled.booleanValue();
    return viewOnlyValue || disabledValue;
  }

  
  // ************************************************************
  // ********************  CLASS VARIABLES  *********************
  // ************************************************************

  /* A name convention for our button elements, so that a group of
     individual items that need to work together (like radio buttons
     for an Answer Option choice) share one name, while separate
     instances don't share theirs.
  *   The button group name is generated once per instance, even
     if it is never rendered (e.g., view only mode).
  */
  private final String BUTTON_GROUP_NAME = "bgn";
  /**
   * The counter is static, so it is shared by every instance. No two instances get the same group
   * name. For example, the first name built is "bgn0" and the next is "bgn1".
   */
  private static int bgnUniquifier = 0; //The static to keep recreated SurveyComponents from opening
  //with two pages showing identical names

  // ************************************************************
  // **********************  CONSTRUCTOR  **********************
  // ************************************************************

  public SurveyAnswer(WOContext context) {
    super(context);
  }

  // ************************************************************
  // *****************  RESPONDER METHODS  **********************
  // ************************************************************


  public void takeValuesFromRequest(WORequest aRequest,WOContext aContext)
  {
    super.takeValuesFromRequest(aRequest,aContext);

    // The cache is dropped after the form values are taken, so the next access fetches the options
    // from the question again.
    _answerOptionsArray = null;

  }

  // ************************************************************
  // **************************  ACCESSORS  ********************
  // ************************************************************

  public NSArray answerOptionsArray() {
    // aSurveyQuestionResponse must already be set before the first call.
    if(_answerOptionsArray == null) {
      _answerOptionsArray = aSurveyQuestionResponse.surveyQuestion().answerOptionsArray();
    }
    return _answerOptionsArray;
  }

  
  /* -----  internal accessor variables ------ */
  private String _buttonGroupName = null;
  public String buttonGroupName() {
    if(_buttonGroupName == null) {
      // The number is taken from the counter only on the first call. After that, the same name is
      // returned for the life of the instance.
      _buttonGroupName = BUTTON_GROUP_NAME + bgnUniquifier++;
    }
    return _buttonGroupName;
  }

}
