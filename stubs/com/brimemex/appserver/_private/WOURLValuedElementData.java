/* Stand-in for WebObjects' WOURLValuedElementData (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Data drawn by an element (an image from bytes) kept for a while under a key, so the browser can
 * fetch it from .../wr?wodata={key}.
 */
public class WOURLValuedElementData {
	private static final Map<String, WOURLValuedElementData> _cache = new LinkedHashMap<String, WOURLValuedElementData>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, WOURLValuedElementData> e) {
			return size() > 200;
		}
	};

	private final NSData _data;
	private final String _mimeType;

	public WOURLValuedElementData(NSData data, String mimeType) {
		_data = data;
		_mimeType = mimeType;
	}

	public NSData data() { return _data; }
	public String mimeType() { return _mimeType; }

	public static String _store(NSData data, String mimeType, String key) {
		String k = key == null ? UUID.randomUUID().toString() : key;
		synchronized (_cache) {
			_cache.put(k, new WOURLValuedElementData(data, mimeType));
		}
		return k;
	}

	public static WOURLValuedElementData _dataForKey(String key) {
		synchronized (_cache) {
			return key == null ? null : _cache.get(key);
		}
	}

	public static String _urlForData(WOContext context, NSData data, String mimeType, String key) {
		String k = _store(data, mimeType, key);
		return context.urlWithRequestHandlerKey("wr", null, "wodata=" + WOURLEncoder.encode(k));
	}

	public static void _appendDataURLAttributeToResponse(WOResponse response, WOContext context, WOAssociation key, WOAssociation data,
			WOAssociation mimeType, String attribute, WOComponent component) {
		Object d = data.valueInComponent(component);
		Object m = mimeType == null ? null : mimeType.valueInComponent(component);
		Object k = key == null ? null : key.valueInComponent(component);
		NSData bytes = d instanceof NSData ? (NSData) d : d instanceof byte[] ? new NSData((byte[]) d) : null;
		if (bytes == null)
			return;
		response._appendTagAttributeAndValue(attribute, _urlForData(context, bytes, m == null ? "application/octet-stream" : m.toString(), k == null ? null : k.toString()), true);
	}
}
