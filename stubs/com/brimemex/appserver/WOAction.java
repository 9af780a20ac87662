/* Stand-in for WebObjects' WOAction (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSKeyValueCoding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A request answered by a method: performActionNamed("x") runs xAction() and returns its result.
 * The context, and the session on demand, belong to the request.
 */
public abstract class WOAction implements NSKeyValueCoding {
	private final WORequest _request;
	private WOContext _context;

	public WOAction(WORequest request) {
		_request = request;
		_context = request._context();
		if (_context == null) {
			_context = WOApplication.application().createContextForRequest(request);
			request._setContext(_context);
		}
	}

	public WORequest request() { return _request; }
	public WOContext context() { return _context; }

	public WOSession session() {
		return _context.session();
	}

	/** The session of the request if it still lives; null otherwise (no new one is made). */
	public WOSession existingSession() {
		if (_context.hasSession())
			return _context.session();
		String id = _request.sessionID();
		return id == null ? null : WOApplication.application().restoreSessionWithID(id, _context);
	}

	public WOComponent pageWithName(String name) {
		return WOApplication.application().pageWithName(name, _context);
	}

	public <T extends WOComponent> T pageWithName(Class<T> componentClass) {
		return WOApplication.application().pageWithName(componentClass, _context);
	}

	public WOActionResults performActionNamed(String actionName) {
		String methodName = actionName + "Action";
		Method m;
		try {
			m = getClass().getMethod(methodName);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("<" + getClass().getName() + "> has no method " + methodName + "()");
		}
		try {
			Object result = m.invoke(this);
			if (result != null && !(result instanceof WOActionResults)) {
				// An action method may answer plain text (jsonrpc BaseEndpointAction.helloWorldAction).
				WOResponse response = new WOResponse();
				response.setContent(result.toString());
				return response;
			}
			return (WOActionResults) result;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public Object valueForKey(String key) {
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}
}
