/*
 * Reuses InlineCustomFieldsEditor unchanged, only passing the component context to its
 * constructor.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MobileInlineCustomFields extends InlineCustomFieldsEditor {

    public MobileInlineCustomFields(WOContext context) {
        super(context);
    }
}
