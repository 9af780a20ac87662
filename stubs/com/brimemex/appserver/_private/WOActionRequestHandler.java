/* Stand-in for WebObjects' WOActionRequestHandler (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WORequestHandler;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import java.lang.reflect.InvocationTargetException;

/**
 * Direct actions: .../wa/{Class}/{action}, .../wa/{action} (class DirectAction) or .../wa/{Class}
 * (its default action). The class is a WODirectAction subclass found by name; the action runs
 * {action}Action() on a new instance made with the request.
 */
public class WOActionRequestHandler extends WORequestHandler {

	public static Class _actionClassForName(String name) {
		if (name == null)
			return null;
		if ("DirectAction".equals(name) && WOApplication.application() != null) {
			String pkg = WOApplication.application().getClass().getPackage() == null ? null
					: WOApplication.application().getClass().getPackage().getName();
			if (pkg != null) {
				try {
					Class c = Class.forName(pkg + ".DirectAction");
					if (WODirectAction.class.isAssignableFrom(c))
						return c;
				} catch (ClassNotFoundException e) {
					// look further
				}
			}
		}
		return WOApplication._classWithSimpleName(name, WODirectAction.class);
	}

	public WOResponse handleRequest(WORequest request) {
		WOApplication app = WOApplication.application();
		app.awake();
		WOContext context = app.createContextForRequest(request);
		context._setHandlingRequest(true);
		WOResponse response = null;
		try {
			NSArray path = request.requestHandlerPathArray();
			String className = "DirectAction";
			String actionName = "default";
			if (path != null && path.count() >= 2) {
				className = (String) path.objectAtIndex(0);
				actionName = (String) path.objectAtIndex(1);
			} else if (path != null && path.count() == 1 && ((String) path.objectAtIndex(0)).length() > 0) {
				String first = (String) path.objectAtIndex(0);
				if (_actionClassForName(first) != null)
					className = first;
				else
					actionName = first;
			}
			Class c = _actionClassForName(className);
			if (c == null)
				c = WODirectAction.class;
			WODirectAction action;
			try {
				action = (WODirectAction) c.getConstructor(WORequest.class).newInstance(request);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot make direct action class " + c.getName() + ": " + e, e);
			}
			WOActionResults result = action.performActionNamed(actionName);
			response = WOComponentRequestHandler.responseForResult(result, action.context(), app, false);
			context = action.context();
		} catch (RuntimeException e) {
			response = app.handleException(e, context);
		} catch (Error e) {
			response = app.handleException(new RuntimeException(e), context);
		} finally {
			try {
				context._putAwakeComponentsToSleep();
			} finally {
				WOComponentRequestHandler._finish(response, context, app);
				app.sleep();
			}
		}
		return response;
	}
}
