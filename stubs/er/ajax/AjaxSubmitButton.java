/* Stand-in for Project Wonder's AjaxSubmitButton (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/**
 * A button that posts its form through an Ajax request (the form's values are taken, then the
 * action runs; the page stays) and then refreshes the update container it names. Bindings:
 * value (label), action, updateContainerID, onClickBefore, onClick, onComplete, id, class,
 * style, title, disabled.
 */
public class AjaxSubmitButton extends AjaxDynamicElement {

	public AjaxSubmitButton(String name, NSDictionary associations, WOElement template) {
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
		String elementID = context.elementID();
		String value = stringValueForBinding("value", "Submit", component);
		String onClickBefore = stringValueForBinding("onClickBefore", null, component);
		String onClick = stringValueForBinding("onClick", null, component);
		String request = "WHDAjax.request(" + AjaxUtils.quote(context.ajaxActionURL()) + ", { form: WHDAjax.form(this), params: { "
				+ AjaxUtils.quote(elementID) + ": " + AjaxUtils.quote(value) + " }, " + AjaxAttributes.completionOptions(this, component) + " });";
		String script = (onClickBefore == null ? "" : "if (!(" + onClickBefore + ")) { return false; } ") + request + (onClick == null ? "" : " " + onClick + ";") + " return false;";
		response.appendContentString("<input type=\"button\" name=\"" + AjaxUtils.escapeHTML(elementID) + "\" value=\"" + AjaxUtils.escapeHTML(value) + "\" onclick=\"" + AjaxUtils.escapeHTML(script) + "\"");
		AjaxAttributes.append(response, this, component, "id", "class", "style", "title");
		if (booleanValueForBinding("disabled", false, component)) {
			response.appendContentString(" disabled=\"disabled\"");
		}
		response.appendContentString("/>");
	}

	/** Runs the action (after the form's values were taken); answers with an empty response. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		return AjaxUpdateLink.invokeAction(this, request, context);
	}
}
