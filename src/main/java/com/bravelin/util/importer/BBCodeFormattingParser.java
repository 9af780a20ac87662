/*
 * Formats a value as text and then passes it through one shared BBCode text formatter. Without a
 * key path the object's own string is used; with one, the inherited key-path formatting supplies
 * the text first.
 */
package com.bravelin.util.importer;

import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;

import java.text.Format;

import org.apache.log4j.Logger;

public class BBCodeFormattingParser extends KeyPathFormattingParser
{
  protected static Logger _logger = LoggerUtils.getLogger(BBCodeFormattingParser.class);

  private static Format _bbCodeFormatter = new BBCodeTextFormatter();
  
  public static BBCodeFormattingParser instance = new BBCodeFormattingParser();

  public BBCodeFormattingParser()
  {
    super(null);
  }
  
  public BBCodeFormattingParser(String keyPath)
  {
    super(keyPath);
  }
  
  public BBCodeFormattingParser(String keyPath,ObjectParser parser)
  {
    super(keyPath,parser);
  }
  
  public String format(Object object,EOEnterpriseObject rootObject) throws ExporterException
  {
    String result = "";
    
    try {
      if (_keyPath == null) {
        if (object != null) {
          result = object.toString();
        }
      } else {
        result = super.format(object,rootObject);
      }
      // The formatter is a single static instance shared by every parser, and java.text.Format
      // objects are generally not synchronized, so calls are serialized on it. If this step
      // throws, the unformatted text is returned; if an earlier step throws, the empty string is
      // returned.
      synchronized(_bbCodeFormatter) {
        result = _bbCodeFormatter.format(result);
      }
    } catch (Exception e) {
      _logger.error("Error while formatting object: " + e,e);
    }
    
    return result;
  }
}
