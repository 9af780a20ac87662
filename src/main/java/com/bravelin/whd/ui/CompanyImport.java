package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.CompanyImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * Import panel for companies.
 */
public class CompanyImport extends DetailComponent 
{
    /**
     * Public variable to hold importer instance.
     */
    public HelpDeskImporter helpDeskImporter = null;
    
    /**
     * Default constructor.
     * 
     * @param context Context this component operates within.
     */
    public CompanyImport(WOContext context)
    { super(context); }
    
    /*===========================================================
    |  WOComponent (override) / Overriding objects lifecycle methods 
    \===========================================================*/
    
    /**
     * {@inheritDoc}
     * <p>
     * This method is overridden to create a <code>CompanyImporter</code> for the session's
     * preference and current tech as the <code>helpDeskImporter</code> if it's currently null.
     * 
     * @see er.extensions.components.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext)
    {
        if (helpDeskImporter == null) {
            // Created on first render and then kept, so the importer's state lasts across requests
            // for this component instance.
            helpDeskImporter = new CompanyImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());    
        }
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * Indicates whether this component synchronizes its variables with the bindings declared in it's parent.
     * 
     * @return False. We do not want to sync variables with bindings.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        // Bindings move only through explicit calls, never automatically.
        return false;
    }
}
