/*
 * Models one HTTP request for the application server: the constructor checks the method, URL and
 * HTTP version, and the other values are worked out from the headers, URI and body only when first
 * asked for. The URI is split once by `_uriDecomposed()`, and the handler key, handler path,
 * application name, instance number and URL prefix are all read from that object. The content type
 * decides between URL-encoded parsing and multipart parsing of form values. Session ID and
 * instance number are looked for in the URI or form values before cookies. Three flags keep the
 * raw content stream apart from the multipart iterator and form values: the first one used locks
 * out the other.
 */
package com.brimemex.appserver;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ui.Application;
import com.brimemex.appserver._private.WOComponentRequestHandler;
import com.brimemex.appserver._private.WODynamicURL;
import com.brimemex.appserver._private.WOEncodingDetector;
import com.brimemex.appserver._private.WOFileUploadSupport;
import com.brimemex.appserver._private.WOInputStreamData;
import com.brimemex.appserver._private.WOProperties;
import com.brimemex.appserver._private.WOShared;
import com.brimemex.appserver._private.WOURLEncoder;
import com.brimemex.appserver._private.WOURLFormatException;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableData;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSProperties;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Subclass of {@link com.brimemex.appserver.WORequest} that parses the form
 * values itself. In multipart requests, parsing stops at a file upload whose
 * stream is still valid, so its content can be read through the
 * {@link com.brimemex.appserver.WOMultipartIterator} instead of being
 * copied into memory.
 */
public class MDSRequest extends WORequest
	implements Cloneable
{

	/**
	 * The logger is taken for the `Application` class, so the debug output of every request shows
	 * up under that class's category, not under this class.
	 */
	private static Logger _logger = LoggerUtils.getLogger(Application.class);

    /**
     * Holds the stack trace from when this instance was built. Only the debug logging in
     * `formValues()` reads it. Building it costs one `Throwable` per request.
     */
    private String _constructorTrace = _trace();

    /** the HTTP method of the request */
    private String _method;

    /** the URI as given to the constructor */
    private String _uri;

    /**
     * Cache for `requestHandlerPathArray()`. It stays null until a handler path is first found in
     * the URI.
     */
    private NSArray _requestHandlerPathArray;

    private int _requestType;
    
    /**
     * Prints a fresh `Throwable` into a `StringWriter` and returns the text, which is the call
     * stack at the moment of the call.
     */
    private String _trace() {
	    	StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        new Throwable().printStackTrace(pw);
	        return sw.toString();
      }

    
    /**
     * Constructs a new request object.
     */
    public MDSRequest(String method, String url, String httpVersion,
            NSDictionary headers, NSData content, NSDictionary userInfo) {
        // WORequest parameters
        super(method, url, httpVersion, headers, content, userInfo);

        // checks on parameters
        if (method == null) {
            // `super(...)` has already run with these arguments, so this null check only stops
            // this class from going on; it does not protect the superclass constructor.
            throw new IllegalArgumentException("<"
                    + getClass().getName()
                    + ">: Can not initialize a WORequest with a null method.");
        }
        // `isAssignableFrom(WORequest.class)` is true only when the runtime class is `WORequest`
        // or one of its supertypes. An `MDSRequest` or a subclass of it never meets that test, so
        // this class also accepts methods other than GET, POST and HEAD.
        if (getClass().isAssignableFrom(WORequest.class)
                && !(method.equals("GET") || method.equals("POST") || method
                        .equals("HEAD"))) {
            NSLog.err
                    .appendln("<WORequest>: Method '"
                            + method
                            + "' is not supported."
                            + " To support '"
                            + method
                            + "', you will have to implement a"
                            + " subclass of WORequest, and force WebObjects to instantiate it"
                            + " by implementing WOApplication's createRequest() method in your subclass of WOApplication.");
            throw new IllegalArgumentException("<WORequest>: Method '" + method
                    + "' is not supported.");
        }
        if (url == null) {
            throw new IllegalArgumentException("<" + getClass().getName()
                    + ">: No URL was provided.");
        }
        // The method is stored before the HTTP version is checked. A bad version still throws, so
        // no half-built object escapes.
        _method = method;
        if (httpVersion == null) {
            throw new IllegalArgumentException("<" + getClass().getName()
                    + ">: No HTTP-version was provided.");
        }
        // Only the prefix is checked: "HTTP/1.1" and "HTTP/x" both pass, while "1.1" throws.
        if (!httpVersion.startsWith("HTTP/")) {
            throw new IllegalArgumentException("<" + getClass().getName()
                    + ">: '" + httpVersion + "' is not a valid HTTP-version");
        }
        setHTTPVersion(httpVersion);
        setHeaders(headers);
        // An absent body becomes an empty `NSData`, so the content checks below and `content()`
        // never meet null.
        if (content == null) {
            content = new NSData();
        }
        // Stream-backed content is kept as `_contentData` itself rather than going through
        // `appendContentData`, so `contentInputStream()` can later hand out its live stream. The
        // cast relies on `WOInputStreamData` being an `NSMutableData`.
        if (content instanceof WOInputStreamData) {
            _contentData = (NSMutableData) content;
        } else {
            appendContentData(content);
        }
        setUserInfo(userInfo);

        // The default encoding and the current encoding both start as the message default, with
        // detection off. The caches for form values, cookies, the URL prefix and the handler path
        // are cleared, so each is built on first use.
        _defaultFormValueEncoding = WOMessage.defaultEncoding();
        _formValueEncodingDetectionEnabled = false;
        _formValueEncoding = WOMessage.defaultEncoding();
        _formValues = null;
        _cookie = null;
        _applicationURLPrefix = null;
        _requestHandlerPathArray = null;
        _requestType = 0;

        // `NOT_SET` (0) marks the instance number as not looked up yet; `applicationNumber()`
        // fills it in lazily.
        _applicationNumber = NOT_SET;

        // An adaptor-version header marks the request as having come through the web server
        // adaptor. This flag later decides how the server name and port are found, and whether a
        // bad URI may fall back to the CGI adaptor URL.
        if (headerForKey("x-webobjects-adaptor-version") != null) {
            _setIsUsingWebServer(true);
        } else {
            _setIsUsingWebServer(false);
        }

        // Only the raw URL is kept here. `_uriDecomposed()` parses it the first time any URI part
        // is needed, so a malformed URI does not fail construction.
        _uri = url;

    }

    // ------------------------
    // Begin WOContext private
    // ------------------------

    /**
     * Record of the originating address for this request.
     */
    private InetAddress _originatingAddress = null;

    /**
     * Record of the originating port for this request.
     */
    private int _originatingPort = -1;

    public InetAddress _originatingAddress() {
        return _originatingAddress;
    }

    public void _setOriginatingAddress(InetAddress _originatingAddress) {
        this._originatingAddress = _originatingAddress;
    }

    public int _originatingPort() {
        return _originatingPort;
    }

    public void _setOriginatingPort(int _originatingPort) {
        this._originatingPort = _originatingPort;
    }

    /**
     * Cached reference to the current context.
     */
    private WOContext _context;

    /**
     * The context is read by `_isRequestFromFormSubmission()`, which changes how the query string
     * encoding is chosen. It stays null until `_setContext` is called.
     */
    protected WOContext _context() {
        return _context;
    }

    protected void _setContext(WOContext _context) {
        this._context = _context;
    }

    // ----------------------
    // End WOContext private
    // ----------------------

    public Object clone() {
        // The clone comes from the application's `createRequest` factory, so its class is whatever
        // that factory builds. It is given the decomposed URI's string, which can differ from the
        // raw `_uri` after the CGI fallback. Only the two encoding settings are carried over;
        // parsed form values, cookies, context and originating address are not. Any exception is
        // logged and null is returned.
        WORequest clone = null;
        try {
        	clone = WOApplication.application().createRequest(_method,
                    _uriDecomposed().toString(), _httpVersion,
					_headers, _contentData, _userInfo);
            clone.setDefaultFormValueEncoding(_defaultFormValueEncoding);
            clone.setFormValueEncodingDetectionEnabled(_formValueEncodingDetectionEnabled);
        } catch (Exception exception) {
            NSLog.err
                    .appendln("<"
                            + getClass().getName()
                            + "> Exception occurred while cloning (returning null) : "
                            + exception.toString());
            // The full exception is written to debug output only when debug logging is on for
            // level 1 and group 4.
            if (NSLog.debugLoggingAllowedForLevelAndGroups(1, 4L))
                NSLog.debug.appendln(exception);
            clone = null;
        }
        return clone;
    }

    /**
     * Returns a description of the request.
     */
    public String toString() {
        // Because this calls `formValues()`, printing a request parses its form values. For
        // multipart bodies that marks form values as used, after which `contentInputStream()`
        // returns null.
        return "<" + getClass().getName() + " (" + super.toString()
                + ") method=" + _method + " uri=" + uri()
                + " defaultFormValueEncoding=" + _defaultFormValueEncoding
                + " formValueEncodingDetectionEnabled="
                + (_formValueEncodingDetectionEnabled ? "YES" : "NO")
                + " formValueEncoding=" + _formValueEncoding + " formValues="
                + formValues() + " >";
    }

    /**
     * `_streamAllowed()` runs only when the content really is stream-backed, so asking for the
     * stream of in-memory content does not lock out form values. Once a stream is returned, later
     * multipart form value parsing throws `IllegalStateException`, and `multipartIterator()`
     * returns null.
     */
    public InputStream contentInputStream () {
        // The stream is only returned when the content is stream backed and
    	// neither the form values nor the multipart iterator have been used
    	if( content() instanceof WOInputStreamData && _streamAllowed() ) {
        return ((WOInputStreamData)content()).inputStream();
    	} 
        
    	return null;
    }
    
    /**
     * Cuts each Accept-Language entry down to its language part, trimmed, cutting at the first '-'
     * and otherwise at the first ';'. For example "en-US;q=0.8" becomes "en", " fr;q=0.5" becomes
     * "fr", and "de" stays "de". The result has as many entries as the input.
     */
    private static NSArray _cleanAbbreviationArray(NSArray array) {
        int i = 0;
        String entry = null;
        int iPos = -1;
        int count = array.count();
        NSMutableArray result = new NSMutableArray(count);

        for (; i < count; i++) {
            // keep only the part before the first '-' or, failing that, ';'
            entry = ((String) array.objectAtIndex(i)).trim();
            iPos = entry.indexOf('-');
            if (iPos == -1)
                iPos = entry.indexOf(';');
            if (iPos == -1)
                result.addObject(entry);
            else
                result.addObject(entry.substring(0, iPos));
        }
        return result;
    }

    private static String _defaultLanguageFamily = "en";

    /**
     * Returns the HTTP method of the request.
     */
    public String method() {
        return _method;
    }

    public String uri() {
        return _uri;
    }

    /**
     * Returns the request handler key from the request.
     */
    public String requestHandlerKey() {

        // Every URI accessor goes through `_uriDecomposed()`, so a URI that cannot be parsed or
        // recovered makes this throw a runtime exception.
        String requestHandlerKey = _uriDecomposed().requestHandlerKey();

        return requestHandlerKey;
    }

    /**
     * Returns the request handler path from the request.
     */
    public NSArray requestHandlerPathArray() {
        String tmpRequestHandlerPath = _uriDecomposed().requestHandlerPath();
        // The split array is cached only once a handler path exists; while the path is null the
        // check repeats on every call. For example the path "a/b/c" gives ["a", "b", "c"].
        if (_requestHandlerPathArray == null && tmpRequestHandlerPath != null) {
            _requestHandlerPathArray = NSArray
                    .componentsSeparatedByString(
                            tmpRequestHandlerPath,
                            "/");
        }
        return _requestHandlerPathArray;
    }

    /**
     * Returns an NSArray containing the browser languages, looked up from the
     * abbreviations in the "Accept-Language" HTTP header.
     */
    private NSArray _browserLanguages;

    /**
     * The header is split at commas and cleaned to abbreviations, which are looked up in
     * `TheLanguageDictionary`. For example "en-US,fr;q=0.5" looks up "en" and "fr". Without the
     * header, null keys are passed to the lookup. The first result is cached for later calls.
     */
    public NSArray browserLanguages() {
        if (_browserLanguages == null) {

            NSArray bls = null;
            String acceptLanguages = headerForKey("accept-language");
            if (acceptLanguages != null) {
                NSArray al = NSArray.componentsSeparatedByString(
                        acceptLanguages, ",");
                bls = _cleanAbbreviationArray(al);
            }
            _browserLanguages = WOProperties.TheLanguageDictionary
                    .objectsForKeys(bls, null);
        }
        return _browserLanguages;
    }

    public String adaptorPrefix() {

        return _uriDecomposed().prefix();

    }

    /**
     * Returns the name of the application from the request.
     */
    public String applicationName() {

        return _uriDecomposed().applicationName();

    }

    /**
     * Returns the application number from the URI.
     * 
     * @return the instance number parsed from the URI, or -1 if there is none
     */
    private int _applicationNumberFromURI() {
        // Returns -1 when the URI has no instance part or an empty one. Non-numeric text makes
        // `Integer.parseInt` throw `NumberFormatException`, which is not caught.
        int host = -1;
        String instId = null;
        instId = _uriDecomposed().applicationNumber();

        if ((instId != null) && (instId.length() != 0)) {
            host = Integer.parseInt(instId);
        }

        return host;
    }

    /**
     * Returns the application number associated with this request. The
     * number in the URI is used first; if there is none, the woinst cookie
     * is used.
     */
    public int applicationNumber() {
        
        // Because `_lookForIDsInCookiesFirst()` returns false, the URI number is tried first and
        // the woinst cookie only when the URI gave -1. A result equal to `NOT_SET` (0) counts as
        // not cached, so it is looked up again on the next call.
        if (_applicationNumber == NOT_SET) {
            if (_lookForIDsInCookiesFirst()) {
                String instId = cookieValueForKey(InstanceKey);
                if (instId != null) {
                    _applicationNumber = Integer.parseInt(instId);
                } else {
                    _applicationNumber = _applicationNumberFromURI();
                }
            } else {
                _applicationNumber = _applicationNumberFromURI();
                if (_applicationNumber == -1) {
                    String instId = cookieValueForKey(InstanceKey);
                    if (instId != null) {
                        _applicationNumber = Integer.parseInt(instId);
                    }
                }
            }
        }
        return _applicationNumber;
    }

    /**
     * Sets the application number. If <b>checkBeforeOverwrite</b> is false,
     * it is only set when it wasn't set already.
     * 
     * @param applicationNumber
     *            application number to set.
     */
    public void _setApplicationNumber(int applicationNumber, boolean checkBeforeOverwrite) {
    	// Passing true overwrites unconditionally; passing false only fills a number that is still
    	// `NOT_SET`.
    	if( checkBeforeOverwrite || _applicationNumber == NOT_SET ) {
    		_applicationNumber = applicationNumber;
    	}
    }

    /**
     * Returns the WORequestHandler key path from the request.
     */
    public String requestHandlerPath() {

        return _uriDecomposed().requestHandlerPath();

    }

    /**
     * Returns null when the URI has no query part. The form value code checks for null before
     * parsing.
     */
    public String queryString() {
        return _uriDecomposed().queryString();
    }

    /**
     * Returns the query string as characters, or null if there is none.
     **/
    private char[] _formDataFromQueryString() {
        char[] formData = null;
        String queryString = queryString();

        if (queryString != null) {
            formData = queryString.toCharArray();
        }
        return formData;
    }

    /**
     * Returns the content string as characters, or null if there is none.
     **/
    private char[] _formDataFromContent() {
        String content = contentString();

        if (content == null) {
            return null;
        }

        return content.toCharArray();
    }

    private static void _extractValuesFromFormData(NSMutableDictionary values,
            char[] formData, String encoding) {
        // A length of -1 tells the parser to use the whole array.
        _extractValuesFromFormData(values, formData, encoding, -1);
    }
    
    /**
     * Splits percent-encoded `name=value` pairs on '&' into lists of values per key, kept in
     * arrival order: "a=1&a=2" gives a → ["1", "2"]. Bytes are gathered first and decoded with
     * `encoding` at each pair boundary, so "%C3%A9" under UTF-8 becomes "é". A pair with no '=' is
     * stored under `_IsmapCoords`, with its text as the value.
     */
    private static void _extractValuesFromFormData(NSMutableDictionary values,
            char[] formData, String encoding, int length) {        	
	        try {
	        	
	            int i = 0, k, count,c;
	            String key, value;
	            NSMutableArray array;
	            // A positive `length` limits parsing to a prefix of the array, which lets the
	            // caller drop a trailing CRLF without copying the array.
	            count = (length > 0) ? length : formData.length;
	            ByteArrayOutputStream nameBuf = new ByteArrayOutputStream(), valueBuf = new ByteArrayOutputStream(256);
	            ByteArrayOutputStream buf = nameBuf;
	
	            // The loop runs once more when `count` reaches 0. That extra pass flushes the last
	            // pair; the `count == 0` test short-circuits before `formData[i]` would be read
	            // past the end.
	            while (count >= 0) {
	                if (count == 0 || formData[i] == '&') {
	                    // If the active buffer is still the name buffer, no '=' was seen in this
	                    // pair. An image map click such as "10,20" therefore lands under
	                    // `_IsmapCoords`.
	                    if (nameBuf == buf) {
	                        key = _IsmapCoords;
	                    } else {
	                        key = nameBuf.toString(encoding);
	                    }
	                    value = buf.toString(encoding);
	
	                    array = (NSMutableArray) values.objectForKey(key);
	                    if (array != null) {
	                        array.addObject(value);
	                    } else {
	                        array = new NSMutableArray(value);
	                        _logger.debug("MDSRequest._extractValuesFromFormData(): Setting '" + array 
	                        												+ "' for _formValues key '" + key 
	                        												+ "'");
	                        values.setObjectForKey(array, key);
	                    }
	
	                    // Both buffers are cleared and writing returns to the name buffer, ready
	                    // for the next pair.
	                    nameBuf.reset();
	                    valueBuf.reset();
	                    buf = nameBuf;
	                } else if (formData[i] == '=') {
	                    buf = valueBuf;
	                } else if (formData[i] == '+') {
	                    buf.write(' ');
	                } else if (formData[i] == '%') {
	                    // `count` includes the '%' itself, so `count > 2` means two hex digits
	                    // follow. "%41" writes byte 0x41. With fewer than two characters left, '0'
	                    // is written and the remaining characters are handled as plain text.
	                    if (count > 2) {
	                        count--;
	                        c = formData[++i];
	                        k = Character.digit(c, 16) * 16;
	                        count--;
	                        c = formData[++i];
	                        k += Character.digit(c, 16);
	                    	c = (char) k;
	                    } else {
	                        c = '0';
	                    }
	                    buf.write(c);
	                } else {
	                	buf.write (formData[i]);
	                }
	                i++;
	                count--;
	            }
	        } catch (UnsupportedEncodingException uee) {
	            // An unknown encoding name stops parsing. Pairs already stored stay in `values`,
	            // and the exception is only logged at debug level 2, group 128.
	            if (NSLog.debugLoggingAllowedForLevelAndGroups(2, 128L))
	                NSLog.err.appendln(uee);
	        }
    }

    /** the default form value encoding */
    private String _defaultFormValueEncoding;

    /**
     * Sets the name of the encoding that is used as a fallback if the
     * encoding detection doesn't apply. If <b>encoding</b> is
     * <code>null</code> it doesn't change the current value.
     * 
     * @param encoding
     *            the name of the encoding that will be used as the default
     *            encoding.
     */
    public void setDefaultFormValueEncoding(String encoding) {
        // The comparison is by reference, so an equal string held in a different object still
        // counts as a change. A change also resets the current encoding to the new default and
        // drops the cached form values, so the next `formValues()` call parses again.
        _logger.debug("MDSRequest.setDefaultFormValueEncoding( "
                + encoding + "): _defaultFormValueEncoding = "
                                + _defaultFormValueEncoding);
        if (encoding != null && encoding != _defaultFormValueEncoding) {
            _defaultFormValueEncoding = encoding;
            _formValueEncoding = _defaultFormValueEncoding;
            _logger.debug("MDSRequest[" + hashCode() + "].setDefaultFormValueEncoding( "
                    + encoding + " ): setting _formValues = null",
					new Exception("STACK TRACE"));
			// If values were already parsed, a warning goes to standard error, because code may
			// already hold values decoded with the old encoding.
			if (	_formValues != null 	&&
					_formValues.count() > 0 ) {
				System.err.println(" ********** MDSRequest.setDefaultFormValueEncoding() called AFTER form values have been retrieved.");
			}
            // When the form value encoding is overridden the form values
            // have to be recalculated, otherwise subsequent calls to
            // formValues() would return incorrect results.
            _formValues = null;
        }
    }

    public String defaultFormValueEncoding() {
        return _defaultFormValueEncoding;
    }

    /** whether or not automatic form value encoding detection is enabled */
    private boolean _formValueEncodingDetectionEnabled;

    /**
     * Enables automatic form value encoding detection.
     * 
     * @param enabled
     *            Enables or disables the detection of the form value encoding.
     *            If <code>true</code> the detection will be enabled, the
     *            default is <code>false</code>. Otherwise the
     *            defaultFormValueEncoding() is used.
     */
    public void setFormValueEncodingDetectionEnabled(boolean enabled) {
        // Only `_formValueEncodingFromFormData` reads this flag. Changing it after form values are
        // cached has no effect until something clears `_formValues`.
        _formValueEncodingDetectionEnabled = enabled;
    }

    public boolean isFormValueEncodingDetectionEnabled() {
        return _formValueEncodingDetectionEnabled;
    }

    /** the form value encoding */
    private String _formValueEncoding;

    /**
     * Returns the form value encoding. Until the form values have been
     * parsed this is the default form value encoding.
     */
    public String formValueEncoding() {
        // After URL-encoded parsing this is the query encoding for GET and HEAD and the body
        // encoding for POST. Other methods leave it at the default.
        return _formValueEncoding;
    }

    /**
     * Returns null when no form values exist, for example when the content type is neither
     * URL-encoded nor multipart.
     */
    public NSArray formValueKeys() {
        NSDictionary values = formValues();

        return (values != null) ? values.allKeys() : null;
    }

    /**
     * Gives an empty enumeration instead of null, so callers can loop without a null check.
     */
    public Enumeration _formValueKeyEnumerator() {
        NSDictionary values = formValues();

        return (values != null) ? values.keyEnumerator()
        						: new NSMutableArray().objectEnumerator();
    }

    /**
     * A stored `NSMutableArray` is returned as is, not copied, so changes to it change the
     * request's values. A stored non-array value is wrapped in a new one-element array. A null key
     * or a missing key gives null.
     */
    public NSArray formValuesForKey(String key) {
        NSMutableArray array = null;

            if (key != null) {
                NSDictionary values = null;
                Object value = null;

                values = formValues();
                value = null;
                if (values != null) {
                    value = values.objectForKey(key);
                    if (value != null) {
                        if (value instanceof NSMutableArray) {
                            array = (NSMutableArray) value;
                        } else {
                            array = new NSMutableArray(value);
                        }
                    }
                }
            }

        return array;
    }

    /**
     * Returns only the first value: for "a=1&a=2" the result is "1".
     */
    public Object formValueForKey(String key) {
        Object value = null;
        NSArray valueArray = formValuesForKey(key);

        if ((valueArray != null) && (valueArray.count() != 0)) {
            value = valueArray.objectAtIndex(0);
        }

        return value;
    }

    /**
     * An empty value counts as absent: "q=" gives null, not "".
     */
    public String stringFormValueForKey(String key) {
        Object value = formValueForKey(key);
        String result = (value == null) ? (String) null : value.toString();

        if (result != null && result.length() == 0) {
            return null;
        }
        return result;
    }

    /**
     * A missing value, a null formatter and a parse failure all give null. The parse failure is
     * logged only at debug level.
     */
    public Number numericFormValueForKey(String key, NSNumberFormatter formatter) {
        String string = stringFormValueForKey(key);
        Number value = null;

        if ((string != null) && (formatter != null)) {
            try {
                value = (Number) formatter.parseObject(string);
            } catch (ParseException exception) {
                if (NSLog.debugLoggingAllowedForLevelAndGroups(2, 128L))
                    NSLog.err.appendln(exception);
            }
        }

        return value;
    }

    /**
     * Works like `numericFormValueForKey`: a missing value, a null formatter or a `ParseException`
     * gives null.
     */
    public NSTimestamp dateFormValueForKey(String key, NSTimestampFormatter formatter) {
        String string = stringFormValueForKey(key);
        NSTimestamp value = null;

        if ((string != null) && (formatter != null)) {
        	try {
        		value = (NSTimestamp) formatter.parseObject(string);
        	} catch (ParseException exception) {
        		if (NSLog.debugLoggingAllowedForLevelAndGroups(2, 128L))
        			NSLog.err.appendln(exception);
        	}
        }

        return value;
    }

    public static final String SenderIDKey = "woeid";

    public static final String PageNameKey = "wopage";

    /**
     * This key holds the text of any query pair that has no '=', such as image map coordinates.
     */
    public static final String _IsmapCoords = "WOIsmapCoords";

    /**
     * The standard cookie header is tried first, then the `http_cookie` header.
     */
    private String _cookieDescription() {
        String desc = headerForKey(CookieHeader);

        if (desc == null) {
            desc = headerForKey(CookieHeaderIIS);
        }

        return desc;
    }

    /** the cookies */
    private NSDictionary _cookie;

    /**
     * The header text is handed to `_CookieParser` once, and the parsed dictionary is cached.
     * Later calls reuse it even if the headers change.
     */
    private NSDictionary _cookieDictionary() {
        if (_cookie == null) {
            _cookie = _CookieParser.parse(_cookieDescription());
        }
        return _cookie;
    }

    /**
     * Returns every value sent for the cookie name, cast to `NSArray`.
     */
    public NSArray cookieValuesForKey(String key) {
        NSDictionary dic = _cookieDictionary();

        return (NSArray) dic.objectForKey(key);
    }

    /**
     * Only the first value is returned, as a string. A missing name or an empty value list gives
     * null.
     */
    public String cookieValueForKey(String key) {
        String val = null;
        NSArray arr = null;
        NSDictionary dic = cookieValues();

        arr = (NSArray) dic.objectForKey(key);

        if ((arr != null) && (arr.count() > 0))
            val = arr.objectAtIndex(0).toString();

        return val;
    }

    public NSDictionary cookieValues() {
        return _cookieDictionary();
    }

    /**
     * Builds the list once, relying on `_initCookies()` to prepare `_cookies`. It adds one
     * `WOCookie` per cookie name, carrying only that name's first value.
     */
    public NSArray cookies() {
        if (_cookies == null) {
            _initCookies();
            NSDictionary dic = _cookieDictionary();
            Enumeration keyEnum = (dic == null) ? null : dic.keyEnumerator();
            if (keyEnum != null) {
                while (keyEnum.hasMoreElements()) {
                    Object key = keyEnum.nextElement();
                    _cookies.addObject(new WOCookie((String) key,
                            cookieValueForKey((String) key)));
                }
            }
        }
        return _cookies;
    }

    /** Returns a boolean if the request came through the web server. */
    private boolean _isUsingWebServer;

    /**
     * Set by the constructor from the adaptor-version header; `_serverName`, `_serverPort` and
     * `_uriDecomposed` branch on it.
     */
    protected void _setIsUsingWebServer(boolean isUsing) {
        _isUsingWebServer = isUsing;
    }

    public boolean isUsingWebServer() {
        return _isUsingWebServer;
    }

    /** the request's URI |uriDecomposed| */
    private WODynamicURL _uriDecomposed;

    /**
     * Parses `_uri` once and checks it. If checking fails and the request did not come through the
     * web server, the code tries to rebuild the URI, from the parsed prefix or else from the path
     * of the CGI adaptor URL. It then sets the application name and original query string and
     * checks again. Any format error that remains is thrown as a runtime exception through
     * `NSForwardException`.
     */
    public WODynamicURL _uriDecomposed() {
        if (_uriDecomposed == null) {
            try {
                try {
                    _uriDecomposed = new WODynamicURL(_uri);
                    _uriDecomposed.check();

                } catch (WOURLFormatException exception) {
                    int slashslashPos = -1;
                    String prefix = null;
                    String queryString = null;

                    if (!isUsingWebServer()) {
                        WOApplication app = WOApplication.application();
                        // This is non-null only when the `WODynamicURL` constructor succeeded and
                        // `check()` failed. In that case its prefix and query string can be
                        // reused.
                        if (_uriDecomposed != null) {
                            prefix = _uriDecomposed.prefix();
                            queryString = _uriDecomposed.queryString();

                        }
                        if (prefix != null) {
                            _uriDecomposed = new WODynamicURL(prefix);
                        } else {
                            String cgiURL = app.cgiAdaptorURL();
                            int doubleSlashPos = cgiURL.indexOf("//");
                            if (doubleSlashPos > 0
                                    && cgiURL.length() - doubleSlashPos > 2) {
                                slashslashPos = cgiURL.indexOf('/',
                                        (doubleSlashPos + 2));
                            }
                            if (slashslashPos > 0) {
                                _uriDecomposed = new WODynamicURL(
                                        cgiURL.substring(slashslashPos));
                            }
                        }
                        if (slashslashPos > 0 || prefix != null) {
                            _uriDecomposed.setApplicationName(app.name());
                            if (queryString != null) {
                                _uriDecomposed.setQueryString(queryString);
                            }
                            _uriDecomposed.check();
                        }
                    }
                    // Precedence groups this as: through the web server, or neither fallback was
                    // found. In both cases the original parse error is reported inside a new
                    // exception.
                    if (isUsingWebServer() || (slashslashPos < 0)
                            && (prefix == null)) {
                        throw new WOURLFormatException("<" + getClass().getName()
                                + ">: URI '" + _uriDecomposed + "' is invalid:\n"
                                + exception.toString());
                    }
                }
            } catch (WOURLFormatException exception) {
                throw NSForwardException._runtimeExceptionForThrowable(exception);
            }
        }

        return _uriDecomposed;
    }
  
    public static final String SessionIDKey = "wosid";

    public static final String InstanceKey = "woinst";

    public static final String DataKey = "wodata";

    public static final String ContextIDKey = "wocid";

    private static final String CookieHeader = "cookie";

    private static final String CookieHeaderIIS = "http_cookie";

    // application number
    private int _applicationNumber;

    /**
     * The sentinel value 0 means the instance number has not been looked up, so a real instance
     * number of 0 is never cached.
     */
    private int NOT_SET = 0;

    public static final String SingleInstanceIDString = "-1";

    /**
     * The same value that `_applicationNumberFromURI()` returns when the URI has no instance
     * number.
     */
    public static final int SingleInstanceID = -1;

    /**
     * Fixed at false, so `applicationNumber()` and the one-argument-free
     * `_getSessionIDFromValuesOrCookie()` check the URI and form values before cookies.
     */
    public static boolean _lookForIDsInCookiesFirst() {
        // IDs are always looked for in the URI first.
        return false;
    }

    // the form values of the request
    public boolean _hasFormValues() {
        // For multipart bodies the answer comes from the Content-Length header alone, so file
        // upload streams are not consumed: a length above 0 means true. Other bodies are parsed.
        boolean result = true;

        if (isMultipartFormData()) {
            return ((_contentLengthHeader() > 0) ? true : false);
        }

        NSDictionary dic = null;
        int count = 0;
        dic = formValues();
        if (dic == null) {
            result = false;
        } else {
            count = dic.count();
            switch (count) {
                case 0:
                    result = false;
                    break;
                case 1:
                    result = true;
                    break;
                // Two keys, with the enumerator's first key ending in .x or .y (such as "btn.x"
                // and "btn.y"), count as just the click point of an image button, so the answer is
                // false.
                case 2:
                    String key = (String) formValueKeys().objectEnumerator()
                            .nextElement();
                    if (key.endsWith(".x") || key.endsWith(".X")
                            || key.endsWith(".y") || key.endsWith(".Y")) {
                        // only the coordinates of an image button
                        result = false;
                    } else {
                        result = true;
                    }
                    break;
                default:
                    result = true;
            }
        }

        return result;
    }

    /**
     * Returns the value of the WOURLEncoding query string param if it exists in
     * the GET string, otherwise WOURLEncoder.WO_URL_ENCODING.
     */
    private String _getWOURLEncoding() {

        // For "a=1&WOURLEncoding=UTF-8&b=2", the index moves 14 characters past the key's start
        // and reads up to the next '&', giving "UTF-8". Without the parameter the encoding
        // constant of `WOURLEncoder` is returned. The caller runs this only when a query string
        // exists.
        String encoding = null;
        String query = queryString();
        int index = query.indexOf("WOURLEncoding=");
        if (index >= 0) {
            int endIndex;
            int keyLen = "WOURLEncoding".length() + 1;
            index = index + keyLen;
            endIndex = query.indexOf('&', index + 1);
            if (endIndex >= 0) {
                encoding = query.substring(index, endIndex);
            } else {
                encoding = query.substring(index);
            }
        } else {
            encoding = WOURLEncoder.WO_URL_ENCODING;
        }

        return encoding;
    }

    /**
     * True only when a context is set, it records a form submission, and it is inside a form. A
     * null context counts as not a form submission.
     */
    private boolean _isRequestFromFormSubmission() {
        return ((_context != null) && _context._wasFormSubmitted() && _context
                .isInForm()) ? true : false;
    }

    /**
     * Replaces any earlier dictionary. Query pairs are parsed first and body pairs second, so for
     * a shared key the query values come first in the list.
     */
    private void _getFormValuesFromURLEncoding() {
        String queryEncoding = defaultFormValueEncoding();
        _logger.debug("MDSRequest._getFormValuesFromURLEncoding(): defaultEncoding = '" + queryEncoding + "'");
        String contentEncoding = defaultFormValueEncoding();

        _logger.debug("MDSRequest[" + hashCode() + "]._getFormValuesFromURLEncoding(): setting _formValues = new NSMutableDictionary()",
						new Exception("STACK TRACE"));
        _formValues = new NSMutableDictionary();

        char[] formData = _formDataFromQueryString();

        if (formData != null && formData.length > 0) {
            // Outside a form submission, the query encoding comes from a `WOURLEncoding` parameter
            // or the URL encoder's constant. Otherwise the default encoding is kept, and detection
            // is used only if that ends up null.
            if (!_isRequestFromFormSubmission()) {
                queryEncoding = _getWOURLEncoding();
            }
            if (queryEncoding == null) {
                queryEncoding = _formValueEncodingFromFormData(formData);
            }
            _logger.debug("  Detected formValueEncoding from data: '" + queryEncoding + "'");
            _extractValuesFromFormData(_formValues, formData, queryEncoding);
        }

        formData = _formDataFromContent();
        if (formData != null && formData.length > 0) {
            // Check if form data terminates with cr lf
            int length = formData.length;
            // A body such as "a=1\r\n" (length 5) is parsed with length 3, so the CRLF does not
            // end up in the last value.
            if (length >= 2 && formData[length - 2] == '\r' && formData[length - 1] == '\n') {
                length = length - 2; // Ignore these extra characters
            }
            // The body encoding always comes from detection, which falls back to the default
            // encoding when detection is disabled.
            contentEncoding = _formValueEncodingFromFormData(formData);

            _extractValuesFromFormData(_formValues, formData, contentEncoding,
                    length);
        }

        // Which of the two encodings becomes `formValueEncoding()` depends on where each method
        // carries its form data.
        if (_method.equalsIgnoreCase("GET") || _method.equalsIgnoreCase("HEAD")) {
            _formValueEncoding = queryEncoding;

        } else if (_method.equalsIgnoreCase("POST")) {
            _formValueEncoding = contentEncoding;

        }
    }

    /**
     * Detects the form value encoding by percent-decoding the form data and
     * handing the bytes to WOEncodingDetector. Returns the default form value
     * encoding if detection is disabled.
     * 
     * @param formData
     *            the percent encoded form data
     */
    private String _formValueEncodingFromFormData(final char[] formData) {
        // The form data is percent-decoded into bytes for the detector. A missing hex digit after
        // '%' counts as '0', so a trailing "%4" gives 4*16+0 = 0x40. Every decoded byte is passed
        // on; when detection is off, the default is returned without decoding.
        String result = defaultFormValueEncoding();

        if (_formValueEncodingDetectionEnabled) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(128);

            final char[] data = formData;
            int remaining = data.length;
            int i = 0;
            for (; remaining > 0; remaining--) {
                char value = data[i];
                if (value == '+') {
                    bos.write(' ');
                } else if (value == '%') {
                    if (remaining > 1) {
                        remaining--;
                        i++;
                        value = data[i];
                    } else {
                        value = '0';
                    }
                    int avalue = Character.digit(value, 16);
                    if (remaining > 1) {
                        remaining--;
                        i++;
                        value = data[i];
                    } else {
                        value = '0';
                    }
                    avalue = avalue * 16 + Character.digit(value, 16);
                    value = (char) avalue;
                    bos.write(value);
                } else {
                    bos.write(value);
                }
                i++;
            }
            NSData testData = new NSData(bos.toByteArray());
            result = WOEncodingDetector.detectEncodingWithDefaultEncoding(
                    testData, defaultFormValueEncoding());
        }
        return result;
    }

    /** if <b>true</b> then _formValues has already been computed */
    private boolean _finishedParsingMultipartFormData	= false;
    private boolean _firstFormValueInvocation 			= true;
    /**
     * Parses again on the first call, whenever the values are null, and while multipart parsing is
     * unfinished. Each resumed multipart pass adds to the same dictionary. A missing content type
     * is treated as URL-encoded, so GET query strings are parsed. An unrecognised content type
     * yields null and is tried again on every call.
     */
    public NSDictionary formValues() {
		
	    	if( (_formValues == null) || (!_finishedParsingMultipartFormData) ||	_firstFormValueInvocation){
	    		_firstFormValueInvocation 				= false;
	    		// The flag is set before parsing so that `_getFormValuesFromMultipartFormData` can
	    		// set it back to false when it stops at a file upload.
	    		_finishedParsingMultipartFormData = true;
	    		String contentType = _contentType();
	    		_logger.debug(" MDSRequest.formValues(): _contentType() = " + contentType);
	    		
	    		if (contentType != null) {
	    			if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
	    				_getFormValuesFromURLEncoding();
	    			} else if (contentType.equalsIgnoreCase("multipart/form-data")) {
	    				_getFormValuesFromMultipartFormData();
	    			}
	    			else {
	    				_formValues = null;
	    			}
	    		} else {
	    			_getFormValuesFromURLEncoding();
	    		}
	    	}
		    _logger.debug("  MDSRequest[" + hashCode() + "].formValues = " + _formValues + "\n\n",
					new Exception("STACK TRACE"));
    		_logger.debug("   Constructor trace = " + _constructorTrace);
	    return _formValues;
    }

    /** the values out of the request */
    private NSMutableDictionary _formValues;
    
    /**
     * Unlike `formValues()`, this never parses. It only makes sure a mutable dictionary exists, so
     * values can be added to it directly.
     */
    protected NSMutableDictionary _formValues() {
    	if (_formValues == null) {
    		_logger.debug(" MDSRequest[" + hashCode() + "]._formValues(): setting _formValues = new NSMutablDictionary()");
    		_formValues = new NSMutableDictionary();
    	}
    	return _formValues;
    }
    
    // END OF formValues
    /** URL which prefixes the application context */
    private String _applicationURLPrefix;

    /**
     * Clones the decomposed URI and clears the handler key, handler path and query string, leaving
     * the prefix, application name and instance part. The string is cached on first use.
     */
    public String applicationURLPrefix() {
        if (_applicationURLPrefix == null) {
            WODynamicURL url = (WODynamicURL) _uriDecomposed().clone();
            url.setRequestHandlerKey(null);
            url.setRequestHandlerPath(null);
            url.setQueryString(null);
            _applicationURLPrefix = url.toString();
        }
        return _applicationURLPrefix;
    }

    /**
     * The servlet header always wins. Through the web server, the code falls back to the adaptor
     * header, then `server_name`, then `host`, and throws if none is present. Otherwise the
     * application's configured host is used, which can be null.
     */
    public String _serverName() {
        String serverName = null;

        // the servlet server-name header has priority
        serverName = headerForKey("x-webobjects-servlet-server-name");

        if (serverName == null) {
            if (isUsingWebServer()) {
                // with the remaining headers, priority goes
                // first to the x-webobjects-server-name
                // if that is not found, the default server_name
                // then finally the host header
                serverName = headerForKey("x-webobjects-server-name");
                if (serverName == null) {
                    serverName = headerForKey("server_name");
                }
                if (serverName == null) {
                    serverName = headerForKey("host");
                }
                if (serverName == null) {
                    // Must have server-name!
                    throw new NSForwardException(new WOURLFormatException("<"
                            + getClass().getName()
                            + ">: Unable to build complete url as no server name"
                            + " was provided in the headers of the request."));
                }
            } else {
                // not using web server
                // get application config info
                WOApplication app = WOApplication.application();
                serverName = app.host(); // may be null.
            }
        }
        return serverName;
    }

    public String _remoteAddress() {
        // The plain `remote_addr` header is preferred, and the adaptor's remote-address header is
        // the fallback. Null if neither is present.
        String remoteAddress = headerForKey("remote_addr");
        if (remoteAddress == null) {
            remoteAddress = headerForKey("x-webobjects-remote-addr");
        }
        return remoteAddress;
    }

    /**
     * The servlet port header wins. Through the web server the adaptor port header is used;
     * otherwise the first adaptor's port is used as an unsigned string. With no adaptors the
     * result is null.
     */
    public String _serverPort() {
        String port = headerForKey("x-webobjects-servlet-server-port");
        if (port == null) {
            if (isUsingWebServer()) {
                port = headerForKey("x-webobjects-server-port");
            } else {
                // get application config info
                NSArray adaptors = WOApplication.application().adaptors();
                if (adaptors.count() > 0) {
                    port = WOShared.unsignedIntString(((WOAdaptor) adaptors
                            .objectAtIndex(0)).port());
                }
            }
        }
        return port;
    }

    /**
     * Internal helper method for construction of URLs
     * suitable for redirects and reverse-proxy scenarios.
     */
    public void _completeURLPrefix(StringBuffer aBuffer, boolean secure,
            int port) {
        String serverName = _serverName();
        String sPort = null;
        if (port == 0) {
            if (secure) {
                sPort = "443"; // Default port for SSL
            } else
                sPort = _serverPort();
        } else {
            sPort = WOShared.unsignedIntString(port);
        }

        if (secure)
            aBuffer.append("https://");
        else
            aBuffer.append("http://");

        aBuffer.append(serverName);

        if (sPort != null) {
            aBuffer.append(':');
            aBuffer = aBuffer.append(sPort);
        }
    }

    public boolean isFromClientComponent() {
        // Always throws, so callers cannot use this call at all.
        throw new IllegalStateException(
                "<WORequest> isFromClientComponent() is deprecated"
                        + " as the Client Side Components are not supported anymore.");
    }

    public String sessionID() {

        // For the component request handler, the session ID comes from the values that
        // `WOComponentRequestHandler` reads for this request, and form values and cookies are not
        // consulted. For any other handler the ID comes from form values, then cookies.
        final WOApplication application = WOApplication.application();
        String sessionId;
        /**
         * For component requests the session ID is taken from the values
         * of the component request handler
         */
        if (application.componentRequestHandlerKey().equals(
                requestHandlerKey())) {
            NSDictionary values = WOComponentRequestHandler
                    .requestHandlerValuesForRequest(this);
            sessionId = (String) values.objectForKey(SessionIDKey);
        } else {
            sessionId = _getSessionIDFromValuesOrCookie();
        }
        return sessionId;
    }

    /**
     * Returns a boolean indicating if the session ID is present in the form
     * values.
     */
    private boolean _isSessionIDinFormValues() {
        // A wosid form value is ignored for the stream action handler. Otherwise any stored value
        // counts, even an empty one, and checking it parses the form values.
        String streamActionRequestHandlerKey = WOApplication.application()
                .streamActionRequestHandlerKey();
        if (streamActionRequestHandlerKey.equals(requestHandlerKey())) {
            // wosid form values are ignored for the
            // stream action request handler
            return false;
        }
        return (formValueForKey(SessionIDKey) != null) ? true : false;
    }

    /**
     * Returns a boolean indicating if the session ID is present in the cookie
     * array.
     */
    private boolean _isSessionIDinCookies() {
        return (cookieValueForKey(SessionIDKey) != null) ? true : false;
    }

    private String _getSessionIDFromValuesOrCookie() {
        return _getSessionIDFromValuesOrCookie(_lookForIDsInCookiesFirst());
    }

    /**
     * For the stream action handler, wosid form values are skipped in both orders. An empty form
     * value counts as absent through `stringFormValueForKey`, so the cookie is tried in that case.
     */
    protected String _getSessionIDFromValuesOrCookie(boolean checkCookiesFirst) {
        String streamActionRequestHandlerKey = WOApplication.application()
                .streamActionRequestHandlerKey();
        boolean ignoreWosidInFormValues = streamActionRequestHandlerKey
                .equals(requestHandlerKey());
        String sessionId = null;
        if (checkCookiesFirst) {
            sessionId = cookieValueForKey(SessionIDKey);
            if (sessionId == null && !ignoreWosidInFormValues) {
                sessionId = stringFormValueForKey(SessionIDKey);
            }

        } else {
            if (!ignoreWosidInFormValues) {
                sessionId = stringFormValueForKey(SessionIDKey);
            }
            if (sessionId == null) {
                sessionId = cookieValueForKey(SessionIDKey);
            }
        }
        return sessionId;
    }

    /**
     * Returns a boolean indicating if the session ID is present in the request.
     */
    public boolean isSessionIDInRequest() {

        // Cookies are checked first. The form value check, which may parse the body, runs only
        // when no wosid cookie exists.
        return (_isSessionIDinCookies() || _isSessionIDinFormValues());
    }

    /**
     * Keeps only the media type before any ';'. For example "multipart/form-data; boundary=x"
     * gives "multipart/form-data". No trimming is done.
     */
    private String _contentType() {
        String contentType = null;
        String contentTypeHeader = headerForKey("content-type");

        if (contentTypeHeader != null) {
            int index = contentTypeHeader.indexOf(';');
            contentType = (index == -1) ? contentTypeHeader : contentTypeHeader
                    .substring(0, index);
        }

        return contentType;
    }

    /**
     * A missing or non-numeric header gives 0. Any other number is returned as parsed.
     */
    public int _contentLengthHeader() {
        String lengthHeader = headerForKey("content-length");

        try {
            return (lengthHeader == null) ? 0 : Integer.parseInt(lengthHeader);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public boolean isMultipartFormData() {
        String contentType = _contentType();

        return ((contentType != null) && contentType
                .equalsIgnoreCase("multipart/form-data")) ? true
                : false;
    }

    // The multipart parser can be switched by a property.
    boolean _legacyMultipart 		= false;
    /**
     * While `_setLegacyMultipart` is false, the `WOUseLegacyMultipartParser` property is read
     * again on every call. Once it is true, whatever `_legacyMultipart` holds is used.
     */
    boolean _setLegacyMultipart 	= false;
    private boolean _useLegacyMultipart() {
        if( ! _setLegacyMultipart ) {
        	_legacyMultipart = NSPropertyListSerialization.booleanForString(NSProperties.getProperty("WOUseLegacyMultipartParser"));
        }
        return _legacyMultipart;
    }

    private void _getFormValuesFromMultipartFormData() {
        _logger.debug("MDSRequest[" + hashCode() + "]._getFormValuesFromMultipartFormData()",
						new Exception("STACK TRACE"));

        // Legacy mode reads all form values, file contents included, through `WOFileUploadSupport`
        // in one pass, so parsing always counts as finished.
        if (_useLegacyMultipart()) {
            _logger.debug("MDSRequest.getFormValuesFromMultipartFormData(): setting _formValues = WOFileUploadSupport.getFormValuesFromMultipartContent(this)");
        	_formValues = (NSMutableDictionary) WOFileUploadSupport
                    .getFormValuesFromMultipartContent(this);
            _finishedParsingMultipartFormData = true;
        } else {
            // Throws once the content stream has been handed out. Otherwise the call marks form
            // values as used, which later makes `contentInputStream()` return null.
            if (!_formValuesAllowed()) {
                throw new IllegalStateException("Form values cannot be used once the content stream is accessed.");
            }

            if (_formValues == null) {
                _logger.debug("MDSRequest._getFormValuesFromMultipartFormData(): setting _formValues = new NSMutableDictionary()");
                _formValues = new NSMutableDictionary();
            }

            WOMultipartIterator it = _multipartIterator();
            WOMultipartIterator.WOFormData fd = null;
            boolean finished = false;

            // Moves through the parts with the shared iterator. Ordinary fields go to
            // `_addFormData`. The first file upload that still has a readable stream stops the
            // loop, so its content is never loaded into memory.
            while (!finished) {
                fd = it._currentFormData();
                // Don't capture files for later processing in form values
                if (fd != null && fd.isFileUpload() && fd.isStreamValid()) {
                    break;
                }
                it._invalidateFormData(fd);
                fd = it._nextFormData();
                if (fd == null) {
                    finished = true;
                } else if (fd.isFileUpload() && fd.isStreamValid()) {
                    // The upload is pushed back, so whoever uses the iterator next gets it first.
                    it._pushFormData(fd);
                    finished = true;
                } else {
                    it._addFormData(fd);
                }
            }

            // A non-null `fd` means the loop stopped at an upload, so parsing counts as unfinished
            // and the next `formValues()` call continues from there.
            if (fd != null) {
                _finishedParsingMultipartFormData = false;
            } else {
                _finishedParsingMultipartFormData = true;
            }
        }
    }

    public WOMultipartIterator multipartIterator() {
        // Null in legacy mode, for non-multipart bodies, or after the stream was handed out.
        // `_iteratorAllowed()` runs last, so only a real handout marks the iterator as used.
        if ((!_useLegacyMultipart()) && isMultipartFormData() && _iteratorAllowed()) {
            return _multipartIterator();
        } else {
            return null;
        }
    }

    /**
     * One iterator is shared by form value parsing and `multipartIterator()`, so both advance the
     * same position in the body.
     */
    WOMultipartIterator _multipartIterator = null;

    /**
     * Creates the iterator on first call, without the mode and stream checks of
     * `multipartIterator()`.
     */
    public WOMultipartIterator _multipartIterator() {
        if (_multipartIterator == null) {
            _multipartIterator = new WOMultipartIterator(this);
        }
        return _multipartIterator;
    }
    
    /**
     * These flags are set by the `_...Allowed` checks and never cleared, so a lock-out lasts for
     * the life of the request.
     */
    private boolean _iteratorUsed = false;
    private boolean _formValuesUsed = false;
    private boolean _streamUsed = false;
    
    /**
     * The check also records the use, so calling it counts as using the iterator even if the
     * caller then does nothing.
     */
    private boolean _iteratorAllowed() {
        // Iterator and formValues API and stream NOT Allowed together
    	if( _streamUsed ) {
    		return false;
    	}
    	_iteratorUsed = true;
        return true;
    }
    
    /**
     * Blocked only by the stream. A successful check records form value use, which from then on
     * makes `_streamAllowed()` fail.
     */
    private boolean _formValuesAllowed() {
        // Iterator and formValues API and stream NOT Allowed together
    	if( _streamUsed ) {
    		return false;
    	}
    	_formValuesUsed = true;
        return true;
    }

    /**
     * Either form values or the iterator blocks the stream. A successful check records the stream
     * use, which then blocks both of them.
     */
    private boolean _streamAllowed() {
        // Iterator and formValues API and stream NOT Allowed together
    	if( _formValuesUsed ||  _iteratorUsed ) {
    		return false;
    	}
    	_streamUsed = true;
        return true;
    }

    
}
