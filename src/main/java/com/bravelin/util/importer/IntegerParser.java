/*
 * Parses import text as an Integer, accepting decimal input and rounding it to the nearest whole
 * number.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MDSUtils;

public class IntegerParser extends ObjectParserImpl {
    public static ObjectParser instance = new IntegerParser();

    public Object parse(String data) throws ImporterException {
        Integer integerObj = null;
        try {
            if (!MDSUtils.isEmptyOrNullString(data)) {
                // Example: "2.5" rounds to 3; null or empty data returns null.
                integerObj = new Integer((int)Math.round(Double.parseDouble(data)));
            }
            return integerObj;
        } catch (NumberFormatException e) {
            throw new ImporterException("Invalid number format: \"" + data + "\"");
        }
    }
}
