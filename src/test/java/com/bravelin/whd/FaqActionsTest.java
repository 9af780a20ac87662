/*
 * Starts one help desk for the whole class, with two approved, undeleted FAQs under subscriber 1
 * and problem type 1. FAQ 1 is public and FAQ 2 is private. Each test starts as a new caller, so
 * no session or log-in carries over from one test to the next. The tests read pages over HTTP and
 * check that the public FAQ's text appears and the private one's does not.
 */
package com.bravelin.whd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelin.whd.ui.RunningHelpDesk;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public FAQ links of FaqActions over HTTP: the Atom and RSS feeds of the public approved
 * FAQs, a FAQ opened by its number (a private one asks for a log-in first), and the error pages
 * of a bad link or an unknown subscriber.
 */
public class FaqActionsTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("faq");
		// The rows go in before start() at the next step, so they are already in the database when
		// the application runs.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, DATE) VALUES "
				+ "(1, 'How do I clear a paper jam?', 'Open tray 2.', 1, 0, 0, 1, 1, NOW()), "
				+ "(2, 'Where is the server room key?', 'Ask the admin.', 1, 0, 1, 1, 1, NOW())");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	@Before
	public void newCaller() {
		_app.newCaller();
	}

	@Test(timeout = 60000)
	public void feedsListPublicApprovedFaqs() throws Exception {
		// With no type or id the answer is the Atom form, which the "<feed" check confirms.
		HttpResponse<String> atom = _app.get("/wa/FaqActions/rss");
		assertTrue(atom.headers().firstValue("Content-Type").orElse(""), atom.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
		assertTrue(atom.body(), atom.body().contains("<feed") && atom.body().contains("How do I clear a paper jam?"));
		// "server room" appears only in private FAQ 2, so its absence shows that private FAQs are
		// left out of the feed.
		assertFalse(atom.body(), atom.body().contains("server room"));

		// type=rss selects RSS 0.94, and id=1 names the subscriber the FAQs were seeded under.
		String rss = _app.get("/wa/FaqActions/rss?type=rss&id=1").body();
		assertTrue(rss, rss.contains("<rss version=\"0.94\">") && rss.contains("How do I clear a paper jam?"));
		assertTrue(rss, rss.contains("FaqActions/view?faqId=1"));
	}

	@Test(timeout = 60000)
	public void feedOfUnknownSubscriberIsAnErrorPage() throws Exception {
		// No subscriber 99 exists, because the seeded FAQs all belong to subscriber 1.
		String page = _app.get("/wa/FaqActions/rss?id=99").body();
		assertTrue(page, page.contains("Unable to generate RSS feed"));
	}

	@Test(timeout = 60000)
	public void viewShowsPublicFaqAndAsksLogInForPrivateOne() throws Exception {
		String page = _app.get("/wa/FaqActions/view?faqId=1").body();
		assertTrue(page, page.contains("How do I clear a paper jam?") && page.contains("Open tray 2."));

		page = _app.get("/wa/FaqActions/view?faqId=2").body();
		// For the private FAQ a caller who is not logged in gets the login form, and the answer is
		// withheld.
		assertTrue(page, page.contains("name=\"loginForm\""));
		assertFalse(page, page.contains("Ask the admin."));
	}

	@Test(timeout = 60000)
	public void badLinkIsInvalid() throws Exception {
		assertTrue(_app.get("/wa/FaqActions/view?faqId=x").body().contains("this FAQ link is invalid"));
		// An action key that does not decode still returns status 200, with the invalid-link text
		// in the page.
		HttpResponse<String> response = _app.get("/wa/FaqActions/view?id=1&action=0123456789abcdef");
		assertEquals(200, response.statusCode());
		assertTrue(response.body(), response.body().contains("this FAQ link is invalid"));
	}
}
