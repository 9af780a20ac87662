package com.bravelin.util;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Iterator;
import java.util.Vector;


/**
 * <code> MDSUnicodeCharsetProvider </code> is a Charset Provider
 * for the MDS-UTF-16LE-BOM charset.
 * 
 */
public class MDSUnicodeCharsetProvider extends CharsetProvider {
    private static Vector _charsets = null;

    /**
     * Gets a charset object for the named charset.
     * 
     * @param charsetName
     *                The name of the requested charset
     * 
     * @return A charset object for the named charset, or <tt>null</tt> if
     *         the named charset is not supported by this provider
     * 
     */
    public java.nio.charset.Charset charsetForName(String charsetName) {
        Charset charset = null;
        // The name match ignores case. Each lookup returns a new instance, and any other name
        // returns null.
        if ("MDS-UTF-16LE-BOM".equalsIgnoreCase(charsetName)) {
            return new MDS_UTF_16LE_BOM();
        }
        return charset;
    }

    /**
     * Returns an iterator over the charsets supported by
     * this provider.
     * 
     * @return An iterator object that iterates over the charsets
     * 
     */
    public Iterator charsets() {
        // The list is built on the first call and then shared, since the field is static.
        if (_charsets == null) {
            _charsets = new Vector();
            _charsets.add(new MDS_UTF_16LE_BOM());
        }

        return _charsets.iterator();
    }
}
