package com.brimemex.appserver._private;

import com.brimemex.appserver.MDSRequest;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The application's own form elements (MDSForm, MDSEoPopUpButton, MDSDefaultableActiveImage) on a
 * page served by the application server: the page is drawn, its form is posted back through
 * dispatchRequest as the browser sends it, and the values and the action reach the page instance
 * that drew the form. With the Enter key, the image marked isDefault answers instead of the form.
 */
public class MDSFormTest {
	private static final WOElement TEMPLATE = WOComponent.templateWithHTMLString(
			"<webobject name=\"F\"><webobject name=\"P\"/><webobject name=\"I\"/></webobject>",
			"F: MDSForm { action = save; }\n"
					+ "P: MDSEoPopUpButton { list = list; item = item; displayString = item; selection = selection; }\n"
					+ "I: MDSDefaultableActiveImage { src = \"/helpdesk/images/go.gif\"; action = imageClicked; isDefault = true; }\n",
			null);

	/** The page of the test. */
	public static class FormPage extends WOComponent {
		public NSArray<String> list = new NSArray<String>(new String[] { "p", "q", "r" });
		public String item;
		public String selection;
		public String log = "";

		public FormPage(WOContext context) {
			super(context);
		}

		public WOElement template() {
			return TEMPLATE;
		}

		public WOActionResults save() {
			log += "save:" + selection;
			return null;
		}

		public WOActionResults imageClicked() {
			log += "image:" + selection;
			return null;
		}
	}

	private WOApplication _app;
	private FormPage _page;
	private String _html;

	@Before
	public void drawPage() {
		_app = new WOApplication();
		WOContext context = _app.createContextForRequest(new MDSRequest("GET", _app.baseURL() + "/wa/default", "HTTP/1.1", null, null, null));
		context._setHandlingRequest(true);
		_page = new FormPage(context);
		// as the request handler answers a request with a page: drawn, kept in the session's page cache
		WOResponse response = WOComponentRequestHandler.responseForResult(_page, context, _app, false);
		_app.saveSessionForContext(context);
		_html = response.contentString();
	}

	private String _find(String regex) {
		Matcher m = Pattern.compile(regex).matcher(_html);
		Assert.assertTrue("no " + regex + " in " + _html, m.find());
		return m.group(1);
	}

	private WOResponse _post(String body) {
		String action = _find("<form[^>]* action=\"([^\"]+)\"");
		NSMutableDictionary headers = new NSMutableDictionary();
		headers.setObjectForKey(new NSMutableArray("application/x-www-form-urlencoded"), "content-type");
		// the request as ui.Application.createRequest makes it for the browser's post
		return _app.dispatchRequest(new MDSRequest("POST", action, "HTTP/1.1", headers, new NSData(body.getBytes(StandardCharsets.UTF_8)), null));
	}

	@Test
	public void postedFormSetsSelectionAndRunsFormActionOnDrawingInstance() {
		String select = _find("<select name=\"([^\"]+)\"");
		WOResponse response = _post(select + "=2&MDSForm__EnterKeyPressed=0");
		Assert.assertEquals(200, response.status());
		Assert.assertEquals("save:r", _page.log);
		Assert.assertTrue(response.contentString().contains("<option selected value=\"2\">r</option>"));
	}

	@Test
	public void enterKeyRunsTheDefaultImageInsteadOfTheFormAction() {
		String select = _find("<select name=\"([^\"]+)\"");
		_post(select + "=1&MDSForm__EnterKeyPressed=1");
		Assert.assertEquals("image:q", _page.log);
	}
}
