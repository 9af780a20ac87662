package com.bravelin.util.license;

/**
 * Thrown by license engine objects when a key is not well formed: wrong number of
 * characters, characters outside the key alphabet, or no key at all.
 * Distinct from <code>InvalidKeyException</code>, which reports a well-formed key
 * whose contents do not check out.
 */
public class InvalidKeySyntaxException extends Exception
{
    public InvalidKeySyntaxException() {
    }

    public InvalidKeySyntaxException(String msg) {
        super(msg);
    }
}
