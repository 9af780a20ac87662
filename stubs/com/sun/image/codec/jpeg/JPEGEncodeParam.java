/* Stand-in for Sun's com.sun.image.codec.jpeg.JPEGEncodeParam (no longer in the JDK), written for this project from its caller (widgets/MDSJavaGraphics). */
package com.sun.image.codec.jpeg;

/**
 * Encoding settings: the quality (0 = smallest file ... 1 = best picture).
 */
public class JPEGEncodeParam {

	private float _quality = 0.75f;

	JPEGEncodeParam() {
	}

	/**
	 * @param quality
	 *            0.0 to 1.0; values outside are clamped
	 * @param forceBaseline
	 *            write a baseline JPEG (the image I/O writer always does)
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		_quality = Math.max(0f, Math.min(1f, quality));
	}

	public float getQuality() {
		return _quality;
	}

}
