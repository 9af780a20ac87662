/*
 * Renders a tech group level badge. The level number and group name are read from the component's
 * bindings each time they are asked for. Each class accessor turns the level into a CSS class
 * name, and every level of 5 or more shares the level-5 style.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class GroupLevelIndicator extends ERXComponent {
	
	/** static logger reference */
	protected static Logger _logger = LoggerUtils.getLogger(GroupLevelIndicator.class);
	
	private static final String _LEVEL_NUMBER   = "levelNumber";
	private static final String _GROUP_NAME	 = "groupName";

    public GroupLevelIndicator(WOContext context) {
        super(context);
    }

	/**
	 * Returning false turns off automatic pushing and pulling of bindings, so groupLevel and
	 * groupName fetch their values with valueForBinding on every call.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	public Number groupLevel() {
		return (Number) this.valueForBinding(_LEVEL_NUMBER);
	}
	public String groupName() {
		return (String) this.valueForBinding(_GROUP_NAME);
	}
	
	public String cssClass() {
		// Levels of 5 or more collapse to the level-5 class. For example, 7 gives group_level_5
		// and 3 gives group_level_3, with the suffix taken from the Number's string form.
		if (groupLevel().intValue() >= 5) {
			return "group_level_5";
		} else {
			return "group_level_" + this.groupLevel();
		}
	}
	public String widgetLeftClass() {
		// Uses the same cap at 5 as cssClass. The left, middle and right widget classes differ
		// only in their suffix, so level 2 yields escalation_2_left_list.
		if (groupLevel().intValue() >= 5) {
			return "escalation_5_left_list";
		} else {
			return "escalation_" + this.groupLevel() + "_left_list";
		}
	}
	public String widgetMiddleClass() {
		if (groupLevel().intValue() >= 5) {
			return "escalation_5_middle_list";
		} else {
			return "escalation_" + this.groupLevel() + "_middle_list";
		}
	}
	public String widgetRightClass() {
		if (groupLevel().intValue() >= 5) {
			return "escalation_5_right_list";
		} else {
			return "escalation_" + this.groupLevel() + "_right_list";
		}
	}

}
