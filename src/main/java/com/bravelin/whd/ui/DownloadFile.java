/*
 * Builds a file-download response. The caller sets the bytes, the filename and an optional content
 * type, and appendToResponse writes the bytes as the body. It then derives the content-type,
 * content-disposition, caching, length and expiry headers from those fields. The filename is
 * re-encoded by detected browser before it goes into the headers, and the field keeps that encoded
 * value afterwards.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResourceManager;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import er.extensions.components.ERXComponent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.Locale;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class DownloadFile extends ERXComponent {

  private static Logger _logger = LoggerUtils.getLogger(DownloadFile.class);

  public NSData  data;
  public String  filename;
  public String  contentType;

  static final NSTimestampFormatter TheDateFormat;
  static {
      DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
      dateFormatSymbols.setZoneStrings(NSTimestampFormatter._getDefaultZoneStrings());
      // US-locale symbols keep day and month abbreviations English whatever the server locale, and
      // the default zone makes the literal GMT suffix true.
      TheDateFormat = new NSTimestampFormatter("%a, %d-%b-%Y %H:%M:%S GMT", dateFormatSymbols);
      TheDateFormat.setDefaultFormatTimeZone(NSTimeZone.timeZoneWithName("GMT", true));
  }

  public DownloadFile(WOContext context) {
      super(context);
  }

  public void setData(NSData inData) {
      data = inData;
  }

  public void setFilename(String inName) {
      filename =  inName;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void appendToResponse(WOResponse response, WOContext context) {
      response.setContent(data);
      // The fallback name gives the type lookup and both headers a non-empty filename.
      if (MDSUtils.isEmptyOrNullString(filename))
          filename = "attachment";

      WOResourceManager resourceManager = WOApplication.application().resourceManager();

      String contentType = (!MDSUtils.isEmptyOrNullString(this.contentType)) ?
          this.contentType : resourceManager.contentTypeForResourceNamed(filename);
      // Plain text, or a name whose type the resource manager cannot resolve, is sent as a binary
      // stream.
      if ("text/plain".equals(contentType) || contentType == null)
          contentType = "application/octet-stream; charset=ISO-8859-1";

      try
      {
          MDSUtils.BrowserInfo browserInfo = MDSUtils.browserInfo(context.request());
          // IE gets a URL-encoded UTF-8 name, Netscape a MIME encoded-word, and any other browser
          // the raw name. On an exception the error is logged and the headers still use the
          // filename as it stands.
          if (browserInfo.isIE) {

              /**
              * Spaces are swapped for a sentinel marker before URL-encoding,
              * then the marker is turned into %20, so that spaces do not
              * end up encoded as '+'.
              */
              filename = filename.replaceAll(" ", "__XX__");
              filename = URLEncoder.encode(filename, "UTF-8");
              // For example, "my file.pdf" becomes "my__XX__file.pdf", passes through encoding
              // unchanged, and ends as "my%20file.pdf".
              filename = filename.replaceAll("__XX__", "%20");
          } else if (browserInfo.isNetscape) {
              filename = MimeUtility.encodeText(filename, "UTF-8", null);
          }
      } catch (UnsupportedEncodingException ex) {
          _logger.error("Unsupported encoding exception while encoding attachment filename: " + ex, ex);
      } catch (Exception ex) {
          _logger.error("Error while attempting to encode filename: " + ex, ex);
      }

      response.setHeader(contentType + "; name=\"" + filename + "\"", "content-type");

      // The choice is made on the possibly encoded filename.
      String disposition = (MDSUtils.isContentTypeViewableInBrowser(filename)) ?
          "inline" : "attachment";
      response.setHeader(disposition + ";filename=\"" + filename + "\"", "content-disposition");

      response.disableClientCaching();
      response.removeHeadersForKey("cache-control");
      response.removeHeadersForKey("pragma");
      response.setHeader("private", "cache-control");

      // Data must be set and non-null here.
      response.setHeader(data.length() + "", "content-length");
      // cache expires in one month
      response.removeHeadersForKey("expires");
      // Replaces the expires value set by disableClientCaching with the current time plus one
      // month, formatted in GMT.
      response.setHeader(TheDateFormat.format(new NSTimestamp().
              timestampByAddingGregorianUnits(0, 1, 0, 0, 0, 0)),
            "expires");
  }

}//end DownloadFile.java
