package com.bravelin.whd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.whd.ui.RunningHelpDesk;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client created by a ticket request (.../wa/createTicket) on a subscriber that requires e-mail
 * confirmation, over HTTP: the new-account e-mail (GreenMail SMTP) carries the confirmation link
 * .../wa/ClientActions/confirmEmail?id=&client=&auth=; until it is followed a further ticket from
 * that address is refused; a wrong key confirms nothing; the link confirms the address.
 */
public class ClientActionsTest {
	private static RunningHelpDesk _app;
	private static GreenMail _greenMail;

	@BeforeClass
	public static void startApplication() throws Exception {
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		_app = new RunningHelpDesk("client");
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		_app.update("UPDATE PREFERENCE SET REJECT_UNKNOWN_MAIL = 0, REQUIRE_EMAIL_AUTHENTICATION = 1");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		try {
			if (_app != null) {
				_app.finish();
			}
		} finally {
			if (_greenMail != null) {
				_greenMail.stop();
			}
		}
	}

	/** The decoded text of a message (all parts of a multipart one). */
	private static String _text(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < ((Multipart) content).getCount(); i++) {
				text.append(_text(((Multipart) content).getBodyPart(i)));
			}
			return text.toString();
		}
		return String.valueOf(content);
	}

	@Test(timeout = 90000)
	public void newClientConfirmsAddressThroughTheMailedLink() throws Exception {
		_app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=First&detail=Hello&email=bob.new%40example.com&last_name=New");
		String clientId = _app.value("SELECT ID FROM CLIENT WHERE EMAIL = 'bob.new@example.com'");
		assertNotNull(clientId);
		assertNull(_app.value("SELECT AUTHENTICATED_EMAIL FROM CLIENT WHERE ID = " + clientId));

		// The link of the mail to the new client (its HTML part's, as the reader clicks it).
		Matcher link = null;
		long end = System.currentTimeMillis() + 15000;
		while (link == null && System.currentTimeMillis() < end) {
			for (MimeMessage m : _greenMail.getReceivedMessages()) {
				Matcher found = Pattern.compile("href=\"[^\"]*wa/ClientActions/confirmEmail\\?([^\"]+)\"").matcher(_text(m).replace("&amp;", "&"));
				if (found.find()) {
					link = found;
				}
			}
			if (link == null) {
				Thread.sleep(300);
			}
		}
		assertNotNull("a mail with the confirmation link", link);
		String query = link.group(1);
		assertTrue(query, query.contains("client=" + clientId));

		// Not confirmed yet: a second ticket from the address is refused.
		_app.newCaller();
		String refused = _app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Second&detail=Again&email=bob.new%40example.com").body();
		assertTrue(refused, refused.contains("has not yet been validated"));
		assertNull(_app.value("SELECT JOB_TICKET_ID FROM JOB_TICKET WHERE SUBJECT = 'Second'"));

		// A wrong key confirms nothing; the mailed link does.
		_app.newCaller();
		_app.get("/wa/ClientActions/confirmEmail?id=1&client=" + clientId + "&auth=wrong");
		assertNull(_app.value("SELECT AUTHENTICATED_EMAIL FROM CLIENT WHERE ID = " + clientId));
		_app.newCaller();
		assertEquals(200, _app.get("/wa/ClientActions/confirmEmail?" + query).statusCode());
		assertEquals("bob.new@example.com", _app.value("SELECT AUTHENTICATED_EMAIL FROM CLIENT WHERE ID = " + clientId));
	}
}
