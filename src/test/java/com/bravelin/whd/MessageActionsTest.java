package com.bravelin.whd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelin.whd.ui.RunningHelpDesk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public messages of a subscriber over HTTP (.../wa/MessageActions/viewClientMessages?id=):
 * a page, or only the messages with snippet=y, listing the public messages whose time has come
 * (plain text escaped), but not a message that is not public.
 */
public class MessageActionsTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("message");
		_app.update("INSERT INTO MESSAGE (ID, DATE, DELETED, IS_HTML, MESSAGE_TYPE, SHOW_PUBLIC, SHOW_CLIENTS, SCHEDULED_START_DATE, TEXT, SUBSCRIBER_ID) VALUES "
				+ "(1, NOW(), 0, 0, 1, 1, 1, NOW() - INTERVAL 1 HOUR, 'Mail server maintenance at <8pm>', 1), "
				+ "(2, NOW(), 0, 0, 1, 0, 1, NOW() - INTERVAL 1 HOUR, 'Only for clients', 1)");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	@Test(timeout = 60000)
	public void publicMessagesAsPageAndSnippet() throws Exception {
		String page = _app.get("/wa/MessageActions/viewClientMessages?id=1").body();
		assertTrue(page, page.contains("<html>") && page.contains("Mail server maintenance at &lt;8pm&gt;"));
		assertFalse(page, page.contains("Only for clients"));

		String snippet = _app.get("/wa/MessageActions/viewClientMessages?id=1&snippet=y").body();
		assertTrue(snippet, snippet.contains("Mail server maintenance") && !snippet.contains("<html>"));
	}
}
