/* Stand-in for WebObjects' WOActionResults (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

/** Anything an action may return: it turns itself into a response. */
public interface WOActionResults {
	WOResponse generateResponse();
}
