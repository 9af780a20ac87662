package com.bravelin.whd.discovery.util;

import com.ibm.icu.text.NumberFormat;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.discovery.DiscoveryAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * A result set attribute accessor that reads percentage values from the
 * database and formats them for user interface display.
 */
public class PercentAttributeAccessor implements ResultSetAttributeAccessor {
  private static Logger _logger = LoggerUtils.getLogger(PercentAttributeAccessor.class);
  private double multiplier = 1.0;
  /**
   * Uses the default locale at the time of construction. The percent style multiplies by 100
   * before display.
   */
  private Format percentFormatter = NumberFormat.getPercentInstance(Locale.getDefault());

  public PercentAttributeAccessor() {
  }

  public PercentAttributeAccessor(Format percentFormatter, double multiplier) {
    this.percentFormatter = percentFormatter;
    this.multiplier = multiplier;
  }

  /**
   * Transforms the value found in a result set to a formatted percentage.
   * @param attribute Attribute to use for transformation
   * @param rs Result set containing the data
   * @return The formatted percentage, the raw value if it is not a valid number,
   * or null if there is no value.
   */
  public Object getValueFromResultSet(DiscoveryAttribute attribute, ResultSet rs) throws SQLException {
    String key = attribute.attributeName();
    String percentStr = rs.getString(key);
    Object result;
    // SQL NULL and the text "null", in any case, both yield null.
    if (percentStr != null && !"null".equalsIgnoreCase(percentStr)) {
      try {
        _logger.debug(key + " before conversion: " + percentStr);
        // Whole and decimal numbers both parse. A value that is not a number throws and is
        // returned raw by the catch below.
        double percent = Double.parseDouble(percentStr);
        // With the default multiplier of 1.0, a stored "45" shows as "4,500%" in an English
        // locale; a multiplier of 0.01 gives "45%".
        percent *= multiplier;
        result = percentFormatter.format(new Double(percent));
        _logger.debug(key + " after conversion: " + result);
      } catch (NumberFormatException e) {
        _logger.error("ERROR: Invalid database value for percentage: '" + percentStr + "'", e);
        result = percentStr;
      }
    } else {
      result = null;
    }
    return result;
  }
  
  /**
   * Shared by every caller and uses the default formatter with a multiplier of 0.01.
   */
  private static ResultSetAttributeAccessor defaultInstance =
      new PercentAttributeAccessor(NumberFormat.getPercentInstance(Locale.getDefault()), 0.01);
  
  /**
   * Returns a shared instance using the default formatter and a multiplier of 0.01.
   */
  public static ResultSetAttributeAccessor getDefaultInstance() {
    return defaultInstance;
  }
}
