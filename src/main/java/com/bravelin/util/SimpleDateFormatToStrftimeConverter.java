package com.bravelin.util;

public class SimpleDateFormatToStrftimeConverter {
  /** Converts SimpleDateFormat format pattern to strftime date formats.  If the string contains a '%' character, the string is
   * returned without modification.  This allows the method to be safely called with String input that is already in strftime format and still
   * work correctly.
   */
  public static String toStrftimeFormat(String sdfPattern) {
    String cPattern;
    // Any '%' marks the pattern as strftime already, so a mixed pattern is returned unchanged.
    if(sdfPattern.contains("%")) {
      //already using strftime- no modification required
      cPattern = sdfPattern;
    } else {
      cPattern = sdfPattern;
      // Order matters: longer runs are replaced before shorter ones, e.g. MMMM before MMM before
      // M. The (?<!%) lookbehind keeps letters already emitted, such as the m in "%m", from being
      // rewritten by later rules.
      cPattern = cPattern.replaceAll("(?<!%)MMMM+", "%B");
      cPattern = cPattern.replaceAll("(?<!%)MMM", "%b");
      cPattern = cPattern.replaceAll("(?<!%)M+", "%m");
      cPattern = cPattern.replaceAll("(?<!%)dd+", "%d");
      cPattern = cPattern.replaceAll("(?<!%)d", "%e");
      cPattern = cPattern.replaceAll("(?<!%)yyyy+", "%Y"); 
      cPattern = cPattern.replaceAll("(?<!%)yy", "%y"); 
      cPattern = cPattern.replaceAll("(?<!%)y+", "%Y");
      cPattern = cPattern.replaceAll("(?<!%)hh+", "%I");
      cPattern = cPattern.replaceAll("(?<!%)h", "%I");  //no single digit version to get 1-12 vs 01-12
      cPattern = cPattern.replaceAll("(?<!%)HH+", "%H");
      cPattern = cPattern.replaceAll("(?<!%)H", "%k");
      cPattern = cPattern.replaceAll("(?<!%)m+", "%M");
      cPattern = cPattern.replaceAll("(?<!%)ss+", "%S");
      cPattern = cPattern.replaceAll("(?<!%)s", "%s");
      cPattern = cPattern.replaceAll("(?<!%)z+", "%Z");
      cPattern = cPattern.replaceAll("(?<!%)Z+", "%z");  
    }
    return cPattern;
  }

  /** Converts strftime format patterns to SimpleDateFormat format patterns.  If the string does not contain a '%' character, the string
   * is returned without modification.  This allows the method to be safely called with String input that is already in SimpleDateFormat format
   * and still work correctly.
   * 
   * Note: not all transformations represent exact equivalent format patterns.
   */

  public static String toSimpleDateFormat(String cPattern) {
    String sdfPattern;
    if(!cPattern.contains("%")) {
      //already using SimpleDateFormat- no modification required
    sdfPattern = cPattern;
    } else {
      sdfPattern = cPattern;
      // Each rule's output has no '%' left, and '%%' is held as a placeholder until the end,
      // so later rules cannot match what earlier ones produced.
      sdfPattern = sdfPattern.replaceAll("%%", "\0");
      sdfPattern = sdfPattern.replaceAll("%B", "MMMM"); //month, with long name 
      sdfPattern = sdfPattern.replaceAll("%b", "MMM");  //month, with short name 
      sdfPattern = sdfPattern.replaceAll("%m", "MM");   //month, 0 padded
      sdfPattern = sdfPattern.replaceAll("%e", "d");    //day of month, space padded
      sdfPattern = sdfPattern.replaceAll("%d", "dd");   //day of month, 0 padded 
      sdfPattern = sdfPattern.replaceAll("%y", "yy");   //year without century, 0 padded 
      sdfPattern = sdfPattern.replaceAll("%Y", "yyyy"); //year with century
      sdfPattern = sdfPattern.replaceAll("%l", "h");    //	  hour 12-hour format, space padded 
      sdfPattern = sdfPattern.replaceAll("%I", "hh");   //	  hour 12-hour format, 0 padded 
      sdfPattern = sdfPattern.replaceAll("%k", "H");    //	  hour 24-hour format, space padded 
      sdfPattern = sdfPattern.replaceAll("%H", "HH");   //	  hour 24-hour format, 0 padded 
      sdfPattern = sdfPattern.replaceAll("%M", "mm");   //	  minute, 0 padded 
      sdfPattern = sdfPattern.replaceAll("%s", "s");
      sdfPattern = sdfPattern.replaceAll("%S", "ss");   //	  seconds, 0 padded   
      sdfPattern = sdfPattern.replaceAll("%Z", "z");    //	  Abbreviated time zone name 
      sdfPattern = sdfPattern.replaceAll("%z", "Z");
      sdfPattern = sdfPattern.replaceAll("\0", "%");
    }
    return sdfPattern;

  }

  public static void main(String[] args) {
    // Sample conversions, e.g. "%m/%d/%y" gives "MM/dd/yy".
    System.out.println("%m/%d/%y = " + toSimpleDateFormat("%m/%d/%y"));
    System.out.println("%m/%d/%Y = " + toSimpleDateFormat("%m/%d/%Y"));
    System.out.println("%Y-%m-%d = " + toSimpleDateFormat("%Y-%m-%d"));

  }
}
