/*
 * Renders a radio button component that counts as selected when its "value" binding equals its
 * "selection" binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MDSRadioButton extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSRadioButton.class);

    public MDSRadioButton(WOContext context) { super(context); }
    
    /**
     * False keeps bindings out of instance variables, so isSelected reads them directly on each
     * call.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
      super.appendToResponse(aResponse, aContext);
    }

    public boolean isSelected() {
      Object val = valueForBinding("value");
      Object sel = valueForBinding("selection");
      // A null value is never selected, even when selection is also null; value "a" with selection
      // "a" gives true.
      return val != null && val.equals(sel);
    }
}
