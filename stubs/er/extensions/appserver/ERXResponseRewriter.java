/* Stand-in for Project Wonder's ERXResponseRewriter (er.extensions.appserver), written for this project from its callers. */
package er.extensions.appserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableSet;

/**
 * Edits a response being generated: adds script and style sheet references (each once per
 * response) and other markup into its HEAD, and replaces text in it.
 */
public class ERXResponseRewriter {

	/** What to do when the response has no &lt;/head&gt; yet (e.g. a partial Ajax response). */
	public static enum TagMissingBehavior {
		/** Put the markup at the start of the response. */
		Top,
		/** Put the markup at the current end of the response. */
		Inline,
		/** Leave it out. */
		Skip
	}

	/** A resource: the framework (null for the application) and file name. */
	public static class Resource {
		private final String _framework;
		private final String _fileName;

		public Resource(String framework, String fileName) {
			_framework = framework;
			_fileName = fileName;
		}

		public String framework() {
			return _framework;
		}

		public String fileName() {
			return _fileName;
		}
	}

	/** Decides about each resource before it is added. */
	public static interface Delegate {
		/** Whether the resource is added at all. */
		boolean responseRewriterShouldAddResource(String framework, String fileName);

		/** The resource to add instead, or null to add the one asked for. */
		Resource responseRewriterWillAddResource(String framework, String fileName);
	}

	private static final String ADDED_RESOURCES_KEY = "er.extensions.ERXResponseRewriter.addedResources";
	private static Delegate _delegate;
	private static final Logger _logger = Logger.getLogger(ERXResponseRewriter.class);

	public static void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}

	/** The URL of a resource: a name starting with "/" or a scheme is used as it is. */
	public static String urlForResource(WOContext context, String framework, String fileName) {
		if (fileName.startsWith("/") || fileName.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return fileName;
		}
		return WOApplication.application().resourceManager().urlForResourceNamed(fileName, framework, null, context == null ? null : context.request());
	}

	/** The resources already added to the response (kept in its user info). */
	@SuppressWarnings("unchecked")
	private static NSMutableSet<String> addedResources(WOContext context, WOResponse response) {
		NSDictionary<String, Object> userInfo = response.userInfo();
		NSMutableSet<String> added = userInfo == null ? null : (NSMutableSet<String>) userInfo.objectForKey(ADDED_RESOURCES_KEY);
		if (added == null) {
			added = new NSMutableSet<String>();
			NSMutableDictionary<String, Object> newInfo = userInfo == null ? new NSMutableDictionary<String, Object>() : userInfo.mutableClone();
			newInfo.setObjectForKey(added, ADDED_RESOURCES_KEY);
			response.setUserInfo(newInfo);
		}
		return added;
	}

	/**
	 * Records that the resource (any key) is in the response; false if it was already.
	 */
	public static boolean markAdded(WOResponse response, String resourceKey) {
		NSMutableSet<String> added = addedResources(null, response);
		if (added.containsObject(resourceKey)) {
			return false;
		}
		added.addObject(resourceKey);
		return true;
	}

	public static boolean addResourceInHead(WOResponse response, WOContext context, String framework, String fileName, String startTag, String endTag) {
		return addResourceInHead(response, context, framework, fileName, startTag, endTag, TagMissingBehavior.Inline);
	}

	public static boolean addResourceInHead(WOResponse response, WOContext context, String framework, String fileName, String startTag, String endTag, TagMissingBehavior tagMissingBehavior) {
		return addResourceInHead(response, context, framework, fileName, startTag, endTag, null, null, tagMissingBehavior);
	}

	/**
	 * Adds <code>startTag + url + endTag</code> before &lt;/head&gt;, once per response. Without a
	 * head the fallback tags (if given) are used in place of the others.
	 *
	 * @return whether the markup was added
	 */
	public static boolean addResourceInHead(WOResponse response, WOContext context, String framework, String fileName, String startTag, String endTag, String fallbackStartTag, String fallbackEndTag, TagMissingBehavior tagMissingBehavior) {
		Delegate delegate = _delegate;
		if (delegate != null) {
			if (!delegate.responseRewriterShouldAddResource(framework, fileName)) {
				return false;
			}
			Resource replacement = delegate.responseRewriterWillAddResource(framework, fileName);
			if (replacement != null) {
				framework = replacement.framework();
				fileName = replacement.fileName();
			}
		}
		String url = urlForResource(context, framework, fileName);
		// The same file under two names ("Ajax.framework" and "Ajax") is added once.
		String resourceKey = url != null ? url : framework + "/" + fileName;
		NSMutableSet<String> added = addedResources(context, response);
		if (added.containsObject(resourceKey)) {
			return false;
		}
		if (url == null) {
			_logger.warn("No resource " + fileName + (framework == null ? "" : " in " + framework) + "; not added to the page.");
			return false;
		}
		boolean hasHead = headIndex(response) >= 0;
		String markup = !hasHead && fallbackStartTag != null ? fallbackStartTag + url + fallbackEndTag : startTag + url + endTag;
		boolean inserted = insertInResponseBeforeHead(response, context, markup, tagMissingBehavior);
		if (inserted) {
			added.addObject(resourceKey);
		}
		return inserted;
	}

	private static int headIndex(WOResponse response) {
		String content = response.contentString();
		if (content == null) {
			return -1;
		}
		int i = content.indexOf("</head>");
		return i >= 0 ? i : content.indexOf("</HEAD>");
	}

	/** Inserts the markup before &lt;/head&gt;; without one, as the behaviour says. */
	public static boolean insertInResponseBeforeHead(WOResponse response, WOContext context, String markup, TagMissingBehavior tagMissingBehavior) {
		int index = headIndex(response);
		if (index < 0) {
			if (tagMissingBehavior == TagMissingBehavior.Skip) {
				return false;
			}
			index = tagMissingBehavior == TagMissingBehavior.Top ? 0 : -1;
		}
		if (index < 0) {
			response.appendContentString(markup);
		}
		else {
			String content = response.contentString();
			response.setContent(content.substring(0, index) + markup + content.substring(index));
		}
		return true;
	}

	/** Replaces the first match of the pattern in the response's content. */
	public static void replaceFirstInResponse(WOResponse response, WOContext context, Pattern pattern, String replacement) {
		String content = response.contentString();
		if (content == null) {
			return;
		}
		Matcher m = pattern.matcher(content);
		if (m.find()) {
			response.setContent(m.replaceFirst(replacement));
		}
	}
}
