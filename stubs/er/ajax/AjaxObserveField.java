/* Stand-in for Project Wonder's AjaxObserveField (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/**
 * Watches a form field (observeFieldID), or the fields it wraps: when one changes, its form is
 * posted through an Ajax request (values taken, action run) and the update container it names
 * is refreshed. Bindings: observeFieldID, updateContainerID, action, onChange (script run
 * first), onComplete, observeDelay (milliseconds to wait after typing; default: on change only),
 * id, class, style, elementName (default div).
 */
public class AjaxObserveField extends AjaxDynamicElement {

	public AjaxObserveField(String name, NSDictionary associations, WOElement template) {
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
		String observeFieldID = stringValueForBinding("observeFieldID", null, component);
		String wrapperID = null;
		if (hasChildrenElements()) {
			wrapperID = stringValueForBinding("id", AjaxUtils.safeElementID(context) + "_observe", component);
			String tag = stringValueForBinding("elementName", "div", component);
			response.appendContentString("<" + tag + " id=\"" + AjaxUtils.escapeHTML(wrapperID) + "\"");
			AjaxAttributes.append(response, this, component, "class", "style");
			response.appendContentString(">");
			appendChildrenToResponse(response, context);
			response.appendContentString("</" + tag + ">");
		}
		String target = observeFieldID != null ? observeFieldID : wrapperID;
		if (target == null) {
			return;
		}
		String onChange = stringValueForBinding("onChange", null, component);
		Object delay = valueForBinding("observeDelay", component);
		StringBuilder js = new StringBuilder();
		js.append("(function() {\n");
		js.append("  var el = document.getElementById(").append(AjaxUtils.quote(target)).append(");\n");
		js.append("  if (!el) { return; }\n");
		js.append("  var timer = null;\n");
		js.append("  var send = function(e) {\n");
		if (onChange != null) {
			js.append("    ").append(onChange).append(";\n");
		}
		js.append("    var field = e && e.target ? e.target : el;\n");
		js.append("    var form = WHDAjax.form(field);\n");
		js.append("    var params = {}; params[").append(AjaxUtils.quote(elementID)).append("] = '1';\n");
		js.append("    if (!form && field.name) { params[field.name] = field.value; }\n");
		js.append("    WHDAjax.request(").append(AjaxUtils.quote(context.ajaxActionURL())).append(", { form: form, params: params, ")
				.append(AjaxAttributes.completionOptions(this, component)).append(" });\n");
		js.append("  };\n");
		js.append("  el.addEventListener('change', send);\n");
		if (delay != null) {
			js.append("  el.addEventListener('keyup', function(e) { if (timer) { clearTimeout(timer); } timer = setTimeout(function() { send(e); }, ")
					.append(Integer.parseInt(delay.toString().trim())).append("); });\n");
		}
		js.append("})();");
		AjaxUtils.appendScript(context, js.toString());
	}

	/** Runs the action (after the form's values were taken); answers with an empty response. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		return AjaxUpdateLink.invokeAction(this, request, context);
	}
}
