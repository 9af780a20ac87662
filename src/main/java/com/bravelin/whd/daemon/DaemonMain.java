/*
 * Page component that reports whether the current help desk database descriptor has a valid
 * connection.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class DaemonMain extends ERXComponent {
    public String message = null;
    private boolean isValidConnection = false;
    public DaemonMain(WOContext context) {
        super(context);
    }
    
    public void awake() {
        // Rechecked on every awake, so the connection flag and the cleared message don't carry
        // over from an earlier request.
        isValidConnection = HelpDeskDatabaseConfigurationProvider.currentDescriptor().isValidDBConnection();
        message = null;
    }

    public boolean isValidConnection() {
        return isValidConnection;
    }
}
