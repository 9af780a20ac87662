/*
 * Gives the JavaScript a form reference: a quoted form name from the "formName" binding, or the
 * bare index 0.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class UseDefaultButtonJavaScript extends ERXComponent {

    public UseDefaultButtonJavaScript(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public String formName() {
        String formName = stringValueForBinding("formName");
        // A binding of editForm yields "editForm" with the quotes, and a missing binding yields 0.
        if ( formName == null ) {
          formName = "0"; // default to the first form by index
        } else {
          formName = "\""+formName+"\""; // quote the name for JavaScript
        }
        return formName;
    }
}
