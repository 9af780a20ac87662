/*
 * Supplies the default graphics provider, building a new MDSJavaGraphics on each call.
 */
package com.bravelin.widgets;

public class MDSGraphics { 
	public static MDSGraphicsProvider newDefaultGraphicsProvider() {
		return new MDSJavaGraphics();
	}
}
