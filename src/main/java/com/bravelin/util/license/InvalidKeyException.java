package com.bravelin.util.license;

/**
 * Thrown by license engine objects when an invalid key or data has been encountered
 */

public class InvalidKeyException extends Exception
{
    public InvalidKeyException() {
    }

    public InvalidKeyException(String msg) {
        super(msg);
    }

    public InvalidKeyException(String message, Exception e) {
        super(message, e);
    }
}
