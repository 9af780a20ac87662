/*
 * Renders one submenu tab by picking CSS class strings for its left edge, middle and right edge
 * from Boolean bindings the parent passes in, and hands clicks to an action the parent names. Each
 * css method checks the selected state first, then first or last position, then the neighbour
 * flags, so position wins over neighbour state. Bindings are read again on every call and are not
 * kept in fields.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * Functional menu item used elsewhere in the application.
 */
public class SubMenuButton extends ERXComponent {

    /**
     * Each value pairs the base submenuTab class with one modifier; Down names are used for the
     * selected tab and Up names for the others.
     */
    private static final String _firstTabLeftDown = "submenuTab firstTabLeftDown";
    private static final String _tabLeftDown = "submenuTab tabLeftDown";
    private static final String _firstTabLeftUp = "submenuTab firstTabLeftUp";
    private static final String _tabLeftUp = "submenuTab tabLeftUp";
    private static final String _lastTabRightDown = "submenuTab lastTabRightDown";
    private static final String _tabRightDown = "submenuTab tabRightDown";
    private static final String _tabRightUp = "submenuTab tabRightUp";
    private static final String _lastTabRightUp = "submenuTab lastTabRightUp";
    private static final String _tabMiddleDown = "submenuTab tabMiddleDown";
    private static final String _tabMiddleUp = "submenuTab tabMiddleUp";
    private static final String _tabLeftUpActivePrevious = "submenuTab tabLeftUpActivePrevious";
    private static final String _tabRightUpActiveNext = "submenuTab tabRightUpActiveNext";
    private static final String _tabRightUpAfterSelected = "submenuTab tabRightUpAfterSelected";

    public SubMenuButton(WOContext aContext) {
        super(aContext);
    }

    /**
     * Each flag accessor requires its binding to resolve to a Boolean for the cast and unboxing to
     * succeed.
     */
    public boolean selected() {
        return ((Boolean)valueForBinding("selected")).booleanValue();
    }

    public boolean isFirstTab() {
        return ((Boolean)valueForBinding("isFirstTab")).booleanValue();
    }

    public boolean isLastTab() {
        return ((Boolean)valueForBinding("isLastTab")).booleanValue();
    }

    public boolean previousTabActive() {
        return ((Boolean)valueForBinding("previousTabActive")).booleanValue();
    }

    public boolean nextTabActive() {
        return ((Boolean)valueForBinding("nextTabActive")).booleanValue();
    }

    public boolean isAfterSelectedTab() {
        return ((Boolean)valueForBinding("isAfterSelectedTab")).booleanValue();
    }
    
    /**
     * Returning false turns off automatic pushing and pulling of bindings, which is why every
     * accessor calls valueForBinding itself.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * For example, an unselected tab that is not first, with previousTabActive true, gets
     * tabLeftUpActivePrevious; isAfterSelectedTab leads to the same class.
     */
    public String cssLeftEdge() {    
        if (selected()) {
            if (isFirstTab()) {
                return _firstTabLeftDown;
            } else {
                return _tabLeftDown;
            }
        } else {
            if (isFirstTab()) {
                return _firstTabLeftUp;
            } else if (previousTabActive() || isAfterSelectedTab()) {
                return _tabLeftUpActivePrevious;
            } else {
                return _tabLeftUp;
            }
        }
    }
    
    /**
     * Unlike the left edge, nextTabActive is checked before isAfterSelectedTab, so a tab with both
     * flags set gets tabRightUpActiveNext.
     */
    public String cssRightEdge() {    
        if (selected()) {
            if (isLastTab()) {
                return _lastTabRightDown;
            } else {
                return _tabRightDown;
            }
        } else {
            if (isLastTab()) {
                return _lastTabRightUp;
            } else if (nextTabActive()) {
                return _tabRightUpActiveNext;
            } else if (isAfterSelectedTab()) {
                return _tabRightUpAfterSelected;
            } else {
                return _tabRightUp;
            }
        }
    }
    
    public String cssMiddle() {    
        if (selected()) {
            return _tabMiddleDown;
        } else {
            return _tabMiddleUp;
        }
    }
    
    public String parentAction() {
        return (String)valueForBinding("parentAction");
    }
    
    /**
     * Runs the parent component's action whose name comes from the parentAction binding.
     */
    public WOActionResults tabAction() {
        return performParentAction(parentAction());
    }
}
