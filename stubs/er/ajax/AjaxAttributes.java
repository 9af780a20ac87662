/* Part of the stand-in for Project Wonder's Ajax framework (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOResponse;

/** Writes bound HTML attributes of an Ajax element. */
class AjaxAttributes {

	/** Appends <code> name="value"</code> for each of the named bindings that has a value. */
	static void append(WOResponse response, AjaxDynamicElement element, WOComponent component, String... names) {
		for (String name : names) {
			String value = element.stringValueForBinding(name, null, component);
			if (value != null) {
				response.appendContentString(" " + name + "=\"" + AjaxUtils.escapeHTML(value) + "\"");
			}
		}
	}

	/**
	 * The request options naming the update container refreshed afterwards (so the server sees
	 * an Ajax update), and the script run when it has come back: see {@link #onCompleteFunction}.
	 */
	static String completionOptions(AjaxDynamicElement element, WOComponent component) {
		String updateContainerID = element.stringValueForBinding("updateContainerID", null, component);
		return (updateContainerID == null ? "" : "updates: " + AjaxUtils.quote(updateContainerID) + ", ") + "onComplete: " + onCompleteFunction(element, component);
	}

	/**
	 * The script run when an Ajax request has come back: refresh the update container (if bound)
	 * and run the onComplete binding (if bound).
	 */
	static String onCompleteFunction(AjaxDynamicElement element, WOComponent component) {
		String updateContainerID = element.stringValueForBinding("updateContainerID", null, component);
		String onComplete = element.stringValueForBinding("onComplete", null, component);
		StringBuilder js = new StringBuilder("function(xhr) {");
		if (updateContainerID != null) {
			js.append(" var u = window[").append(AjaxUtils.quote(updateContainerID + "Update")).append("]; if (u) { u(); }");
		}
		if (onComplete != null) {
			js.append(' ').append(onComplete).append(';');
		}
		return js.append(" }").toString();
	}
}
