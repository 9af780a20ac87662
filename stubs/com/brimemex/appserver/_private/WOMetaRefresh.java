/* Stand-in for WebObjects' WOMetaRefresh (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** A meta refresh tag that reloads after seconds into its action (or pageName). */
public class WOMetaRefresh extends WODynamicElement {
	private final WOAssociation _seconds;
	private final WOAssociation _action;
	private final WOAssociation _pageName;

	public WOMetaRefresh(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_seconds = (WOAssociation) associations.objectForKey("seconds");
		_action = (WOAssociation) associations.objectForKey("action");
		_pageName = (WOAssociation) associations.objectForKey("pageName");
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		if (!context.elementID().equals(context.senderID()))
			return null;
		WOComponent component = context.component();
		context._setActionInvoked(true);
		WOActionResults result = null;
		if (_action != null)
			result = (WOActionResults) _action.valueInComponent(component);
		else if (_pageName != null)
			result = WOApplication.application().pageWithName(String.valueOf(_pageName.valueInComponent(component)), context);
		return result == null ? context.page() : result;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		Object s = _seconds == null ? null : _seconds.valueInComponent(context.component());
		response._appendContentAsciiString("<meta http-equiv=\"refresh\" content=\"" + (s == null ? "0" : s.toString()) + ";url=");
		response.appendContentHTMLAttributeValue(context.componentActionURL());
		response._appendContentAsciiString("\">");
	}
}
