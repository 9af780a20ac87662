/*
 * Serves an in-memory text body as a downloadable spreadsheet attachment, with the response
 * headers built from the filename and charset that callers set. The setters must run before the
 * response is generated, because appendToResponse reads the fields at that point. The page body is
 * the content string, turned into a template on each render, and isCachingEnabled returns false so
 * no template is kept between renders.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ImporterTemplateComponent extends ERXComponent {
    protected static Logger _logger = LoggerUtils.getLogger(ImporterTemplateComponent.class);

    /**
     * An empty filename means neither the name nor the filename parameter is added to the headers;
     * the filename must not be null, since equals is called on it.
     */
    private String _filename = "";
    private String _content = "";
    private String _charset = "US-ASCII";

    /** Creates new ImporterTemplateComponent */
    public ImporterTemplateComponent(WOContext context) {
        super(context);
    }

    @Override
    public boolean isCachingEnabled() { return false; }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public void setContent(String content) {
        _content = content;
    }

    public void setCharset(String charset) {
        _charset = charset;
    }

    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        super.appendToResponse(response, context);

        // Example: filename "a.xls" and charset "UTF-8" give application/vnd.ms-excel;
        // charset="UTF-8"; name="a.xls".
        String contentType = "application/vnd.ms-excel";
        if (!_filename.equals("")) {
            contentType += "; charset=\"" + _charset + "\"; name=\"" + _filename + "\"";
        }

        String contentDisposition = "attachment";
        if (!_filename.equals("")) {
            contentDisposition += "; filename=\"" + _filename + "\"";
        }

        try {
            response.setContentEncoding(_charset);
        } catch (Exception e) {
            _logger.error("ERROR: " + e + ". Using US-ASCII encoding instead.", e);
            response.setContentEncoding("US-ASCII");
        }
        // setHeader takes the value first and the header name second.
        response.setHeader(contentType, "content-type");
        response.setHeader(contentDisposition, "content-disposition");
        // Replace the no-cache headers with "private" so the downloaded file can still be opened.
        response.disableClientCaching();
        response.removeHeadersForKey("cache-control");
        response.removeHeadersForKey("pragma");
        // This must follow the two removals, or it would be removed along with the no-cache
        // values.
        response.setHeader("private", "cache-control");
    }

    @Override
    public WOElement template() {
        // The whole content string is parsed as the template, with an empty declarations string.
        return ERXComponent.templateWithHTMLString(_content, "", null);
    }
}
