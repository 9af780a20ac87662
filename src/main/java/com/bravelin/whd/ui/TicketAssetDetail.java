/*
 * Wraps content that shows one asset bound as "aAsset". It records the element ID during
 * appendToResponse and turns it into a unique div id for the help link. All values are read
 * straight from bindings because automatic synchronization is off.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class TicketAssetDetail extends MDSContentWrappingComponent
{
    //===========================================================================
    //  Class Constants
    //===========================================================================
    protected static Logger _logger = LoggerUtils.getLogger(TicketAssetDetail.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    //===========================================================================
    //  Instance Variables
    //===========================================================================
    private String _eltId;

    //===========================================================================
    //  Class Keys/Constants
    //===========================================================================
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _ASSET_KEY = "aAsset";

    //===========================================================================
    //  Initialization
    //===========================================================================
    public TicketAssetDetail(WOContext context) { super(context); }

    // Bindings are read explicitly through valueForBinding
    public boolean synchronizesVariablesWithBindings()              { return false; }

    //===========================================================================
    //  Overrides
    //===========================================================================
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // The element ID must be captured here, because divId reads _eltId and would fail if it
        // were called before this method had run.
        _eltId = context().elementID();
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Delegates directly to the superclass and adds no processing of its own.
        super.takeValuesFromRequest(aRequest, aContext);
    }

    //===========================================================================
    //  Accessors
    //===========================================================================
    public String divId()
    {
        // Dots become underscores so the id is valid in HTML and script, for example element
        // "0.3.1" gives "MDSDivHelpLink0_3_1".
        return "MDSDivHelpLink"+_eltId.replace('.', '_');
    }

    //===========================================================================
    //  Accessors
    //===========================================================================
    public Asset aAsset()                               
    { 
        // Reads the binding on every call, so the asset is never cached in this component.
        return (Asset)valueForBinding(_ASSET_KEY);  
    }
}
