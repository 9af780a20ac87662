/*
 * Sets the download headers for a tab-separated export on a response: content type, encoding,
 * attachment disposition and caching. The charset comes from the session's preference and the file
 * name from this object.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class TSVResponseSetter {

	private String _filename = "";

	/**
	 * Public constructor
	 */
	public TSVResponseSetter() {
		this("");
	}

	/**
	 * Public constructor
	 * 
	 * @param filename name of the downloaded file
	 */
	public TSVResponseSetter(String filename) {
		_filename = filename;
	}

	public void setFilename(String filename) {
		_filename = filename;
	}

	public String filename() {
		return _filename == null ? "" : _filename;
	}

	// Set up the response headers consistently.
	public void setResponse(WOResponse response, WOContext context) {
		String contentType = "application/vnd.ms-excel";
		String charset = "ISO-8859-1";
		
		// Override with preference charset if preference is available
		final Object prefObject = context.session().valueForKey("aPreference");
    
		// With no preference in the session the charset stays ISO-8859-1; a UTF-8 preference
		// becomes MDS-UTF-16LE-BOM only when that charset is registered.
		if(prefObject != null) {
			charset = ((Preference)prefObject).charset();
			if("UTF-8".equals(charset) && MDSUtils.availableCharsets().containsObject("MDS-UTF-16LE-BOM")) {
				charset = "MDS-UTF-16LE-BOM";
			}
		}
		
		// The charset and name parameters are added only for a non-empty filename, so an unnamed
		// download sends the bare content type.
		if (!"".equals(filename())) {
			contentType = contentType + "; charset=" + charset + "; name=\""
					+ filename() + "\"";
		}
    
		response.setContentEncoding(charset);
		String contentDisposition = "attachment";
		if (!"".equals(filename())) {
			contentDisposition = contentDisposition + "; filename=\""
					+ filename() + "\"";
		}
		response.setHeader(contentType, "content-type");
		response.setHeader(contentDisposition, "content-disposition");
		// The headers left by disableClientCaching are removed and replaced by a single
		// cache-control value of private.
		response.disableClientCaching();
		response.removeHeadersForKey("cache-control");
		response.removeHeadersForKey("pragma");
		response.setHeader("private", "cache-control");

	}

}
