/*
 * Settings page that saves pending edits in the session's default editing context and confirms
 * through a dialog message passed in by binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Survey;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

public class SurveySettings  extends ERXComponent {
	
    public SurveySettings(WOContext context) {
        super(context);
    }

	
	/**
	 * With sync off, the dialog message is pulled on demand through valueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	//
	//	Editing Context (session default)
	//

	public EOEditingContext ec = session().defaultEditingContext();

	
	//
	//	Dialog Message Object (one-way, IN)
	//

	private final static String _DIALOG_MESSAGE_KEY = "dialogMessageObject";
	
	public DialogMessage dialogMessage() {
		return (DialogMessage)valueForBinding(_DIALOG_MESSAGE_KEY);
	}

	
	//
	//	Default Survey
	//

	public Survey aDefaultSurvey;
	

	//
	//	Save Changes
	//

	public WOComponent save() {
		// Commits every pending change in the session-wide context, and the confirmation shows
		// only if this does not throw.
		ec.saveChanges();
		dialogMessage().displayInfoMessage("Settings have been saved.");
		return null;
	}
	
}
