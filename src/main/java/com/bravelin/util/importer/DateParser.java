package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.ParseException;

import org.apache.log4j.Logger;

public class DateParser extends ObjectParserImpl
{
  private static Logger _logger = LoggerUtils.getLogger(DateParser.class);

  private NSTimestampFormatter _dateFormatter = null;
  
  /**
   * Initialize instance with given formatter.
   * 
   * @param dateFormatter The formatter to use for this parser.
   */
  public DateParser(NSTimestampFormatter dateFormatter)
  {
    super();
    _dateFormatter = dateFormatter;
    // The formats are handed over in this order: timestamp forms first, then the formatter's own
    // pattern with and without a time, then fixed fallbacks. A null formatter throws
    // NullPointerException here.
    _formatsToTry = new String [] {
      "%Y-%m-%d %H:%M:%S %Z",
      "%Y-%m-%d %H:%M:%S",
      _dateFormatter.pattern() + " %I:%M:%S %p",
      _dateFormatter.pattern() + " %I:%M:%S%p",
      _dateFormatter.pattern() + " %I:%M %p",
      _dateFormatter.pattern() + " %H:%M:%S",
      _dateFormatter.pattern() + " %I:%M%p",
      _dateFormatter.pattern() + " %H:%M",
      _dateFormatter.pattern(),
      "%d-%b-%Y",
      "%m/%d/%Y",
      "%B %d, %Y",
      "%m/%d/%y",
      "%d-%b-%y",
      "%m/%d/%y %I:%M %p",
      "%m/%d/%y %H:%M",
    };
  }
  
  public NSTimestampFormatter dateFormatter()
  {
    return _dateFormatter;
  }

  /**
   * Its null initializer runs before the constructor body, so the list assigned in the constructor
   * is kept.
   */
  private String [] _formatsToTry = null;

  
  /**
   * Parses a date from the supplied string, trying a list of formats
   * based on the formatter specified in the constructor.
   * 
   * @param data The string to parse.
   * @return The parsed <code>NSTimestamp</code> from the string.
   */
  public Object parse(String data) throws ImporterException
  {
    Object date = null;
    
    // Null or empty input returns null instead of failing.
    if (!MDSUtils.isEmptyOrNullString(data)) {
      try {
        // Strings without a zone are read in the formatter's default parse time zone. The
        // ParseException is replaced without being attached as the cause.
        date = MDSUtils.parseTimestampFromStringUsingFormats(data,_formatsToTry,_dateFormatter.defaultParseTimeZone());
      } catch (ParseException e) {
        throw new ImporterException("Unable to parse date from '" + data + "'.");
      }
    }
    
    return date;
  }

  /**
   * Format the specified object using the formatter specified in the constructor.
   * Objects that are not NSTimestamps are logged and returned as their string value.
   * 
   * @param obj The object to format.
   * @return The formatted string.
   */
  public String format(Object obj,EOEnterpriseObject rootObject) throws ExporterException
  {
    String result = "";
    
    if (obj != null) {
      // Wrong types are logged and returned as toString() rather than throwing, so the export
      // continues.
      if (!(obj instanceof NSTimestamp)) {
        _logger.error("DateParser.format(): Attempt to parse date from object of type " + obj.getClass().getName() + " (" + obj + ")");
        result = obj.toString();
      } else {
        result = _dateFormatter.format(obj);
      }
    }
    
    return result;
  }
}
