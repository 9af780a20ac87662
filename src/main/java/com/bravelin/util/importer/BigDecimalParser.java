package com.bravelin.util.importer;

import com.bravelin.util.MDSUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalParser extends ObjectParserImpl<BigDecimal>
{
  private static final String _DECIMAL_PATTERN = "[[^0-9]&&[^.]&&[^-]]";
  
  public static ObjectParser<BigDecimal> instance = new BigDecimalParser();

  private Number _scale;

  public BigDecimalParser()
  {
    super();
  }
  
  public BigDecimalParser(Number scale)
  {
    super();
    _scale = scale;
  }

  public BigDecimal parse(String data)
  {
    BigDecimal object = null;

    if (!MDSUtils.isEmptyOrNullString(data)) {
      // Strip every character that is neither a digit, a dot nor a minus sign before creating the decimal.
      data = data.replaceAll(_DECIMAL_PATTERN,"");
      // Commas are stripped as well, so "-1,234.50" reads as -1234.50. Text left empty or
      // with two dots makes BigDecimal throw NumberFormatException.
      object = new BigDecimal(data);
      if (_scale != null) {
        // With scale 2, HALF_UP turns 2.345 into 2.35.
        object = object.setScale(_scale.intValue(),RoundingMode.HALF_UP);
      }
    }
    
    return object;
  }
}
