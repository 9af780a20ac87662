/*
 * Adapts a barcode generator to the parser interface for export only: parsing always fails, plain
 * formatting delegates to the shared string parser, and two extra methods turn a String into a PNG
 * image or a barcode object.
 */
package com.bravelin.util.importer;

import com.bravelin.util.BarcodeGenerator;
import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSData;

import net.sourceforge.barbecue.Barcode;

import org.apache.log4j.Logger;

public class BarcodeParser extends ObjectParserImpl
{
  private static Logger _logger = LoggerUtils.getLogger(BarcodeParser.class);

  private BarcodeGenerator generator;
  
  public BarcodeParser(BarcodeGenerator generator) {
    this.generator = generator;
  }
  
  public Object parse(String data) throws ImporterException {
    throw new ImporterException("Bar code parsing not supported.");
  }

  public String format(Object obj,EOEnterpriseObject rootObject) throws ExporterException
  {
    return StringParser.instance.format(obj,rootObject);
  }

  public NSData formatAsBarcodePNG(Object obj,EOEnterpriseObject rootObject) throws ExporterException
  {
    NSData image = null;
    
    // A null input yields null without touching the generator. The type-mismatch exception below
    // is thrown inside the try, so the catch rewraps it and the caller sees the conversion message
    // with the mismatch as its cause.
    if (obj != null) {
      try {
        if (obj instanceof String) {
          image = generator.generateBarcodePNGImageForString((String)obj);
        } else {
          throw new ExporterException(getClass().getName() + " can only format objects of type String into a barcode PNG file.");
        }
      } catch (Exception e) {
        throw new ExporterException("Error while converting '" + obj + "' to barcode PNG image: " + e,e);
      }
    }
    
    return image;
  }

  public Barcode formatAsBarcode(Object obj,EOEnterpriseObject rootObject) throws ExporterException
  {
    Barcode barcode = null;
            
    // The null and wrapping rules are the same as in the PNG variant; only the generator call
    // differs.
    if (obj != null) {
      try {
        if (obj instanceof String) {
          barcode = generator.generateBarcodeForString((String)obj);
        } else {
          throw new ExporterException(getClass().getName() + " can only format objects of type String into a barcode.");
        }
      } catch (Exception e) {
        throw new ExporterException("Error while converting '" + obj + "' to barcode PNG image: " + e,e);
      }
    }
    
    return barcode;
  }
}
