/* Stand-in for Project Wonder's AjaxModalDialog (er.ajax), written for this project from its callers. */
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
 * A modal dialog over the page with the content it wraps. Opening it (the link it renders when
 * label is bound, or the script functions <code>IDOpen()</code> / <code>IDClose()</code>)
 * shows it and reloads the content through an Ajax request, so it shows the current state.
 * Bindings: id, label, linkClass, title, width (pixels, default 500), open (boolean: open when
 * the page loads), onOpen, onClose (scripts), closeUpdateContainerID (refreshed on close),
 * class, style.
 */
public class AjaxModalDialog extends AjaxDynamicElement {

	public AjaxModalDialog(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	/**
	 * This stub adds only the project's core Ajax script and draws the dialog with inline styles.
	 * Wonder's AjaxModalDialog instead adds the ModalBox script and style sheet and shows the
	 * dialog through that library.
	 */
	@Override
	protected void addRequiredWebResources(WOResponse response, WOContext context) {
		AjaxUtils.addAjaxCoreScript(response, context);
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		addRequiredWebResources(response, context);
		String id = stringValueForBinding("id", ERXWOContext.safeIdentifierName(context, true), component);
		String contentID = id + "_content";
		String label = stringValueForBinding("label", null, component);
		if (label != null) {
			String linkClass = stringValueForBinding("linkClass", null, component);
			response.appendContentString("<a href=\"javascript:void(0)\" onclick=\"" + AjaxUtils.escapeHTML("window[" + AjaxUtils.quote(id + "Open") + "](); return false;") + "\""
					+ (linkClass == null ? "" : " class=\"" + AjaxUtils.escapeHTML(linkClass) + "\"") + ">" + AjaxUtils.escapeHTML(label) + "</a>");
		}
		Object width = valueForBinding("width", "500", component);
		response.appendContentString("<div id=\"" + AjaxUtils.escapeHTML(id) + "\" class=\"AjaxModalDialog\" style=\"display:none; position:fixed; left:0; top:0; right:0; bottom:0; z-index:10000; background:rgba(0,0,0,0.4);\">");
		response.appendContentString("<div class=\"AjaxModalDialogBox\" style=\"position:relative; margin:8% auto 0 auto; width:" + AjaxUtils.escapeHTML(width.toString())
				+ "px; max-width:95%; background:#fff; border:1px solid #888; padding:10px;\"");
		AjaxAttributes.append(response, this, component, "class", "style");
		response.appendContentString(">");
		String title = stringValueForBinding("title", null, component);
		response.appendContentString("<div class=\"AjaxModalDialogTitle\" style=\"font-weight:bold; margin-bottom:8px;\">"
				+ "<a href=\"javascript:void(0)\" style=\"float:right; text-decoration:none;\" onclick=\"" + AjaxUtils.escapeHTML("window[" + AjaxUtils.quote(id + "Close") + "](); return false;") + "\">&#215;</a>"
				+ (title == null ? "&nbsp;" : AjaxUtils.escapeHTML(title)) + "</div>");
		response.appendContentString("<div id=\"" + AjaxUtils.escapeHTML(contentID) + "\">");
		appendChildrenToResponse(response, context);
		response.appendContentString("</div></div></div>");

		String onOpen = stringValueForBinding("onOpen", null, component);
		String onClose = stringValueForBinding("onClose", null, component);
		String closeUpdateContainerID = stringValueForBinding("closeUpdateContainerID", null, component);
		StringBuilder js = new StringBuilder();
		js.append("window[").append(AjaxUtils.quote(id + "Open")).append("] = function() {\n");
		js.append("  document.getElementById(").append(AjaxUtils.quote(id)).append(").style.display = 'block';\n");
		js.append("  WHDAjax.request(").append(AjaxUtils.quote(context.ajaxActionURL())).append(", { container: ").append(AjaxUtils.quote(contentID)).append(" });\n");
		if (onOpen != null) {
			js.append("  ").append(onOpen).append(";\n");
		}
		js.append("};\n");
		js.append("window[").append(AjaxUtils.quote(id + "Close")).append("] = function() {\n");
		js.append("  document.getElementById(").append(AjaxUtils.quote(id)).append(").style.display = 'none';\n");
		if (closeUpdateContainerID != null) {
			js.append("  var u = window[").append(AjaxUtils.quote(closeUpdateContainerID + "Update")).append("]; if (u) { u(); }\n");
		}
		if (onClose != null) {
			js.append("  ").append(onClose).append(";\n");
		}
		js.append("};\n");
		if (booleanValueForBinding("open", false, component)) {
			js.append("document.getElementById(").append(AjaxUtils.quote(id)).append(").style.display = 'block';\n");
		}
		AjaxUtils.appendScript(context, js.toString());
	}

	/** Answers the open request: the content rendered again. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		WOResponse response = AjaxUtils.createResponse(request, context);
		appendChildrenToResponse(response, context);
		return response;
	}
}
