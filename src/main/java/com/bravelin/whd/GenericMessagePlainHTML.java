package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

/**
 * Currently adds no extensions, but identical to GenericMessage aside from resource resolution.
 */
@SuppressWarnings("serial")
public class GenericMessagePlainHTML extends GenericMessage {
    /**
     * Only forwards to GenericMessage.
     */
    public GenericMessagePlainHTML(WOContext aContext) {
        super(aContext);
    }
}
