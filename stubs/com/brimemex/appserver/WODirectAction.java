/* Stand-in for WebObjects' WODirectAction (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;


/**
 * A direct action class: the URL .../wa/Class/name runs nameAction() of a new instance made with
 * the request. defaultAction() shows the page "Main".
 */
public class WODirectAction extends WOAction {
	public WODirectAction(WORequest request) {
		super(request);
	}

	public WOActionResults defaultAction() {
		return pageWithName("Main");
	}

}
