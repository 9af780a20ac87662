package com.bravelin.util.importer;

import com.brimemex.eocontrol.EOEnterpriseObject;

import java.math.BigDecimal;
import java.text.Format;

public class CurrencyParser extends BigDecimalParser
{
  private Format _formatter;

  /**
   * Parsing is inherited unchanged and without a scale. Only format() uses this formatter, and
   * null formats to an empty string.
   */
  public CurrencyParser(Format formatter)
  {
    super();
    _formatter = formatter;
  }

  /**
   * Format the specified object using the formatter specified in the constructor.
   * 
   * @param object The object to format.
   * @return The formatted string.
   */
  public String format(BigDecimal object,EOEnterpriseObject rootObject) throws ExporterException
  {
    String result = "";
    
    if (object != null) {
      result = _formatter.format(object);
    }
    
    return result;
  }
}
