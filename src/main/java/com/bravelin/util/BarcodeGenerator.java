/*
 * Builds barcodes of the symbology chosen at construction and renders them as PNG or SVG bytes
 * wrapped in NSData. generateBarcodeForString creates and styles the barcode, and one of the two
 * render methods turns it into image data. generateBarcodePNGImageForString chains creation and
 * PNG rendering in one call.
 */
package com.bravelin.util;

import com.brimemex.foundation.NSData;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.BarcodeImageHandler;
import net.sourceforge.barbecue.output.GraphicsOutput;
import net.sourceforge.barbecue.output.OutputException;

import org.apache.log4j.Logger;

public class BarcodeGenerator {

    private static Logger _logger = LoggerUtils.getLogger(BarcodeGenerator.class);
    
    public enum BarcodeType {
    	Code39,
    	Code128 
    };
    /**
     * Only Code39 is checked explicitly; every other value, including null, produces Code128.
     */
    private BarcodeType barcodeType;
    
    public BarcodeGenerator(BarcodeType barcodeType) {
    	this.barcodeType = barcodeType;
    }
    
    public NSData generateBarcodePNGImageForString(String value) throws BarcodeException, OutputException {
    	return pngImageDataForBarcode(generateBarcodeForString(value));
    }
    
    /**
     * Renders the barcode as PNG image data.
     * 
     * @param barcode
     * @return the PNG image data
     * @throws BarcodeException
     * @throws OutputException
     */
    static public NSData pngImageDataForBarcode(Barcode barcode) throws BarcodeException, OutputException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole PNG is built in memory before being copied into NSData.
        BarcodeImageHandler.writePNG(barcode, baos);
        return new NSData(baos.toByteArray());
    }
    
    public NSData svgImageDataForBarcode(Barcode barcode) throws BarcodeException, OutputException {
    	NSData image = null;
    	try {
    		// Drawing happens in a callback on the Graphics2D that the SVG processor supplies,
    		// with the canvas sized to the barcode's maximum size.
    		image = SVGGraphics2DProcessor.svgDataForGraphis2DDrawer(
    				barcode.getMaximumSize(), new SVGGraphics2DProcessor.Graphics2DDrawer() {
    					@Override
    					public void draw(Graphics2D g) throws Exception {
    						// Bars are drawn black on white, and the font argument is left null.
    						GraphicsOutput svgGraphicsOutput = new GraphicsOutput(
                          				g,  // instance of Graphics2D, such as SVGGraphics2D
                          				null, // dummy font
                          				Color.black,
                          				Color.white);
                          		barcode.output(svgGraphicsOutput);
    					}
    				});
    		
    	} catch (OutputException oe) {
    		throw oe;
    	} catch (BarcodeException be) {
    		throw be;
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    	
    	return image;
    }
    
    public Barcode generateBarcodeForString(String value) throws BarcodeException, OutputException {
        Barcode barcode;
        if (barcodeType == BarcodeType.Code39) {
        	// The true argument is the library's checksum flag for Code 39.
        	barcode = BarcodeFactory.create3of9(value, true);
        } else {
        	barcode = BarcodeFactory.createCode128(value);
        }
    	// With text drawing on and the label set to the input, the encoded value prints under the
    	// bars in 11-point plain type.
    	barcode.setFont(new Font("Sans Serif", Font.PLAIN, 11));
    	barcode.setBarWidth(2);
    	barcode.setDrawingText(true);
    	barcode.setLabel(value);
        return barcode;
    }
    
}
