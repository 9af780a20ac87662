/* Stand-in for WebObjects' WOPoint (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

/** A click position on an image. */
public class WOPoint {
	public int x;
	public int y;

	public WOPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
