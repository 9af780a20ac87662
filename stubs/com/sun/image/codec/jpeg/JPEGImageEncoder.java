/* Stand-in for Sun's com.sun.image.codec.jpeg.JPEGImageEncoder (no longer in the JDK), written for this project from its caller (widgets/MDSJavaGraphics); it hands on to javax.imageio. */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a BufferedImage as JPEG onto a stream, through the JDK's image I/O JPEG writer.
 */
public class JPEGImageEncoder {

	private final OutputStream _dest;

	JPEGImageEncoder(OutputStream dest) {
		_dest = dest;
	}

	/**
	 * The default settings for the image (quality 0.75).
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage img) {
		return new JPEGEncodeParam();
	}

	/**
	 * Encodes the image. JPEG holds no transparency, so an image with an alpha channel (or of a
	 * type the writer does not take) is first drawn onto an RGB image.
	 */
	public void encode(BufferedImage img, JPEGEncodeParam param) throws IOException {
		BufferedImage rgb = img;
		if (img.getColorModel().hasAlpha() || img.getType() == BufferedImage.TYPE_CUSTOM) {
			rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			try {
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.drawImage(img, 0, 0, null);
			} finally {
				g.dispose();
			}
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) {
			throw new IOException("No JPEG writer available");
		}
		ImageWriter writer = writers.next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(_dest)) {
			writer.setOutput(ios);
			ImageWriteParam wp = writer.getDefaultWriteParam();
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionQuality(param.getQuality());
			writer.write(null, new IIOImage(rgb, null, null), wp);
			ios.flush();
		} finally {
			writer.dispose();
		}
	}
}
