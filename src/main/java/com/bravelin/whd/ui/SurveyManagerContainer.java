/*
 * Holds the state a page shares with its survey child components: message text and type, button
 * and message flags, tab selection and visibility, and its own alert dialog.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class SurveyManagerContainer extends ERXComponent
{
    public String message, selectedTabName;
    public boolean showButton, showMessage, hideTabs;
    public int messageType, selectedTabIndex;

    //
    // Alert Dialogs
    //

    public DialogMessage dialogMessage = new DialogMessage(this);

    public SurveyManagerContainer(WOContext context) {super(context);}




} // end class SurveyManagerContainer
