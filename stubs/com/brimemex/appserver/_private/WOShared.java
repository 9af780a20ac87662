/* Stand-in for WebObjects' WOShared (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

/** Small number helpers. */
public class WOShared {
	public static String unsignedIntString(int i) {
		return Integer.toString(i);
	}

	public static Integer unsignedIntNumber(int i) {
		return Integer.valueOf(i);
	}
}
