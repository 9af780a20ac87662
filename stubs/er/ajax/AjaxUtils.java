/* Stand-in for Project Wonder's AjaxUtils (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.appserver.ERXResponseRewriter;
import er.extensions.appserver.ajax.ERXAjaxApplication;

/**
 * Helpers of the Ajax elements: script and style sheet references in the page head (a bare
 * file name is a resource of the "Ajax" framework, a name starting with "/" a path of the web
 * server), inline scripts, Ajax URLs and responses, and the small script library
 * (<code>WHDAjax</code>) that the elements of this package use.
 */
public class AjaxUtils {
	public static final String AJAX_FRAMEWORK = "Ajax";

	private static String framework(String fileName) {
		return fileName.startsWith("/") ? null : AJAX_FRAMEWORK;
	}

	public static void addScriptResourceInHead(WOContext context, WOResponse response, String fileName) {
		addScriptResourceInHead(context, response, framework(fileName), fileName);
	}

	public static void addScriptResourceInHead(WOContext context, WOResponse response, String framework, String fileName) {
		ERXResponseRewriter.addResourceInHead(response, context, framework, fileName, "<script type=\"text/javascript\" src=\"", "\"></script>", ERXResponseRewriter.TagMissingBehavior.Inline);
	}

	public static void addStylesheetResourceInHead(WOContext context, WOResponse response, String fileName) {
		addStylesheetResourceInHead(context, response, framework(fileName), fileName);
	}

	public static void addStylesheetResourceInHead(WOContext context, WOResponse response, String framework, String fileName) {
		ERXResponseRewriter.addResourceInHead(response, context, framework, fileName, "<link rel=\"stylesheet\" type=\"text/css\" href=\"", "\"/>", ERXResponseRewriter.TagMissingBehavior.Inline);
	}

	/** Adds a script element with the code to the head (in place when there is no head). */
	public static void addScriptCodeInHead(WOResponse response, WOContext context, String script) {
		ERXResponseRewriter.insertInResponseBeforeHead(response, context, "<script type=\"text/javascript\">\n" + script + "\n</script>", ERXResponseRewriter.TagMissingBehavior.Inline);
	}

	public static void appendScriptHeader(WOResponse response) {
		response.appendContentString("<script type=\"text/javascript\">\n");
	}

	public static void appendScriptFooter(WOResponse response) {
		response.appendContentString("\n</script>");
	}

	/**
	 * Appends the script to the context's response: code is wrapped in a script element, text
	 * that already is one (starts with &lt;script) is appended as it is. Nothing without a response.
	 */
	public static void appendScript(WOContext context, String script) {
		WOResponse response = context.response();
		if (response == null) {
			return;
		}
		if (script.trim().regionMatches(true, 0, "<script", 0, 7)) {
			response.appendContentString(script);
			return;
		}
		appendScriptHeader(response);
		response.appendContentString(script);
		appendScriptFooter(response);
	}

	public static boolean isAjaxRequest(WORequest request) {
		return ERXAjaxApplication.isAjaxRequest(request);
	}

	/** The URL that sends an Ajax request to the current element of the current page. */
	public static String ajaxComponentActionUrl(WOContext context) {
		return context.ajaxActionURL();
	}

	/** A new response for an Ajax request (HTML in UTF-8, not cached); it becomes the context's response. */
	public static WOResponse createResponse(WORequest request, WOContext context) {
		WOResponse response = WOApplication.application().createResponseInContext(context);
		response.setHeader("text/html; charset=UTF-8", "content-type");
		response.setHeader("no-cache, no-store", "cache-control");
		context._setResponse(response);
		return response;
	}

	/** The text as a quoted JavaScript string literal (safe inside an HTML attribute and a script element). */
	public static String quote(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("'");
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\x22"); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3C"); break;
			case '>': sb.append("\\x3E"); break;
			case '&': sb.append("\\x26"); break;
			default: sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/** Escapes the text for an HTML attribute value or text. */
	public static String escapeHTML(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An identifier for the element at the context's current element ID (HTML id / JavaScript name safe). */
	public static String safeElementID(WOContext context) {
		return "e_" + context.elementID().replace('.', '_');
	}

	private static final String CORE_SCRIPT_KEY = "WHDAjax.core";

	/**
	 * The script library of the Ajax elements, added to the head once per response:
	 * <code>WHDAjax.request(url, {form, params, container, updates, onComplete, onProgress})</code>
	 * posts (or gets) the URL with XMLHttpRequest and can replace an update container with the
	 * answer (container), or name the container it will refresh afterwards (updates);
	 * <code>WHDAjax.update(id)</code> refreshes an update container from its own URL.
	 */
	public static void addAjaxCoreScript(WOResponse response, WOContext context) {
		if (ERXResponseRewriter.markAdded(response, CORE_SCRIPT_KEY)) {
			addScriptCodeInHead(response, context, CORE_SCRIPT);
		}
	}

	private static final String CORE_SCRIPT = ""
			+ "var WHDAjax = window.WHDAjax || {\n"
			+ "  request: function(url, o) {\n"
			+ "    o = o || {};\n"
			+ "    var data = null;\n"
			+ "    if (o.form || o.params) {\n"
			+ "      data = o.form ? new FormData(o.form) : new FormData();\n"
			+ "      if (o.params) { for (var k in o.params) { data.append(k, o.params[k]); } }\n"
			+ "    }\n"
			+ "    var xhr = new XMLHttpRequest();\n"
			+ "    xhr.open(data ? 'POST' : 'GET', url, true);\n"
			+ "    xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');\n"
			+ "    if (o.container || o.updates) { xhr.setRequestHeader('X-Update-Container', o.container || o.updates); }\n"
			+ "    if (o.onProgress && xhr.upload) { xhr.upload.onprogress = function(e) { if (e.lengthComputable) { o.onProgress(e.loaded, e.total); } }; }\n"
			+ "    xhr.onreadystatechange = function() {\n"
			+ "      if (xhr.readyState != 4) { return; }\n"
			+ "      if (o.container && xhr.status == 200) { WHDAjax.replace(o.container, xhr.responseText); }\n"
			+ "      else if (xhr.status == 200 && xhr.responseText.indexOf('<script') >= 0) { WHDAjax.runScripts(xhr.responseText); }\n"
			+ "      if (o.onComplete) { o.onComplete(xhr); }\n"
			+ "    };\n"
			+ "    xhr.send(data);\n"
			+ "    return false;\n"
			+ "  },\n"
			+ "  replace: function(id, html) {\n"
			+ "    var el = document.getElementById(id);\n"
			+ "    if (!el) { return; }\n"
			+ "    el.innerHTML = html;\n"
			+ "    WHDAjax.runScriptsIn(el);\n"
			+ "  },\n"
			+ "  runScripts: function(html) {\n"
			+ "    var div = document.createElement('div');\n"
			+ "    div.innerHTML = html;\n"
			+ "    WHDAjax.runScriptsIn(div);\n"
			+ "  },\n"
			+ "  runScriptsIn: function(el) {\n"
			+ "    var scripts = el.getElementsByTagName('script');\n"
			+ "    for (var i = 0; i < scripts.length; i++) {\n"
			+ "      var s = document.createElement('script');\n"
			+ "      if (scripts[i].src) { s.src = scripts[i].src; } else { s.text = scripts[i].text; }\n"
			+ "      document.getElementsByTagName('head')[0].appendChild(s);\n"
			+ "    }\n"
			+ "  },\n"
			+ "  update: function(id, onComplete) {\n"
			+ "    var el = document.getElementById(id);\n"
			+ "    if (!el || !el.getAttribute('data-updateurl')) { return false; }\n"
			+ "    return WHDAjax.request(el.getAttribute('data-updateurl'), { container: id, onComplete: onComplete });\n"
			+ "  },\n"
			+ "  form: function(el) {\n"
			+ "    while (el && el.tagName && el.tagName.toLowerCase() != 'form') { el = el.parentNode; }\n"
			+ "    return el && el.tagName ? el : null;\n"
			+ "  }\n"
			+ "};\n"
			+ "window.WHDAjax = WHDAjax;";
}
