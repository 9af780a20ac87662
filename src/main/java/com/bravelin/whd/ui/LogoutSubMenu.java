/*
 * Menu component whose action opens the logout page, handing it the session's preference, and
 * whose label shows the current tech, e.g. "Logout (" + initial-and-last-name + ")".
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class LogoutSubMenu extends ERXComponent {

    public LogoutSubMenu(WOContext context) {
        super(context);
    }
    public WOComponent logout() {
        LogoutPage nextPage = (LogoutPage) pageWithName("LogoutPage");
        nextPage.preference = ((Session)session()).aPreference();
        return nextPage;
    }
    
    public String logoutText() {
        return "Logout (" + ((Session)session()).currentTech().firstInitialAndLastName() + ")";
    }
}
