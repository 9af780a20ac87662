/* Stand-in for WebObjects' WOResponse (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

/** The HTTP response a request handler answers with. */
public class WOResponse extends WOMessage implements WOActionResults {
	public static final int HTTP_STATUS_OK = 200;
	public static final int HTTP_STATUS_FOUND = 302;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_INTERNAL_ERROR = 500;

	private int _status = 200;

	public WOResponse() {
		setHeader("text/html; charset=" + defaultEncoding(), "content-type");
	}

	public int status() { return _status; }
	public void setStatus(int status) { _status = status; }

	public WOResponse generateResponse() {
		return this;
	}

	public void setContentEncoding(String encoding) {
		super.setContentEncoding(encoding);
		String type = headerForKey("content-type");
		if (encoding != null && type != null && type.startsWith("text/") && type.indexOf("charset=") > 0)
			setHeader(type.substring(0, type.indexOf("charset=")) + "charset=" + encoding, "content-type");
	}

	/** Keeps browsers and proxies from caching this response. */
	public void disableClientCaching() {
		setHeader("no-cache, no-store, must-revalidate, max-age=0", "cache-control");
		setHeader("no-cache", "pragma");
		setHeader("Thu, 01 Jan 1970 00:00:00 GMT", "expires");
	}

	public static WOResponse _redirectionResponseForAbsoluteURL(String url, boolean permanent) {
		WOResponse response = new WOResponse();
		response.setStatus(permanent ? 301 : HTTP_STATUS_FOUND);
		response.setHeader(url, "location");
		response.setHeader("text/html", "content-type");
		response.setContent("");
		return response;
	}

	public String toString() {
		return "<" + getClass().getName() + " status=" + _status + " headers=" + _headers + ">";
	}
}
