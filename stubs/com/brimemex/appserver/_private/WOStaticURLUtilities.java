/* Stand-in for WebObjects' WOStaticURLUtilities (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

/** Tests on URLs written in templates. */
public class WOStaticURLUtilities {
	/** True unless the URL has a scheme ("http:", "mailto:") or starts with "/". */
	public static boolean isRelativeURL(String url) {
		if (url == null || url.length() == 0)
			return true;
		if (url.startsWith("/") || url.startsWith("#"))
			return url.startsWith("#");
		int colon = url.indexOf(':');
		int slash = url.indexOf('/');
		return !(colon > 0 && (slash < 0 || colon < slash));
	}

	public static boolean isFragmentURL(String url) {
		return url != null && url.startsWith("#");
	}
}
