/*
 * Sends the component's rendered content as a downloadable tab-separated file. appendToResponse
 * renders the body first and then sets the content type, character encoding and attachment headers
 * and replaces the caching headers. The charset comes from the session's preference, with
 * ISO-8859-1 used when there is none. The filename from setFilename is added to the headers only
 * when it is not empty.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

// *** This is the logic for the WOD component "TSVComponent" ***
public class TSVComponent extends ERXComponent {
	public String filename;
	public TSVFormatter tsvFormatter;
	
	public TSVComponent(WOContext context) {
        super(context);
		tsvFormatter = new TSVFormatter();
		filename = "";
    }
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void appendToResponse (WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
		
		String contentType = "application/vnd.ms-excel";
		
		String charset = "ISO-8859-1";
		Object prefObject = session().valueForKey("aPreference");
		if (prefObject != null) {
			charset = ((Preference)prefObject).charset();
			// A UTF-8 preference is swapped for the MDS-UTF-16LE-BOM charset only when the app
			// lists it as available; any other charset is used as is.
			if ("UTF-8".equals(charset) && MDSUtils.availableCharsets().containsObject("MDS-UTF-16LE-BOM")) {
				charset = "MDS-UTF-16LE-BOM";
			}
		}
		
		if (!filename.equals("")) {
			// Example: with no preference and filename "list.xls", the type is
			// application/vnd.ms-excel; charset=ISO-8859-1; name="list.xls".
			contentType = contentType + "; charset=" + charset + "; name=\"" + filename + "\"";
		}
		
		// The body encoding matches the charset named in the content type.
		response.setContentEncoding(charset);
		String contentDisposition = "attachment";
		if (!filename.equals("")) {
			contentDisposition = contentDisposition + "; filename=\"" + filename + "\"";
		}
		
		response.setHeader(contentType, "content-type");
		response.setHeader(contentDisposition, "content-disposition");
		response.disableClientCaching();
		response.removeHeadersForKey("cache-control");
		response.removeHeadersForKey("pragma");
		response.setHeader("private", "cache-control");
    }
}
