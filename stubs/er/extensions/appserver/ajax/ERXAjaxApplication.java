/* Stand-in for Project Wonder's ERXAjaxApplication (er.extensions.appserver.ajax), written for this project from its callers. */
package er.extensions.appserver.ajax;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WORequest;

/**
 * An application that answers Ajax requests: requests to its Ajax request handler (key
 * <code>ajaxRequestHandlerKey()</code>) run a component action like the component request
 * handler, and the element addressed answers with only its own part of the page.
 */
public class ERXAjaxApplication extends WOApplication {

	/** The form value or header naming the update container that a request refreshes. */
	public static final String KEY_UPDATE_CONTAINER_ID = "_u";

	public ERXAjaxApplication() {
		super();
	}

	/** Whether the request came from a script (XMLHttpRequest / fetch) or to the Ajax request handler. */
	public static boolean isAjaxRequest(WORequest request) {
		if (request == null) {
			return false;
		}
		String requestedWith = request.headerForKey("x-requested-with");
		if (requestedWith != null && requestedWith.equalsIgnoreCase("XMLHttpRequest")) {
			return true;
		}
		WOApplication app = WOApplication.application();
		return app != null && app.ajaxRequestHandlerKey().equals(request.requestHandlerKey());
	}

	/** Whether the request refreshes an update container (it names one with {@link #KEY_UPDATE_CONTAINER_ID}). */
	public static boolean isAjaxUpdate(WORequest request) {
		return updateContainerID(request) != null;
	}

	/** The ID of the update container that the request refreshes, or null. */
	public static String updateContainerID(WORequest request) {
		if (request == null) {
			return null;
		}
		String id = request.headerForKey("x-update-container");
		if (id == null) {
			id = request.stringFormValueForKey(KEY_UPDATE_CONTAINER_ID);
		}
		return id == null || id.length() == 0 ? null : id;
	}
}
