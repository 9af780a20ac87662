/* Stand-in for WebObjects' WOResourceURL (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;

/** Writes the URL of a resource (filename), or of data with mimeType. */
public class WOResourceURL extends WODynamicElement {
	private final WOAssociation _filename;
	private final WOAssociation _framework;
	private final WOAssociation _data;
	private final WOAssociation _mimeType;
	private final WOAssociation _key;

	public WOResourceURL(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_filename = (WOAssociation) associations.objectForKey("filename");
		_framework = (WOAssociation) associations.objectForKey("framework");
		_data = (WOAssociation) associations.objectForKey("data");
		_mimeType = (WOAssociation) associations.objectForKey("mimeType");
		_key = (WOAssociation) associations.objectForKey("key");
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		if (_filename != null) {
			Object f = _filename.valueInComponent(component);
			if (f == null)
				return;
			String fw = _framework == null ? null : (String) _framework.valueInComponent(component);
			String url = context._urlForResourceNamed(f.toString(), fw, false);
			response.appendContentString(url != null ? url : "/" + f);
		} else if (_data != null) {
			Object d = _data.valueInComponent(component);
			Object m = _mimeType == null ? null : _mimeType.valueInComponent(component);
			Object k = _key == null ? null : _key.valueInComponent(component);
			NSData bytes = d instanceof NSData ? (NSData) d : d instanceof byte[] ? new NSData((byte[]) d) : null;
			if (bytes != null)
				response.appendContentString(WOURLValuedElementData._urlForData(context, bytes, m == null ? "application/octet-stream" : m.toString(), k == null ? null : k.toString()));
		}
	}
}
