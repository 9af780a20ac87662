/* Stand-in for Project Wonder's AjaxProgressBar (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import er.extensions.appserver.ERXWOContext;

/**
 * Shows an {@link AjaxProgress} (bar, status, value of maximum) and polls the Ajax request
 * handler until the task is done or canceled. When it sees the task done, it runs succeededAction,
 * failedAction or canceledAction, then finishedAction, and sets the progress binding to null
 * (the bar is discarded); then it refreshes updateContainerID and runs onComplete.
 * Bindings: progress, id, refreshTime (milliseconds, default 1000), allowCancel, cancelText,
 * succeededAction, failedAction, canceledAction, finishedAction, updateContainerID, onComplete,
 * class, style.
 */
public class AjaxProgressBar extends AjaxDynamicElement {

	public AjaxProgressBar(String name, NSDictionary associations, WOElement template) {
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
		String id = stringValueForBinding("id", ERXWOContext.safeIdentifierName(context, true), component);
		response.appendContentString("<div id=\"" + AjaxUtils.escapeHTML(id) + "\"");
		AjaxAttributes.append(response, this, component, "class", "style");
		response.appendContentString(">");
		AjaxProgress progress = (AjaxProgress) valueForBinding("progress", component);
		appendBar(response, context, progress);
		response.appendContentString("</div>");
		Object refresh = valueForBinding("refreshTime", "1000", component);
		String url = context.ajaxActionURL();
		StringBuilder js = new StringBuilder();
		js.append("(function() {\n");
		js.append("  var id = ").append(AjaxUtils.quote(id)).append(", url = ").append(AjaxUtils.quote(url)).append(";\n");
		js.append("  var done = function() { var el = document.getElementById(id); return !el || el.querySelector('[data-done]') != null; };\n");
		js.append("  var poll = function() {\n");
		js.append("    if (done()) { return; }\n");
		js.append("    WHDAjax.request(url, { container: id, onComplete: function(xhr) {\n");
		js.append("      if (done()) { (").append(AjaxAttributes.onCompleteFunction(this, component)).append(")(xhr); } else { setTimeout(poll, ")
				.append(Integer.parseInt(refresh.toString().trim())).append("); }\n");
		js.append("    } });\n");
		js.append("  };\n");
		js.append("  window[id + 'Cancel'] = function() { WHDAjax.request(url, { params: { cancel: '1' } }); return false; };\n");
		js.append("  setTimeout(poll, ").append(Integer.parseInt(refresh.toString().trim())).append(");\n");
		js.append("})();");
		AjaxUtils.appendScript(context, js.toString());
	}

	private void appendBar(WOResponse response, WOContext context, AjaxProgress progress) {
		WOComponent component = context.component();
		long percent = progress == null ? 0 : Math.round(progress.percentage() * 100);
		response.appendContentString("<div class=\"AjaxProgressBarOuter\" style=\"border:1px solid #888; height:14px; background:#eee;\">"
				+ "<div class=\"AjaxProgressBarInner\" style=\"width:" + percent + "%; height:100%; background:#6a9;\"></div></div>");
		response.appendContentString("<div class=\"AjaxProgressBarStatus\">");
		if (progress != null) {
			if (progress.status() != null) {
				response.appendContentString(AjaxUtils.escapeHTML(progress.status()) + " ");
			}
			response.appendContentString(progress.value() + " / " + progress.maximum());
			if (progress.isFailed()) {
				response.appendContentString(" <span class=\"AjaxProgressBarFailure\">" + AjaxUtils.escapeHTML(String.valueOf(progress.failure().getMessage())) + "</span>");
			}
			if (!finished(progress) && booleanValueForBinding("allowCancel", false, component)) {
				String id = stringValueForBinding("id", ERXWOContext.safeIdentifierName(context, true), component);
				response.appendContentString(" <a href=\"javascript:void(0)\" onclick=\"" + AjaxUtils.escapeHTML("return window[" + AjaxUtils.quote(id + "Cancel") + "]();") + "\">"
						+ AjaxUtils.escapeHTML(stringValueForBinding("cancelText", "Cancel", component)) + "</a>");
			}
		}
		if (progress == null || finished(progress)) {
			response.appendContentString("<span data-done=\"true\"></span>");
		}
		response.appendContentString("</div>");
	}

	/** Answers a poll (the bar again) or a cancel; runs the actions once the task is done. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		context._setActionInvoked(true);
		AjaxProgress progress = (AjaxProgress) valueForBinding("progress", component);
		if (progress != null && request.formValueForKey("cancel") != null) {
			progress.cancel();
		}
		WOResponse response = AjaxUtils.createResponse(request, context);
		appendBar(response, context, progress);
		if (progress != null && finished(progress)) {
			if (progress.isCanceled()) {
				run("canceledAction", component);
			}
			else if (progress.isFailed()) {
				run("failedAction", component);
			}
			else {
				run("succeededAction", component);
			}
			run("finishedAction", component);
			setValueForBinding(null, "progress", component);
		}
		return response;
	}

	/** Done, or canceled (a canceled task may stop without saying it is done). */
	private static boolean finished(AjaxProgress progress) {
		return progress.isDone() || progress.isCanceled();
	}

	private void run(String actionBinding, WOComponent component) {
		WOAssociation action = associationNamed(actionBinding);
		if (action != null) {
			action.valueInComponent(component);
		}
	}
}
