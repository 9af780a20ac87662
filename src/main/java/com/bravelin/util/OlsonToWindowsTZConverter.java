/*
 * Looks up Windows time zone names for Olson time zone names in a resource bundle with base name
 * labels.OlsonToWindows, chosen by locale. Bundles are loaded once per locale string and held in a
 * static dictionary. Each converter only wraps one such bundle. getDefault keeps one converter for
 * the default locale, made on its first call.
 */
package com.bravelin.util;

import com.ibm.icu.util.ULocale;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class OlsonToWindowsTZConverter {
  private static Logger _logger = LoggerUtils.getLogger(OlsonToWindowsTZConverter.class);
  
  /** Base name of OlsonToWindows.properties files. */
  public static final String BASE_NAME = "labels.OlsonToWindows";
  
  NSMutableDictionary<String, String> map = new NSMutableDictionary<String, String>();
  
  private ResourceBundle bundle;
  
  private OlsonToWindowsTZConverter(ResourceBundle bundle) {
    this.bundle = bundle;
  }
  
  private static OlsonToWindowsTZConverter _default;
  public static OlsonToWindowsTZConverter getDefault() {
    if(_default == null) {
      _default = getConverterForLocale(ULocale.getDefault());
    }
    return _default;
  }
  
  private static NSMutableDictionary<String, ResourceBundle> _cachedBundles = new NSMutableDictionary<>();
  public static OlsonToWindowsTZConverter getConverterForLocale(ULocale locale) {
    // The cache key is locale.toString(), so ULocale objects with the same string form share one
    // loaded bundle.
    if(_cachedBundles.objectForKey(locale.toString()) == null) {
      _cachedBundles.setObjectForKey(LocalizationUtils.getResourceBundleForBaseNameAndLocale(BASE_NAME, locale), 
                                     locale.toString());
    }
    
    ResourceBundle bundle = _cachedBundles.objectForKey(locale.toString());
    // A new converter is built on every call, even when the bundle comes from the cache.
    return new OlsonToWindowsTZConverter(bundle);
  }
  
  public String windowsForOlson(String olsonTimeZoneName) {
    String tzName = null;
    try {
      // An Olson name missing from the bundle makes getString throw MissingResourceException,
      // which is logged so the method returns null.
      tzName = bundle.getString(olsonTimeZoneName);
    } catch (MissingResourceException e) {
      //if no mapping found, log it and return null
      _logger.warn("OlsonToWindowsTZConverter.windowsForOlson(): No conversion found for time zone \"" + olsonTimeZoneName + "\".");
    }
    return tzName;
  }
}
