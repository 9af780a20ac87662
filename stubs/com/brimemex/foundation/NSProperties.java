/* Stand-in for WebObjects' Foundation NSProperties (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * The application's settings, read from the system properties.
 */
public class NSProperties {

	private NSProperties() {
	}

	public static String getProperty(String key) {
		return key == null ? null : System.getProperty(key);
	}

}
