/*
 * Shows the same escalation indicator in list rows: all level and mismatch logic is inherited, and
 * only the three CSS class names change to their "_list" variants, with the error state written as
 * level 0 to match the parent's GROUP_MISMATCH value.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class TicketEscalationWidgetList extends TicketEscalationWidget {
    protected static Logger _logger = LoggerUtils.getLogger(TicketEscalationWidgetList.class);

    public TicketEscalationWidgetList(WOContext context) {
        super(context);
    }
    
    /**
     * Example: level 4 gives "escalation_4_left_list"; the button image path is inherited
     * unchanged.
     */
    public String widgetLeftClass() {
        if (!levelMismatch()) {
            return "escalation_" + level() + "_left_list";
        } else {
            return "escalation_0_left_list";
        }
    }
    
    public String widgetMiddleClass() {
        if (!levelMismatch()) {
            return "escalation_" + level() + "_middle_list";
        } else {
            return "escalation_0_middle_list";
        }
    }
    
    public String widgetRightClass() {
        if (!levelMismatch()) {
            return "escalation_" + level() + "_right_list";
        } else {
            return "escalation_0_right_list";
        }
    }    

}
