/*
 * Tab panel for the menu bar that adds one icon per tab, an unread-messages badge and ticket lock
 * release on switching. Icons come from the icons binding, parsed once and matched to tabs by
 * position, so the binding must list them in tab order. Before handing the switch to MDSTabPanel,
 * it clears the session's account-view flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;

public class MenubarButtonPanel extends MDSTabPanel
{

    private NSArray _icons;

    public MenubarButtonPanel(WOContext context)
    {
        super(context);
    }

    private Number badgeIndex() {
    	return (Number)valueForBinding("badgeIndex");
    }
    
    public boolean showBadge() {
    	// The badge shows only on the tab whose position equals the badgeIndex binding, and only
    	// while the current tech has unread messages.
    	return (currentTabIndex() == badgeIndex().intValue() && ((Session)session()).currentTech().hasUnreadMessages());
    }
    
    public NSArray icons() {
        if (_icons == null) {
            Object iconsBinding = valueForBinding("icons");
            // A missing binding gives an empty list, a semicolon string such as a.gif;b.gif is
            // split into an array, and any other type raises a RuntimeException; the result is
            // cached in _icons.
            if (iconsBinding == null) {
                _icons = NSArray.EmptyArray;
            } else {
                if (iconsBinding instanceof String) {
                    iconsBinding =
                        MDSUtils.parseValuesFromSemicolonDelimitedString((String)iconsBinding, false);
                }
                if (!(iconsBinding instanceof NSArray)) {
                    throw new RuntimeException("'icons' binding must be " +
                                               "semicolon-delimited String " +
                                               "or NSArray");
                }
                _icons = (NSArray) iconsBinding;
            }
        }
        return _icons;
    }

    public String currentTabIcon() {
        return (String) icons().objectAtIndex(currentTabIndex());
    }

    public int currentTabIndex() {
        // Position of currentTab within tabs(), or -1 when it is not found there.
        return tabs().indexOf(currentTab);
    }

    public WOComponent switchAction() {
        Number selectedTabIndex = selectedTabIndex();
        int currentTabIndex = currentTabIndex();
        
        // When the selected tab index is 1 and the current tab is not at position 0, the session's
        // lock on its current ticket is released and the current ticket is cleared; a failure is
        // logged and the switch still goes ahead.
        if (new Integer(1).equals(selectedTabIndex) && currentTabIndex != 0) {
            JobTicket currentTicket = ((Session)session()).currentTicket();
            if (currentTicket != null) {
                try {
                    Session session = (Session)session();
                    EOObjectStoreCoordinator sessionRootOSC =
                        (EOObjectStoreCoordinator)session.defaultEditingContext().rootObjectStore();
                    TicketLockManager.removeTicketLockForSession(sessionRootOSC,
                                                                 session.activeSessionRecord(),
                                                                 currentTicket);
                    session.setCurrentTicket(null);
                } catch (Throwable t) {
                    _logger.error("Unable to remove ticket locks for session",
                                  t);
                }
            }
        }
        
        ((Session)session()).isMyAccountSelected = false;
        return super.switchAction();
    }

}
