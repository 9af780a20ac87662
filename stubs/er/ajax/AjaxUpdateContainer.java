/* Stand-in for Project Wonder's AjaxUpdateContainer (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import er.extensions.appserver.ERXWOContext;

/**
 * A part of the page that refreshes itself: it renders <code>&lt;div id="ID"&gt;content&lt;/div&gt;</code>
 * and the script function <code>IDUpdate()</code>, which asks the Ajax request handler for this
 * element and puts the answer (the content rendered again) into the div.
 * Bindings: id, elementName (default div), class, style, onRefreshComplete (script).
 */
public class AjaxUpdateContainer extends AjaxDynamicElement {

	public AjaxUpdateContainer(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	/** The container's HTML id: the bound id, else one made from the element ID. */
	public String containerID(WOContext context) {
		return stringValueForBinding("id", ERXWOContext.safeIdentifierName(context, true), context.component());
	}

	@Override
	protected void addRequiredWebResources(WOResponse response, WOContext context) {
		AjaxUtils.addAjaxCoreScript(response, context);
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		addRequiredWebResources(response, context);
		String id = containerID(context);
		String tag = stringValueForBinding("elementName", "div", component);
		response.appendContentString("<" + tag + " id=\"" + AjaxUtils.escapeHTML(id) + "\" data-updateurl=\"" + AjaxUtils.escapeHTML(context.ajaxActionURL()) + "\"");
		AjaxAttributes.append(response, this, component, "class", "style");
		response.appendContentString(">");
		appendChildrenToResponse(response, context);
		response.appendContentString("</" + tag + ">");
		String onRefreshComplete = stringValueForBinding("onRefreshComplete", null, component);
		String js = "window[" + AjaxUtils.quote(id + "Update") + "] = function() { return WHDAjax.update(" + AjaxUtils.quote(id)
				+ (onRefreshComplete == null ? "" : ", function(xhr) { " + onRefreshComplete + " }") + "); };";
		AjaxUtils.appendScript(context, js);
	}

	/** Answers a refresh: the content rendered again. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		WOResponse response = AjaxUtils.createResponse(request, context);
		appendChildrenToResponse(response, context);
		return response;
	}
}
