/*
 * Abstracts a resizable Graphics2D canvas that exports JPEG bytes or throws MDSGraphicsException.
 */
package com.bravelin.widgets;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface MDSGraphicsProvider {
	public Graphics2D graphics();
	public void setCanvasSize(Dimension d);
	public byte[] generateJpegImage() throws MDSGraphicsException;
}
