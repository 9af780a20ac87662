/* Stand-in for WebObjects' WOServletContext (com.brimemex.jspservlet), written for this project from its callers. */
package com.brimemex.jspservlet;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSDictionary;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The context of a request that came through a servlet container. The servlet request, when there
 * is one, travels in the request's userInfo under "HttpServletRequest"; this program serves HTTP
 * itself, so there is usually none.
 */
public class WOServletContext extends WOContext {
	public WOServletContext(WORequest request) {
		super(request);
	}

	public HttpServletRequest servletRequest() {
		NSDictionary info = request() == null ? null : request().userInfo();
		Object r = info == null ? null : info.objectForKey("HttpServletRequest");
		return r instanceof HttpServletRequest ? (HttpServletRequest) r : null;
	}

	/** The servlet session of the request, or null outside a servlet container. */
	public HttpSession httpSession() {
		HttpServletRequest r = servletRequest();
		return r == null ? null : r.getSession(false);
	}
}
