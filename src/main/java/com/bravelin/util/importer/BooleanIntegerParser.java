/*
 * Converts yes/no style text to the Integer 1 or 0 on import and back to "Y" or "N" on export;
 * negateInstance inverts both directions.
 */
package com.bravelin.util.importer;

import com.brimemex.eocontrol.EOEnterpriseObject;

public class BooleanIntegerParser extends ObjectParserImpl {
    private boolean _negate = false;
    public static BooleanIntegerParser instance = new BooleanIntegerParser(false);
    public static BooleanIntegerParser negateInstance = new BooleanIntegerParser(true);

    public BooleanIntegerParser(boolean negate) {
        _negate = negate;
    }

    public Object parse(String data) {
        boolean value = false;

        // Non-null unrecognized strings, like null, stay false
        if (data != null) {
            // Matching ignores case and surrounding spaces, so " Yes " gives 1, or 0 when negated.
            data = data.trim().toLowerCase();
            if ("yes".equals(data) || "y".equals(data) || "1".equals(data) || "x".equals(data) || "true".equals(data) || "t".equals(data)) {
                value = true;
            }
        }

        if (_negate) {
            value = ! value;
        }

        return new Integer(value ? 1 : 0);
    }

    public String format(Object obj, EOEnterpriseObject rootObject) throws ExporterException {
        // Only an Integer equal to 1 counts as true, so null, 0 or a non-Integer gives "N" unless
        // negated.
        boolean value = (new Integer(1).equals(obj));

        if (_negate) {
            value = ! value;
        }

        return value ? "Y" : "N";
    }
}
