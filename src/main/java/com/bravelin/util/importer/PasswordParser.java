/*
 * Passes password values through MD5.encryptIfUnencrypted on both import and export, so both
 * directions yield that call's result.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MD5;
import com.brimemex.eocontrol.EOEnterpriseObject;

public class PasswordParser extends ObjectParserImpl {
    public static ObjectParser instance = new PasswordParser();

    public Object parse(String data) throws ImporterException {
        String encryptedPassword = data;
        try {
            encryptedPassword = MD5.encryptIfUnencrypted(data);
        } catch (Exception e) {
            // Any failure is rethrown as an ImporterException that carries the raw value.
            throw new ImporterException("Error while parsing password value '" + data + "': " + e);
        }
        return encryptedPassword;
    }

    public String format(Object obj, EOEnterpriseObject rootObject) throws ExporterException {
        // Null becomes an empty string before the call, and any value that is not a String is
        // rejected.
        if (obj == null) {
            obj = "";
        }
        if (!(obj instanceof String)) {
            throw new ExporterException("INTERNAL ERROR: Attempt to format data of type '" + obj.getClass().getName() + "' as a password.");
        }
        obj = MD5.encryptIfUnencrypted((String)obj);
        return (String)obj;
    }
}
