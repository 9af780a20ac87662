/*
 * Wraps another parser, passing parse calls straight to it, while format ignores the given object.
 * Instead it reads the value at a fixed key path on the root object and formats that with the
 * wrapped parser. Without a parser argument, the wrapped parser is StringParser.instance.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

public class KeyPathFormattingParser implements ObjectParser {
    protected static Logger _logger = LoggerUtils.getLogger(KeyPathFormattingParser.class);
    protected String _keyPath;
    protected ObjectParser _parser;

    public KeyPathFormattingParser(String keyPath) {
        this(keyPath, StringParser.instance);
    }

    public KeyPathFormattingParser(String keyPath, ObjectParser parser) {
        _keyPath = keyPath;
        _parser = parser;
    }

    public ObjectParser parser() {
        return _parser;
    }

    public String keyPath() {
        return _keyPath;
    }

    public Object parse(String data) throws ImporterException {
        return _parser.parse(data);
    }

    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
        // The value is read from the root object via the key path; the object arg is ignored.
        String result = "";
        // A null value at the key path gives an empty string; any failure is logged and also gives
        // an empty string instead of an exception.
        try {
            Object obj = rootObject.valueForKeyPath(_keyPath);
            if (obj != null) {
                result = _parser.format(obj, rootObject);
            }
        } catch (Exception e) {
            _logger.error("Error while formatting object Asset." + _keyPath + ": " + e);
        }

        return result;
    }
}
