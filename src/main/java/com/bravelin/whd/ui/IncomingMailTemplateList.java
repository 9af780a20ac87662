package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

/**
 * Adds nothing of its own; all behaviour is inherited from OutgoingMailTemplateList.
 */
public class IncomingMailTemplateList extends OutgoingMailTemplateList {
    /**
     * Default constructor.
     * @param context The current context.
     */
    public IncomingMailTemplateList(WOContext context) { super(context); }
}
