/*
 * Radio-button variant of SurveyAnswer that adds only its constructor.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class SurveyAnswerRadioButton extends SurveyAnswer {

    public SurveyAnswerRadioButton(WOContext aContext) {
        super(aContext);
    }
}
