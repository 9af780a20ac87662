/*
 * Edits the session's job ticket preferences. The constructor starts from the Preference held by
 * the session, and the page's form changes it in the editing context returned by ec(). saveChanges
 * checks that both status colors are set before it commits. After a successful commit the session
 * is given the same Preference again. Every outcome is reported through dialogMessageObject(), and
 * the action returns null so the current page is shown again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class JobTicketPrefs extends DetailComponent {

    ////////////////////////////////////////////////////////////////////
    // Logging
    ////////////////////////////////////////////////////////////////////
    protected static Logger _logger = LoggerUtils.getLogger( JobTicketPrefs.class );

    ////////////////////////////////////////////////////////////////////
    // Bindings
    ////////////////////////////////////////////////////////////////////
    public Preference aPreference;
    public PriorityType aPriorityType;
	public StatusType aStatusType;

    ////////////////////////////////////////////////////////////////////
    // Private support variables
    ////////////////////////////////////////////////////////////////////

	public boolean defaultAction;

    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////
	public JobTicketPrefs( WOContext aContext ) {
		super( aContext );
        // Edits apply to the session's own Preference object unless a parent later supplies
        // another one through setAPreference.
        aPreference = ( ( Session ) session() ).aPreference();
	}

    /**
     * With automatic syncing off, fields change only through the setters or by direct assignment,
     * never from bindings.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

	public void setAPreference( Preference aPreference ) {
		this.aPreference = aPreference;
	}

    public boolean defaultAction() {
        return defaultAction;
    }

    public void setDefaultAction( boolean defaultAction ) {
        this.defaultAction = defaultAction;
    }

    ////////////////////////////////////////////////////////////////////
    // Actions
    ////////////////////////////////////////////////////////////////////
    public WOComponent saveChanges() {

        // A missing red or yellow value stops the action with an error before anything is
        // committed.
        if ( aPreference.statusRed() == null || aPreference.statusYellow() == null ) {
            dialogMessageObject().displayErrorMessage( "Both Red and Yellow status color values must be set." );
            return null;
        }

        try {
            ec().saveChanges();
        } catch ( Exception anException ) {
            dialogMessageObject().displayErrorMessage( "Problem saving the prefs: " + anException);
            return null;
        }

        // Update session's Preference object
        ( ( Session ) session() ).setAPreference( aPreference );

		dialogMessageObject().displayInfoMessage( "Preferences were saved successfully." );

        return null;
    }
}
