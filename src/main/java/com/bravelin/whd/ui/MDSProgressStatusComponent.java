package com.bravelin.whd.ui;

import com.bravelin.util.MDSProgressStatus;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * MDSProgressStatusComponent displays the progress given by its 'status'
 * binding.
 */
public class MDSProgressStatusComponent extends ERXComponent {
    
    /**
     * Standard constructor.
     * 
     * @param context
     */
    public MDSProgressStatusComponent(WOContext context) {
        super(context);
    }

    /**
     * We do our own updating of bindings after computing our contents.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * Decide if progress increment is indeterminate or definite value based on
     * value of 'stopCount' in passed 'status' binding. A missing status or a
     * 'stopCount' of zero is indeterminate.
     */
    public boolean isIndeterminate() {
        // The 'status' binding must hold an MDSProgressStatus or null, otherwise the cast fails. A
        // zero stopCount means there is no known end point to measure progress against.
        MDSProgressStatus status = (MDSProgressStatus) valueForBinding("status");
        return (status == null || status.stopCount == 0);
    }

}
