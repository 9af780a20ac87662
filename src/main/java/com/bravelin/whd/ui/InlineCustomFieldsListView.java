/*
 * Lists custom fields inline in table cells. On top of its parent class, it supplies a cell CSS
 * class taken from the tdClass binding and a row span that depends on the entity behind the custom
 * field handler. The CSS class is cached for one render and cleared in appendToResponse.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class InlineCustomFieldsListView extends AbstractCustomFieldListComponent {
    protected static Logger _logger = LoggerUtils.getLogger( InlineCustomFieldsListView.class );
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;


    protected String[] recognizedTypes() {
        return new String[] { null };
    }


    /** Constructor */
    public InlineCustomFieldsListView( WOContext context ) {
        super( context );
    }

    
    /* (non-javadoc)
     * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Resetting the cached class before each render lets a changed tdClass binding take
    	// effect.
    	_tdClass = null;

        super.appendToResponse(aResponse, aContext);    	
    }
    
    /* (non-Javadoc)
     * @see com.brimemex.appserver.WOComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	super.takeValuesFromRequest(aRequest, aContext);
    }
    
    
    
   
    /*-------------------
     * CSS class
     *-------------------*/
    
    private static final String _TD_CLASS_KEY = "tdClass";
    /* Allows the user to define their own class for the <td> tag strings */
    public String tdClass() {
        if (_tdClass == null) {
            _tdClass = (String) valueForBinding(_TD_CLASS_KEY);
            // Falls back to leftAlign when the binding is absent or evaluates to null.
            if (_tdClass == null) {
                _tdClass = "leftAlign";
            }    
        }
        return _tdClass;
    }
    private String _tdClass;
    
    public String otherTagString() {
        // With the default class this yields class="leftAlign".
        return "class=\"" + tdClass() + "\"";
    }

    
    public String rowspan() {
        String span = "1";
        // Cells span three rows only for a JobTicket entity whose isUpdated is true. Any other
        // entity, or a ticket that is not updated, spans one row.
        if ( (customFieldHandler().entity() instanceof JobTicket) && ((JobTicket)customFieldHandler().entity()).isUpdated() ) {
            span = "3";
        } 
        return span;
    }
    
}
