/* Stand-in for WebObjects' WOImage (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** An image: src, filename (a web server resource), or data with mimeType. */
public class WOImage extends WOHTMLDynamicElement {
	private final WOAssociation _src;
	private final WOAssociation _filename;
	private final WOAssociation _framework;
	private final WOAssociation _data;
	private final WOAssociation _mimeType;
	private final WOAssociation _key;
	private final WOAssociation _width;
	private final WOAssociation _height;

	/**
	 * No binding is checked here, so with none of src, filename or data bound the img tag is
	 * written without a src, whereas the library's WOImage refuses to build the element unless one
	 * of them is bound.
	 */
	public WOImage(String name, NSDictionary associations, WOElement template) {
		super("img", associations, null);
		_src = (WOAssociation) _associations.removeObjectForKey("src");
		_filename = (WOAssociation) _associations.removeObjectForKey("filename");
		_framework = (WOAssociation) _associations.removeObjectForKey("framework");
		_data = (WOAssociation) _associations.removeObjectForKey("data");
		_mimeType = (WOAssociation) _associations.removeObjectForKey("mimeType");
		_key = (WOAssociation) _associations.removeObjectForKey("key");
		_width = (WOAssociation) _associations.removeObjectForKey("width");
		_height = (WOAssociation) _associations.removeObjectForKey("height");
	}

	public static void _appendImageSizetoResponseInContext(WOResponse response, WOContext context, WOAssociation width, WOAssociation height) {
		WOComponent component = context.component();
		if (width != null) {
			Object w = width.valueInComponent(component);
			if (w != null)
				response._appendTagAttributeAndValue("width", w.toString(), true);
		}
		if (height != null) {
			Object h = height.valueInComponent(component);
			if (h != null)
				response._appendTagAttributeAndValue("height", h.toString(), true);
		}
	}

	public static void _appendFilenameToResponseInContext(WOResponse response, WOContext context, WOAssociation framework, WOAssociation filename,
			WOAssociation width, WOAssociation height) {
		WOComponent component = context.component();
		Object f = filename.valueInComponent(component);
		if (f != null) {
			String fw = framework == null ? null : (String) framework.valueInComponent(component);
			String url = context._urlForResourceNamed(f.toString(), fw, false);
			response._appendTagAttributeAndValue("src", url != null ? url : "/" + f, true);
		}
		_appendImageSizetoResponseInContext(response, context, width, height);
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		super.appendAttributesToResponse(response, context);
		WOComponent component = context.component();
		if (_filename != null)
			_appendFilenameToResponseInContext(response, context, _framework, _filename, _width, _height);
		else {
			if (_data != null)
				WOURLValuedElementData._appendDataURLAttributeToResponse(response, context, _key, _data, _mimeType, "src", component);
			else if (_src != null) {
				Object s = _src.valueInComponent(component);
				if (s != null) {
					String url = s.toString();
					if (WOStaticURLUtilities.isRelativeURL(url) && !WOStaticURLUtilities.isFragmentURL(url)) {
						String r = context._urlForResourceNamed(url, null, false);
						if (r != null)
							url = r;
					}
					response._appendTagAttributeAndValue("src", url, true);
				}
			}
			_appendImageSizetoResponseInContext(response, context, _width, _height);
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_appendOpenTagToResponse(response, context);
	}
}
