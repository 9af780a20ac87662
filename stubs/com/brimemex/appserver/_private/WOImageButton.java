/* Stand-in for WebObjects' WOImageButton (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** A submit button drawn as an image (src, or filename of the web server resources); a click sends name.x and name.y. */
public class WOImageButton extends WOSubmitButton {
	private final WOAssociation _src;
	private final WOAssociation _filename;
	private final WOAssociation _framework;
	private final WOAssociation _x;
	private final WOAssociation _y;

	public WOImageButton(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_src = (WOAssociation) _associations.removeObjectForKey("src");
		_filename = (WOAssociation) _associations.removeObjectForKey("filename");
		_framework = (WOAssociation) _associations.removeObjectForKey("framework");
		_x = (WOAssociation) _associations.removeObjectForKey("x");
		_y = (WOAssociation) _associations.removeObjectForKey("y");
	}

	protected String type() {
		return "image";
	}

	protected boolean _wasClicked(WORequest request, WOContext context) {
		String name = nameInContext(context, context.component());
		String x = request.stringFormValueForKey(name + ".x");
		if (x == null)
			return request.formValueForKey(name) != null;
		String y = request.stringFormValueForKey(name + ".y");
		try {
			if (_x != null && _x.isValueSettable())
				_x.setValue(Integer.valueOf(x.trim()), context.component());
			if (_y != null && _y.isValueSettable() && y != null)
				_y.setValue(Integer.valueOf(y.trim()), context.component());
		} catch (NumberFormatException e) {
			// coordinates are optional
		}
		return true;
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		super.appendAttributesToResponse(response, context);
		String src = null;
		if (_filename != null) {
			Object f = _filename.valueInComponent(context.component());
			if (f != null)
				src = context._urlForResourceNamed(f.toString(), _frameworkNameInComponent(_framework, context.component()), false);
		} else if (_src != null) {
			Object s = _src.valueInComponent(context.component());
			src = s == null ? null : s.toString();
		}
		if (src != null)
			response._appendTagAttributeAndValue("src", src, true);
	}
}
