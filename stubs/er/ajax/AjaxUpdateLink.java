/* Stand-in for Project Wonder's AjaxUpdateLink (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/**
 * A link that runs its action through an Ajax request (the page stays) and then refreshes the
 * update container it names. Bindings: action, updateContainerID, string (link text, else the
 * wrapped content), onClickBefore (a script expression; false stops the request), onClick,
 * onComplete, id, class, style, title, disabled.
 */
public class AjaxUpdateLink extends AjaxDynamicElement {

	public AjaxUpdateLink(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	@Override
	protected void addRequiredWebResources(WOResponse response, WOContext context) {
		AjaxUtils.addAjaxCoreScript(response, context);
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		addRequiredWebResources(response, context);
		boolean disabled = booleanValueForBinding("disabled", false, component);
		if (disabled) {
			response.appendContentString("<span");
			AjaxAttributes.append(response, this, component, "id", "class", "style", "title");
		}
		else {
			String onClickBefore = stringValueForBinding("onClickBefore", null, component);
			String onClick = stringValueForBinding("onClick", null, component);
			String request = "WHDAjax.request(" + AjaxUtils.quote(context.ajaxActionURL()) + ", { " + AjaxAttributes.completionOptions(this, component) + " });";
			String script = (onClickBefore == null ? "" : "if (!(" + onClickBefore + ")) { return false; } ") + request + (onClick == null ? "" : " " + onClick + ";") + " return false;";
			response.appendContentString("<a href=\"javascript:void(0)\" onclick=\"" + AjaxUtils.escapeHTML(script) + "\"");
			AjaxAttributes.append(response, this, component, "id", "class", "style", "title");
		}
		response.appendContentString(">");
		String string = stringValueForBinding("string", null, component);
		if (string != null) {
			response.appendContentString(AjaxUtils.escapeHTML(string));
		}
		appendChildrenToResponse(response, context);
		response.appendContentString(disabled ? "</span>" : "</a>");
	}

	/** Runs the action; the update container refreshes itself afterwards. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		return AjaxUpdateLink.invokeAction(this, request, context);
	}

	/**
	 * Runs the element's action binding and answers with a response holding only what the action
	 * wrote into it (scripts, which the page runs).
	 */
	static WOActionResults invokeAction(AjaxDynamicElement element, WORequest request, WOContext context) {
		context._setActionInvoked(true);
		WOResponse response = AjaxUtils.createResponse(request, context);
		WOAssociation action = element.associationNamed("action");
		if (action != null) {
			action.valueInComponent(context.component());
		}
		return response;
	}
}
