/* Stand-in for WebObjects' WOCookie (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSTimestamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A cookie read from a request or set on a response (Set-Cookie header). */
public class WOCookie {
	private String _name;
	private String _value;
	private String _path;
	private String _domain;
	private Date _expires;
	private int _timeOut = -1;
	private boolean _secure;
	private boolean _httpOnly;

	public WOCookie(String name, String value) {
		this(name, value, null, null, null, false);
	}

	public WOCookie(String name, String value, String path, String domain, NSTimestamp expires, boolean isSecure) {
		_name = name;
		_value = value;
		_path = path;
		_domain = domain;
		_expires = expires;
		_secure = isSecure;
	}

	public WOCookie(String name, String value, String path, String domain, int timeout, boolean isSecure) {
		this(name, value, path, domain, null, isSecure);
		_timeOut = timeout;
	}

	public String name() { return _name; }
	public void setName(String name) { _name = name; }
	public String value() { return _value; }
	public void setValue(String value) { _value = value; }
	public String path() { return _path; }
	public void setPath(String path) { _path = path; }
	public String domain() { return _domain; }
	public void setDomain(String domain) { _domain = domain; }
	public Date expires() { return _expires; }
	public void setExpires(Date expires) { _expires = expires; }
	public int timeOut() { return _timeOut; }
	public void setTimeOut(int seconds) { _timeOut = seconds; }
	public boolean isSecure() { return _secure; }
	public void setIsSecure(boolean secure) { _secure = secure; }
	public boolean isHttpOnly() { return _httpOnly; }
	public void setIsHttpOnly(boolean httpOnly) { _httpOnly = httpOnly; }

	/** The value of a Set-Cookie header for this cookie. */
	public String headerString() {
		StringBuilder sb = new StringBuilder();
		sb.append(_name).append('=').append(_value == null ? "" : _value);
		if (_domain != null)
			sb.append("; domain=").append(_domain);
		sb.append("; path=").append(_path == null ? "/" : _path);
		if (_timeOut >= 0)
			sb.append("; Max-Age=").append(_timeOut);
		if (_expires != null) {
			SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append("; expires=").append(f.format(_expires));
		}
		if (_secure)
			sb.append("; secure");
		if (_httpOnly)
			sb.append("; HttpOnly");
		return sb.toString();
	}

	public String toString() {
		return "<WOCookie " + headerString() + ">";
	}
}
