/* Stand-in for WebObjects' WOSession (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableDictionary;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state of one user across requests: its ID, its editing context, its languages, a dictionary
 * of values, and the page cache, which keeps the last pages drawn under their context IDs so that
 * a later click runs on the component instance that drew its link.
 */
public class WOSession implements NSKeyValueCoding, NSKeyValueCodingAdditions, NSKeyValueCoding.ErrorHandling {
	private static final SecureRandom _random = new SecureRandom();

	private final String _sessionID;
	private transient WOContext _context;
	private EOEditingContext _defaultEditingContext;
	private NSArray _languages;
	private boolean _terminating;
	private double _timeOut;
	private long _lastAccess = System.currentTimeMillis();
	private int _contextCounter = 0;
	private boolean _storesIDsInCookies = false;
	private boolean _storesIDsInURLs = true;
	private final NSMutableDictionary _objects = new NSMutableDictionary();
	final ReentrantLock _lock = new ReentrantLock();
	private final LinkedHashMap<String, WOComponent> _pages = new LinkedHashMap<String, WOComponent>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, WOComponent> eldest) {
			return size() > WOApplication.application().pageCacheSize();
		}
	};

	public WOSession() {
		byte[] bytes = new byte[16];
		_random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		_sessionID = sb.toString();
		WOApplication app = WOApplication.application();
		_timeOut = app == null ? 3600 : app.sessionTimeOut().doubleValue();
	}

	public String sessionID() { return _sessionID; }

	public WOContext context() { return _context; }
	void _setContext(WOContext context) { _context = context; }

	public WOApplication application() { return WOApplication.application(); }

	public void awake() {
	}

	public void sleep() {
	}

	/** The editing context locked for the request being handled (unlocked when the session is checked in). */
	private EOEditingContext _requestLockedEditingContext;

	/** Locks the default editing context while the session is checked out for a request. */
	void _lockDefaultEditingContext() {
		if (_requestLockedEditingContext == null) {
			_requestLockedEditingContext = defaultEditingContext();
			_requestLockedEditingContext.lock();
		}
	}

	/** Unlocks the editing context locked by _lockDefaultEditingContext, unless the request's code unlocked it already (a log-out). */
	void _unlockDefaultEditingContext() {
		if (_requestLockedEditingContext != null) {
			EOEditingContext ec = _requestLockedEditingContext;
			_requestLockedEditingContext = null;
			if (ec._isLockedByCurrentThread())
				ec.unlock();
		}
	}

	public EOEditingContext defaultEditingContext() {
		if (_defaultEditingContext == null)
			_defaultEditingContext = new EOEditingContext();
		return _defaultEditingContext;
	}

	public void setDefaultEditingContext(EOEditingContext ec) {
		_defaultEditingContext = ec;
	}

	public NSArray languages() {
		if (_languages == null && _context != null && _context.request() != null)
			return _context.request().browserLanguages();
		return _languages;
	}

	public void setLanguages(NSArray languages) { _languages = languages; }

	public void terminate() { _terminating = true; }
	public boolean isTerminating() { return _terminating; }

	/** Seconds of inactivity after which the session ends. */
	public double timeOut() { return _timeOut; }
	public void setTimeOut(double seconds) { _timeOut = seconds; }

	public boolean storesIDsInCookies() { return _storesIDsInCookies; }
	public void setStoresIDsInCookies(boolean storesIDsInCookies) { _storesIDsInCookies = storesIDsInCookies; }
	public boolean storesIDsInURLs() { return _storesIDsInURLs; }
	public void setStoresIDsInURLs(boolean storesIDsInURLs) { _storesIDsInURLs = storesIDsInURLs; }

	public long _lastAccess() { return _lastAccess; }
	void _touch() { _lastAccess = System.currentTimeMillis(); }

	public boolean _isExpired(long now) {
		return _terminating || (_timeOut > 0 && now - _lastAccess > (long) (_timeOut * 1000));
	}

	// ---- values

	public Object objectForKey(String key) { return _objects.objectForKey(key); }
	public void setObjectForKey(Object value, String key) { _objects.setObjectForKey(value, key); }
	public void removeObjectForKey(String key) { _objects.removeObjectForKey(key); }

	// ---- page cache

	synchronized String _nextContextID() {
		return String.valueOf(++_contextCounter);
	}

	public void savePage(WOComponent page) {
		if (page == null || _context == null)
			return;
		synchronized (_pages) {
			_pages.put(_context.contextID(), page);
		}
	}

	public void _savePageForContextID(WOComponent page, String contextID) {
		synchronized (_pages) {
			_pages.put(contextID, page);
		}
	}

	public WOComponent restorePageForContextID(String contextID) {
		synchronized (_pages) {
			return contextID == null ? null : _pages.get(contextID);
		}
	}

	// ---- phases

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		context.page().takeValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return context.page().invokeAction(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		context.page().appendToResponse(response, context);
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

	public String toString() {
		return "<" + getClass().getName() + " sessionID=" + _sessionID + ">";
	}
}
