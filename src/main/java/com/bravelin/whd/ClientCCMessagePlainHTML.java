package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

/**
 * Same CC content and edit rules as its parent; it differs only in forcing plain HTML rendering.
 */
public class ClientCCMessagePlainHTML extends ClientCCMessageHTML {

    public ClientCCMessagePlainHTML(WOContext context) 
    {
        super(context);
    }

    /**
     * Override method to ensure the ClientCCMessage is rendered using plain HTML.
     */
    protected boolean usePlainHtml() 
    {
        return true;
    }
}
