/* Stand-in for WebObjects' WOJavaScript (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** A script tag: scriptFile (a resource), scriptSource (a URL) or scriptString (inline code). */
public class WOJavaScript extends WOHTMLDynamicElement {
	private final WOAssociation _scriptFile;
	private final WOAssociation _scriptSource;
	private final WOAssociation _scriptString;
	private final WOAssociation _framework;
	private final WOAssociation _hideInComment;

	public WOJavaScript(String name, NSDictionary associations, WOElement template) {
		super("script", associations, template);
		_scriptFile = (WOAssociation) _associations.removeObjectForKey("scriptFile");
		_scriptSource = (WOAssociation) _associations.removeObjectForKey("scriptSource");
		_scriptString = (WOAssociation) _associations.removeObjectForKey("scriptString");
		_framework = (WOAssociation) _associations.removeObjectForKey("framework");
		_hideInComment = (WOAssociation) _associations.removeObjectForKey("hideInComment");
		_associations.removeObjectForKey("language");
		if (_associations.objectForKey("type") == null)
			_associations.setObjectForKey(new WOConstantValueAssociation("text/javascript"), "type");
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		super.appendAttributesToResponse(response, context);
		WOComponent component = context.component();
		String src = null;
		if (_scriptFile != null) {
			Object f = _scriptFile.valueInComponent(component);
			if (f != null) {
				src = context._urlForResourceNamed(f.toString(), _frameworkNameInComponent(_framework, component), false);
				if (src == null)
					src = "/" + f;
			}
		} else if (_scriptSource != null) {
			Object s = _scriptSource.valueInComponent(component);
			src = s == null ? null : s.toString();
		}
		if (src != null)
			response._appendTagAttributeAndValue("src", src, true);
	}

	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		boolean hide = _hideInComment != null && _hideInComment.booleanValueInComponent(context.component());
		if (hide)
			response.appendContentString("<!--\n");
		if (_scriptString != null) {
			Object s = _scriptString.valueInComponent(context.component());
			if (s != null)
				response.appendContentString(s.toString());
		}
		super.appendChildrenToResponse(response, context);
		if (hide)
			response.appendContentString("\n//-->");
	}
}
