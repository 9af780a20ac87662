/*
 * Import page that, on its first render, creates a LocationImporter from the session's preference
 * and current tech and keeps it in a public field for the template.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.LocationImporter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class LocationImport extends DetailComponent {
    
    public LocationImport(WOContext context) {
        super(context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    { 
        // The null check keeps a single importer for the life of this component instance.
        if (helpDeskImporter == null) helpDeskImporter = new LocationImporter(((Session)session()).aPreference(),((Session)session()).currentTech());
        super.appendToResponse(aResponse, aContext);
    }
    
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public HelpDeskImporter helpDeskImporter=null; 
    
}
