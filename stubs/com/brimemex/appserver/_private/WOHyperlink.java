/* Stand-in for WebObjects' WOHyperlink (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation._NSDictionaryUtilities;

/**
 * A link: to a component action (action, or pageName), a direct action (directActionName,
 * actionClass) or an href, with queryDictionary and "?key" bindings as query values and
 * fragmentIdentifier as anchor. A disabled link draws only its content.
 */
public class WOHyperlink extends WOHTMLDynamicElement {
	protected WOAssociation _action;
	protected WOAssociation _pageName;
	protected WOAssociation _href;
	protected WOAssociation _directActionName;
	protected WOAssociation _actionClass;
	protected WOAssociation _queryDictionary;
	protected WOAssociation _string;
	protected WOAssociation _disabled;
	protected WOAssociation _fragmentIdentifier;
	protected WOAssociation _secure;
	protected NSDictionary _otherQueryAssociations;

	public WOHyperlink(String name, NSDictionary associations, WOElement template) {
		this("a", name, associations, template);
	}

	protected WOHyperlink(String tag, String name, NSDictionary associations, WOElement template) {
		super(tag, associations, template);
		_otherQueryAssociations = _NSDictionaryUtilities.extractObjectsForKeysWithPrefix(_associations, "?", true);
		if (_otherQueryAssociations != null && _otherQueryAssociations.count() == 0)
			_otherQueryAssociations = null;
		_action = (WOAssociation) _associations.removeObjectForKey("action");
		_pageName = (WOAssociation) _associations.removeObjectForKey("pageName");
		_href = (WOAssociation) _associations.removeObjectForKey("href");
		_directActionName = (WOAssociation) _associations.removeObjectForKey("directActionName");
		_actionClass = (WOAssociation) _associations.removeObjectForKey("actionClass");
		_queryDictionary = (WOAssociation) _associations.removeObjectForKey("queryDictionary");
		_string = (WOAssociation) _associations.removeObjectForKey("string");
		_disabled = (WOAssociation) _associations.removeObjectForKey("disabled");
		_fragmentIdentifier = (WOAssociation) _associations.removeObjectForKey("fragmentIdentifier");
		_secure = (WOAssociation) _associations.removeObjectForKey("secure");
		// Binding none of action, pageName, href, directActionName or actionClass passes here, and
		// _urlInContext then falls through to a URL made of the query values alone, or an empty
		// string; the library's class throws a WODynamicElementCreationException when it is built
		// without any of these bindings.
		if (_action != null && _action.isValueConstant())
			throw new WODynamicElementCreationException("<" + getClass().getName() + "> 'action' is a constant");
	}

	protected boolean _isDisabled(WOContext context) {
		return _disabled != null && _disabled.booleanValueInComponent(context.component());
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		if (!context.elementID().equals(context.senderID()))
			return invokeChildrenAction(request, context);
		if (_isDisabled(context))
			return new WONoContentElement();
		WOComponent component = context.component();
		WOActionResults result = null;
		context._setActionInvoked(true);
		if (_action != null)
			result = (WOActionResults) _action.valueInComponent(component);
		else if (_pageName != null) {
			Object n = _pageName.valueInComponent(component);
			if (n != null)
				result = WOApplication.application().pageWithName(n.toString(), context);
		}
		return result == null ? context.page() : result;
	}

	/** The URL this element sends to, or null. */
	public String _urlInContext(WOContext context) {
		WOComponent component = context.component();
		boolean secure = _secure != null && _secure.booleanValueInComponent(component);
		NSDictionary query = computeQueryDictionaryInContext(_actionClass, _directActionName, _queryDictionary, _actionClass != null, _otherQueryAssociations, context);
		String url;
		if (_directActionName != null || _actionClass != null) {
			url = context._directActionURL(computeActionStringInContext(_actionClass, _directActionName, context), query, secure);
		} else if (_action != null || _pageName != null) {
			url = context._componentActionURL(secure);
			if (query.count() > 0)
				url += "?" + WOURLEncoder.encodeAsCGIFormValues(query);
		} else if (_href != null) {
			Object h = _href.valueInComponent(component);
			if (h == null)
				url = null;
			else {
				url = h.toString();
				if (WOStaticURLUtilities.isRelativeURL(url) && !WOStaticURLUtilities.isFragmentURL(url) && url.length() > 0) {
					String r = context._urlForResourceNamed(url, null, secure);
					if (r != null)
						url = r;
				}
				if (query.count() > 0)
					url += (url.indexOf('?') < 0 ? "?" : "&") + WOURLEncoder.encodeAsCGIFormValues(query);
			}
		} else
			url = query.count() > 0 ? "?" + WOURLEncoder.encodeAsCGIFormValues(query) : "";
		if (url != null && _fragmentIdentifier != null) {
			Object f = _fragmentIdentifier.valueInComponent(component);
			if (f != null)
				url += "#" + f;
		}
		return url;
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		super.appendAttributesToResponse(response, context);
		String url = _urlInContext(context);
		if (url != null)
			response._appendTagAttributeAndValue("href", url, true);
	}

	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		super.appendChildrenToResponse(response, context);
		if (_string != null) {
			Object s = _string.valueInComponent(context.component());
			if (s != null)
				response.appendContentHTMLString(s.toString());
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		boolean disabled = _isDisabled(context);
		if (!disabled)
			_appendOpenTagToResponse(response, context);
		appendChildrenToResponse(response, context);
		if (!disabled)
			_appendCloseTagToResponse(response, context);
	}
}
