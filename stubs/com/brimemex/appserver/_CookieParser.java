/* Stand-in for WebObjects' cookie header parser (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/** Parses a Cookie header ("a=1; b=2") into a dictionary of name to NSArray of values. */
public class _CookieParser {
	public static NSDictionary parse(String header) {
		NSMutableDictionary result = new NSMutableDictionary();
		if (header == null)
			return result;
		for (String part : header.split(";")) {
			String p = part.trim();
			if (p.length() == 0)
				continue;
			int eq = p.indexOf('=');
			String name = eq < 0 ? p : p.substring(0, eq).trim();
			String value = eq < 0 ? "" : p.substring(eq + 1).trim();
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			NSMutableArray values = (NSMutableArray) result.objectForKey(name);
			if (values == null) {
				values = new NSMutableArray();
				result.setObjectForKey(values, name);
			}
			values.addObject(value);
		}
		return result;
	}
}
