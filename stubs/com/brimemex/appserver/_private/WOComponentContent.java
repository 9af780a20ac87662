/* Stand-in for WebObjects' WOComponentContent (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** Draws the content that the parent wrapped inside this component's declaration, in the parent. */
public class WOComponentContent extends WODynamicElement {
	public WOComponentContent(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		WOElement content = component._contentTemplate();
		if (content == null || component.parent() == null)
			return;
		context._setCurrentComponent(component.parent());
		try {
			content.takeValuesFromRequest(request, context);
		} finally {
			context._setCurrentComponent(component);
		}
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOComponent component = context.component();
		WOElement content = component._contentTemplate();
		if (content == null || component.parent() == null)
			return null;
		context._setCurrentComponent(component.parent());
		try {
			return content.invokeAction(request, context);
		} finally {
			context._setCurrentComponent(component);
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		WOElement content = component._contentTemplate();
		if (content == null || component.parent() == null)
			return;
		context._setCurrentComponent(component.parent());
		try {
			content.appendToResponse(response, context);
		} finally {
			context._setCurrentComponent(component);
		}
	}
}
