/* Stand-in for WebObjects' WOMultipartIterator (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the parts of a multipart/form-data body. The body is split once; each part is a WOFormData
 * with its headers, its name, a file name for uploads, and its bytes. A text part goes into the form
 * values as a String; an upload as NSData, with its file name under "name.filename" and its type
 * under "name.mimetype".
 */
public class WOMultipartIterator {
	private final WORequest _request;
	private List<WOFormData> _parts;
	private int _next;
	private WOFormData _current;
	private final List<WOFormData> _pushed = new ArrayList<WOFormData>();

	public WOMultipartIterator(WORequest request) {
		_request = request;
	}

	private String _boundary() {
		String type = _request.headerForKey("content-type");
		if (type == null)
			return null;
		for (String p : type.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1)
					b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		return null;
	}

	/**
	 * Reads the whole body into memory and splits it into every part on the first call.
	 * WebObjects' iterator instead reads the content stream one part at a time as it is advanced.
	 */
	private void _parse() {
		if (_parts != null)
			return;
		_parts = new ArrayList<WOFormData>();
		String boundary = _boundary();
		if (boundary == null)
			return;
		byte[] body = _request._contentBytes();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = _indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			// skip CRLF after the boundary line
			while (start < body.length && (body[start] == '\r' || body[start] == '\n'))
				start++;
			int next = _indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int headerEnd = _indexOf(body, sep, start);
			int sepLength = 4;
			if (headerEnd < 0 || headerEnd > end) {
				headerEnd = _indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				sepLength = 2;
			}
			if (headerEnd >= 0 && headerEnd <= end) {
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = new byte[Math.max(0, end - (headerEnd + sepLength))];
				System.arraycopy(body, headerEnd + sepLength, content, 0, content.length);
				_parts.add(new WOFormData(headers, content));
			}
			pos = next;
		}
	}

	private static int _indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public WOFormData _currentFormData() {
		return _current;
	}

	public WOFormData _nextFormData() {
		_parse();
		if (!_pushed.isEmpty())
			_current = _pushed.remove(_pushed.size() - 1);
		else
			_current = _next < _parts.size() ? _parts.get(_next++) : null;
		return _current;
	}

	public void _pushFormData(WOFormData fd) {
		if (fd != null)
			_pushed.add(fd);
	}

	public void _invalidateFormData(WOFormData fd) {
		if (fd != null)
			fd._streamValid = false;
	}

	/** Adds the part to the request's form values. */
	public void _addFormData(WOFormData fd) {
		if (fd == null || fd.name() == null)
			return;
		NSMutableDictionary values = _request._formValues();
		if (fd.isFileUpload()) {
			_add(values, fd.name(), new NSData(fd._content));
			_add(values, fd.name() + ".filename", fd.fileName());
			_add(values, fd.name() + ".mimetype", fd.contentType() == null ? "application/octet-stream" : fd.contentType());
		} else {
			_add(values, fd.name(), fd.formValue());
		}
	}

	private static void _add(NSMutableDictionary values, String key, Object value) {
		NSMutableArray array = (NSMutableArray) values.objectForKey(key);
		if (array == null) {
			array = new NSMutableArray();
			values.setObjectForKey(array, key);
		}
		array.addObject(value);
	}

	/** One part of a multipart body. */
	public class WOFormData {
		private final NSMutableDictionary _headers = new NSMutableDictionary();
		private final byte[] _content;
		private String _name;
		private String _fileName;
		/**
		 * Starts false, and nothing in this stub sets it true, because parts are held as byte
		 * arrays. In WebObjects a part's input stream stays valid until the iterator moves on to
		 * the next part.
		 */
		boolean _streamValid = false;

		WOFormData(String headerText, byte[] content) {
			_content = content;
			for (String line : headerText.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon <= 0)
					continue;
				String key = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				_headers.setObjectForKey(value, key);
				if (key.equals("content-disposition")) {
					_name = _param(value, "name");
					_fileName = _param(value, "filename");
				}
			}
		}

		private String _param(String header, String param) {
			for (String p : header.split(";")) {
				p = p.trim();
				if (p.toLowerCase().startsWith(param + "=")) {
					String v = p.substring(param.length() + 1).trim();
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1)
						v = v.substring(1, v.length() - 1);
					return v;
				}
			}
			return null;
		}

		public String name() { return _name; }
		public String fileName() { return _fileName; }
		public boolean isFileUpload() { return _fileName != null; }
		public boolean isStreamValid() { return _streamValid; }
		public NSDictionary headers() { return _headers; }
		public String contentType() { return (String) _headers.objectForKey("content-type"); }
		public NSData formData() { return new NSData(_content); }

		public String formValue() {
			try {
				return new String(_content, _request.defaultFormValueEncoding());
			} catch (UnsupportedEncodingException e) {
				return new String(_content, StandardCharsets.UTF_8);
			}
		}
	}
}
