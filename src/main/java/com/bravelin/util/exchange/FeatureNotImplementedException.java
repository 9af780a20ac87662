/*
 * Signals that a requested operation is not available for Exchange servers. It extends the Commons
 * Lang not-implemented exception and supplies a fixed default message.
 */
package com.bravelin.util.exchange;

import org.apache.commons.lang.NotImplementedException;

public class FeatureNotImplementedException extends NotImplementedException {

    private static final long serialVersionUID = 3260242641518694619L;

    private static final String NOT_IMPLEMENTED_MSG = "This feature is not yet available for Exchange Servers.";

    public FeatureNotImplementedException() {
        this(NOT_IMPLEMENTED_MSG);
    }

    public FeatureNotImplementedException(String msg) {
        super(msg);
    }
}
