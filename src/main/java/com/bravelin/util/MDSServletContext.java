package com.bravelin.util;

import com.brimemex.appserver.WORequest;

import er.extensions.appserver.ERXWOServletContext;

/**
 * Extension of ERXWOServletContext to allow forcing complete URLs.  A complete URL is an
 * URL consisting of http:// or https://, followed by the http or https host, followed by
 * optional :port, followed by full path in URL (vs. full path on server), followed by
 * optional ? and query string.
 */
public class MDSServletContext extends ERXWOServletContext implements MDSContextExtensions {
		// force complete URLs (not server-relative URLs)
	private boolean _forceCompleteUrls = false;
	private boolean _isSecure = false;
	private int _port = -1;

	/**
	 * Public constructor.
	 * @param request The request for the context created.
	 */
	public MDSServletContext(WORequest request) {
		super(request);
 	}

	/**
	 * Forces complete (not relative) URLs and, optionally, https (secure server).
	 * @param isSecure <code>true</code> to generate a secure URL that uses the https protocol.
	 * @param port Optional host port override, can be -1.
	 */
	public void forceCompleteURLs(boolean isSecure, int port) {
		// The context's own complete-URL switch is set first; the stored flags below only take
		// effect in completeURLWithRequestHandlerKey.
		_generateCompleteURLs();
		_forceCompleteUrls = true;
		_isSecure = isSecure;
		_port = port;
	}
	
	/**
	 * Overridden to use the forced security and port settings if we've forced complete
	 * URLs.
	 */
	@Override
	public String completeURLWithRequestHandlerKey(String requestHandlerKey, String theRequestHandlerPath, String queryString, boolean isSecure, int port) {
		
		// Once complete URLs are forced, the caller's isSecure and port are ignored, so every URL
		// uses the forced scheme and port, including a port of -1.
		if (_forceCompleteUrls) {
			isSecure = _isSecure;
			port = _port;
		}
		return MDSContext.completeURLWithRequestHandlerKey(this.request(), _url(), requestHandlerKey, theRequestHandlerPath,
				queryString, isSecure, port);
	}
}
