/* Stand-in for WebObjects' WOURLEncoder (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

/** URL encoding of form values and query strings. */
public class WOURLEncoder {
	public static final String WO_URL_ENCODING = "UTF-8";

	public static String encode(String s) {
		return encode(s, WO_URL_ENCODING);
	}

	public static String encode(String s, String encoding) {
		if (s == null)
			return null;
		try {
			return URLEncoder.encode(s, encoding == null ? WO_URL_ENCODING : encoding);
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** "a=1&b=2" from a dictionary; array values give one pair per element. */
	public static String encodeAsCGIFormValues(NSDictionary values) {
		return encodeAsCGIFormValues(values, false);
	}

	public static String encodeAsCGIFormValues(NSDictionary values, boolean entityEscapeAmpersand) {
		StringBuilder sb = new StringBuilder();
		if (values == null)
			return "";
		String amp = entityEscapeAmpersand ? "&amp;" : "&";
		for (Enumeration e = values.keyEnumerator(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = values.objectForKey(key);
			if (value instanceof NSArray) {
				NSArray a = (NSArray) value;
				for (int i = 0; i < a.count(); i++) {
					if (sb.length() > 0)
						sb.append(amp);
					sb.append(encode(key.toString())).append('=').append(encode(String.valueOf(a.objectAtIndex(i))));
				}
			} else {
				if (sb.length() > 0)
					sb.append(amp);
				sb.append(encode(key.toString())).append('=').append(encode(String.valueOf(value)));
			}
		}
		return sb.toString();
	}
}
