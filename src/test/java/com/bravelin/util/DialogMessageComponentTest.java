/*
 * Tests the dialog page inside a running application, and everything goes through
 * WOApplication.application(). Each test builds a fresh page with dialogPage, bound to a
 * DialogMessage. It then either renders the page and reads the HTML, or runs takeValuesFromRequest
 * and reads the message's showMessage flag. Whether a request counts as an Ajax update is set only
 * by the headers passed to createRequest. So the header names and the container id in these tests
 * must match what the component checks and renders.
 */
package com.bravelin.util;

import com.bravelin.whd.ui.Application;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import er.extensions.ERXExtensions;
import er.extensions.appserver.ERXWOContext;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DialogMessageComponent (an ERXComponent) renders the DialogMessage of its binding inside its Ajax
 * update container; a request that refreshes that container keeps a message without close button,
 * a full request clears it.
 */
public class DialogMessageComponentTest {

	@BeforeClass
	public static void setUpApplication() {
		// Runs once before all tests with no arguments; without it, the application() calls in
		// dialogPage and the tests have no application.
		ERXExtensions.initApp(Application.class, new String[0]);
	}

	private static WOComponent dialogPage(WOContext context, DialogMessage dialogMessage) {
		WOComponent page = WOApplication.application().pageWithName("DialogMessageComponent", context);
		// Sets the page's dialogMessageObject association directly to this instance, so the page
		// reads and changes the very object the test later asserts on.
		MDSUtils.setComponentAssociations(page, new NSDictionary<String, Object>(dialogMessage, "dialogMessageObject"));
		return page;
	}

	@Test
	public void testRendersBoundMessageInItsUpdateContainer() {
		DialogMessage dialogMessage = new DialogMessage();
		dialogMessage.displayInfoMessage("Saved <b>5</b> tickets.");

		// The whole page is rendered into one response, and the asserts search its content string.
		String html = dialogPage(ERXWOContext.newContext(), dialogMessage).generateResponse().contentString();

		Assert.assertTrue(html, html.contains("<div id=\"DialogMessageUpdateContainer\" data-updateurl=\""));
		Assert.assertTrue(html, html.contains("Saved <b>5</b> tickets."));
		// The window-scoped update function is the name that later responses call to refresh the
		// container, as the last test counts.
		Assert.assertTrue(html, html.contains("window['DialogMessageUpdateContainerUpdate']"));
	}

	@Test
	public void testAjaxUpdateKeepsMessageAndFullRequestClearsIt() {
		WOApplication app = WOApplication.application();
		DialogMessage dialogMessage = new DialogMessage();
		dialogMessage.displayErrorMessage("Could not save the ticket.");

		// Both headers mark this as an Ajax request aimed at the dialog's own container, which is
		// the case where the message must survive.
		WOContext ajaxUpdate = app.createContextForRequest(app.createRequest("GET", "/", "HTTP/1.1",
				new NSDictionary<String, Object>(new Object[] { "XMLHttpRequest", "DialogMessageUpdateContainer" },
						new String[] { "x-requested-with", "x-update-container" }), null, null));
		// The same DialogMessage is bound in both requests, so the full request sees the state the
		// Ajax update left.
		WOComponent page = dialogPage(ajaxUpdate, dialogMessage);
		page.takeValuesFromRequest(ajaxUpdate.request(), ajaxUpdate);
		Assert.assertTrue(dialogMessage.showMessage());

		// Null headers make this a plain request with no Ajax markers.
		WOContext fullRequest = app.createContextForRequest(app.createRequest("GET", "/", "HTTP/1.1", null, null, null));
		page = dialogPage(fullRequest, dialogMessage);
		page.takeValuesFromRequest(fullRequest.request(), fullRequest);
		Assert.assertFalse(dialogMessage.showMessage());
	}

	/** A message set in an Ajax request after the dialog has been drawn adds one update call to that response. */
	@Test
	public void testMessageSetAfterTheDialogIsDrawnAddsOneUpdateCall() {
		WOApplication app = WOApplication.application();
		WOContext ajax = app.createContextForRequest(app.createRequest("GET", "/", "HTTP/1.1",
				new NSDictionary<String, Object>("XMLHttpRequest", "x-requested-with"), null, null));
		// An Ajax request without x-update-container, holding an empty message so the first render
		// draws the dialog with no text.
		WOComponent page = dialogPage(ajax, new DialogMessage());
		WOResponse response = page.generateResponse();
		// Makes the rendered response the context's current one, so a message displayed afterwards
		// can add to that same response.
		ajax._setResponse(response);
		String before = response.contentString();

		// Ties the new message to the page, whose context now holds the already drawn response.
		new DialogMessage(page).displayInfoMessage("Saved.");

		String after = response.contentString();
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts calls; for
		// example two pieces before and three after means exactly one call was added.
		Assert.assertEquals(after, before.split("DialogMessageUpdateContainerUpdate\\(\\);", -1).length,
				after.split("DialogMessageUpdateContainerUpdate\\(\\);", -1).length - 1);
		// The jQuery include must not be added or dropped by the late message.
		Assert.assertEquals(after, before.contains("jquery.min.js"), after.contains("jquery.min.js"));
	}
}
