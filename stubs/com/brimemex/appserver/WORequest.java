/* Stand-in for WebObjects' WORequest (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.appserver._private.WOComponentRequestHandler;
import com.brimemex.appserver._private.WODynamicURL;
import com.brimemex.appserver._private.WOURLFormatException;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Enumeration;

/**
 * An HTTP request: method, URI decomposed into application name, request handler key and path,
 * headers, content, form values (query string, url-encoded and multipart bodies), cookies and
 * browser languages. The application makes requests through WOApplication.createRequest.
 */
public class WORequest extends WOMessage {
	public static final String SessionIDKey = "wosid";
	public static final String InstanceKey = "woinst";
	public static final String PageNameKey = "wopage";
	public static final String SenderIDKey = "woeid";
	public static final String ContextIDKey = "wocid";

	private String _method;
	private String _uri;
	private WODynamicURL _dynamicURL;
	private NSMutableDictionary _parsedFormValues;
	private NSDictionary _cookieValues;
	private NSArray _languages;
	private String _defaultEncoding = WOMessage.defaultEncoding();
	private boolean _detection;
	private WOContext _ctx;
	private boolean _usingWebServer;
	private InetAddress _address;
	private int _port = -1;
	private WOMultipartIterator _iterator;
	private NSData _constructorContent;

	public WORequest(String method, String url, String httpVersion, NSDictionary headers, NSData content, NSDictionary userInfo) {
		_method = method;
		_uri = url;
		if (httpVersion != null)
			_httpVersion = httpVersion;
		setHeaders(headers);
		// kept apart from the appended content, so that a subclass that appends the content itself
		// (as MDSRequest does) does not get it twice
		_constructorContent = content;
		_userInfo = userInfo;
		_usingWebServer = headerForKey("x-webobjects-adaptor-version") != null;
	}

	private boolean _usesConstructorContent() {
		return _constructorContent != null && (_contentData == null || _contentData.length() == 0) && _text.length() == 0;
	}

	public NSData content() {
		return _usesConstructorContent() ? _constructorContent : super.content();
	}

	public String contentString() {
		if (!_usesConstructorContent())
			return super.contentString();
		try {
			return new String(_constructorContent.bytes(), contentEncoding());
		} catch (UnsupportedEncodingException e) {
			return new String(_constructorContent.bytes());
		}
	}

	public String method() { return _method; }
	public String uri() { return _uri; }

	public WODynamicURL _uriDecomposed() {
		if (_dynamicURL == null) {
			_dynamicURL = new WODynamicURL(_uri);
			try {
				_dynamicURL.check();
			} catch (WOURLFormatException e) {
				// left as parsed; handler key and path stay null
			}
		}
		return _dynamicURL;
	}

	public String adaptorPrefix() { return _uriDecomposed().prefix(); }
	public String applicationName() { return _uriDecomposed().applicationName(); }
	public String requestHandlerKey() { return _uriDecomposed().requestHandlerKey(); }
	public String requestHandlerPath() { return _uriDecomposed().requestHandlerPath(); }
	public String queryString() { return _uriDecomposed().queryString(); }

	public NSArray requestHandlerPathArray() {
		String path = requestHandlerPath();
		return path == null ? NSArray.EmptyArray : NSArray.componentsSeparatedByString(path, "/");
	}

	public int applicationNumber() {
		String n = _uriDecomposed().applicationNumber();
		try {
			return n == null || n.length() == 0 ? -1 : Integer.parseInt(n);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Does nothing in this stub. WebObjects' request writes the instance number into its URL here.
	 */
	public void _setApplicationNumber(int number, boolean checkBeforeOverwrite) {
	}

	public String applicationURLPrefix() {
		WODynamicURL url = (WODynamicURL) _uriDecomposed().clone();
		url.setRequestHandlerKey(null);
		url.setRequestHandlerPath(null);
		url.setQueryString(null);
		return url.toString();
	}

	public boolean isUsingWebServer() { return _usingWebServer; }
	protected void _setIsUsingWebServer(boolean using) { _usingWebServer = using; }

	public InetAddress _originatingAddress() { return _address; }
	public void _setOriginatingAddress(InetAddress address) { _address = address; }
	public int _originatingPort() { return _port; }
	public void _setOriginatingPort(int port) { _port = port; }

	protected WOContext _context() { return _ctx; }
	protected void _setContext(WOContext context) { _ctx = context; }

	/** Lets the framework tell the request its context, whatever the subclass does with it. */
	static void _setContextOn(WORequest request, WOContext context) {
		request._setContext(context);
	}

	// ---- encodings

	public void setDefaultFormValueEncoding(String encoding) {
		if (encoding != null && !encoding.equals(_defaultEncoding)) {
			_defaultEncoding = encoding;
			_parsedFormValues = null;
		}
	}

	public String defaultFormValueEncoding() { return _defaultEncoding; }
	public void setFormValueEncodingDetectionEnabled(boolean enabled) { _detection = enabled; }
	public boolean isFormValueEncodingDetectionEnabled() { return _detection; }
	/**
	 * Always gives the default form value encoding here, and the detection flag is never read when
	 * values are parsed. In WebObjects, with detection enabled, this gives the encoding detected
	 * from the form data.
	 */
	public String formValueEncoding() { return _defaultEncoding; }

	// ---- form values

	protected NSMutableDictionary _formValues() {
		if (_parsedFormValues == null)
			_parsedFormValues = new NSMutableDictionary();
		return _parsedFormValues;
	}

	public NSDictionary formValues() {
		if (_parsedFormValues == null) {
			NSMutableDictionary values = _formValues();
			_parseURLEncoded(values, queryString(), _defaultEncoding);
			if (isMultipartFormData()) {
				WOMultipartIterator it = _multipartIterator();
				WOMultipartIterator.WOFormData fd;
				while ((fd = it._nextFormData()) != null)
					it._addFormData(fd);
			} else {
				String type = headerForKey("content-type");
				if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
					String body = contentString();
					if (body != null)
						_parseURLEncoded(values, body.trim(), _defaultEncoding);
				}
			}
		}
		return _parsedFormValues;
	}

	/** Parses name=value&... pairs, appending each value to the array under its name. */
	public static void _parseURLEncoded(NSMutableDictionary values, String data, String encoding) {
		if (data == null || data.length() == 0)
			return;
		for (String pair : data.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = _decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
			String value = eq < 0 ? "" : _decode(pair.substring(eq + 1), encoding);
			NSMutableArray array = (NSMutableArray) values.objectForKey(key);
			if (array == null) {
				array = new NSMutableArray();
				values.setObjectForKey(array, key);
			}
			array.addObject(value);
		}
	}

	private static String _decode(String s, String encoding) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				out.write(' ');
			else if (c == '%' && i + 2 < s.length()) {
				int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
				if (hi >= 0 && lo >= 0) {
					out.write(hi * 16 + lo);
					i += 2;
				} else
					out.write('%');
			} else {
				byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		try {
			return out.toString(encoding == null ? "UTF-8" : encoding);
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	public NSArray formValueKeys() {
		NSDictionary values = formValues();
		return values == null ? NSArray.EmptyArray : values.allKeys();
	}

	public Enumeration _formValueKeyEnumerator() {
		return formValueKeys().objectEnumerator();
	}

	public NSArray formValuesForKey(String key) {
		NSDictionary values = formValues();
		if (values == null || key == null)
			return null;
		Object v = values.objectForKey(key);
		if (v == null || v instanceof NSArray)
			return (NSArray) v;
		NSMutableArray a = new NSMutableArray();
		a.addObject(v);
		return a;
	}

	public Object formValueForKey(String key) {
		NSArray values = formValuesForKey(key);
		return values == null || values.count() == 0 ? null : values.objectAtIndex(0);
	}

	public String stringFormValueForKey(String key) {
		Object v = formValueForKey(key);
		String s = v == null ? null : v.toString();
		return s == null || s.length() == 0 ? null : s;
	}

	public Number numericFormValueForKey(String key, NSNumberFormatter formatter) {
		String s = stringFormValueForKey(key);
		if (s == null || formatter == null)
			return null;
		try {
			return (Number) formatter.parseObject(s);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	public NSTimestamp dateFormValueForKey(String key, NSTimestampFormatter formatter) {
		String s = stringFormValueForKey(key);
		if (s == null || formatter == null)
			return null;
		try {
			return (NSTimestamp) formatter.parseObject(s);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	public boolean _hasFormValues() {
		NSDictionary values = formValues();
		return values != null && values.count() > 0;
	}

	// ---- multipart

	public boolean isMultipartFormData() {
		String type = headerForKey("content-type");
		return type != null && type.toLowerCase().startsWith("multipart/form-data");
	}

	public int _contentLengthHeader() {
		try {
			String l = headerForKey("content-length");
			return l == null ? 0 : Integer.parseInt(l.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public WOMultipartIterator _multipartIterator() {
		if (_iterator == null)
			_iterator = new WOMultipartIterator(this);
		return _iterator;
	}

	public WOMultipartIterator multipartIterator() {
		return isMultipartFormData() ? _multipartIterator() : null;
	}

	public InputStream contentInputStream() {
		return new ByteArrayInputStream(_contentBytes());
	}

	// ---- cookies

	public NSDictionary cookieValues() {
		if (_cookieValues == null)
			_cookieValues = _CookieParser.parse(headerForKey("cookie"));
		return _cookieValues;
	}

	public NSArray cookieValuesForKey(String key) {
		return (NSArray) cookieValues().objectForKey(key);
	}

	public String cookieValueForKey(String key) {
		NSArray values = cookieValuesForKey(key);
		return values == null || values.count() == 0 ? null : values.objectAtIndex(0).toString();
	}

	public NSArray cookies() {
		if (_cookies == null) {
			_initCookies();
			NSDictionary values = cookieValues();
			for (Enumeration e = values.keyEnumerator(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				_cookies.addObject(new WOCookie(key, cookieValueForKey(key)));
			}
		}
		return _cookies;
	}

	// ---- languages

	public NSArray browserLanguages() {
		if (_languages == null) {
			NSMutableArray result = new NSMutableArray();
			String header = headerForKey("accept-language");
			if (header != null) {
				for (String part : header.split(",")) {
					String code = part.trim();
					int i = code.indexOf(';');
					if (i >= 0)
						code = code.substring(0, i);
					i = code.indexOf('-');
					if (i >= 0)
						code = code.substring(0, i);
					String name = (String) com.brimemex.appserver._private.WOProperties.TheLanguageDictionary.objectForKey(code.toLowerCase());
					if (name != null && !result.containsObject(name))
						result.addObject(name);
				}
			}
			_languages = result;
		}
		return _languages;
	}

	// ---- session

	public String sessionID() {
		WOApplication app = WOApplication.application();
		if (app != null && app.componentRequestHandlerKey().equals(requestHandlerKey())) {
			String id = (String) WOComponentRequestHandler.requestHandlerValuesForRequest(this).objectForKey(SessionIDKey);
			if (id != null)
				return id;
		}
		return _getSessionIDFromValuesOrCookie(false);
	}

	protected String _getSessionIDFromValuesOrCookie(boolean checkCookiesFirst) {
		String id = checkCookiesFirst ? cookieValueForKey(SessionIDKey) : stringFormValueForKey(SessionIDKey);
		if (id == null)
			id = checkCookiesFirst ? stringFormValueForKey(SessionIDKey) : cookieValueForKey(SessionIDKey);
		return id;
	}

	public boolean isSessionIDInRequest() {
		return sessionID() != null;
	}

	// ---- server

	public String _serverName() {
		String host = headerForKey("host");
		if (host != null) {
			int i = host.lastIndexOf(':');
			return i > 0 && host.indexOf(']') < i ? host.substring(0, i) : host;
		}
		return WOApplication.application() == null ? "localhost" : WOApplication.application().host();
	}

	public String _serverPort() {
		String host = headerForKey("host");
		if (host != null) {
			int i = host.lastIndexOf(':');
			if (i > 0 && host.indexOf(']') < i)
				return host.substring(i + 1);
		}
		if (WOApplication.application() == null)
			return null;
		NSArray adaptors = WOApplication.application().adaptors();
		return adaptors.count() > 0 ? String.valueOf(((WOAdaptor) adaptors.objectAtIndex(0)).port()) : null;
	}

	public String _remoteAddress() {
		String a = headerForKey("remote_addr");
		return a != null ? a : headerForKey("x-webobjects-remote-addr");
	}

	public void _completeURLPrefix(StringBuffer buffer, boolean secure, int port) {
		String p = port == 0 ? (secure ? "443" : _serverPort()) : String.valueOf(port);
		buffer.append(secure ? "https://" : "http://").append(_serverName());
		if (p != null)
			buffer.append(':').append(p);
	}

	public String toString() {
		return "<" + getClass().getName() + " method=" + _method + " uri=" + _uri + ">";
	}
}
