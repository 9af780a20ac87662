/*
 * Component holding one survey response in a public field, adding no behaviour beyond its
 * superclass.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyResponse;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class SurveyPopup extends ERXComponent {

    /**
     * Null until a caller assigns it, since the constructor never sets it.
     */
    public SurveyResponse surveyResponse;
    
    public SurveyPopup(WOContext context) {
        super(context);
    }
}
