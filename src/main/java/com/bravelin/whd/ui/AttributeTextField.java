package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * <h4>Component for displaying an attribute's value when in edit mode.</h4>
 */

public class AttributeTextField extends ERXComponent {
    //~ Static/Instance variables ..............................................

    public boolean isNew, editMode, editableAttribute;
    /**
     * Public fields for the template to bind directly; this class defines no accessors or binding
     * handling.
     */
    public String attributeString;
    //~ Constructor ...........................................................
    
    public AttributeTextField(WOContext aContext) {
        super(aContext);
    }
}
