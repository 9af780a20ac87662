/* Stand-in for WebObjects' WOElement (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

/** A node of a component's template: it takes form values, runs actions and draws itself. */
public abstract class WOElement {
	public void takeValuesFromRequest(WORequest request, WOContext context) {
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return null;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
	}
}
