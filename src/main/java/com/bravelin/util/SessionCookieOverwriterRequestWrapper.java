package com.bravelin.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Request wrapper (installed by SessionCookieOverwriterFilter) that keeps the browser's session
 * cookie in step with the servlet session: when a session is handed out whose id differs from the
 * one the browser sent (a new session, or one the container replaced), a JSESSIONID cookie with
 * the new id is written to the response, overwriting the stale one. The cookie's path is the
 * application's context path and it is not restricted to secure connections, so http and https
 * pages share the session.
 */
public class SessionCookieOverwriterRequestWrapper extends HttpServletRequestWrapper {

	public static final String SESSION_COOKIE_NAME = "JSESSIONID";

	private HttpServletResponse _response;
	private String _cookieWrittenForId;

	public SessionCookieOverwriterRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Sets the response that receives the overwriting cookie. Must be set before the request is
	 * passed on.
	 */
	public void setResponse(HttpServletResponse response) {
		_response = response;
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public HttpSession getSession(boolean create) {
		HttpSession session = super.getSession(create);
		if (session != null) {
			_overwriteSessionCookieIfNeeded(session.getId());
		}
		return session;
	}

	@Override
	public String changeSessionId() {
		String id = super.changeSessionId();
		_overwriteSessionCookieIfNeeded(id);
		return id;
	}

	private void _overwriteSessionCookieIfNeeded(String sessionId) {
		if (_response == null || sessionId == null || sessionId.equals(_cookieWrittenForId)) {
			return;
		}
		if (sessionId.equals(getRequestedSessionId()) && isRequestedSessionIdFromCookie()) {
			// the browser already holds this id
			return;
		}
		if (_response.isCommitted()) {
			return;
		}
		Cookie cookie = new Cookie(SESSION_COOKIE_NAME, sessionId);
		String path = getContextPath();
		cookie.setPath((path == null || path.length() == 0) ? "/" : path);
		cookie.setHttpOnly(true);
		_response.addCookie(cookie);
		_cookieWrittenForId = sessionId;
	}
}
