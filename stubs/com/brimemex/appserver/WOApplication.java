/* Stand-in for WebObjects' WOApplication (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.appserver._private.WOActionRequestHandler;
import com.brimemex.appserver._private.WOComponentDefinition;
import com.brimemex.appserver._private.WOComponentRequestHandler;
import com.brimemex.appserver._private.WOResourceRequestHandler;
import com.brimemex.appserver._private.WOTemplateParser;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * The application: one instance, made by main(argv, Class). It listens for HTTP on the port of the
 * WOPort setting (-WOPort 8080 on the command line or the system property) and serves
 * {WOApplicationBaseURL, /cgi-bin/WebObjects}/{name}.woa/{handler key}/...; the handlers are "wo"
 * (component actions), "wa" (direct actions), "ajax" and "wr" (resources). Other paths are files of
 * WebServerResources on the class path (e.g. /helpdesk/css/x.css). Sessions live in a store and end
 * after their time-out.
 */
public class WOApplication implements NSKeyValueCoding, NSKeyValueCodingAdditions, NSKeyValueCoding.ErrorHandling {
	private static final Logger _logger = Logger.getLogger(WOApplication.class);
	private static WOApplication _application;
	private static Map<String, List<String>> _classIndex;

	private String _name;
	private final NSMutableDictionary _handlers = new NSMutableDictionary();
	private WORequestHandler _defaultHandler;
	private final NSMutableArray _adaptors = new NSMutableArray();
	/**
	 * Sessions are kept in this map, and the stub has no sessionStore(). WebObjects keeps them in
	 * a replaceable WOSessionStore.
	 */
	private final ConcurrentHashMap<String, WOSession> _sessions = new ConcurrentHashMap<String, WOSession>();
	private Number _sessionTimeOut = Integer.valueOf(3600);
	private int _pageCacheSize = 30;
	private WOResourceManager _resourceManager;
	private volatile boolean _terminating;

	public WOApplication() {
		_application = this;
		String timeOut = _property("WOSessionTimeOut");
		if (timeOut != null)
			_sessionTimeOut = Integer.valueOf(timeOut.trim());
		String cache = _property("WOPageCacheSize");
		if (cache != null)
			_pageCacheSize = Integer.parseInt(cache.trim());
		registerRequestHandler(new WOComponentRequestHandler(false), componentRequestHandlerKey());
		registerRequestHandler(new WOComponentRequestHandler(true), ajaxRequestHandlerKey());
		registerRequestHandler(new WOActionRequestHandler(), directActionRequestHandlerKey());
		registerRequestHandler(new WOResourceRequestHandler(), resourceRequestHandlerKey());
		// The stub makes the direct action handler the default for requests whose handler key is
		// missing or unknown. WebObjects by default uses the component request handler for them.
		_defaultHandler = requestHandlerForKey(directActionRequestHandlerKey());
	}

	public static WOApplication application() {
		return _application;
	}

	/** Reads "-Key value" pairs of argv into system properties, makes the application and runs it. */
	public static void main(String[] argv, Class applicationClass) {
		for (int i = 0; argv != null && i + 1 < argv.length; i++) {
			if (argv[i].startsWith("-") && argv[i].length() > 1) {
				String key = argv[i].substring(1);
				if (key.startsWith("D") && key.indexOf('=') > 0) {
					System.setProperty(key.substring(1, key.indexOf('=')), key.substring(key.indexOf('=') + 1));
					continue;
				}
				System.setProperty(key, argv[i + 1]);
				i++;
			}
		}
		try {
			WOApplication app = (WOApplication) applicationClass.getDeclaredConstructor().newInstance();
			app.run();
		} catch (InvocationTargetException e) {
			_logger.fatal("The application could not start", e.getTargetException());
			throw new RuntimeException(e.getTargetException());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot make the application " + applicationClass, e);
		}
	}

	protected static String _property(String key) {
		String v = System.getProperty(key);
		return v == null || v.length() == 0 ? null : v;
	}

	/** Starts the listener and the session reaper, then waits until terminate(). */
	public void run() {
		try {
			String host = _property("WOHost");
			WOAdaptor adaptor = new WOAdaptor(host, port() < 0 ? 0 : port());
			adaptor.registerForEvents();
			_adaptors.addObject(adaptor);
			_logger.info("Application " + name() + " at http://" + (host == null ? "localhost" : host) + ":" + adaptor.port()
					+ applicationBaseURL() + "/" + name() + ".woa");
		} catch (IOException e) {
			throw new RuntimeException("Cannot listen on port " + port() + ": " + e, e);
		}
		_launch();
		synchronized (this) {
			while (!_terminating) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		for (int i = 0; i < _adaptors.count(); i++)
			((WOAdaptor) _adaptors.objectAtIndex(i)).unregisterForEvents();
	}

	/** Finishes launching and starts the session reaper; a servlet container's servlet calls it in place of run(). */
	public void _launch() {
		didFinishLaunching();
		Thread reaper = new Thread(this::_reapSessions, "WOSessionReaper");
		reaper.setDaemon(true);
		reaper.start();
	}

	public void didFinishLaunching() {
	}

	public void terminate() {
		_terminating = true;
		synchronized (this) {
			notifyAll();
		}
	}

	public boolean isTerminating() {
		return _terminating;
	}

	private void _reapSessions() {
		while (!_terminating) {
			try {
				TimeUnit.SECONDS.sleep(Math.max(1, Integer.getInteger("WOSessionReapInterval", 30)));
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			for (WOSession s : _sessions.values()) {
				if (s._isExpired(now) && s._lock.tryLock()) {
					try {
						_sessions.remove(s.sessionID());
						s.terminate();
					} finally {
						s._lock.unlock();
					}
				}
			}
		}
	}

	// ---- settings

	public String name() {
		if (_name == null) {
			String n = _property("WOApplicationName");
			_name = n != null ? n : getClass().getSimpleName();
		}
		return _name;
	}

	public void _setName(String name) {
		_name = name;
	}

	public String number() {
		// This stub always returns "-1". WebObjects gives the instance number when the application
		// runs as one of several managed instances.
		return "-1";
	}

	/** The folder of the application ("&lt;name&gt;.woa" in the working folder unless WOApplicationPath is set). */
	public String path() {
		String p = _property("WOApplicationPath");
		return p != null ? p : new File(System.getProperty("user.dir"), name() + ".woa").getAbsolutePath();
	}

	public String host() {
		String h = _property("WOHost");
		return h != null ? h : "localhost";
	}

	public int port() {
		if (_adaptors.count() > 0)
			return ((WOAdaptor) _adaptors.objectAtIndex(0)).port();
		String p = _property("WOPort");
		return p == null ? 0 : Integer.parseInt(p.trim());
	}

	public NSArray adaptors() {
		return _adaptors;
	}

	public String applicationBaseURL() {
		String p = _property("WOApplicationBaseURL");
		return p != null ? p : "/cgi-bin/WebObjects";
	}

	public String cgiAdaptorURL() {
		return "http://" + host() + ":" + port() + applicationBaseURL();
	}

	public String baseURL() {
		return applicationBaseURL() + "/" + name() + ".woa";
	}

	public boolean isDebuggingEnabled() {
		return Boolean.getBoolean("WODebuggingEnabled");
	}

	public Number sessionTimeOut() { return _sessionTimeOut; }
	public int pageCacheSize() { return _pageCacheSize; }

	public WOResourceManager resourceManager() {
		if (_resourceManager == null)
			_resourceManager = new WOResourceManager();
		return _resourceManager;
	}

	// ---- handlers

	public String componentRequestHandlerKey() { return "wo"; }
	public String directActionRequestHandlerKey() { return "wa"; }
	public String resourceRequestHandlerKey() { return "wr"; }
	public String ajaxRequestHandlerKey() { return "ajax"; }
	public String streamActionRequestHandlerKey() { return "wis"; }

	public void registerRequestHandler(WORequestHandler handler, String key) {
		_handlers.setObjectForKey(handler, key);
	}

	public WORequestHandler requestHandlerForKey(String key) {
		return key == null ? null : (WORequestHandler) _handlers.objectForKey(key);
	}

	public WORequestHandler handlerForRequest(WORequest request) {
		WORequestHandler h = requestHandlerForKey(request.requestHandlerKey());
		return h != null ? h : _defaultHandler;
	}

	/** Hands the request to its handler; an error becomes the response of handleException. */
	public WOResponse dispatchRequest(WORequest request) {
		WORequestHandler handler = handlerForRequest(request);
		try {
			WOResponse response = handler.handleRequest(request);
			return response == null ? new WOResponse() : response;
		} catch (RuntimeException e) {
			WOContext context = request._context() != null ? request._context() : createContextForRequest(request);
			return handleException(e, context);
		}
	}

	public void awake() {
	}

	public void sleep() {
	}

	// ---- factories

	public WORequest createRequest(String method, String url, String httpVersion, NSDictionary headers, NSData content, NSDictionary userInfo) {
		return new WORequest(method, url, httpVersion, headers, content, userInfo);
	}

	public String contextClassName() {
		String n = _property("WOContextClassName");
		return n != null ? n : "WOContext";
	}

	/** A context of the class of the WOContextClassName setting (full or simple name), else a WOContext. */
	public WOContext createContextForRequest(WORequest request) {
		String n = _property("WOContextClassName");
		if (n == null)
			return new WOContext(request);
		Class c = _classWithSimpleName(n, WOContext.class);
		if (c == null)
			throw new IllegalStateException("No context class " + n);
		try {
			return (WOContext) c.getConstructor(WORequest.class).newInstance(request);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot make a context: " + e, e);
		}
	}

	public WOResponse createResponseInContext(WOContext context) {
		return new WOResponse();
	}

	/** The session class: WOSessionClassName, else a class "Session" in the application's package or the one above, else WOSession. */
	protected Class _sessionClass() {
		String n = _property("WOSessionClassName");
		if (n != null) {
			try {
				return Class.forName(n);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("No session class " + n);
			}
		}
		String pkg = getClass().getPackage() == null ? "" : getClass().getPackage().getName();
		String parent = pkg.lastIndexOf('.') < 0 ? "" : pkg.substring(0, pkg.lastIndexOf('.'));
		for (String p : new String[] { pkg, parent }) {
			try {
				Class c = Class.forName(p.length() == 0 ? "Session" : p + ".Session");
				if (WOSession.class.isAssignableFrom(c))
					return c;
			} catch (ClassNotFoundException e) {
				// look in the next package
			}
		}
		return WOSession.class;
	}

	public WOSession createSessionForRequest(WORequest request) {
		try {
			return (WOSession) _sessionClass().getDeclaredConstructor().newInstance();
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot make a session: " + e, e);
		}
	}

	// ---- sessions

	/**
	 * Makes a new session for the context; for a request being answered it is checked out and
	 * stored, for a context made only to draw something (an e-mail) it stays with the context.
	 */
	public WOSession _initializeSessionInContext(WOContext context) {
		WOSession session = createSessionForRequest(context.request());
		if (session == null)
			return null;
		if (context._isHandlingRequest()) {
			session._lock.lock();
			_sessions.put(session.sessionID(), session);
			session._lockDefaultEditingContext();
		}
		context._setSession(session);
		session._touch();
		session.awake();
		return session;
	}

	/** The stored session of that ID, checked out for this context, or null when it ended. */
	public WOSession restoreSessionWithID(String sessionID, WOContext context) {
		WOSession session = sessionID == null || !context._isHandlingRequest() ? null : _sessions.get(sessionID);
		if (session == null)
			return null;
		session._lock.lock();
		if (session.isTerminating() || !_sessions.containsKey(sessionID)) {
			session._lock.unlock();
			return null;
		}
		session._lockDefaultEditingContext();
		context._setSession(session);
		session._touch();
		session.awake();
		return session;
	}

	/** Checks the context's session back in (or drops it when it terminated). */
	public void saveSessionForContext(WOContext context) {
		WOSession session = context._session();
		if (session == null)
			return;
		try {
			session.sleep();
		} finally {
			session._touch();
			if (session.isTerminating())
				_sessions.remove(session.sessionID());
			if (session._lock.isHeldByCurrentThread())
				session._unlockDefaultEditingContext();
			if (session._lock.isHeldByCurrentThread())
				session._lock.unlock();
		}
	}

	// ---- errors

	public WOResponse handleException(Exception exception, WOContext context) {
		_logger.error("Exception in request " + (context == null || context.request() == null ? "" : context.request().uri()), exception);
		WOResponse response = createResponseInContext(context);
		response.setStatus(WOResponse.HTTP_STATUS_INTERNAL_ERROR);
		response.setContent("<html><head><title>Error</title></head><body><h2>An error occurred</h2><pre>"
				+ WOMessage.stringByEscapingHTMLString(String.valueOf(exception)) + "</pre></body></html>");
		return response;
	}

	public WOResponse handleSessionRestorationErrorInContext(WOContext context) {
		WOResponse response = createResponseInContext(context);
		response.setContent("<html><head><title>Session expired</title></head><body><h2>Your session has timed out.</h2><p><a href=\""
				+ baseURL() + "\">Start again</a></p></body></html>");
		return response;
	}

	public WOResponse handlePageRestorationErrorInContext(WOContext context) {
		WOResponse response = createResponseInContext(context);
		response.setContent("<html><head><title>Page expired</title></head><body><h2>This page is no longer available.</h2><p><a href=\""
				+ baseURL() + "\">Start again</a></p></body></html>");
		return response;
	}

	// ---- phases (through the session to the page)

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		context.deleteAllElementIDComponents();
		if (context.hasSession())
			context.session().takeValuesFromRequest(request, context);
		else
			context.page().takeValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		context.deleteAllElementIDComponents();
		if (context.hasSession())
			return context.session().invokeAction(request, context);
		return context.page().invokeAction(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		context.deleteAllElementIDComponents();
		if (context.hasSession())
			context.session().appendToResponse(response, context);
		else
			context.page().appendToResponse(response, context);
	}

	// ---- pages

	public WOComponent pageWithName(String name, WOContext context) {
		if (name == null)
			name = "Main";
		WOComponent page = _componentWithName(name, context);
		page._setIsPage(true);
		return page;
	}

	public <T extends WOComponent> T pageWithName(Class<T> componentClass, WOContext context) {
		WOComponent page = _instantiateComponent(componentClass, componentClass.getSimpleName(), context);
		page._setIsPage(true);
		return (T) page;
	}

	/** A new instance of the component of that name (class name or simple name, a component before an element of that name, or a template alone). */
	public WOComponent _componentWithName(String name, WOContext context) {
		Class c = WOTemplateParser.classForElementNamed(name);
		if (c != null && !WOComponent.class.isAssignableFrom(c))
			c = _classWithSimpleName(name, WOComponent.class);
		if (c == null && !WOComponentDefinition.hasTemplateNamed(name))
			throw new WOPageNotFoundException("<" + getClass().getName() + "> no component named '" + name + "'");
		String simple = name.indexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : name;
		return _instantiateComponent(c == null ? WOComponent.class : c, simple, context);
	}

	private WOComponent _instantiateComponent(Class c, String name, WOContext context) {
		try {
			WOComponent component;
			try {
				Constructor k = c.getConstructor(WOContext.class);
				component = (WOComponent) k.newInstance(context);
			} catch (NoSuchMethodException e) {
				component = (WOComponent) c.getDeclaredConstructor().newInstance();
				component._setContext(context);
			}
			if (c == WOComponent.class)
				component._setName(name);
			return component;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new RuntimeException(t);
		} catch (ReflectiveOperationException e) {
			throw new WOPageNotFoundException("<" + getClass().getName() + "> cannot make component " + name + ": " + e, e);
		}
	}

	// ---- class lookup by simple name

	/** A class of the class path with that simple name (or full name) that is a kind of the given class. */
	public static Class _classWithSimpleName(String name, Class kind) {
		if (name.indexOf('.') > 0) {
			try {
				Class c = Class.forName(name);
				return kind == null || kind.isAssignableFrom(c) ? c : null;
			} catch (ClassNotFoundException | LinkageError e) {
				return null;
			}
		}
		List<String> found = _classIndex().get(name);
		if (found == null)
			return null;
		List<String> candidates = new ArrayList<String>(found);
		candidates.sort((a, b) -> Integer.compare(_rank(a), _rank(b)));
		ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
				: WOApplication.class.getClassLoader();
		for (String fqn : candidates) {
			try {
				Class c = Class.forName(fqn, true, loader);
				if (kind == null || kind.isAssignableFrom(c))
					return c;
			} catch (ClassNotFoundException | LinkageError e) {
				// try the next one
			}
		}
		return null;
	}

	private static synchronized Map<String, List<String>> _classIndex() {
		if (_classIndex == null) {
			Map<String, List<String>> index = new HashMap<String, List<String>>();
			String cp = System.getProperty("java.class.path", "");
			for (String entry : cp.split(File.pathSeparator)) {
				if (entry.length() == 0)
					continue;
				File f = new File(entry);
				if (f.isDirectory())
					_indexDirectory(f, "", index);
				else if (f.isFile() && entry.endsWith(".jar"))
					_indexJar(f, index);
			}
			_classIndex = index;
		}
		return _classIndex;
	}

	/** Classes of the application's package first, then of its parent packages. */
	private static int _rank(String fqn) {
		String pkg = _application == null || _application.getClass().getPackage() == null ? "" : _application.getClass().getPackage().getName();
		int rank = 100;
		while (pkg.length() > 0) {
			if (fqn.startsWith(pkg + "."))
				return rank - pkg.length();
			int dot = pkg.lastIndexOf('.');
			pkg = dot < 0 ? "" : pkg.substring(0, dot);
		}
		return fqn.startsWith("er.") || fqn.startsWith("com.brimemex.") ? 200 : 300;
	}

	private static void _indexDirectory(File dir, String pkg, Map<String, List<String>> index) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String n = f.getName();
			if (f.isDirectory())
				_indexDirectory(f, pkg.length() == 0 ? n : pkg + "." + n, index);
			else if (n.endsWith(".class") && n.indexOf('$') < 0) {
				String simple = n.substring(0, n.length() - 6);
				index.computeIfAbsent(simple, k -> new ArrayList<String>()).add(pkg.length() == 0 ? simple : pkg + "." + simple);
			}
		}
	}

	private static void _indexJar(File file, Map<String, List<String>> index) {
		try (JarFile jar = new JarFile(file)) {
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				String n = e.nextElement().getName();
				if (n.endsWith(".class") && n.indexOf('$') < 0) {
					String fqn = n.substring(0, n.length() - 6).replace('/', '.');
					String simple = fqn.substring(fqn.lastIndexOf('.') + 1);
					index.computeIfAbsent(simple, k -> new ArrayList<String>()).add(fqn);
				}
			}
		} catch (IOException e) {
			_logger.warn("Cannot index " + file + ": " + e);
		}
	}

	// ---- web server resources

	/** A file of WebServerResources on the class path for a path outside the application URL. */
	public WOResponse _webServerResponse(String path, String method) {
		WOResponse response = new WOResponse();
		if (path.equals("/") || path.equals(applicationBaseURL()) || path.equals(applicationBaseURL() + "/" + name() + ".woa")) {
			return WOResponse._redirectionResponseForAbsoluteURL(baseURL() + "/", false);
		}
		if (path.contains("..")) {
			response.setStatus(WOResponse.HTTP_STATUS_NOT_FOUND);
			return response;
		}
		String name = path.startsWith("/") ? path.substring(1) : path;
		byte[] bytes = resourceManager()._webServerResourceBytes(name);
		if (bytes == null) {
			response.setStatus(WOResponse.HTTP_STATUS_NOT_FOUND);
			response.setContent("Not found: " + WOMessage.stringByEscapingHTMLString(path));
			return response;
		}
		response.setHeader(resourceManager().contentTypeForResourceNamed(name), "content-type");
		response.setHeader("max-age=3600", "cache-control");
		response.setContent(new NSData(bytes));
		return response;
	}

	// ---- key-value coding

	public Object valueForKey(String key) {
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}

	public Object valueForKeyPath(String keyPath) {
		int dot = keyPath.indexOf('.');
		if (dot < 0)
			return valueForKey(keyPath);
		Object first = valueForKey(keyPath.substring(0, dot));
		return first == null ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(first, keyPath.substring(dot + 1));
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		int dot = keyPath.lastIndexOf('.');
		if (dot < 0)
			takeValueForKey(value, keyPath);
		else {
			Object target = valueForKeyPath(keyPath.substring(0, dot));
			if (target != null)
				NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
		}
	}

	public Object handleQueryWithUnboundKey(String key) {
		throw new NSKeyValueCoding.UnknownKeyException("<" + getClass().getName() + "> unknown key '" + key + "'", this, key);
	}

	public void handleTakeValueForUnboundKey(Object value, String key) {
		throw new NSKeyValueCoding.UnknownKeyException("<" + getClass().getName() + "> unknown key '" + key + "'", this, key);
	}

	public void unableToSetNullForKey(String key) {
		throw new IllegalArgumentException("<" + getClass().getName() + "> cannot set null for key '" + key + "'");
	}
}
