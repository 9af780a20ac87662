package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server resources (/helpdesk/..., the Ajax framework's /Ajax/...) that the pages name,
 * over HTTP against the running web application: own files from WebServerResources on the class
 * path, script libraries from their WebJars (webjars.properties).
 */
public class WebResourcesTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("webres");
		// Links (the heartbeat's URL) point at this application.
		_app.update("UPDATE PREFERENCE SET HOST_ADDRESS = '127.0.0.1', HOST_PORT = " + _app.host().substring(_app.host().indexOf(':') + 1));
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	/**
	 * The new ticket page: every script, style sheet and image it names is served, the script
	 * libraries with the API that the page's scripts call (jQuery, jQuery UI's dialog, Prototype's
	 * Ajax.Request for the heartbeat), and the heartbeat's URL answers; an unknown file is not found.
	 */
	@Test(timeout = 90000)
	public void ticketPageResourcesAreServed() throws Exception {
		String tickets = _app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets"));
		String ticket = _app.follow(tickets, "newTicketLink");
		assertTrue(ticket, ticket.contains("new Ajax.Request(heartbeatUrl"));

		Matcher resource = Pattern.compile("(?:src|<link[^>]*href)=\"(/[^\"]*)\"").matcher(ticket);
		int count = 0;
		while (resource.find()) {
			if (!resource.group(1).startsWith(RunningHelpDesk.APP_PATH)) {
				HttpResponse<byte[]> answer = _get(resource.group(1));
				assertEquals(resource.group(1), 200, answer.statusCode());
				assertTrue(resource.group(1), answer.body().length > 0);
				count++;
			}
		}
		assertTrue(ticket, count >= 4);
		assertTrue(_text("/helpdesk/js/jquery.min.js").contains("noConflict"));
		assertTrue(_text("/helpdesk/js/jquery-ui-1.7.2.min.js").contains("dialog"));
		assertTrue(_text("/Ajax/prototype.js").contains("Ajax.Request = Class.create"));
		assertTrue(_text("/helpdesk/js/popup.js").contains("function showPopup("));

		Matcher heartbeat = Pattern.compile("var heartbeatUrl = '([^']+)'").matcher(ticket);
		assertTrue(ticket, heartbeat.find());
		assertEquals(200, _app.get(heartbeat.group(1).substring(heartbeat.group(1).indexOf(RunningHelpDesk.APP_PATH)) + "&heartbeatCount=1").statusCode());

		assertEquals(404, _get("/helpdesk/js/none.js").statusCode());
	}

	private static HttpResponse<byte[]> _get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + _app.host() + path.replace("&amp;", "&"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String _text(String path) throws Exception {
		return new String(_get(path).body(), "UTF-8");
	}

	private static String _linkWithText(String page, String label) {
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:(?!</a>).)*?" + Pattern.quote(label) + "</a>", Pattern.DOTALL).matcher(page);
		assertTrue("no link " + label + " in " + page, m.find());
		return m.group(1);
	}
}
