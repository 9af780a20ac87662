package com.bravelin.util;

import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WOMessage;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Utility class for handling persistence of a list of values in a cookie.  This utility centralizes all the functions
 * of parsing a list of values held in a cookie, adding new values to the list of cookie values,
 * searching for values in the list of cookie values, and adding the cookie to the response.
 */
public class CookieListHandler {

    private static Logger _logger = LoggerUtils.getLogger(CookieListHandler.class);

    private String _cookieKey;
    private WORequest _request;

    private String _cookie;
    private NSMutableArray _values;

    private static final int MAX_COOKIE_DESC_LENGTH = 4000;

    public CookieListHandler(String cookieKey, WORequest request) {
        _cookieKey = cookieKey;
        _request = request;
        // Get the current cookie value and put the values in an array
        _cookie = request.cookieValueForKey(_cookieKey);
        _values = MDSUtils.parseValuesFromDelimitedString(_cookie, "|");
        _logger.debug("New CookieListHandler for key '" + cookieKey + "': cookie = '" + _cookie + "' values = " + _values);
    }

    public boolean containsValue(Object value) {
        boolean contains = false;
        if (value != null) {
            contains = _values.containsObject(value.toString());
        }
        _logger.debug("CookieListHandler.containsValue( '" + value + "' ) = " + contains);
        return contains;
    }

    public void addValue(Object value) {
        if (value != null && !_values.containsObject(value.toString())) {
            _values.addObject(value.toString());
        }
        _logger.debug("CookieListHandler.addValue( '" + value + "' ): values = " + _values);
    }

    public void writeCookieToMessage(WOMessage aMessage) {
        String valuesStr = _values.componentsJoinedByString( "|" );
        // In case the new string is empty
        if (MDSUtils.isEmptyOrNullString( valuesStr )) {
            valuesStr = "|";
        }
        // If the new cookie string is too long...
        if( (_cookieKey + "=" + valuesStr).length() > MAX_COOKIE_DESC_LENGTH ) {
            // Drop characters from the front to stay within the limit, then skip ahead to the next pipe so the
            // string starts at a value boundary
            int startIdx = valuesStr.length() - (MAX_COOKIE_DESC_LENGTH - ("=" + _cookieKey).length());
            valuesStr = valuesStr.substring( startIdx );
            startIdx = valuesStr.indexOf( "|" );
            if( startIdx != (-1) ) {
                valuesStr = valuesStr.substring( startIdx );
            }
        }
        _logger.debug("CookieListHandler.writeCookieToMessage(): setting cookie to '" + valuesStr + "'...");
        WOCookie cookie = new WOCookie(_cookieKey,
                valuesStr,
                "/",
                null,
                (new NSTimestamp()).timestampByAddingGregorianUnits(25, 0, 0, 0, 0, 0),
                false);
        aMessage.addCookie(cookie);
    }

}
