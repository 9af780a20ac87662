/*
 * Loads a TrueType font from the application's resources, derives an 11-point version and hands it
 * out by name through one lazily created shared instance. The constructor loads it first; a lookup
 * that misses reloads the file once before throwing.
 */
package com.bravelin.util;

import com.brimemex.appserver.WOApplication;
import com.brimemex.foundation.NSMutableDictionary;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Keeps track of fonts used in WHD.
 */
public class FontManager {

  public static final String ARIAL_UNICODE_MS = "ArialUnicodeMS";
  
  private static Logger _logger = LoggerUtils.getLogger(FontManager.class);
  
  private static FontManager sharedFontManager;
  
  /**
   * Only loadFonts fills this map, with one entry under ARIAL_UNICODE_MS.
   */
  private NSMutableDictionary<String, Font> fontsKeyedByName = new NSMutableDictionary<String, Font>();
  
  private FontManager() {
    loadFonts();
  }
  
  public static FontManager sharedFontManager() {
    if (sharedFontManager == null) {
      sharedFontManager = new FontManager();
    }
    return sharedFontManager;
  }
  
  private void registerFont(Font font, String fontName) {
    fontsKeyedByName.setObjectForKey(font, fontName);
  }
  
  public Font getFont(String fontName) {
    Font font = fontsKeyedByName.objectForKey(fontName);
    // On a miss the font file is loaded again, so a load that failed earlier gets another try; any
    // other name still throws afterwards.
    if (font == null) {
      loadFonts();
      font = fontsKeyedByName.objectForKey(fontName);
      if (font == null) {
        throw new RuntimeException("ERROR: No registered font with name '" + fontName + "'");
      }
    }
    return font;
  }

  private void loadFonts() {
    URL url = WOApplication.application().resourceManager().pathURLForResourceNamed("fonts/ArialUnicode.ttf", null, null);
    _logger.warn("Attempting to load unicode font file: " + url.toString());
    InputStream is = WOApplication.application().resourceManager().inputStreamForResourceNamed("fonts/ArialUnicode.ttf", null, null);
    try {
      Font font = Font.createFont(Font.TRUETYPE_FONT, is);
      // The font is stored at 11 points, replacing any earlier entry under the same key.
      registerFont(font.deriveFont(11f), ARIAL_UNICODE_MS);
    } catch (Exception e) {
      _logger.error("Error while attempting to create font object for ArialUnicode.ttf: " + e, e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          _logger.warn("Error while closing font stream for ArialUnicode.ttf: " + e, e);
        }
      }
    }
  }

}
