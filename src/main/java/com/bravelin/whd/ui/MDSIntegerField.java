/*
 * Text field variant that reads and writes its "fieldValue" binding as a Number; a non-numeric
 * bound value fails the cast on read.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MDSIntegerField extends MDSTextField {

    public MDSIntegerField(WOContext context) {
        super(context);
    }

    public Object fieldValue() {
        return (Number)valueForBinding("fieldValue");
    }

    public void setFieldValue(Number value) {
        setValueForBinding(value, "fieldValue");
    }
	
}
