/*
 * Web component that reads its bindings on request instead of syncing them, and returns a fallback
 * string for empty values.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class DateTimeListDisplay extends ERXComponent {

    public DateTimeListDisplay(WOContext aContext) {
        super(aContext);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public String valueWhenEmpty() {
        String value = (String) valueForBinding("valueWhenEmpty");
        // A missing valueWhenEmpty binding yields an empty string, so callers never receive null.
        if (value == null) {
            value = "";
        }
        return value;
    }
}
