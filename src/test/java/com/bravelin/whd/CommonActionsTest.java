package com.bravelin.whd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.whd.ui.AttachmentLinkComponent;
import com.bravelin.whd.ui.RunningHelpDesk;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The attachment links of e-mails (.../wa/CommonActions/download?action=<key>) over HTTP: a ticket
 * attachment is answered as its file; a key that does not decode gives the invalid-link page.
 * Without an "id" parameter the key is read against the request's host, as downloadAction does.
 */
public class CommonActionsTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("common");
		_app.update("INSERT INTO TICKET_ATTACHMENT (ID, CONTENT_TYPE, FILE_DATA, FILE_NAME, UPLOAD_DATE) VALUES "
				+ "(5, 'text/plain', 'hello attachment', 'note.txt', NOW())");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	@Test(timeout = 60000)
	public void downloadAnswersTheAttachment() throws Exception {
		String key = new TypeEntitySubscriberActionKey(2, AttachmentLinkComponent.TICKET_ATTACHMENT_TYPE, 5, 1, _app.host()).toString();
		HttpResponse<String> response = _app.get("/wa/CommonActions/download?action=" + key);
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Disposition").orElse(""), response.headers().firstValue("Content-Disposition").orElse("").contains("note.txt"));
		assertEquals("hello attachment", response.body());
	}

	@Test(timeout = 60000)
	public void badKeyIsAnInvalidLink() throws Exception {
		String page = _app.get("/wa/CommonActions/download?action=0123456789abcdef").body();
		assertTrue(page, page.contains("Invalid download link."));
	}
}
