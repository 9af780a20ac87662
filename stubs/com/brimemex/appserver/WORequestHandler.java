/* Stand-in for WebObjects' WORequestHandler (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

/** Answers the requests whose URL carries its key (wo, wa, ajax, wr ...). */
public abstract class WORequestHandler {
	public abstract WOResponse handleRequest(WORequest request);
}
