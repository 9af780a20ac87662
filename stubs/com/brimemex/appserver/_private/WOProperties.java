/* Stand-in for WebObjects' WOProperties (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Locale;

/** Shared tables of the application server. */
public class WOProperties {
	/** Language codes ("en", "de") to language names ("English", "German"). */
	public static final NSDictionary TheLanguageDictionary = _languages();

	private static NSDictionary _languages() {
		NSMutableDictionary d = new NSMutableDictionary();
		for (String code : Locale.getISOLanguages()) {
			String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
			if (name != null && name.length() > 0)
				d.setObjectForKey(name, code);
		}
		return d;
	}
}
