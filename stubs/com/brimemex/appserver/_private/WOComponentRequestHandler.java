/* Stand-in for WebObjects' WOComponentRequestHandler (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WORequestHandler;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver.WOSession;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Component actions: .../wo/{sessionID}/{contextID}.{elementID}. The page drawn under that context
 * ID is taken from the session's page cache; it takes the form values, the element of that ID runs
 * its action, and the result is drawn (a page is kept in the cache under a new context ID). With
 * the Ajax key the page keeps its context ID and the action's response is returned as it is.
 */
public class WOComponentRequestHandler extends WORequestHandler {
	private final boolean _ajax;

	public WOComponentRequestHandler() {
		this(false);
	}

	public WOComponentRequestHandler(boolean ajax) {
		_ajax = ajax;
	}

	/** wosid, wocid and woeid of a component-action URL. */
	public static NSDictionary requestHandlerValuesForRequest(WORequest request) {
		NSMutableDictionary values = new NSMutableDictionary();
		String path = request.requestHandlerPath();
		if (path == null) {
			_sessionIDFromCookie(request, values);
			return values;
		}
		String[] parts = path.split("/");
		String last = parts[parts.length - 1];
		if (parts.length >= 2)
			values.setObjectForKey(parts[parts.length - 2], WORequest.SessionIDKey);
		int dot = last.indexOf('.');
		String cid = dot < 0 ? last : last.substring(0, dot);
		if (cid.endsWith(".wo") || parts.length == 1 && !cid.matches("\\d+")) {
			values.setObjectForKey(cid.replace(".wo", ""), WORequest.PageNameKey);
		} else {
			values.setObjectForKey(cid, WORequest.ContextIDKey);
			if (dot >= 0)
				values.setObjectForKey(last.substring(dot + 1), WORequest.SenderIDKey);
		}
		if (values.objectForKey(WORequest.SessionIDKey) == null)
			_sessionIDFromCookie(request, values);
		return values;
	}

	/** A session that keeps its ID in a cookie (not in its URLs). */
	private static void _sessionIDFromCookie(WORequest request, NSMutableDictionary values) {
		String id = request.cookieValueForKey(WORequest.SessionIDKey);
		if (id != null && id.length() > 0)
			values.setObjectForKey(id, WORequest.SessionIDKey);
	}

	public WOResponse handleRequest(WORequest request) {
		WOApplication app = WOApplication.application();
		app.awake();
		WOContext context = app.createContextForRequest(request);
		context._setHandlingRequest(true);
		WOResponse response = null;
		try {
			response = _handle(request, context, app);
		} catch (RuntimeException e) {
			response = app.handleException(e, context);
		} catch (Error e) {
			response = app.handleException(new RuntimeException(e), context);
		} finally {
			try {
				context._putAwakeComponentsToSleep();
			} finally {
				_finish(response, context, app);
				app.sleep();
			}
		}
		return response;
	}

	static void _finish(WOResponse response, WOContext context, WOApplication app) {
		WOSession session = context._session();
		if (session != null) {
			if (!session.isTerminating() && response != null) {
				WOCookie cookie = new WOCookie(WORequest.SessionIDKey, session.sessionID(), app.baseURL(), null, -1, false);
				cookie.setIsHttpOnly(true);
				response.addCookie(cookie);
			} else if (session.isTerminating() && response != null) {
				response.addCookie(new WOCookie(WORequest.SessionIDKey, "", app.baseURL(), null, 0, false));
			}
			app.saveSessionForContext(context);
		}
	}

	private WOResponse _handle(WORequest request, WOContext context, WOApplication app) {
		NSDictionary values = requestHandlerValuesForRequest(request);
		String sessionID = (String) values.objectForKey(WORequest.SessionIDKey);
		String contextID = (String) values.objectForKey(WORequest.ContextIDKey);
		String senderID = (String) values.objectForKey(WORequest.SenderIDKey);
		if (sessionID == null)
			sessionID = request.sessionID();
		WOSession session = null;
		if (sessionID != null) {
			session = app.restoreSessionWithID(sessionID, context);
			if (session == null)
				return app.handleSessionRestorationErrorInContext(context);
		}
		if (contextID == null || session == null) {
			String pageName = (String) values.objectForKey(WORequest.PageNameKey);
			WOComponent page = app.pageWithName(pageName == null ? "Main" : pageName, context);
			return responseForResult(page, context, app, false);
		}
		WOComponent page = session.restorePageForContextID(contextID);
		if (page == null)
			return app.handlePageRestorationErrorInContext(context);
		context._setRequestContextID(contextID);
		context._setSenderID(senderID);
		if (_ajax)
			context._setContextID(contextID);
		context._setPageComponent(page);
		page._setContext(context);
		page.ensureAwakeInContext(context);
		// The actions may already add cookies to the context's response; they go into the response sent.
		WOResponse actionResponse = app.createResponseInContext(context);
		context._setResponse(actionResponse);
		app.takeValuesFromRequest(request, context);
		context._setCurrentComponent(page);
		WOActionResults result = app.invokeAction(request, context);
		context._setCurrentComponent(page);
		context._setResponse(null);
		if (result == null)
			result = page;
		WOResponse response = responseForResult(result, context, app, _ajax && result == page);
		for (int i = 0; response != null && response != actionResponse && i < actionResponse.cookies().count(); i++)
			response.addCookie((WOCookie) actionResponse.cookies().objectAtIndex(i));
		return response;
	}

	/** Draws a page result into a response and keeps the page in the session's cache; other results make their own response. */
	public static WOResponse responseForResult(WOActionResults result, WOContext context, WOApplication app, boolean samePageVersion) {
		if (result == null)
			return app.createResponseInContext(context);
		if (!(result instanceof WOComponent))
			return result.generateResponse();
		WOComponent page = (WOComponent) result;
		context._setPageComponent(page);
		page._setIsPage(true);
		page._setContext(context);
		page.ensureAwakeInContext(context);
		WOResponse response = app.createResponseInContext(context);
		context._setResponse(response);
		app.appendToResponse(response, context);
		if (context.hasSession()) {
			WOSession session = context.session();
			if (samePageVersion && context._requestContextID() != null)
				session._savePageForContextID(page, context._requestContextID());
			else
				session.savePage(page);
		}
		return response;
	}
}
