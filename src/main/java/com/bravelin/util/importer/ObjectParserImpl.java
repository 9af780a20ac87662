package com.bravelin.util.importer;

import com.brimemex.eocontrol.EOEnterpriseObject;

// This is the abstract base class for object parsers used by the importer.
public abstract class ObjectParserImpl<T> implements ObjectParser<T> {
    // Must be overridden in subclass to parse the String and return the object
    public abstract T parse(String data) throws ImporterException;

    public String format(T object, EOEnterpriseObject rootObject) throws ExporterException {
        // Default implementation returns the object's toString().
        // For null objects an empty string is returned.
        String result = "";
        if (object != null) {
            result = object.toString();
        }
        return result;
    }
}
