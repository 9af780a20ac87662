/*
 * Shows a square GIF icon button whose file name comes from the icon binding, with a _sel variant
 * when selected. The constants give the icon names and binding keys that callers can use.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class SquareIconButton extends WOComponent {
    
    public static final String ASSET       = "asset";
    public static final String CALENDAR    = "calendar";
    public static final String CLIENT      = "client";
    public static final String FAQ         = "faq";
    public static final String FILTER      = "filter";
    public static final String MESSAGE     = "message";
    public static final String NOTE        = "note";
    public static final String PDF         = "pdf";
    public static final String PRINT       = "print";
    public static final String SURVEY      = "survey";
    public static final String TICKET      = "ticket";
    public static final String TSV         = "tsv";
    public static final String PART        = "part";

    public static final String ICON_KEY     = "icon";
    public static final String SELECTED_KEY = "selected";
        
    /**
     * Public constructor
     * @param context the context
     */
    public SquareIconButton(WOContext context) {
        super(context);
    }

    public String imagePath() {
        String path = null;
        String icon = (String) valueForBinding(ICON_KEY);
        // With no icon binding the path is null. For icon "ticket" the path is
        // /helpdesk/buttons/square_icons/ticket.gif, or ticket_sel.gif when selected is
        // Boolean.TRUE.
        if (icon != null) {
            String selectedSuffix = "";
            if (selected() != null && !Boolean.FALSE.equals(selected())) {
                selectedSuffix = "_sel";
                path = "/helpdesk/buttons/square_icons/" + icon + selectedSuffix + ".gif";
            } else {
                path = "/helpdesk/buttons/square_icons/" + icon + ".gif";
            }
        }
        
        return path;
    }
    
    public Boolean selected() {
        return (Boolean) valueForBinding(SELECTED_KEY);
    }

    /**
     * Bindings are read through valueForBinding on each call rather than being copied into fields.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
