/* Stand-in for WebObjects' WOContext (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.appserver._private.WODynamicURL;
import com.brimemex.appserver._private.WOURLEncoder;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one request-response cycle: request, response, session, the page and the component
 * being drawn, the context ID (the number of the page version this cycle draws) and the element ID
 * of the element at hand ("0.3.1"), which component-action URLs carry as the sender ID.
 */
public class WOContext implements Cloneable {
	private static int _contextCounter = 0;

	private WORequest _request;
	private WOResponse _response;
	private WOSession _session;
	private WOComponent _page;
	private WOComponent _component;
	private String _contextID;
	private String _senderID;
	private String _requestContextID;
	private final List<Object> _elementID = new ArrayList<Object>();
	private String _elementIDString;
	private boolean _inForm;
	private boolean _formSubmitted;
	private boolean _actionInvoked;
	private boolean _multipleSubmit;
	private boolean _completeURLs;
	private NSMutableDictionary _userInfo;
	private final List<WOComponent> _awakeComponents = new ArrayList<WOComponent>();
	private boolean _sessionLookedUp;
	private boolean _handlingRequest;

	public WOContext(WORequest request) {
		_request = request;
		if (request != null)
			request._setContext(this);
	}

	public WORequest request() { return _request; }
	public WOResponse response() { return _response; }
	public void _setResponse(WOResponse response) { _response = response; }

	// ---- session

	public boolean hasSession() {
		return _session != null;
	}

	/** The session; one is restored from the request's session ID or made when there is none yet. */
	public WOSession session() {
		if (_session == null) {
			WOApplication app = WOApplication.application();
			String id = _request == null ? null : _request.sessionID();
			if (id != null && !_sessionLookedUp) {
				_sessionLookedUp = true;
				app.restoreSessionWithID(id, this);
			}
			if (_session == null)
				app._initializeSessionInContext(this);
		}
		return _session;
	}

	public WOSession _session() {
		return _session;
	}

	/** True for the context of a request that a request handler answers (not one made to draw an e-mail). */
	public boolean _isHandlingRequest() {
		return _handlingRequest;
	}

	public void _setHandlingRequest(boolean handlingRequest) {
		_handlingRequest = handlingRequest;
	}

	public void _setSession(WOSession session) {
		_session = session;
		if (session != null)
			session._setContext(this);
	}

	public String _requestSessionID() {
		return _request == null ? null : _request.sessionID();
	}

	// ---- pages and components

	public WOComponent page() { return _page; }

	public void _setPageElement(WOComponent page) {
		_page = page;
		if (_component == null)
			_component = page;
	}

	public void _setPageComponent(WOComponent page) {
		_setPageElement(page);
		_component = page;
	}

	public WOComponent component() { return _component; }

	public void _setCurrentComponent(WOComponent component) {
		_component = component;
	}

	/** Records a component that had awake() in this cycle, so it gets sleep() at the end. */
	void _componentAwoke(WOComponent component) {
		_awakeComponents.add(component);
	}

	public void _putAwakeComponentsToSleep() {
		for (int i = _awakeComponents.size() - 1; i >= 0; i--) {
			try {
				_awakeComponents.get(i)._sleepInContext(this);
			} catch (RuntimeException e) {
				org.apache.log4j.Logger.getLogger(WOContext.class).warn("sleep() failed", e);
			}
		}
		_awakeComponents.clear();
	}

	// ---- IDs

	public String contextID() {
		if (_contextID == null)
			_contextID = _session != null ? _session._nextContextID() : String.valueOf(_nextCounter());
		return _contextID;
	}

	public void _setContextID(String id) { _contextID = id; }

	private static synchronized int _nextCounter() {
		return ++_contextCounter;
	}

	public String _requestContextID() { return _requestContextID; }
	public void _setRequestContextID(String id) { _requestContextID = id; }

	public String senderID() { return _senderID; }
	public void _setSenderID(String id) { _senderID = id; }

	public String elementID() {
		if (_elementIDString == null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < _elementID.size(); i++) {
				if (i > 0)
					sb.append('.');
				sb.append(_elementID.get(i));
			}
			_elementIDString = sb.toString();
		}
		return _elementIDString;
	}

	public void appendElementIDComponent(String component) {
		_elementID.add(component);
		_elementIDString = null;
	}

	public void appendZeroElementIDComponent() {
		_elementID.add(Integer.valueOf(0));
		_elementIDString = null;
	}

	public void incrementLastElementIDComponent() {
		int last = _elementID.size() - 1;
		if (last < 0)
			return;
		Object o = _elementID.get(last);
		if (o instanceof Integer)
			_elementID.set(last, Integer.valueOf(((Integer) o).intValue() + 1));
		else
			_elementID.set(last, o + "1");
		_elementIDString = null;
	}

	public void deleteLastElementIDComponent() {
		if (!_elementID.isEmpty())
			_elementID.remove(_elementID.size() - 1);
		_elementIDString = null;
	}

	public void deleteAllElementIDComponents() {
		_elementID.clear();
		_elementIDString = null;
	}

	/** The drawing state (page, component, element ID, response, form flags), to draw something else in between. */
	public Object _saveState() {
		return new Object[] { _page, _component, new ArrayList<Object>(_elementID), _response, Boolean.valueOf(_inForm), Boolean.valueOf(_formSubmitted) };
	}

	public void _restoreState(Object state) {
		Object[] s = (Object[]) state;
		_page = (WOComponent) s[0];
		_component = (WOComponent) s[1];
		_elementID.clear();
		_elementID.addAll((List<Object>) s[2]);
		_elementIDString = null;
		_response = (WOResponse) s[3];
		_inForm = ((Boolean) s[4]).booleanValue();
		_formSubmitted = ((Boolean) s[5]).booleanValue();
	}

	// ---- form state

	public boolean isInForm() { return _inForm; }
	public void setInForm(boolean inForm) { _inForm = inForm; }
	public boolean _wasFormSubmitted() { return _formSubmitted; }
	public void _setFormSubmitted(boolean submitted) { _formSubmitted = submitted; }
	public boolean _wasActionInvoked() { return _actionInvoked; }
	public void _setActionInvoked(boolean invoked) { _actionInvoked = invoked; }
	public boolean _isMultipleSubmitForm() { return _multipleSubmit; }
	public void _setIsMultipleSubmitForm(boolean multiple) { _multipleSubmit = multiple; }

	public NSMutableDictionary _userInfo() {
		if (_userInfo == null)
			_userInfo = new NSMutableDictionary();
		return _userInfo;
	}

	public NSDictionary userInfo() {
		return _userInfo();
	}

	// ---- URLs

	public void _generateCompleteURLs() { _completeURLs = true; }
	public void _generateRelativeURLs() { _completeURLs = false; }

	/** The application URL of this request, to be given a handler key, path and query. */
	public WODynamicURL _url() {
		WOApplication app = WOApplication.application();
		return new WODynamicURL(app == null ? "/cgi-bin/WebObjects/Application.woa" : app.baseURL());
	}

	public String urlWithRequestHandlerKey(String key, String path, String queryString) {
		return _urlWithRequestHandlerKey(key, path, queryString, false);
	}

	public String _urlWithRequestHandlerKey(String key, String path, String queryString, boolean secure) {
		if (_completeURLs || secure)
			return completeURLWithRequestHandlerKey(key, path, queryString, secure, 0);
		WODynamicURL url = _url();
		url.setRequestHandlerKey(key);
		url.setRequestHandlerPath(path);
		url.setQueryString(queryString);
		return url.toString();
	}

	public String completeURLWithRequestHandlerKey(String key, String path, String queryString, boolean secure, int port) {
		StringBuffer sb = new StringBuffer();
		if (_request != null)
			_request._completeURLPrefix(sb, secure, port);
		else {
			WOApplication app = WOApplication.application();
			sb.append(secure ? "https://" : "http://").append(app.host() == null ? "localhost" : app.host());
			if (app.port() > 0)
				sb.append(':').append(app.port());
		}
		WODynamicURL url = _url();
		url.setRequestHandlerKey(key);
		url.setRequestHandlerPath(path);
		url.setQueryString(queryString);
		sb.append(url.toString());
		return sb.toString();
	}

	/** The URL that sends a click on the current element back to the current page version. */
	public String componentActionURL() {
		return _componentActionURL(false);
	}

	public String _componentActionURL(boolean secure) {
		return _componentActionURL(WOApplication.application().componentRequestHandlerKey(), secure);
	}

	public String _componentActionURL(String handlerKey, boolean secure) {
		WOSession session = session();
		String path = (session.storesIDsInURLs() ? session.sessionID() + "/" : "") + contextID() + "." + elementID();
		return _urlWithRequestHandlerKey(handlerKey, path, null, secure);
	}

	public String ajaxActionURL() {
		return _componentActionURL(WOApplication.application().ajaxRequestHandlerKey(), false);
	}

	public String directActionURLForActionNamed(String actionName, NSDictionary queryDictionary) {
		return _directActionURL(actionName, queryDictionary, false);
	}

	public String directActionURLForActionNamed(String actionName, NSDictionary queryDictionary, boolean secure, boolean includeSessionID) {
		NSMutableDictionary q = queryDictionary == null ? new NSMutableDictionary() : queryDictionary.mutableClone();
		if (!includeSessionID)
			q.removeObjectForKey(WORequest.SessionIDKey);
		return _directActionURL(actionName, q, secure, includeSessionID);
	}

	public String _directActionURL(String actionName, NSDictionary queryDictionary, boolean secure) {
		return _directActionURL(actionName, queryDictionary, secure, true);
	}

	private String _directActionURL(String actionName, NSDictionary queryDictionary, boolean secure, boolean includeSessionID) {
		NSMutableDictionary q = new NSMutableDictionary();
		if (queryDictionary != null)
			for (java.util.Enumeration e = queryDictionary.keyEnumerator(); e.hasMoreElements();) {
				Object k = e.nextElement();
				q.setObjectForKey(queryDictionary.objectForKey(k), k);
			}
		if (includeSessionID && _session != null && q.objectForKey(WORequest.SessionIDKey) == null && !_session.storesIDsInCookies())
			q.setObjectForKey(_session.sessionID(), WORequest.SessionIDKey);
		String query = q.count() == 0 ? null : WOURLEncoder.encodeAsCGIFormValues(q);
		return _urlWithRequestHandlerKey(WOApplication.application().directActionRequestHandlerKey(), actionName, query, secure);
	}

	public String _urlForResourceNamed(String name, String framework, boolean secure) {
		WOApplication app = WOApplication.application();
		return app == null ? null : app.resourceManager().urlForResourceNamed(name, framework, _languages(), _request);
	}

	public NSArray _languages() {
		if (_session != null && _session.languages() != null)
			return _session.languages();
		return _request == null ? NSArray.EmptyArray : _request.browserLanguages();
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return "<" + getClass().getName() + " contextID=" + _contextID + " senderID=" + _senderID + " elementID=" + elementID() + ">";
	}
}
