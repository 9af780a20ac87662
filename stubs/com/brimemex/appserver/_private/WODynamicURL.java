/* Stand-in for WebObjects' WODynamicURL (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

/**
 * An application URL taken apart:
 * {prefix}/{AppName}.woa[/{instance}]/{handlerKey}/{handler path}?{query}, e.g.
 * /cgi-bin/WebObjects/Helpdesk.woa/wa/DirectAction/default?x=1.
 */
public class WODynamicURL implements Cloneable {
	private String _prefix;
	private String _applicationName;
	private String _applicationNumber;
	private String _requestHandlerKey;
	private String _requestHandlerPath;
	private String _queryString;
	private boolean _valid;
	private final String _original;

	public WODynamicURL(String url) {
		_original = url;
		if (url == null)
			return;
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0) {
			_queryString = path.substring(q + 1);
			path = path.substring(0, q);
		}
		int woa = path.indexOf(".woa");
		if (woa < 0) {
			_prefix = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			return;
		}
		int slash = path.lastIndexOf('/', woa);
		_prefix = slash < 0 ? "" : path.substring(0, slash);
		_applicationName = path.substring(slash + 1, woa);
		String rest = path.substring(woa + 4);
		if (rest.startsWith("/"))
			rest = rest.substring(1);
		if (rest.length() > 0) {
			String[] parts = rest.split("/", 2);
			String first = parts[0];
			if (first.matches("-?\\d+")) {
				_applicationNumber = first;
				rest = parts.length > 1 ? parts[1] : "";
				parts = rest.split("/", 2);
				first = parts[0];
			}
			if (first.length() > 0) {
				_requestHandlerKey = first;
				_requestHandlerPath = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
			}
		}
		_valid = _applicationName.length() > 0;
	}

	/** Throws when the URL is not an application URL. */
	public void check() throws WOURLFormatException {
		if (_applicationName == null || _applicationName.length() == 0)
			throw new WOURLFormatException("<WODynamicURL> not an application URL: " + _original);
	}

	public String prefix() { return _prefix; }
	public void setPrefix(String prefix) { _prefix = prefix; }
	public String applicationName() { return _applicationName; }
	public void setApplicationName(String name) { _applicationName = name; _valid = name != null && name.length() > 0; }
	public String applicationNumber() { return _applicationNumber; }
	public void setApplicationNumber(String number) { _applicationNumber = number; }
	public String requestHandlerKey() { return _requestHandlerKey; }
	public void setRequestHandlerKey(String key) { _requestHandlerKey = key; }
	public String requestHandlerPath() { return _requestHandlerPath; }
	public void setRequestHandlerPath(String path) { _requestHandlerPath = path; }
	public String queryString() { return _queryString; }
	public void setQueryString(String query) { _queryString = query; }

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (_prefix != null)
			sb.append(_prefix);
		if (_applicationName != null) {
			sb.append('/').append(_applicationName).append(".woa");
			if (_applicationNumber != null && !"-1".equals(_applicationNumber))
				sb.append('/').append(_applicationNumber);
		}
		if (_requestHandlerKey != null) {
			sb.append('/').append(_requestHandlerKey);
			if (_requestHandlerPath != null)
				sb.append('/').append(_requestHandlerPath);
		}
		if (_queryString != null)
			sb.append('?').append(_queryString);
		return sb.toString();
	}
}
