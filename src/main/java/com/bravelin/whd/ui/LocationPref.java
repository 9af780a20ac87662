/*
 * Saves or discards edits pending in the session's default editing context, reporting through the
 * object passed in the dialogMessageObject binding. In a demo that is not a live demo, the changes
 * are reverted with an error built from the translated lbl.locationOptions label. Otherwise they
 * are saved and a success message is shown.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

public class LocationPref extends ERXComponent {

    public LocationPref(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }


    public EOEditingContext ec() {
        return session().defaultEditingContext();
    }

    public Preference aPreference() {
        return ((HelpdeskSession)session()).aPreference();
    }
    
    public DialogMessage dialogMessageObject() {
        return (DialogMessage)valueForBinding("dialogMessageObject");
    }
    
    public WOComponent saveChanges() {
        if (AppProperties.isDemo() && !AppProperties.isLiveDemo()) {
            dialogMessageObject().displayErrorMessage( ((HelpdeskSession)session()).translationDict().objectForKey("lbl.locationOptions") + " cannot be changed for the demo." );
            ec().revert();
        }
        else {
            ec().saveChanges();
            dialogMessageObject().displayInfoMessage("Preferences were saved successfully.");
        }
        return null;
    }
}
