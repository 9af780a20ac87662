/* Stand-in for WebObjects' WOActiveImage (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/**
 * A clickable image: inside a form an image input, outside a link around an img. Its action runs on
 * a click (x and y get the click position when bound).
 */
public class WOActiveImage extends WOInput {
	private final WOAssociation _action;
	private final WOAssociation _src;
	private final WOAssociation _filename;
	private final WOAssociation _framework;
	private final WOAssociation _href;
	private final WOAssociation _x;
	private final WOAssociation _y;

	public WOActiveImage(String name, NSDictionary associations, WOElement template) {
		super("input", associations, null);
		_action = (WOAssociation) _associations.removeObjectForKey("action");
		_src = (WOAssociation) _associations.removeObjectForKey("src");
		_filename = (WOAssociation) _associations.removeObjectForKey("filename");
		_framework = (WOAssociation) _associations.removeObjectForKey("framework");
		_href = (WOAssociation) _associations.removeObjectForKey("href");
		_x = (WOAssociation) _associations.removeObjectForKey("x");
		_y = (WOAssociation) _associations.removeObjectForKey("y");
		_associations.removeObjectForKey("type");
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (disabledInComponent(component))
			return null;
		String x = null, y = null;
		if (context.isInForm()) {
			if (!context._wasFormSubmitted())
				return null;
			String name = nameInContext(context, component);
			x = request.stringFormValueForKey(name + ".x");
			y = request.stringFormValueForKey(name + ".y");
			if (x == null)
				return null;
		} else {
			if (!context.elementID().equals(context.senderID()))
				return null;
			String coords = request.stringFormValueForKey("WOIsmapCoords");
			if (coords != null && coords.indexOf(',') > 0) {
				x = coords.substring(0, coords.indexOf(','));
				y = coords.substring(coords.indexOf(',') + 1);
			}
		}
		try {
			if (x != null && _x != null)
				_x.setValue(Integer.valueOf(x.trim()), component);
			if (y != null && _y != null)
				_y.setValue(Integer.valueOf(y.trim()), component);
		} catch (NumberFormatException e) {
			// no position
		}
		context._setActionInvoked(true);
		WOActionResults result = _action == null ? null : (WOActionResults) _action.valueInComponent(component);
		return result == null ? context.page() : result;
	}

	private String _src(WOContext context) {
		WOComponent component = context.component();
		if (_filename != null) {
			Object f = _filename.valueInComponent(component);
			return f == null ? null : context._urlForResourceNamed(f.toString(), _frameworkNameInComponent(_framework, component), false);
		}
		Object s = _src == null ? null : _src.valueInComponent(component);
		return s == null ? null : s.toString();
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		String src = _src(context);
		if (context.isInForm() && !disabledInComponent(component)) {
			response._appendContentAsciiString("<input type=\"image\"");
			_appendNameAttributeToResponse(response, context);
			appendConstantAttributesToResponse(response, context);
			appendNonURLAttributesToResponse(response, context);
			if (src != null)
				response._appendTagAttributeAndValue("src", src, true);
			response.appendContentCharacter('>');
			return;
		}
		boolean link = !disabledInComponent(component);
		if (link) {
			String url;
			// The link here is only href or a component-action URL; the public element also
			// accepts actionClass and directActionName and then links to a direct action, while
			// this stub doesn't pull those bindings out.
			if (_href != null) {
				Object h = _href.valueInComponent(component);
				url = h == null ? null : h.toString();
			} else
				url = context.componentActionURL();
			response._appendContentAsciiString("<a");
			if (url != null)
				response._appendTagAttributeAndValue("href", url, true);
			response.appendContentCharacter('>');
		}
		response._appendContentAsciiString("<img");
		appendConstantAttributesToResponse(response, context);
		appendNonURLAttributesToResponse(response, context);
		if (src != null)
			response._appendTagAttributeAndValue("src", src, true);
		if (link && _href == null)
			response._appendContentAsciiString(" ismap");
		response.appendContentCharacter('>');
		if (link)
			response._appendContentAsciiString("</a>");
	}
}
