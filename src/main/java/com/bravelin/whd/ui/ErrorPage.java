/*
 * Holds the text and display flags for an error page, with defaults set in the constructor, and
 * picks the next page by what the session holds when the user continues.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ErrorPage extends ERXComponent{
    public String errorMessage;
    public String failureToSendMessage;
    public String stackTrace;
    public boolean showStackTrace;
    public String headingMessage;
    public boolean showBugReportStatus;
    public boolean showContinueButton;
    public String heading;
    public boolean escapeErrorMessageHTML;

    public ErrorPage(WOContext context) {
        super(context);
        showStackTrace = false;
        headingMessage = "We're sorry, an unexpected error occurred: ";
        showBugReportStatus = true;
        showContinueButton = true;
        heading = "Error";
        escapeErrorMessageHTML = true;
    }

    public WOComponent continueAction() {
        // A non-null "currentTech" is checked first, so a session holding both keys goes to
        // Menubar with tab index 1, not ClientTools.
        if (session().valueForKey("currentTech") != null) {
            Menubar adminPage = (Menubar)pageWithName("Menubar");
            adminPage.selectedTabIndex = 1;
            return (WOComponent)adminPage;
        }
        if (session().valueForKey("currentUser") != null) {
            WOComponent clientTools = pageWithName("ClientTools");
            return clientTools;
        }
        // Reached only when neither session key holds a value.
        return pageWithName("Main");
    }
}
