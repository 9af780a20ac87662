/*
 * Base for plugin tabs whose selected object is a discovery connection. Saving runs the inherited
 * save, then checks the connection when no error is showing, shows either a success message or
 * returns to edit mode, and finally commits the editing context.
 */
package com.bravelin.whd.discovery.components;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.ui.PluginTabComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public abstract class DiscoveryTabComponent extends PluginTabComponent {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    //
    public DiscoveryTabComponent(WOContext context) {
        super(context);
    }
    
    public DiscoveryConnection discoveryConnection() {
        // The cast assumes the selected object is a DiscoveryConnection; any other type throws
        // ClassCastException.
        return (DiscoveryConnection)super.selectedObject();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Action Methods
    //
    public WOComponent saveAction() {
        WOComponent nextPage = super.saveAction();

        String newMessage = null;

        // Validation is skipped when the inherited save already showed an error.
        if (dialogMessageObject().isShowingErrorMessage() == false) {
			String failureMessage = discoveryConnection().validateConnectionAndReturnFailureMessage();

			if (!MDSUtils.isEmptyOrNullString(failureMessage)) {
				dialogMessageObject().displayErrorMessage(failureMessage);
			}
        }

        if (dialogMessageObject().isShowingErrorMessage() == false) { 
        	dialogMessageObject().displayInfoMessage("Settings were saved successfully."); 
        } else {
        	// Keeps the form editable so the user can correct the settings.
        	displayGroupItemHandler().setEditMode(Boolean.TRUE);
        }
        
        try {
        	// Runs after both branches above, so the commit is attempted even when validation
        	// reported a failure.
        	displayGroupItemHandler().ec().saveChanges();
        } catch (Exception e) {
        	dialogMessageObject().displayErrorMessage("Settings could not be saved: " + e.getMessage());
        	displayGroupItemHandler().setEditMode(Boolean.TRUE);
        }
        
        return nextPage;

    }
    
}
