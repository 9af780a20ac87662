/*
 * Scale variant of SurveyAnswer; it adds nothing beyond the constructor.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class SurveyAnswerScale extends SurveyAnswer {

    public SurveyAnswerScale(WOContext aContext) {
        super(aContext);
    }

}
