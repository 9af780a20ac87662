/*
 * Records Java2D drawing calls as SVG elements in a DOM document through a Batik SVGGraphics2D,
 * then on request writes that SVG out as UTF-8 text and transcodes it into JPEG bytes. Callers
 * draw on the object returned by graphics() and set the canvas size before generateJpegImage,
 * which applies that size when writing the SVG.
 */
package com.bravelin.widgets;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This implementation of MDSGraphicsProvider uses the
 * Batik Toolkit (http://xml.apache.org/batik/).  It generates
 * SVG output that is then converted to JPEG.
 * 
 * MDSJavaGraphics is an alternative implementation that does
 * not require this library.
 */
public class MDSBatikGraphics implements MDSGraphicsProvider {
	/**
	 * Drawing calls on this object build SVG elements tied to the document field.
	 */
	private SVGGraphics2D graphics;
	private Document document;
	private Dimension canvasDimension;

    public MDSBatikGraphics() {
        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
		document = domImpl.createDocument(null, "svg", null);
		graphics = new SVGGraphics2D(document);
    }
    
    
	public Graphics2D graphics() {
		return graphics;
	}
	
	/**
	 * Only stored here; generateJpegImage applies it when the SVG is written.
	 */
	public void setCanvasSize(Dimension d) {
		canvasDimension = d;
	}
	
  	public byte[] generateJpegImage() throws MDSGraphicsException {
  		ByteArrayOutputStream svgOutput   = new ByteArrayOutputStream(8192);
  		ByteArrayOutputStream imgOutput = new ByteArrayOutputStream(8192);
  		try {
			Writer out = new OutputStreamWriter(svgOutput, "UTF-8");
			boolean useCSS = true; // we want to use CSS style attrib
			// Sets the width and height written on the svg root element.
			graphics.setSVGCanvasSize(canvasDimension);
			// Serializes the recorded drawing into svgOutput, putting styling in style attributes.
			graphics.stream(out, useCSS);
			Element root = document.getDocumentElement();
			graphics.getRoot(root);
			// Encode the SVG as a JPEG
			ImageTranscoder t = new JPEGTranscoder();
			// override default quality to 100%
			t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1f));
			// Decodes the buffered SVG as UTF-8, the same encoding the writer used.
			TranscoderInput input = new TranscoderInput(new StringReader(svgOutput.toString("UTF-8")));
			TranscoderOutput output = new TranscoderOutput(imgOutput);
			t.transcode(input, output);
    	} catch(Exception e) {
    		e.printStackTrace();
    		// The cause survives only as text in the message.
    		throw new MDSGraphicsException("ERROR generating graphics image: " + e);
    	} finally {
    		try {
	    		// Closing a ByteArrayOutputStream has no effect, so imgOutput can still be read
	    		// afterwards.
	    		svgOutput.close();
	    		imgOutput.close();
    		} catch(Exception e) {throw new MDSGraphicsException("ERROR closing graphics stream: " + e);}
    	}
 		// Holds the complete JPEG once transcoding has succeeded.
 		return imgOutput.toByteArray();
    }

}
