/* Stand-in for WebObjects' WOHTMLDynamicElement (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

/**
 * An element drawn as an HTML tag. Subclasses take the bindings they handle out of _associations;
 * every binding left over is written as an attribute of the tag.
 */
public class WOHTMLDynamicElement extends WODynamicGroup {
	protected NSMutableDictionary _associations;
	protected String _elementName;

	public WOHTMLDynamicElement(String elementName, NSDictionary associations, WOElement template) {
		super(elementName, associations, template);
		_elementName = elementName;
		_associations = new NSMutableDictionary();
		if (associations != null)
			for (Enumeration e = associations.keyEnumerator(); e.hasMoreElements();) {
				Object key = e.nextElement();
				_associations.setObjectForKey(associations.objectForKey(key), key);
			}
	}

	public String elementName() {
		return _elementName;
	}

	protected String elementName(WOContext context) {
		return _elementName;
	}

	private static boolean _isURLAttribute(String name) {
		String n = name.toLowerCase();
		return n.equals("href") || n.equals("src") || n.equals("action") || n.equals("background");
	}

	protected void _appendAttribute(WOResponse response, WOContext context, String name, WOAssociation a) {
		Object value = a.valueInComponent(context.component());
		if (value == null)
			return;
		if (value instanceof Boolean) {
			if (((Boolean) value).booleanValue()) {
				response.appendContentCharacter(' ');
				response._appendContentAsciiString(name);
			}
			return;
		}
		response._appendTagAttributeAndValue(name, value.toString(), true);
	}

	public void appendConstantAttributesToResponse(WOResponse response, WOContext context) {
		for (Enumeration e = _associations.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			WOAssociation a = (WOAssociation) _associations.objectForKey(key);
			if (a.isValueConstant() && !key.startsWith("?"))
				_appendAttribute(response, context, key, a);
		}
	}

	public void appendNonURLAttributesToResponse(WOResponse response, WOContext context) {
		for (Enumeration e = _associations.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			WOAssociation a = (WOAssociation) _associations.objectForKey(key);
			if (!a.isValueConstant() && !_isURLAttribute(key) && !key.startsWith("?"))
				_appendAttribute(response, context, key, a);
		}
	}

	public void appendURLAttributesToResponse(WOResponse response, WOContext context) {
		for (Enumeration e = _associations.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			WOAssociation a = (WOAssociation) _associations.objectForKey(key);
			if (!a.isValueConstant() && _isURLAttribute(key)) {
				Object value = a.valueInComponent(context.component());
				if (value == null)
					continue;
				String url = value.toString();
				if (WOStaticURLUtilities.isRelativeURL(url) && !WOStaticURLUtilities.isFragmentURL(url)) {
					String resource = context._urlForResourceNamed(url, null, false);
					if (resource != null)
						url = resource;
				}
				response._appendTagAttributeAndValue(key, url, false);
			}
		}
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		appendConstantAttributesToResponse(response, context);
		appendNonURLAttributesToResponse(response, context);
		appendURLAttributesToResponse(response, context);
	}

	protected void _appendOpenTagToResponse(WOResponse response, WOContext context) {
		String name = elementName(context);
		if (name == null || name.length() == 0)
			return;
		response.appendContentCharacter('<');
		response._appendContentAsciiString(name);
		appendAttributesToResponse(response, context);
		response.appendContentCharacter('>');
	}

	protected void _appendCloseTagToResponse(WOResponse response, WOContext context) {
		String name = elementName(context);
		if (name == null || name.length() == 0)
			return;
		response._appendContentAsciiString("</");
		response._appendContentAsciiString(name);
		response.appendContentCharacter('>');
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_appendOpenTagToResponse(response, context);
		appendChildrenToResponse(response, context);
		_appendCloseTagToResponse(response, context);
	}

	/** The query values of a link or form: queryDictionary, the "?key" bindings and, for direct actions, the session ID. */
	public NSDictionary computeQueryDictionaryInContext(WOAssociation actionClass, WOAssociation directActionName, WOAssociation queryDictionary,
			boolean includeSessionID, NSDictionary otherQueryAssociations, WOContext context) {
		NSMutableDictionary result = new NSMutableDictionary();
		WOComponent component = context.component();
		if (queryDictionary != null) {
			Object q = queryDictionary.valueInComponent(component);
			if (q instanceof NSDictionary) {
				NSDictionary d = (NSDictionary) q;
				for (Enumeration e = d.keyEnumerator(); e.hasMoreElements();) {
					Object key = e.nextElement();
					Object value = d.objectForKey(key);
					if (value != null)
						result.setObjectForKey(value, key);
				}
			}
		}
		if (otherQueryAssociations != null) {
			for (Enumeration e = otherQueryAssociations.keyEnumerator(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object value = ((WOAssociation) otherQueryAssociations.objectForKey(key)).valueInComponent(component);
				if (key.startsWith("?"))
					key = key.substring(1);
				if (value != null)
					result.setObjectForKey(value, key);
			}
		}
		if ((actionClass != null || directActionName != null) && context.hasSession()
				&& result.objectForKey(com.brimemex.appserver.WORequest.SessionIDKey) == null
				&& !context.session().storesIDsInCookies())
			result.setObjectForKey(context.session().sessionID(), com.brimemex.appserver.WORequest.SessionIDKey);
		return result;
	}

	/** "Class/action", "action" or "Class" from the actionClass and directActionName bindings. */
	public String computeActionStringInContext(WOAssociation actionClass, WOAssociation directActionName, WOContext context) {
		WOComponent component = context.component();
		Object c = actionClass == null ? null : actionClass.valueInComponent(component);
		Object a = directActionName == null ? null : directActionName.valueInComponent(component);
		String cls = c == null ? null : c.toString();
		String action = a == null ? null : a.toString();
		if (cls != null && cls.equals("DirectAction"))
			cls = null;
		if (cls != null && action != null)
			return cls + "/" + action;
		if (cls != null)
			return cls;
		if (action != null)
			return action;
		return "default";
	}

	protected String _frameworkNameInComponent(WOAssociation framework, WOComponent component) {
		if (framework == null)
			return null;
		Object f = framework.valueInComponent(component);
		return f == null || "app".equalsIgnoreCase(f.toString()) ? null : f.toString();
	}

	public String toString() {
		return "<" + getClass().getName() + " " + _elementName + " " + _associations + ">";
	}
}
