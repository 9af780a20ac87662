/* Stand-in for WebObjects' WOMessage (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableData;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Common part of requests and responses: HTTP version, headers (kept under lower-case names, each an
 * array of values), content (appended text and bytes), cookies and a user-info dictionary.
 */
public class WOMessage {
	/**
	 * Starts as UTF-8 here, whereas the library's WOMessage starts as ISO-8859-1 unless the
	 * application sets another. Each message copies this value into _contentEncoding when it is
	 * built, so a later setDefaultEncoding call reaches only messages made after it.
	 */
	private static String _defaultEncoding = "UTF-8";

	protected String _httpVersion = "HTTP/1.1";
	protected NSMutableDictionary _headers = new NSMutableDictionary();
	protected NSMutableData _contentData;
	protected NSDictionary _userInfo;
	protected NSMutableArray _cookies;
	protected StringBuilder _text = new StringBuilder();
	private String _contentEncoding = _defaultEncoding;

	public static String defaultEncoding() {
		return _defaultEncoding;
	}

	public static void setDefaultEncoding(String encoding) {
		if (encoding != null)
			_defaultEncoding = encoding;
	}

	public String httpVersion() { return _httpVersion; }
	public void setHTTPVersion(String version) { _httpVersion = version; }

	public NSDictionary userInfo() { return _userInfo; }
	public void setUserInfo(NSDictionary userInfo) { _userInfo = userInfo; }

	public String contentEncoding() { return _contentEncoding; }
	public void setContentEncoding(String encoding) {
		if (encoding != null)
			_contentEncoding = encoding;
	}

	// ---- headers

	public void setHeaders(NSDictionary headers) {
		_headers = new NSMutableDictionary();
		if (headers == null)
			return;
		for (Enumeration e = headers.keyEnumerator(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object v = headers.objectForKey(key);
			if (v instanceof NSArray)
				setHeaders((NSArray) v, key.toString());
			else if (v != null)
				setHeader(v.toString(), key.toString());
		}
	}

	public void setHeader(String value, String key) {
		if (key == null)
			return;
		if (value == null) {
			removeHeadersForKey(key);
			return;
		}
		NSMutableArray values = new NSMutableArray();
		values.addObject(value);
		_headers.setObjectForKey(values, key.toLowerCase());
	}

	public void setHeaders(NSArray values, String key) {
		NSMutableArray copy = new NSMutableArray();
		for (int i = 0; values != null && i < values.count(); i++)
			copy.addObject(values.objectAtIndex(i).toString());
		_headers.setObjectForKey(copy, key.toLowerCase());
	}

	public void removeHeadersForKey(String key) {
		if (key != null)
			_headers.removeObjectForKey(key.toLowerCase());
	}

	public String headerForKey(String key) {
		NSArray values = headersForKey(key);
		return values == null || values.count() == 0 ? null : (String) values.objectAtIndex(0);
	}

	public NSArray headersForKey(String key) {
		return key == null ? null : (NSArray) _headers.objectForKey(key.toLowerCase());
	}

	public NSArray headerKeys() {
		return _headers.allKeys();
	}

	public NSDictionary headers() {
		return _headers;
	}

	// ---- cookies

	protected void _initCookies() {
		if (_cookies == null)
			_cookies = new NSMutableArray();
	}

	public NSArray cookies() {
		_initCookies();
		return _cookies;
	}

	public void addCookie(WOCookie cookie) {
		_initCookies();
		_cookies.addObject(cookie);
	}

	public void removeCookie(WOCookie cookie) {
		_initCookies();
		_cookies.removeObject(cookie);
	}

	// ---- content

	private void _flushText() {
		if (_text.length() > 0) {
			byte[] bytes;
			try {
				bytes = _text.toString().getBytes(_contentEncoding);
			} catch (UnsupportedEncodingException e) {
				bytes = _text.toString().getBytes();
			}
			if (_contentData == null)
				_contentData = new NSMutableData();
			_contentData.appendData(new NSData(bytes));
			_text.setLength(0);
		}
	}

	public NSData content() {
		_flushText();
		return _contentData == null ? new NSData() : _contentData;
	}

	public byte[] _contentBytes() {
		NSData data = content();
		return data == null ? new byte[0] : data.bytes();
	}

	public String contentString() {
		if (_contentData == null || _contentData.length() == 0)
			return _text.toString();
		_flushText();
		try {
			return new String(_contentData.bytes(), _contentEncoding);
		} catch (UnsupportedEncodingException e) {
			return new String(_contentData.bytes());
		}
	}

	public void setContent(NSData data) {
		_text.setLength(0);
		_contentData = new NSMutableData();
		if (data != null)
			_contentData.appendData(data);
	}

	public void setContent(byte[] bytes) {
		setContent(new NSData(bytes));
	}

	public void setContent(char[] chars) {
		setContent(chars == null ? null : new String(chars));
	}

	public void setContent(String string) {
		_text.setLength(0);
		_contentData = null;
		if (string != null)
			_text.append(string);
	}

	public void appendContentData(NSData data) {
		if (data == null)
			return;
		_flushText();
		if (_contentData == null)
			_contentData = new NSMutableData();
		_contentData.appendData(data);
	}

	public void appendContentBytes(byte[] bytes) {
		appendContentData(new NSData(bytes));
	}

	public void appendContentString(String string) {
		if (string != null)
			_text.append(string);
	}

	public void _appendContentAsciiString(String string) {
		appendContentString(string);
	}

	public void appendContentCharacter(char c) {
		_text.append(c);
	}

	public void appendContentHTMLString(String string) {
		if (string != null)
			_text.append(stringByEscapingHTMLString(string));
	}

	public void appendContentHTMLAttributeValue(String string) {
		if (string != null)
			_text.append(stringByEscapingHTMLAttributeValue(string));
	}

	public void _appendTagAttributeAndValue(String name, String value, boolean escape) {
		_text.append(' ').append(name).append("=\"");
		if (value != null)
			_text.append(escape ? stringByEscapingHTMLAttributeValue(value) : value);
		_text.append('"');
	}

	public static String stringByEscapingHTMLString(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String stringByEscapingHTMLAttributeValue(String s) {
		if (s == null)
			return null;
		String r = stringByEscapingHTMLString(s);
		return r.replace("'", "&#39;").replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
	}

	public String toString() {
		return "<" + getClass().getName() + " httpVersion=" + _httpVersion + " headers=" + _headers + ">";
	}
}
