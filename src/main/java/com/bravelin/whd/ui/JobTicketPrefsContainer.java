/*
 * Holds the shared state of the preferences pages as public fields: a message object tied to this
 * component, an editing context, the Preference being edited, and the selected tab by both index
 * and name.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

public class JobTicketPrefsContainer extends ERXComponent {

	public JobTicketPrefsContainer( WOContext context ) {
        super( context );
    }

    ////////////////////////////////////////////////////////////////////
    // Bindings
    ////////////////////////////////////////////////////////////////////
	public DialogMessage dialogMessageObject = new DialogMessage( this );
	public EOEditingContext ec;
	public Preference aPreference;
	public int selectedTabIndex;
	public String selectedTabName;

}
