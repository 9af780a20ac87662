/* Stand-in for Sun's com.sun.image.codec.jpeg.JPEGCodec (no longer in the JDK), written for this project from its caller (widgets/MDSJavaGraphics); it hands on to javax.imageio. */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Makes JPEG encoders.
 */
public class JPEGCodec {

	private JPEGCodec() {
	}

	/**
	 * An encoder writing to the given stream.
	 */
	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
