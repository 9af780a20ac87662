package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;

/**
 * Panel that wraps its content and asks the user for confirmation through a
 * JavaScript confirm dialog.
 */

public class MDSModalConfirmPanel extends MDSContentWrappingComponent
{

    /**
     * Constructor for MDSModalConfirmPanel component.
     * 
     * @param context
     *            Current context
     */
    public MDSModalConfirmPanel(WOContext context)
    {
        super(context);
    }

    /**
     * synchronizesVariablesWithBindings
     * 
     * @return false whether or not this component synchronizes values to its
     *         parent component
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    // Modal implementation helper methods
    public String confirmJSMessage()
    {
        String theMessage = (String) valueForBinding("confirmMessage");
        // Only the bound message is escaped, so quotes in it cannot end the single-quoted
        // JavaScript string; the fixed default needs no escaping.
        if (theMessage == null)
            theMessage = "Are you sure you want to do this?";
        else
            theMessage = MDSUtils.escapeJavaScriptText(theMessage);

        // The handler returns the dialog's result, so choosing Cancel returns false and stops the
        // element's default action.
        return "return confirm('" + theMessage + "')";
    }
}
