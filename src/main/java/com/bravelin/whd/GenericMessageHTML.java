package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

// This class currently adds no extension, but we need to define a subclass
// in order to use a second, independent set of templatefiles.

/**
 * Currently adds no extensions, but identical to GenericMessage aside from resource resolution.
 */
@SuppressWarnings("serial")
public class GenericMessageHTML extends GenericMessage {
    /**
     * Only forwards; any difference from GenericMessage comes from the class itself.
     */
    public GenericMessageHTML(WOContext aContext) {
        super(aContext);
    }
}
