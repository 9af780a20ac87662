/*
 * Text variant of SurveyAnswer that adds only its constructor.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class SurveyAnswerText extends SurveyAnswer {

    public SurveyAnswerText(WOContext aContext) {
        super(aContext);
    }

}
