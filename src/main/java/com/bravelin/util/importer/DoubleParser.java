/*
 * Parses text into a Double for import, giving null for empty or null text.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MDSUtils;

public class DoubleParser extends ObjectParserImpl {
    public static ObjectParser instance = new DoubleParser();

    public Object parse(String data) {
        Double doubleObject = null;

        if (! MDSUtils.isEmptyOrNullString(data)) {
            // Non-numeric text makes parseDouble throw NumberFormatException.
            doubleObject = new Double(Double.parseDouble(data));
        }

        return doubleObject;
    }
}
