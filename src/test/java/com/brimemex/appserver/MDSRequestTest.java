package com.brimemex.appserver;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application's own request class (MDSRequest, made by ui.Application.createRequest for
 * every HTTP request) on the application server: form values of the query, of url-encoded and of
 * multipart bodies, and the session ID of component-action and direct-action URLs.
 */
public class MDSRequestTest {
	private static final String APP = "/cgi-bin/WebObjects/Helpdesk.woa";

	@BeforeClass
	public static void application() {
		// the handler keys (wo, wa) and the instance settings come from the application
		new WOApplication();
	}

	private static MDSRequest request(String method, String uri, String contentType, String cookie, byte[] body) {
		NSMutableDictionary headers = new NSMutableDictionary();
		if (contentType != null)
			headers.setObjectForKey(new NSMutableArray(contentType), "content-type");
		if (body != null)
			headers.setObjectForKey(new NSMutableArray(String.valueOf(body.length)), "content-length");
		if (cookie != null)
			headers.setObjectForKey(new NSMutableArray(cookie), "cookie");
		return new MDSRequest(method, uri, "HTTP/1.1", headers, body == null ? null : new NSData(body), null);
	}

	@Test
	public void urlEncodedPostGivesQueryAndBodyValuesOnce() {
		MDSRequest r = request("POST", APP + "/wo/abc/2.3?a=1", "application/x-www-form-urlencoded", null,
				"name=J%C3%BCrgen+M&a=2&tag=x&tag=y".getBytes(StandardCharsets.UTF_8));
		Assert.assertEquals("J\u00fcrgen M", r.stringFormValueForKey("name"));
		Assert.assertEquals(Arrays.asList("1", "2"), r.formValuesForKey("a"));
		Assert.assertEquals(Arrays.asList("x", "y"), r.formValuesForKey("tag"));
	}

	@Test
	public void multipartPostGivesTextFieldsAndUploadedFile() {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nh\u00e4llo\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\nline2\r\n"
				+ "--XyZ--\r\n";
		MDSRequest r = request("POST", APP + "/wo/abc/2.3", "multipart/form-data; boundary=XyZ", null, body.getBytes(StandardCharsets.UTF_8));
		Assert.assertEquals("h\u00e4llo", r.stringFormValueForKey("note"));
		Assert.assertEquals("line1\nline2", new String(((NSData) r.formValueForKey("file")).bytes(), StandardCharsets.UTF_8));
		Assert.assertEquals("a.txt", r.stringFormValueForKey("file.filename"));
		Assert.assertEquals("text/plain", r.stringFormValueForKey("file.mimetype"));
	}

	@Test
	public void sessionIDComesFromComponentURLElseFormValueElseCookie() {
		// a component action: the ID in the URL wins over a wosid form value and the cookie
		Assert.assertEquals("s1", request("GET", APP + "/wo/s1/3.0.1?wosid=other", null, "wosid=c1", null).sessionID());
		// a session that keeps its ID in a cookie has component URLs without it
		Assert.assertEquals("c1", request("GET", APP + "/wo/3.0.1", null, "wosid=c1", null).sessionID());
		// a direct action: the wosid form value, else the cookie
		Assert.assertEquals("q1", request("GET", APP + "/wa/ticket?wosid=q1", null, "wosid=c1", null).sessionID());
		Assert.assertEquals("c1", request("GET", APP + "/wa/ticket", null, "wosid=c1", null).sessionID());
		Assert.assertNull(request("GET", APP + "/wa/ticket", null, null, null).sessionID());
		Assert.assertEquals(new NSArray<String>(new String[] { "FaqActions", "view" }), request("GET", APP + "/wa/FaqActions/view?faqId=3", null, null, null).requestHandlerPathArray());
	}
}
