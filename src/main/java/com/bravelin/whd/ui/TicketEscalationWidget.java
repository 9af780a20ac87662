/*
 * Draws a job ticket's escalation-level indicator, picking CSS classes, button images and labels
 * from a level number where 0 stands for an error state and 5 is the highest indicator.
 * levelMismatch is the central check: almost every display method consults it first and shows
 * "Level Error" or the level-0 styles when it is true. Escalation is not done here; escalateTicket
 * asks the parent to perform the action named by the escalateAction binding, while
 * fixTechGroupMismatch reapplies the ticket's own problem type.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class TicketEscalationWidget extends ERXComponent {
    protected static Logger _logger = LoggerUtils.getLogger(TicketEscalationWidget.class);
    
    /**
     * Level number used in class names and image paths when the level is missing or does not fit
     * the ticket's group.
     */
    private static final int GROUP_MISMATCH = 0;
    /**
     * Cap for the indicator: levels at or above it, and hidden levels, all share this style.
     */
    private static final int TOP_INDICATOR_LEVEL = 5;
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _ESCALATE_ACTION_KEY = "escalateAction";
    private static final String _FIX_MISMATCH_ACTION_KEY = "fixMismatchAction";
    
    public TicketEscalationWidget(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    /**
     * Read from the binding on first use and kept for the life of this instance; a null binding is
     * re-read on each call.
     */
    private String _escalateAction = null;
    public String escalateAction() {
        if(_escalateAction == null) {
            _escalateAction = (String)valueForBinding(_ESCALATE_ACTION_KEY);
        }
        return _escalateAction;
    }
    
    private String _fixMismatchAction = null;
    public String fixMismatchAction() {
        if(_fixMismatchAction == null) {
            _fixMismatchAction = (String)valueForBinding(_FIX_MISMATCH_ACTION_KEY);
        }
        return _fixMismatchAction;
    }    
    
    /**
     * Escalation is offered only when the ticket has a level and it is not the lead tech level.
     */
    public boolean escalationAvailable() {
        if (_aJobTicket().techGroupLevel() != null) {
            return ! _aJobTicket().techGroupLevel().isLeadTechLevel(); 
        } else {
            return false;
        }
    }
    
    public String esclationLevelIndicator() {
        if (_aJobTicket().techGroupLevel() != null) {
            if (levelMismatch())
                return "Level Error";
            else
                return _aJobTicket().techGroupLevel().levelName();
        } else {
            return "Level Error";
        }
    }
    
    public String esclationLevelIndicatorList() {
        if (_aJobTicket().techGroupLevel() != null) {
            if (levelMismatch())
                return "Level Error";
            else
                return _aJobTicket().techGroupLevel().shortLevelName();            
        } else {
            return "Level Error";
        }
    }    

    /**
     * Hidden levels show their name because their number is not meaningful to display; visible
     * levels show the number, e.g. "3".
     */
    public String levelOnly() {
        if (_aJobTicket().techGroupLevel() != null) {
            if (levelMismatch())
                return "Level Error";
            else if(_aJobTicket().techGroupLevel().isHidden())
                return _aJobTicket().techGroupLevel().levelName();
            else
                return _aJobTicket().techGroupLevel().level().toString();
        } else {
            return "Level Error";
        }        
    }
    
    /**
     * Example: a consistent level 3 gives "escalation_3_left", while a mismatch gives
     * "escalation_0_left".
     */
    public String widgetLeftClass() {
        if (!levelMismatch()) {
            return "escalation_" + level() + "_left";
        } else {
            return "escalation_" + GROUP_MISMATCH + "_left";
        }
    }
    
    public String widgetMiddleClass() {
        if (!levelMismatch()) {
            return "escalation_" + level() + "_middle";
        } else {
            return "escalation_" + GROUP_MISMATCH + "_middle";
        }
    }    
    
    /**
     * A mismatch swaps the enabled button image for a plain right edge, so no escalate arrow is
     * drawn.
     */
    public String escalationButtonPath() {
        if (!levelMismatch()) {
            return "/helpdesk/escalation_widget/" + level() + "/right_enabled.gif";
        } else {
            return "/helpdesk/escalation_widget/" + GROUP_MISMATCH + "/right_edge.gif";
        }
    }
    
    public String widgetRightClass() {
        if (!levelMismatch()) {
            return "escalation_" + level() + "_right";
        } else {
            return "escalation_" + GROUP_MISMATCH + "_right";
        }
    }     

    /**
     * True also when the ticket has no level but its group has visible levels, so the widget still
     * appears to show the error.
     */
    public boolean hasGroupLevel() {
        return  (_aJobTicket().techGroupLevel() != null || levelMismatch());
    }
    
    public WOComponent escalateTicket() {
        performParentAction(escalateAction());
        return null;
    }
    
    /**
     * Returns null so the page redraws with the ticket's updated group and level.
     */
    public WOComponent fixTechGroupMismatch() {        
        // Setting the current problem type again lets the ticket re-apply it
        _aJobTicket().setProblemtype(_aJobTicket().problemtype());
        
        return null;
        
    }
    
    private JobTicket _aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }
    
    /**
     * With a level set, the result is true when the level has no group or belongs to a different
     * group than the ticket, and false otherwise; with no level, it is true only when the ticket's
     * group offers visible levels, e.g. a ticket in a group with two visible levels but no level
     * assigned counts as a mismatch.
     */
    public boolean levelMismatch() {
        if (_aJobTicket().techGroupLevel() != null) {
            if (_aJobTicket().techGroupLevel().techGroup() != null
                    && _aJobTicket().techGroupLevel().techGroup().equals(_aJobTicket().techGroup())) {
                if (_aJobTicket().techGroup() == null && _aJobTicket().techGroupLevel() != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            if (_aJobTicket().techGroup() != null && _aJobTicket().techGroup().visibleSortedTechGroupLevels().count() != 0) {
                return true;
            } else {
                return false;
            }
        }
    }    
    
    /**
     * Maps the ticket to an indicator number: missing or mismatched level gives 0, a hidden level
     * gives 5, and any level is capped at 5, so level 7 gives 5 and level 2 gives 2.
     */
    protected int level() {

        if (_aJobTicket().techGroupLevel() != null) {
            if (levelMismatch()) {
                return GROUP_MISMATCH;
            } else if (_aJobTicket().techGroupLevel().isHidden()) {
                return TOP_INDICATOR_LEVEL;
            } else if (_aJobTicket().techGroupLevel().level().intValue() >= TOP_INDICATOR_LEVEL) {
                return TOP_INDICATOR_LEVEL;
            } else {
                return _aJobTicket().techGroupLevel().level().intValue();
            }
        } else {
            return GROUP_MISMATCH;
        }
    }
}
