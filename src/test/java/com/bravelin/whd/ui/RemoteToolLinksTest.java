package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The remote-tool links of the VNC and Custom Links discovery plug-ins over HTTP against the running
 * web application (started once): Setup &gt; Assets &gt; Options turns VNC on and adds a custom
 * link pattern, the tech ticks that link in My Account, and the asset screen then offers
 * vnc://&lt;address&gt; and the pattern filled with the asset's attributes. The second test runs on
 * the first one's settings: an asset without an address gets neither link.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteToolLinksTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("remotetools");
		_app.update("UPDATE PREFERENCE SET USE_ASSETS = 1");
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, NETWORK_NAME, NETWORK_ADDRESS, MAC_ADDRESS, MODEL_ID, SUBSCRIBER_ID, DELETED, IS_PARENT, HAS_CLIENTS)"
				+ " VALUES (1, '7001', 'SN-77', 'mac-lab-1', '10.1.2.3', '00:11:22:33:44:55', 1, 1, 0, 1, 0), (2, '7002', 'SN-78', NULL, NULL, NULL, 1, 1, 0, 1, 0)");
		_app.update("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES ('ASSET', 2)");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	/** The href of the link whose text ends with that label (menu bar buttons). */
	private static String _linkWithText(String page, String label) {
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:(?!</a>).)*?" + Pattern.quote(label) + "</a>", Pattern.DOTALL).matcher(page);
		assertTrue("no link " + label + " in " + page, m.find());
		return m.group(1);
	}

	/** The admin's home page in a new session (the session keeps the plug-in preferences it read). */
	private static String _home() throws Exception {
		_app.newCaller();
		return _app.logIn("admin", "admin");
	}

	/** The asset screen of that asset number, from the Assets tab. */
	private static String _asset(String assetNumber) throws Exception {
		String assets = _app.page(_linkWithText(_home(), "Assets"));
		return _app.follow(_app.submit(assets, "Search", "assetNumber", assetNumber), "editAssetLink");
	}

	@Test
	public void a_vncAndCustomLinkShowOnTheAsset() throws Exception {
		String options = _app.follow(_app.page(_linkWithText(_home(), "Setup")), "AssetPref");
		String saved = _app.submit(options, "Save", "vncEnabled", "1");
		assertEquals("1", _app.value("SELECT ENABLED FROM SUBSCRIBER_PLUGIN_PREFERENCE WHERE PLUGIN_ID = 15"));
		String linkSaved = _app.submit(_app.follow(saved, "addCustomLink"), "Save Link", "customLinkName", "Web admin",
				"customLinkUrl", "http://<ip_address>:8080/admin?serial=<serial_number>");
		assertTrue(linkSaved, linkSaved.contains("Web admin"));

		String account = _app.submit(_app.follow(_home(), "myAccountLink"), "Edit");
		Matcher matrix = Pattern.compile("name=\"(CBM[^\"]+)_sent\"").matcher(account);
		assertTrue(account, matrix.find());
		assertTrue(_app.submit(account, "Save", matrix.group(1), "0").contains("The Tech was saved successfully."));

		String asset = _asset("7001");
		assertTrue(asset, asset.contains("class=\"discoveryToolLink\""));
		assertTrue(asset, asset.contains("href=\"vnc://10.1.2.3\""));
		assertTrue(asset, asset.contains("href=\"http://10.1.2.3:8080/admin?serial=SN-77\""));
	}

	@Test
	public void b_anAssetWithoutAddressGetsNoLink() throws Exception {
		String asset = _asset("7002");
		assertTrue(asset, asset.contains("SN-78"));
		assertFalse(asset, asset.contains("vnc://"));
		assertFalse(asset, asset.contains("admin?serial="));
	}
}
