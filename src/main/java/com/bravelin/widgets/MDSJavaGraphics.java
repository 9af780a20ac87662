/*
 * Draws into an in-memory RGB bitmap through Java2D and encodes it as JPEG. The bitmap starts at
 * 100 by 100 with a white background and antialiasing. setCanvasSize swaps in a new bitmap and
 * Graphics2D of the requested size and carries over the existing pixels, so callers must fetch
 * graphics() again after resizing. generateJpegImage encodes the current bitmap at full quality
 * and rethrows failures as MDSGraphicsException.
 */
package com.bravelin.widgets;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This implementation of MDSGraphicsProvider uses the core
 * Java2D graphics library and renders into a bitmap that is
 * encoded as JPEG. See MDSBatikGraphics for the Batik-based
 * alternative.
 */
public class MDSJavaGraphics implements MDSGraphicsProvider {
	private Graphics2D _graphics;
	private Dimension  _canvasDimension;
	private BufferedImage _img;
	
	private final int DEFAULT_WIDTH = 100;
	private final int DEFAULT_HEIGHT = 100;
	
    public MDSJavaGraphics() {
       _img = new BufferedImage(DEFAULT_WIDTH,DEFAULT_HEIGHT,BufferedImage.TYPE_INT_RGB);
       _graphics = _img.createGraphics();
       _graphics.setRenderingHint(
	     RenderingHints.KEY_ANTIALIASING, 
	     RenderingHints.VALUE_ANTIALIAS_ON
	   );

       _graphics.setBackground(Color.white);
       _graphics.clearRect(0,0,_img.getWidth(),_img.getHeight());
   }
 
	
	/**
	 * Return the Graphics2D pointer that allows clients to
	 * graph lines, points, and polygons into the image.
	 */
	public Graphics2D graphics() {
		return _graphics;
	}
	
    public void setCanvasSize(Dimension d) {
		// A zero width or height is raised to 1 because a BufferedImage needs positive dimensions;
		// 0 by 50 becomes 1 by 50.
		if(d.width==0 || d.height==0) {
			d = new Dimension(d.width == 0 ? 1 : d.width,d.height == 0 ? 1 : d.height);
		}
		
		_canvasDimension = d;
		
		  // Realloc a new image and copy the current contents into it
		  BufferedImage tempImage = _img.getSubimage(0, 0, _img.getWidth(), _img.getHeight());
		  WritableRaster wr = tempImage.copyData(null);
		  
		  BufferedImage subImage = new BufferedImage(d.width,d.height,BufferedImage.TYPE_INT_RGB);

		  // The old Graphics2D is released and is no longer tied to the current image.
		  if(_graphics!=null) {
			  _graphics.dispose();
		  }
		  _graphics = subImage.createGraphics();
	       _graphics.setRenderingHint(
	   	     RenderingHints.KEY_ANTIALIASING, 
		     RenderingHints.VALUE_ANTIALIAS_ON
		   );

	       _graphics.setBackground(Color.white);
	       _graphics.clearRect(0,0,subImage.getWidth(),subImage.getHeight());
		  
		  // The copied old pixels overwrite the fresh white background where the old raster
		  // overlaps, and the rest stays white.
		  subImage.setData(wr);
		  _img = subImage;
	}
	
	
	public byte[] generateJpegImage() throws MDSGraphicsException {
		try {
		return _encodeBufferedImageAsJpeg(_img);
		}catch(Exception e) {
			e.printStackTrace();
			throw new MDSGraphicsException("ERROR generating graphics image: " + e);
		}
		
	}
	private byte[] _encodeBufferedImageAsJpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
		JPEGEncodeParam param = 
			encoder.getDefaultJPEGEncodeParam(img);
		// Quality 1 is the encoder's maximum, matching the Batik provider's full-quality output.
		param.setQuality(1,true);
		encoder.encode(img, param);
		return baos.toByteArray();
	}
}
