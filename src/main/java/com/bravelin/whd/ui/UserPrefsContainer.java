/*
 * Holds page state for a user-preferences page: an editing context, the selected tab by name and
 * by index, a Preference, and a dialog message tied to this component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

public class UserPrefsContainer extends ERXComponent {

    public DialogMessage dialogMessageObject = new DialogMessage(this);

	public UserPrefsContainer(WOContext context) {
        super(context);
    }

	public EOEditingContext ec;
    public String selectedTabName;
    public int selectedTabIndex;
    public Preference aPreference;
}
