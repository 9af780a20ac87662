/* Stand-in for Project Wonder's ERXWOContext (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSMutableDictionary;

/** The application's request context, with a dictionary for the request being handled. */
public class ERXWOContext extends WOContext {
	private static final ThreadLocal<NSMutableDictionary<String, Object>> _contextDictionary = new ThreadLocal<NSMutableDictionary<String, Object>>();
	private static int _safeIdentifierCounter = 0;

	public ERXWOContext(WORequest request) {
		super(request);
	}

	/**
	 * A dictionary for values shared while one request is handled (per thread; the application
	 * clears it when the request is done).
	 */
	public static NSMutableDictionary<String, Object> contextDictionary() {
		NSMutableDictionary<String, Object> dict = _contextDictionary.get();
		if (dict == null) {
			dict = new NSMutableDictionary<String, Object>();
			_contextDictionary.set(dict);
		}
		return dict;
	}

	/** Forgets the current thread's context dictionary. */
	public static void clearContextDictionary() {
		_contextDictionary.remove();
	}

	/**
	 * A new context for a made-up GET request of the application (for rendering outside a real
	 * request: mail, tests).
	 */
	public static WOContext newContext() {
		WOApplication app = WOApplication.application();
		WORequest request = app.createRequest("GET", "/", "HTTP/1.1", null, null, null);
		return app.createContextForRequest(request);
	}

	/**
	 * An identifier usable as an HTML id and JavaScript name, unique on the page: made from the
	 * current element ID (or a counter outside the element tree).
	 *
	 * @param willCache whether the caller keeps the name for later requests (the element ID is stable, so it may)
	 */
	public static String safeIdentifierName(WOContext context, boolean willCache) {
		String elementID = context == null ? null : context.elementID();
		if (elementID == null || elementID.length() == 0) {
			synchronized (ERXWOContext.class) {
				elementID = "n" + (++_safeIdentifierCounter);
			}
		}
		return "e_" + elementID.replace('.', '_');
	}
}
