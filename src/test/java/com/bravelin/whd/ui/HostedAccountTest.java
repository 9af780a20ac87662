package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MDSBlowfishCrypter;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hosting back office's calls to HostedAccount (.../wa/HostedAccount/create, update, loginUrl)
 * with Blowfish-encrypted property-list bodies: refused with 403 on an instance that is not hosted;
 * on a hosted (standalone) instance the login URL of a customer, 204 for an unknown customer, and
 * an account creation whose license key is not valid fails with 500.
 */
public class HostedAccountTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void createDatabase() throws Exception {
		_app = new RunningHelpDesk("hosted");
		_app.update("UPDATE SUBSCRIBER SET CUSTOMER_ID = 4711");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	private static String _encrypted(String plist) {
		return new MDSBlowfishCrypter().encryptBase64(plist);
	}

	@Test(timeout = 90000)
	public void refusedWhenNotHosted() throws Exception {
		_app.start();
		try {
			String body = _encrypted("{customerId = \"4711\";}");
			for (String action : new String[] { "create", "update", "loginUrl" }) {
				HttpResponse<String> response = _app.post("/wa/HostedAccount/" + action, body);
				assertEquals(action, 403, response.statusCode());
				assertTrue(response.body(), response.body().contains("works only with a hosted instance"));
			}
		} finally {
			_app.stop();
		}
	}

	@Test(timeout = 90000)
	public void hostedInstanceAnswersLoginUrlAndChecksLicense() throws Exception {
		_app.start("-DWHDhostedStandalone=true");
		try {
			HttpResponse<String> response = _app.post("/wa/HostedAccount/loginUrl", _encrypted("{customerId = \"4711\";}"));
			assertEquals(200, response.statusCode());
			// The URL the application saved for the subscriber's preference.
			String savedLoginUrl = _app.value("SELECT SAVED_LOGIN_URL FROM PREFERENCE");
			assertTrue(savedLoginUrl, savedLoginUrl != null && savedLoginUrl.startsWith("http"));
			assertEquals(savedLoginUrl, response.body());

			response = _app.post("/wa/HostedAccount/loginUrl", _encrypted("{customerId = \"99\";}"));
			assertEquals(204, response.statusCode());

			response = _app.post("/wa/HostedAccount/update", _encrypted("{customerId = \"99\"; licenseKey = \"x\";}"));
			assertEquals(500, response.statusCode());
			assertTrue(response.body(), response.body().contains("No subscriber found for customer ID 99"));

			response = _app.post("/wa/HostedAccount/create",
					_encrypted("{customerId = \"77\"; licenseKey = \"NOT-A-KEY\"; firstName = \"Ann\"; lastName = \"Lee\"; email = \"ann@example.com\";}"));
			assertEquals(500, response.statusCode());
			assertEquals("0", _app.value("SELECT COUNT(*) FROM SUBSCRIBER WHERE CUSTOMER_ID = 77"));
		} finally {
			_app.stop();
		}
	}
}
