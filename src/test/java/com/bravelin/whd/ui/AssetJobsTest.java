package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The asset, parts, purchase-order and reservation jobs over HTTP against the running web
 * application (started once): the Assets tab (create an asset with its history entry, a client
 * added and removed, the unique asset number, edit, duplicate and delete; the asset details' PO
 * number linking a free line item; a child asset linked to its parent; the Tickets tab opening a
 * ticket; the custom fields of the asset's type, a required one refused when empty), the clients'
 * asset search switched on in Setup &gt; Assets &gt; Options finding an asset made reservable,
 * the Parts tab (create, edit, add inventory at a location, zero a location, inventory history,
 * delete), purchase orders (create as a lease with originator and recipient and a line item, the
 * unique PO number, edit, delete), asset reservations on the tech side (create with a client and
 * an asset, the asset view, check out, no delete while out, check in, delete), an asset bulk action on the checked
 * rows (location, room, department, client, child, warranty, service contract with its expiration and
 * billing rate, version, audit date, reservable, custom field, note, attachment), Setup &gt; Asset
 * Types (asset types, status types, manufacturers with their models and a model's attachment, vendors), the exports (assets
 * with costs in the default business zone's currency, parts, inventory as TSV and .xls; the PDF asset report;
 * a billing report's DOA parts as TSV), the parts and
 * inventory imports, Setup &gt; Asset Import and Purchase Order Import, and the asset number's
 * barcode picture on the asset details. The client portal's asset search and
 * reservations are ClientJobsTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssetJobsTest {
	/**
	 * The single application behind every test, built and seeded in startApplication and finished
	 * in stopApplication. It stays null if the constructor throws, which is why stopApplication
	 * checks it.
	 */
	private static RunningHelpDesk _app;

	/**
	 * Seeds every row the tests later look up by fixed ID, all before start is called. Asset 1
	 * (5001) and asset 6 (6005) are reservable, assets 2 to 5 are numbered 6001 to 6004, and
	 * assets 7 (6006) and 8 (6007) are added further down. Each EO_PK_TABLE row is inserted or
	 * raised as rows with explicit IDs go into its table.
	 */
	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("assets");
		// Assets, parts and departments are switched on in the set-up (Preference.useAssets, billingEnabled,
		// useDepartments); the location stocks parts; a vendor for the purchase orders; a reservable asset for the reservations.
		_app.update("UPDATE PREFERENCE SET USE_ASSETS = 1, BILLING_ENABLED = 1, USE_DEPARTMENTS = 1");
		// Stocking parts at the location lets d_ and d2_ add and zero inventory there; their
		// messages and history name it 'Sample Location'.
		_app.update("UPDATE LOCATION SET HAS_PARTS = 1, CLIENT_ASSET_SEARCH_ENABLED = 1");
		// Vendor 1 is what the PO tests expect back as VENDOR_ID whenever they send the vendor
		// popup's '0', and what imported rows naming this vendor resolve to.
		_app.update("INSERT INTO VENDOR (VENDOR_ID, VENDOR_NAME, SUBSCRIBER_ID, DELETED) VALUES (1, 'Acme Supplies', 1, 0)");
		_app.update("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES ('VENDOR', 1)");
		// Asset 1, with serial RES-1, is reservable from the start. g_ reserves it by following
		// the link whose text is 5001, and t_ expects both its number and its serial in the alert
		// preview.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, MODEL_ID, SUBSCRIBER_ID, DELETED, IS_PARENT, HAS_CLIENTS, RESERVABLE)"
				+ " VALUES (1, '5001', 'RES-1', 1, 1, 0, 1, 0, 1)");
		// Assets 2 to 5 are numbered 6001 to 6004, so the range search '6001-6003' in s_ and y_
		// finds three of them and must leave 6004 out.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, MODEL_ID, SUBSCRIBER_ID, DELETED, IS_PARENT, HAS_CLIENTS)"
				+ " VALUES (2, '6001', 1, 1, 0, 1, 0), (3, '6002', 1, 1, 0, 1, 0), (4, '6003', 1, 1, 0, 1, 0), (5, '6004', 1, 1, 0, 1, 0)");
		// Asset 6 (6005) is both reservable and already at location 1. p_ attaches a file to it,
		// and u_ reserves it through the calendar.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, MODEL_ID, LOCATION_ID, SUBSCRIBER_ID, DELETED, IS_PARENT, HAS_CLIENTS, RESERVABLE)"
				+ " VALUES (6, '6005', 1, 1, 1, 0, 1, 0, 1)");
		// The ASSET counter is raised again once assets 7 and 8 are inserted.
		_app.update("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES ('ASSET', 7)");
		// a purchase order with a free line item of the sample model, for the asset details
		_app.update("INSERT INTO PURCHASE_ORDER (PURCHASE_ORDER_ID, PURCHASE_ORDER_NUMBER, VENDOR_ID, SUBSCRIBER_ID, DELETED, TYPE, INVOICE_DATE)"
				+ " VALUES (1, 'PO-9', 1, 1, 0, 1, '2026-11-15')");
		// The PO counter matches PO-9's ID of 1. The rows f_ inserts later (90 and 91) are given
		// explicit IDs and never touch this counter.
		_app.update("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES ('PURCHASE_ORDER', 1)");
		// Line item 1 of PO-9 has a model, a price of 99 and no asset. m_ links it to asset 2
		// (6001), and s_ then expects that 99 in 6001's export as '$99.00' under en_US.
		_app.update("INSERT INTO PO_ITEM (ID, PURCHASE_ORDER_ID, MODEL_ID, SUBSCRIBER_ID, PRICE) VALUES (1, 1, 1, 1, 99)");
		_app.update("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES ('PO_ITEM', 1)");
		// an asset custom field (text, editable by techs) for the asset details
		_app.update("INSERT INTO CUSTOM_FIELD_DEFINITION (ID, TYPE, LABEL, STORED_DISPLAY_STYLE, DELETED, DISPLAY_ORDER, PREFERENCE_ID, TEXT_FIELD_WIDTH, "
				+ "TEXT_FIELD_HEIGHT, CLIENT_VISIBILITY, TECH_VISIBILITY) VALUES (100, 1, 'Cost Centre', 0, 0, 1, 1, 20, 1, 1, 1), (101, 1, 'Asset Tag', 0, 0, 2, 1, 20, 1, 1, 3)");
		// ... for the sample type only; the required one only for a second type, with a model and an asset of it
		_app.update("UPDATE ASSET_TYPE SET SPECIFIC_CUSTOM_FIELDS = 1 WHERE ASSET_TYPE_ID = 1");
		// Type 1 gets definition 100 (Cost Centre) and type 2 gets definition 101 (Asset Tag). z5_
		// fills Cost Centre on a type 1 asset. z6_ expects an empty Asset Tag to be refused on a
		// type 2 asset, with no mention of Cost Centre.
		_app.update("INSERT INTO ASSET_TYPE (ASSET_TYPE_ID, ASSET_TYPE, DELETED, SPECIFIC_CUSTOM_FIELDS, SUBSCRIBER_ID) VALUES (2, 'Secured Type', 0, 1, 1)");
		_app.update("INSERT INTO ASSET_TYPE_CUSTOM_FIELD_DEFINITIONS (ASSET_TYPE_ID, CUSTOM_FIELD_DEFINITION_ID) VALUES (1, 100), (2, 101)");
		// Model 2 links the second asset type to manufacturer 1, so any asset of this model falls
		// under type 2's custom fields.
		_app.update("INSERT INTO MODEL (MODEL_ID, ASSET_TYPE_ID, MANUFACTURER_ID, MODEL_NAME, SUBSCRIBER_ID, WARRANTY_TYPE_ID, DELETED) VALUES (2, 2, 1, 'Vault', 1, 1, 0)");
		// Both counters go to 2, the ID just given to the new type and the new model.
		_app.update("UPDATE EO_PK_TABLE SET PK = 2 WHERE NAME IN ('ASSET_TYPE', 'MODEL')");
		// Asset 7 (6006), of model 2, is z6_'s asset. Asset 8 (6007) is the child n_ adds under
		// 6002, which is why n_ reads PARENT_ID 3 for CHILD_ID 8.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, MODEL_ID, SUBSCRIBER_ID, DELETED, IS_PARENT, HAS_CLIENTS) VALUES (7, '6006', 2, 1, 0, 1, 0), (8, '6007', 1, 1, 0, 1, 0)");
		_app.update("UPDATE EO_PK_TABLE SET PK = 8 WHERE NAME = 'ASSET'");
		// a room of the location, a department and a billing rate for the bulk action
		_app.update("INSERT INTO ROOM (ID, ROOM_NAME, LOCATION_ID, SUBSCRIBER_ID, DELETED) VALUES (1, 'Room 101', 1, 1, 0)");
		_app.update("INSERT INTO DEPARTMENT (ID, NAME, DELETED, SUBSCRIBER_ID) VALUES (1, 'Sales', 0, 1)");
		_app.update("INSERT INTO BILLING_RATE (ID, RATE_NAME, RATE_VALUE, SUBSCRIBER_ID, DELETED, IS_TRAVEL, DISPLAY_ORDER) VALUES (1, 'Contract', 30, 1, 0, 0, 1)");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		// Skips finish when the constructor failed, so that failure is reported instead of a
		// NullPointerException from here.
		if (_app != null) {
			_app.finish();
		}
	}

	/** The href of the link whose text ends with that label (menu bar buttons, tabs). */
	private static String _linkWithText(String page, String label) {
		// The tempered part (?:(?!</a>).)*? lets the link hold inner markup or icons, and DOTALL
		// lets it span lines, but the match can never run past the link's own </a>. The label must
		// sit right before that </a>, so "Asset Types" matches "Setup Asset Types" as well as
		// "Asset Types". The first matching link on the page wins.
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:(?!</a>).)*?" + Pattern.quote(label) + "</a>", Pattern.DOTALL).matcher(page);
		// On no match the whole page goes into the failure message, which shows what the server
		// actually rendered.
		assertTrue("no link " + label + " in " + page, m.find());
		return m.group(1);
	}

	/** The href of the tab of that name in a tab panel (MDSTabPanel). */
	private static String _tabLink(String page, String name) {
		// Only anchors placed directly in a tabPanelTab cell, with text exactly equal to the name,
		// are matched. Links elsewhere with the same text are ignored.
		Matcher m = Pattern.compile("<td class=\"tabPanelTab\"><a [^>]*href=\"([^\"]+)\"[^>]*>" + Pattern.quote(name) + "</a>").matcher(page);
		assertTrue("no tab " + name + " in " + page, m.find());
		return m.group(1);
	}

	/** The admin's menu bar section of that name, in a new session. */
	private static String _section(String name) throws Exception {
		// Each section starts a new caller and a new admin login, so no test inherits pages or
		// selections from the test before it.
		_app.newCaller();
		// The admin's start page is searched for the menu link, and the section is the page that
		// link returns.
		return _app.page(_linkWithText(_app.logIn("admin", "admin"), name));
	}

	/** The name of the input whose class is that one (form fields inside repetitions are named by element ID). */
	private static String _inputName(String page, String cssClass) {
		// Matches the first input or select whose class attribute is exactly the given class, not
		// one of several classes. The name is read from that single tag, so a caller can pass just
		// one tag, as d2_ does, to get that tag's name.
		Matcher m = Pattern.compile("<(?:input|select)[^>]*class=\"" + Pattern.quote(cssClass) + "\"[^>]*>").matcher(page);
		assertTrue("no input " + cssClass + " in " + page, m.find());
		Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group());
		// A matching tag without a name attribute fails here rather than returning null.
		assertTrue(name.find());
		return name.group(1);
	}

	/** A new asset of the sample type and model, saved from the Assets tab; returns the page after Save. */
	private static String _newAsset(String assetNumber, String serialNumber) throws Exception {
		String form = _app.submit(_section("Assets"), "New Asset");
		// '0' picks the first option of the type and model popups, which a_ shows is the sample
		// model (MODEL_ID 1).
		return _app.submit(form, "Save", "assetNumber", assetNumber, "assetType", "0", "model", "0", "serialNumber", serialNumber);
	}

	/**
	 * NAME_ASCENDING compares names as strings, so '2', '3' and '4' sort before '_'. The order is
	 * therefore a2_, a3_, a4_, then this test. The same rule puts c2_ before c_ and d2_ before d_.
	 */
	@Test
	public void a_assetIsCreatedWithItsHistoryEntry() throws Exception {
		String page = _newAsset("1001", "SN-1001");
		assertTrue(page, page.contains("The Asset was saved successfully."));
		// The asset is looked up by number, serial and model together, so a wrong model choice or
		// a wrongly saved serial also yields null.
		String id = _app.value("SELECT ASSET_ID FROM ASSET WHERE ASSET_NUMBER = '1001' AND SERIAL_NUMBER = 'SN-1001' AND MODEL_ID = 1 AND DELETED = 0");
		assertNotNull(id);
		// value must return exactly one history row, so creating the asset has to write this
		// single entry and nothing else.
		assertEquals("Created asset entry", _app.value("SELECT HISTORY_ENTRY FROM ASSET_HISTORY WHERE ASSET_ID = " + id));
	}

	@Test
	public void a2_clientIsAddedToANewAssetAndRemovedAgain() throws Exception {
		// Find Clients is pressed on the unsaved new-asset form, and addClientLink adds the first
		// client found before any save happens.
		String form = _app.follow(_app.submit(_app.submit(_section("Assets"), "New Asset"), "Find Clients"), "addClientLink");
		assertTrue(form, form.contains("class=\"assetClient\">Demo Client<"));
		String saved = _app.submit(form, "Save", "assetNumber", "1006", "assetType", "0", "model", "0");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		String id = _app.value("SELECT ASSET_ID FROM ASSET WHERE ASSET_NUMBER = '1006'");
		assertEquals("1", _app.value("SELECT CLIENT_ID FROM ASSET_CLIENT WHERE ASSET_ID = " + id));
		// Removing the client is only staged until Save is pressed. After Save, the join row must
		// be gone and one history entry must record the removal.
		String removed = _app.submit(_app.follow(saved, "removeAssetClientLink"), "Save");
		assertTrue(removed, removed.contains("The Asset was saved successfully.") && !removed.contains("class=\"assetClient\""));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ASSET_CLIENT WHERE ASSET_ID = " + id));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_HISTORY WHERE ASSET_ID = " + id + " AND HISTORY_ENTRY = 'Client removed: Demo Client'"));
	}

	@Test
	public void a3_clientSearchesTheAssetsOnceSwitchedOnAndReservesAReservableOne() throws Exception {
		_app.newCaller();
		// Before the preference is switched on, the client's start page must have no assets link
		// at all.
		assertFalse(_app.logIn("client", "client").contains("assetsLink"));
		String options = _app.follow(_section("Setup"), "AssetPref");
		// The options page's Save stores the switch in PREFERENCE, as the next check reads back.
		assertTrue(options, _app.submit(options, "Save", "clientAssetSearchEnabled", "1").contains("Preferences were updated successfully."));
		assertEquals("1", _app.value("SELECT CLIENT_ASSET_SEARCH_ENABLED FROM PREFERENCE"));
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6004"), "editAssetLink");
		// Asset 5 (6004) is made reservable through the tech's form, because the client page must
		// show a reserve checkbox next to it.
		assertTrue(_app.submit(asset, "Save", "reservable", "1").contains("The Asset was saved successfully."));
		assertEquals("1", _app.value("SELECT RESERVABLE FROM ASSET WHERE ASSET_ID = 5"));
		_app.newCaller();
		// The client searches with searchAssetNumber, a field name different from the tech side's
		// assetNumber.
		String found = _app.submit(_app.follow(_app.logIn("client", "client"), "assetsLink"), "Search", "searchAssetNumber", "6004");
		assertTrue(found, found.contains("<td>6004</td>") && found.contains("class=\"reserveAssetCheckBox\""));
	}

	@Test
	public void a4_techWhoMayCreateButNotEditAssetsFillsInANewAsset() throws Exception {
		// Permission 2 grants asset view and create but not edit, and tech 2 ('cre') is given it.
		// The test only checks that such a tech still gets an editable asset-number field on a new
		// asset.
		_app.update("INSERT INTO TECH_PERMISSION (ID, NAME, ASSET_VIEW, ASSET_CREATE, ASSET_EDIT, SUBSCRIBER_ID) VALUES (2, 'Creator', 1, 1, 0, 1)");
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUBSCRIBER_ID, TECH_PERMISSION_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (2, 'cre', 'cre@example.com', 'cre', 'Cre', 'Ator', 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		_app.newCaller();
		String form = _app.submit(_app.page(_linkWithText(_app.logIn("cre", "cre"), "Assets")), "New Asset");
		assertTrue(form, form.contains("name=\"assetNumber\""));
	}

	@Test
	public void b_assetNumberInUseIsRefused() throws Exception {
		_newAsset("1002", "");
		// The first asset with this number is saved unchecked. The second must be refused, and the
		// count of 1 proves the refusal stored no row.
		String page = _newAsset("1002", "");
		assertTrue(page, page.contains("This Asset Number is already in use."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET WHERE ASSET_NUMBER = '1002'"));
	}

	@Test
	public void c_assetIsFoundEditedAndDeleted() throws Exception {
		_newAsset("1003", "SN-1003");
		String list = _app.submit(_section("Assets"), "Search", "assetNumber", "1003");
		String asset = _app.follow(list, "editAssetLink");
		assertTrue(asset, asset.contains("SN-1003"));
		// Sending location '0' moves the asset from no location to the first one, which is why the
		// history text reads from none to Sample Location.
		String saved = _app.submit(asset, "Save", "serialNumber", "SN-1003B", "location", "0");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		String id = _app.value("SELECT ASSET_ID FROM ASSET WHERE ASSET_NUMBER = '1003'");
		assertEquals("SN-1003B", _app.value("SELECT SERIAL_NUMBER FROM ASSET WHERE ASSET_ID = " + id));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_HISTORY WHERE ASSET_ID = " + id
				+ " AND HISTORY_ENTRY = 'Location changed from none to Sample Location'"));

		// Deleting leads back to the search page and only flags the row as DELETED. The row stays,
		// along with a history entry naming the deleting tech.
		String afterDelete = _app.follow(saved, "deleteAssetLink");
		assertTrue(afterDelete, afterDelete.contains("name=\"searchButton\""));
		assertEquals("1", _app.value("SELECT DELETED FROM ASSET WHERE ASSET_ID = " + id));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_HISTORY WHERE ASSET_ID = " + id + " AND HISTORY_ENTRY = 'Deleted by J. Admin'"));
	}

	@Test
	public void c2_assetIsDuplicatedAndSavedUnderANewNumber() throws Exception {
		_newAsset("1004", "SN-1004");
		String list = _app.submit(_section("Assets"), "Search", "assetNumber", "1004");
		String copy = _app.follow(_app.follow(list, "editAssetLink"), "duplicateAssetLink");
		// The duplicate is only a filled-in form until Save, which is why the new number and
		// serial have to be sent with that Save.
		assertTrue(copy, copy.contains("Asset duplicated, but not saved."));
		String saved = _app.submit(copy, "Save", "assetNumber", "1005", "serialNumber", "SN-1005");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		// The copy keeps the original's model (ID 1) even though only number and serial were sent.
		assertEquals("1", _app.value("SELECT MODEL_ID FROM ASSET WHERE ASSET_NUMBER = '1005' AND SERIAL_NUMBER = 'SN-1005'"));
	}

	@Test
	public void d_partIsCreatedEditedAndStocked() throws Exception {
		String form = _app.submit(_section("Parts"), "New Part");
		String saved = _app.submit(form, "Save", "partNumber", "P-100", "partDescription", "Widget", "manufacturer", "0", "ourCost", "12.50", "customerCost", "19.99");
		assertTrue(saved, saved.contains("The Part was saved successfully."));
		// The decimal columns are compared as numbers, so the typed 12.50 matches OUR_COST = 12.5.
		String id = _app.value("SELECT ID FROM PART WHERE NUMBER = 'P-100' AND PART_DESCRIPTION = 'Widget' AND MANUFACTURER_ID = 1 AND OUR_COST = 12.5 AND CUSTOMER_COST = 19.99");
		assertNotNull(id);

		String list = _app.submit(_section("Parts"), "Search", "partNumber", "P-1");
		String part = _app.submit(_app.follow(list, "editPartLink"), "Edit");
		// Search 'P-1' gets here through the list's edit link and then the part page's Edit
		// button. The saved page must echo the threshold back as value="4".
		saved = _app.submit(part, "Save", "partDescription", "Widget 2", "inventoryAlertsEnabled", "1", "inventoryAlertThreshold", "4", "customerCost", "21.00");
		assertTrue(saved, saved.contains("The Part was saved successfully.") && saved.contains("value=\"4\""));
		// the manufacturer shown in the editor's popup is kept; the inventory daemon reads the alert and its threshold
		assertEquals("1", _app.value("SELECT COUNT(*) FROM PART WHERE ID = " + id + " AND PART_DESCRIPTION = 'Widget 2' AND MANUFACTURER_ID = 1"
				+ " AND INVENTORY_ALERTS_ENABLED = 1 AND INVENTORY_ALERT_THRESHOLD = 4 AND OUR_COST = 12.5 AND CUSTOMER_COST = 21"));

		list = _app.submit(_section("Parts"), "Search", "partNumber", "P-100");
		// Add Inventory is a tab of the parts list page, so the list must be fetched first.
		String inventory = _app.page(_tabLink(list, "Add Inventory"));
		// The count and location inputs are named by element ID, so their names are read from the
		// page. Location '0' is the first location, which ends up as PART_LOCATION_ID 1.
		String added = _app.submit(inventory, "Add Inventory", _inputName(inventory, "addPartCount"), "5",
				_inputName(inventory, "addPartLocation"), "0");
		assertTrue(added, added.contains("The inventory was added successfully."));
		assertEquals("5", _app.value("SELECT COUNT FROM PART_LOCATION_PART WHERE PART_ID = " + id + " AND PART_LOCATION_ID = 1"));
		// Each addition is also logged in PART_ADD with the count, location and tech (1, the
		// admin).
		assertEquals("5", _app.value("SELECT COUNT FROM PART_ADD WHERE PART_ID = " + id + " AND LOCATION_ID = 1 AND TECH_ID = 1"));
	}

	@Test
	public void d2_inventoryIsZeroedAtALocationAndThePartDeleted() throws Exception {
		String saved = _app.submit(_app.submit(_section("Parts"), "New Part"), "Save", "partNumber", "P-300");
		String id = _app.value("SELECT ID FROM PART WHERE NUMBER = 'P-300'");
		assertNotNull(saved, id);
		// a count without a location refuses the whole entry and keeps the counts typed for the other parts
		_app.submit(_app.submit(_section("Parts"), "New Part"), "Save", "partNumber", "P-301");
		// 'P-30' lists both P-300 and P-301, so the inventory page holds one count input for each
		// part.
		String both = _app.page(_tabLink(_app.submit(_section("Parts"), "Search", "partNumber", "P-30"), "Add Inventory"));
		Matcher counts = Pattern.compile("<input[^>]*class=\"addPartCount\"[^>]*>").matcher(both);
		assertTrue(both, counts.find());
		String first = counts.group();
		assertTrue(both, counts.find());
		// The first part gets count 3 and the first location input gets '0'. The second part gets
		// count 2 and no location is sent for it, so the whole entry is refused.
		String refused = _app.submit(both, "Add Inventory", _inputName(first, "addPartCount"), "3", _inputName(both, "addPartLocation"), "0",
				_inputName(counts.group(), "addPartCount"), "2");
		assertTrue(refused, refused.contains("You must define at least one Location to store parts."));
		// The lookaheads accept the class and value attributes in either order, and show that the
		// refused page still holds the typed 3.
		assertTrue(refused, Pattern.compile("<input(?=[^>]*class=\"addPartCount\")(?=[^>]*value=\"3\")[^>]*>").matcher(refused).find());
		String inventory = _app.page(_tabLink(_app.submit(_section("Parts"), "Search", "partNumber", "P-300"), "Add Inventory"));
		_app.submit(inventory, "Add Inventory", _inputName(inventory, "addPartCount"), "3", _inputName(inventory, "addPartLocation"), "0");
		// Zero Inventory is sent from the page fetched before the addition. The zeroing must then
		// set the stored count of 3 to 0 and log a PART_ADD row with count 0 and the zeroed flag.
		String zeroed = _app.submit(inventory, "Zero Inventory", "zeroLocation", "0");
		assertTrue(zeroed, zeroed.contains("All inventory was successfully removed from location 'Sample Location'."));
		assertEquals("0", _app.value("SELECT COUNT FROM PART_LOCATION_PART WHERE PART_ID = " + id));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM PART_ADD WHERE PART_ID = " + id + " AND COUNT = 0 AND WAS_INVENTORY_ZEROED = 1"));

		String part = _app.follow(_app.submit(_section("Parts"), "Search", "partNumber", "P-300"), "editPartLink");
		String history = _app.follow(part, "inventoryHistoryLink");
		assertTrue(history, history.contains("inventoryHistoryRow"));
		// The history page's partDetailsLink leads back to the part, and its Delete only flags it.
		// The parts list's New Part button shows that the list came back.
		String afterDelete = _app.submit(_app.follow(history, "partDetailsLink"), "Delete");
		assertTrue(afterDelete, afterDelete.contains("name=\"newPartButton\""));
		assertEquals("1", _app.value("SELECT DELETED FROM PART WHERE ID = " + id));
	}

	/** The Purchase Orders tab of the Assets section, in a new session. */
	private static String _purchaseOrders() throws Exception {
		return _app.page(_tabLink(_section("Assets"), "Purchase Orders"));
	}

	@Test
	public void e_purchaseOrderIsCreatedWithALineItemEditedAndDeleted() throws Exception {
		// a lease of the seeded "1 Year" type, with the client as originator and recipient
		String form = _app.submit(_app.submit(_purchaseOrders(), "New PO"), "Purchase / Lease", "purchaseOrderNumber", "PO-1", "vendor", "0", "invoiceDate", "12/01/2026");
		form = _app.follow(_app.submit(form, "Find the Originator", "originatorLastName", "Client"), "setOriginatorLink");
		form = _app.follow(_app.submit(form, "Find the Recipient", "deliverToLastName", "Client"), "setDeliverToLink");
		String saved = _app.submit(form, "Save", "leaseType", "0");
		assertTrue(saved, saved.contains("The PO was saved successfully.") && saved.contains("class=\"poOriginator\">Demo Client<"));
		String id = _app.value("SELECT PURCHASE_ORDER_ID FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_NUMBER = 'PO-1' AND VENDOR_ID = 1 AND DELETED = 0");
		assertNotNull(id);
		// CONCAT_WS gives '2 1 1 1': the lease is stored as TYPE 2 (the seeded PO-9 has 1), with
		// lease type, originator and recipient all set to ID 1.
		assertEquals("2 1 1 1", _app.value("SELECT CONCAT_WS(' ', TYPE, LEASE_TYPE_ID, ORIGINATOR_CLIENT_ID, DELIVER_TO_CLIENT_ID) FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_ID = " + id));

		// Saving an empty line item is refused for lack of a model. Update with the asset type '0'
		// refreshes the editor so the model popup has choices, and Save Line Item then picks model
		// '0'.
		String refused = _app.submit(_app.submit(saved, "New Line Item"), "Save Line Item");
		assertTrue(refused, refused.contains("You must choose a Model for the Line Item."));
		String editor = _app.submit(refused, "Update", "lineItemAssetType", "0");
		String withItem = _app.submit(editor, "Save Line Item", "lineItemModel", "0", "price", "125.50");
		assertTrue(withItem, withItem.contains("lineItemRow"));
		// The price column is read back as text with four decimals, so the typed 125.50 comes back
		// as '125.5000'.
		assertEquals("125.5000", _app.value("SELECT PRICE FROM PO_ITEM WHERE PURCHASE_ORDER_ID = " + id + " AND MODEL_ID = 1"));

		String list = _app.submit(_purchaseOrders(), "Search", "purchaseOrderNumber", "PO-1");
		String po = _app.submit(_app.follow(list, "editPOLink"), "Edit");
		saved = _app.submit(po, "Save", "notes", "rush order");
		assertTrue(saved, saved.contains("The PO was saved successfully."));
		assertEquals("rush order", _app.value("SELECT NOTES FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_ID = " + id));

		// deleting returns to the list (nothing is selected any more when the detail closes)
		String afterDelete = _app.submit(saved, "Delete");
		// Deleting goes back to the PO list, whose search button shows up, and only flags the
		// order.
		assertTrue(afterDelete, afterDelete.contains("name=\"searchPOButton\""));
		assertEquals("1", _app.value("SELECT DELETED FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_ID = " + id));
	}

	@Test
	public void f_purchaseOrderNumberInUseIsRefused() throws Exception {
		_app.submit(_app.submit(_purchaseOrders(), "New PO"), "Save", "purchaseOrderNumber", "PO-2", "vendor", "0");
		// The second PO with the same number is refused, and the count of 1 shows it was never
		// stored.
		String page = _app.submit(_app.submit(_purchaseOrders(), "New PO"), "Save", "purchaseOrderNumber", "PO-2", "vendor", "0");
		assertTrue(page, page.contains("A PO with this number already exists."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_NUMBER = 'PO-2'"));
		// A number that two stored orders already share is refused as well.
		_app.update("INSERT INTO PURCHASE_ORDER (PURCHASE_ORDER_ID, PURCHASE_ORDER_NUMBER, VENDOR_ID, SUBSCRIBER_ID, DELETED, TYPE) VALUES (90, 'PO-3', 1, 1, 0, 1), (91, 'PO-3', 1, 1, 0, 1)");
		page = _app.submit(_app.submit(_purchaseOrders(), "New PO"), "Save", "purchaseOrderNumber", "PO-3", "vendor", "0");
		assertTrue(page, page.contains("A PO with this number already exists."));
		assertEquals("2", _app.value("SELECT COUNT(*) FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_NUMBER = 'PO-3'"));
	}

	@Test
	public void g_reservationIsCreatedCheckedOutInAndDeleted() throws Exception {
		String reservations = _app.page(_tabLink(_section("Assets"), "Asset Reservations"));
		String detail = _app.submit(reservations, "New Reservation");
		detail = _app.follow(_app.submit(detail, "Find Clients"), "addClientLink");
		// The asset is chosen by the link whose text ends in 5001, so the reservation holds asset
		// 1.
		detail = _app.page(_linkWithText(_app.submit(detail, "Find Assets"), "5001"));
		assertTrue(detail, detail.contains("class=\"reservationAsset\">5001<"));
		String saved = _app.submit(detail, "Save", "scheduledOutDate", "12/20/2026", "scheduledInDate", "12/24/2026");
		assertTrue(saved, saved.contains("A reservation has been created for Asset 5001."));
		// Client 1 with creator tech 1 matches a single reservation, because g_ runs before u_,
		// the only other test here that makes a tech-side reservation.
		String id = _app.value("SELECT ID FROM ASSET_RESERVATION WHERE CLIENT_ID = 1 AND TECH_CREATOR_ID = 1");
		assertEquals("1", _app.value("SELECT ASSET_ID FROM ASSET_RESERVATION_ASSETS WHERE ASSET_RESERVATION_ID = " + id));

		String list = _app.submit(_app.page(_tabLink(_section("Assets"), "Asset Reservations")), "Search");
		// Asset View: the listed reservations with their dates, in a window of their own.
		String view = _app.follow(list, "assetViewLink");
		// The asset view lists the reservation by ID and client, followed by its scheduled out and
		// in dates in MM/dd/yyyy form.
		assertTrue(view, view.contains("<td class=\"assetViewLabel\">1 - Demo Client</td><td>12/20/2026</td><td>12/24/2026</td>"));
		String out = _app.follow(list, "checkOutLink");
		assertNotNull(_app.value("SELECT ACTUAL_OUT_DATE FROM ASSET_RESERVATION WHERE ID = " + id));
		String refused = _app.submit(_app.follow(out, "editReservationLink"), "Delete");
		// Once checked out, the reservation refuses Delete.
		assertTrue(refused, refused.contains("A reservation whose assets are checked out cannot be deleted."));

		// The back link returns to the list, where check-in fills ACTUAL_IN_DATE.
		String in = _app.follow(_app.follow(refused, "backToReservationListLink"), "checkInLink");
		assertNotNull(_app.value("SELECT ACTUAL_IN_DATE FROM ASSET_RESERVATION WHERE ID = " + id));
		String deleted = _app.submit(_app.follow(in, "editReservationLink"), "Delete");
		assertTrue(deleted, deleted.contains("Reservation 1 has been deleted."));
		// Unlike assets, parts and orders, a deleted reservation leaves no row. The message also
		// assumes the reservation got ID 1.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ASSET_RESERVATION WHERE ID = " + id));
	}

	/** A tab of Setup > Assets > Asset Types, in a new session. */
	private static String _assetSetup(String tab) throws Exception {
		String types = _app.page(_linkWithText(_section("Setup"), "Asset Types"));
		// A null tab returns the Asset Types tab itself; any other name opens that tab of the same
		// page.
		return tab == null ? types : _app.page(_tabLink(types, tab));
	}

	@Test
	public void h_assetTypeIsCreated() throws Exception {
		String saved = _app.submit(_app.submit(_assetSetup(null), "New Asset Type"), "Save", "assetTypeName", "Laptop");
		// The new type must show up in the list ('>Laptop<') and be stored for subscriber 1.
		assertTrue(saved, saved.contains("The Asset Type was saved successfully.") && saved.contains(">Laptop<"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_TYPE WHERE ASSET_TYPE = 'Laptop' AND SUBSCRIBER_ID = 1"));
	}

	@Test
	public void i_assetStatusTypeIsCreated() throws Exception {
		String saved = _app.submit(_app.submit(_assetSetup("Status Types"), "New Status Type"), "Save", "statusTypeName", "In Repair");
		assertTrue(saved, saved.contains("The Status Type was saved successfully."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_STATUS WHERE NAME = 'In Repair' AND SUBSCRIBER_ID = 1"));
	}

	@Test
	public void j_manufacturerIsCreated() throws Exception {
		String saved = _app.submit(_app.submit(_assetSetup("Manufacturers"), "New Manufacturer"), "Save",
				"manufacturerFullName", "Dell Inc.", "manufacturerName", "Dell");
		// The manufacturer, vendor, type and status editors each confirm with different wording,
		// and each check matches its page's own message.
		assertTrue(saved, saved.contains("Changes have been saved."));
		assertEquals("Dell", _app.value("SELECT NAME FROM MANUFACTURER WHERE FULL_NAME = 'Dell Inc.' AND SUBSCRIBER_ID = 1"));
	}

	@Test
	public void k_vendorIsCreated() throws Exception {
		String saved = _app.submit(_app.submit(_assetSetup("Vendors"), "New Vendor"), "Save", "vendorName", "Parts Depot", "contact", "Pat");
		assertTrue(saved, saved.contains("Changes were saved."));
		assertEquals("Pat", _app.value("SELECT CONTACT FROM VENDOR WHERE VENDOR_NAME = 'Parts Depot' AND SUBSCRIBER_ID = 1"));
	}

	/** The manufacturer page from its models on (the manufacturer's own form, with its own Save, comes first). */
	private static String _modelEditor(String page) {
		// Cuts off the manufacturer's form so that the Save and the fields passed to submit belong
		// to the model's form. If the page has no modelEditor div, indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		return page.substring(page.indexOf("<div class=\"modelEditor\">"));
	}

	@Test
	public void l_modelIsAddedToAManufacturerOnceByName() throws Exception {
		String manufacturer = _app.page(_linkWithText(_assetSetup("Manufacturers"), "Sample Manufacturer"));
		// The model is saved with the first asset type, which the check confirms as a non-null
		// ASSET_TYPE_ID.
		String saved = _app.submit(_modelEditor(_app.submit(manufacturer, "New Model")), "Save", "modelName", "Latitude 5540", "modelAssetType", "0");
		assertTrue(saved, saved.contains(">Latitude 5540<"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM MODEL WHERE MODEL_NAME = 'Latitude 5540' AND MANUFACTURER_ID = 1 AND ASSET_TYPE_ID IS NOT NULL"));
		// The same name again is refused, and the count, taken over all manufacturers, stays at 1.
		String again = _app.submit(_modelEditor(_app.submit(saved, "New Model")), "Save", "modelName", "Latitude 5540", "modelAssetType", "0");
		assertTrue(again, again.contains("This model name is already in use."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM MODEL WHERE MODEL_NAME = 'Latitude 5540'"));
	}

	@Test
	public void m_assetDetailsLinkTheAssetToAFreeLineItemOfThePO() throws Exception {
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6001"), "editAssetLink");
		String details = _app.page(_tabLink(asset, "Asset Details"));
		// A PO number that matches no order still saves the asset, and only a warning names the
		// number.
		String unknown = _app.submit(details, "Save", "assetPONumber", "PO-X");
		assertTrue(unknown, unknown.contains("The asset was saved successfully, however there is no Purchase Order with the value PO-X."));
		String saved = _app.submit(unknown, "Save", "assetPONumber", "PO-9");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		// Saving with PO-9 links its free line item 1 to asset 2.
		assertEquals("2", _app.value("SELECT ASSET_ID FROM PO_ITEM WHERE ID = 1"));
		// The PO's invoice date becomes the asset's purchase date, and DATE() compares only the
		// day.
		assertEquals("2026-11-15", _app.value("SELECT DATE(PURCHASE_DATE) FROM ASSET WHERE ASSET_ID = 2"));
	}

	@Test
	public void n_bulkActionSetsTheLocationOfTheCheckedAssets() throws Exception {
		String list = _app.submit(_section("Assets"), "Search", "assetNumber", "6002");
		// Each listed asset has a bulk checkbox. Its own name and value are sent with the New
		// button so that exactly that row counts as checked, which the editor confirms as '(1
		// asset)'.
		Matcher box = Pattern.compile("<input[^>]*class=\"bulkCheckBox\"[^>]*>").matcher(list);
		assertTrue(list, box.find());
		Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(box.group()), value = Pattern.compile("value=\"([^\"]+)\"").matcher(box.group());
		assertTrue(name.find() && value.find());
		String editor = _app.submit(list, "New", name.group(1), value.group(1));
		assertTrue(editor, editor.contains("(1 asset)"));
		// a client, a child (6007) for the asset made a parent, and an attachment, each added in the editor
		editor = _app.follow(_app.submit(editor, "Find Clients"), "addClientLink");
		// Update applies location '0' and relation '1' before 'Add a Child Asset' is pressed. The
		// child is then added by number (6007, asset 8), so asset 3 becomes its parent.
		editor = _app.submit(_app.submit(editor, "Update", "bulkActionLocation", "0", "bulkActionRelation", "1"), "Add a Child Asset");
		editor = _app.submit(editor, "Add", "childAssetNumber", "6007");
		assertTrue(editor, editor.contains("class=\"bulkActionClient\">Demo Client<") && editor.contains("class=\"bulkActionChild\">6007<"));
		// The attachment goes up through its own upload page, before Apply Changes, and the editor
		// page itself is not replaced.
		assertTrue(_app.upload(_app.follow(editor, "attachFileLink"), "Upload", "bulk.txt", _file("for each asset")).contains("uploadComplete"));
		// All remaining fields are sent in one Apply Changes. The popups take '0', the first
		// option of each, and the custom field input's name is read from the editor because it is
		// named by element ID.
		String applied = _app.submit(editor, "Apply Changes", "bulkActionWarrantyType", "0", "bulkActionAuditDate", "12/01/2026", "bulkActionReservable", "1",
				"bulkActionRoom", "0", "bulkActionDepartment", "0", "bulkActionServiceContract", "1", "bulkActionContractExpiration", "06/30/2027",
				"bulkActionBillingRate", "0", "bulkActionVersion", "2.1", "bulkActionNotes", "Checked in bulk", _inputName(editor, "customFieldValue"), "CC-7");
		assertTrue(applied, applied.contains("Asset 6002 saved successfully."));
		// Only asset 3 (6002) was checked, so every value is read back from that one row; each
		// popup's '0' is stored as ID 1.
		assertEquals("1 1 2026-12-01 1", _app.value("SELECT CONCAT_WS(' ', LOCATION_ID, WARRANTY_TYPE_ID, DATE(AUDIT_DATE), RESERVABLE) FROM ASSET WHERE ASSET_ID = 3"));
		assertEquals("1 1 1 2027-06-30 1 2.1 Checked in bulk", _app.value("SELECT CONCAT_WS(' ', ROOM_ID, DEPARTMENT_ID, SERVICE_CONTRACT, DATE(CONTRACT_EXPIRATION), BILLING_RATE_ID, VERSION, NOTES)"
				+ " FROM ASSET WHERE ASSET_ID = 3"));
		assertEquals("CC-7", _app.value("SELECT STRING_VALUE FROM ASSET_CUSTOM_FIELD WHERE DEFINITION_ID = 100 AND HANDLER_ENTITY_ID = 3"));
		assertEquals("1", _app.value("SELECT CLIENT_ID FROM ASSET_CLIENT WHERE ASSET_ID = 3"));
		assertEquals("3", _app.value("SELECT PARENT_ID FROM ASSET_PARENT_CHILD WHERE CHILD_ID = 8"));
		assertEquals("bulk.txt", _app.value("SELECT a.FILE_NAME FROM GENERIC_ATTACHMENT a JOIN ASSET_GENERIC_ATTACHMENT j ON j.GENERIC_ATTACHMENT_ID = a.ID WHERE j.ASSET_ID = 3"));
	}

	@Test
	public void o_childAssetIsLinkedToItsParent() throws Exception {
		String parent = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6003"), "editAssetLink");
		// Linking 6003 to itself is refused, with the message shown on the page that results from
		// the link.
		String itself = _app.follow(_app.submit(_app.follow(parent, "addRelatedAssetLink"), "Find Assets", "relatedAssetNumber", "6003"), "linkRelatedAssetLink");
		assertTrue(itself, itself.contains("Asset cannot be made a child of itself."));
		String found = _app.submit(itself, "Find Assets", "relatedAssetNumber", "6004");
		// The first search result (6004) is linked, but the link is only stored when Save is
		// pressed.
		String linked = _app.follow(found, "linkRelatedAssetLink");
		assertTrue(linked, linked.contains("viewRelatedAssetLink"));
		String saved = _app.submit(linked, "Save");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		// Asset 4 (6003) is recorded as the parent of asset 5 (6004), and the parent's history
		// names the child's number.
		assertEquals("4", _app.value("SELECT PARENT_ID FROM ASSET_PARENT_CHILD WHERE CHILD_ID = 5"));
		assertEquals("Child assigned: 6004", _app.value("SELECT HISTORY_ENTRY FROM ASSET_HISTORY WHERE ASSET_ID = 4"));
	}

	/** A file's content (UTF-8) for RunningHelpDesk.upload. */
	private static byte[] _file(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void p_fileIsAttachedToAnAssetDownloadedAndDeleted() throws Exception {
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6005"), "editAssetLink");
		String details = _app.page(_tabLink(asset, "Asset Details"));
		String done = _app.upload(_app.follow(details, "attachFileLink"), "Upload", "manual.txt", _file("read me first"));
		// The upload page calls the opener's redraw, so the details page must then be re-fetched
		// through updateContainer to show the file.
		assertTrue(done, done.contains("uploadComplete") && done.contains("window.opener.AttachmentUpdateContainerDivUpdate()"));
		// the attachment list that the window's script redraws
		assertTrue(_app.updateContainer(details, "AttachmentUpdateContainerDiv").contains("manual.txt"));
		// The attachment reaches ASSET_GENERIC_ATTACHMENT only after the asset's own Save.
		String saved = _app.submit(details, "Save");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		assertEquals("manual.txt", _app.value("SELECT a.FILE_NAME FROM GENERIC_ATTACHMENT a JOIN ASSET_GENERIC_ATTACHMENT j"
				+ " ON j.GENERIC_ATTACHMENT_ID = a.ID WHERE j.ASSET_ID = 6"));
		// the saved attachment links to the download direct action
		String href = RunningHelpDesk.link(saved, "downloadAttachmentLink");
		// Anything before '/cgi-bin' is cut off the link, so get receives a path, and the body
		// must be exactly the uploaded text.
		assertEquals("read me first", _app.get(href.substring(href.indexOf("/cgi-bin"))).body());

		// Following the delete link and then saving removes the GENERIC_ATTACHMENT row outright,
		// not just its link to the asset.
		String deleted = _app.submit(_app.follow(saved, "deleteAttachmentLink"), "Save");
		assertTrue(deleted, deleted.contains("The Asset was saved successfully.") && !deleted.contains("manual.txt"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM GENERIC_ATTACHMENT WHERE FILE_NAME = 'manual.txt'"));
	}

	@Test
	public void q_fileIsAttachedToAPurchaseOrderDownloadedAndDeleted() throws Exception {
		String po = _app.submit(_app.follow(_app.submit(_purchaseOrders(), "Search", "purchaseOrderNumber", "PO-9"), "editPOLink"), "Edit");
		String done = _app.upload(_app.follow(po, "attachFileLink"), "Upload", "quote.txt", _file("net 30"));
		assertTrue(done, done.contains("uploadComplete"));
		String saved = _app.submit(po, "Save");
		assertTrue(saved, saved.contains("The PO was saved successfully.") && saved.contains("quote.txt"));
		assertEquals("quote.txt", _app.value("SELECT FILE_NAME FROM PO_ATTACHMENT WHERE PURCHASE_ORDER_ID = 1"));
		// Here follow returns the download's body, and it must equal the uploaded text.
		assertEquals("net 30", _app.follow(saved, "downloadAttachmentLink"));

		String deleted = _app.submit(_app.follow(saved, "deleteAttachmentLink"), "Save");
		assertTrue(deleted, deleted.contains("The PO was saved successfully.") && !deleted.contains("quote.txt"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM PO_ATTACHMENT WHERE PURCHASE_ORDER_ID = 1"));
	}

	/** The value of the option of that text in the page's first select holding it. */
	private static String _optionValue(String page, String text) {
		// value must be the option's last attribute, right before '>', and the text must match
		// exactly. The first such option on the page wins.
		Matcher m = Pattern.compile("<option[^>]*value=\"([^\"]+)\">" + Pattern.quote(text) + "</option>").matcher(page);
		assertTrue("no option " + text + " in " + page, m.find());
		return m.group(1);
	}

	@Test
	public void r_advancedSearchConditionIsSavedAsASharedQueryRunAndDeleted() throws Exception {
		// Two serials share the prefix 'ADV-' and one does not, so the advanced search has to
		// exclude 9003.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, MODEL_ID, SUBSCRIBER_ID, DELETED, IS_PARENT, HAS_CLIENTS)"
				+ " VALUES (900, '9001', 'ADV-1', 1, 1, 0, 1, 0), (901, '9002', 'ADV-2', 1, 1, 0, 1, 0), (902, '9003', 'BASIC-3', 1, 1, 0, 1, 0)");
		String advanced = _app.page(_tabLink(_section("Assets"), "Advanced Search"));
		// choosing the field submits the form (onchange): Run with no saved query chosen stands for it
		advanced = _app.submit(advanced, "Run", _inputName(advanced, "conditionArgPopup"), _optionValue(advanced, "Serial Number"));
		// The condition's text input is named by element ID, and its name is read only after the
		// field choice has redrawn the form.
		String found = _app.submit(advanced, "Search", _inputName(advanced, "conditionArgText"), "ADV-");
		assertTrue(found, found.contains(">9001</a>") && found.contains(">9002</a>") && !found.contains(">9003</a>"));
		String saved = _app.submit(found, "Save Query", "queryNameField", "Adv assets", "sharedQuery", "1");
		assertTrue(saved, saved.contains(">Adv assets</option>"));
		// The saved query is stored as a QUALIFIER row of TYPE 1, and the shared box sets SHARED
		// to 1.
		assertEquals("1", _app.value("SELECT SHARED FROM QUALIFIER WHERE NAME = 'Adv assets' AND TYPE = 1"));

		advanced = _app.page(_tabLink(_section("Assets"), "Advanced Search"));
		// A fresh session picks the saved query from its popup by name, and the same condition has
		// to find 9002 again without 9003.
		String run = _app.submit(advanced, "Run", "savedQueryPopup", _optionValue(advanced, "Adv assets"));
		assertTrue(run, run.contains(">9002</a>") && !run.contains(">9003</a>"));
		// Delete removes the stored row, not just its popup entry.
		String deleted = _app.submit(run, "Delete");
		assertTrue(deleted, !deleted.contains("Adv assets"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM QUALIFIER WHERE NAME = 'Adv assets'"));
	}

	@Test
	public void s_foundAssetsAreExportedAsTsvAndExcel() throws Exception {
		// The range '6001-6003' finds assets 2 to 4, while 6004 is left out.
		String list = _app.submit(_section("Assets"), "Search", "assetNumber", "6001-6003");
		String tsv = _app.follow(list, "exportAssetsTsvLink");
		// trim drops the trailing newline and the split accepts both line endings, so three assets
		// give four lines with the header. Each asset number is written as a quoted text formula.
		String[] lines = tsv.trim().split("\r?\n");
		// the header row, then one row per found asset (asset numbers as text: ="6001")
		assertTrue(tsv, lines.length == 4 && lines[0].startsWith("\"Asset Number\"\t") && tsv.contains("=\"6001\"") && tsv.contains("=\"6003\"")
				&& !tsv.contains("=\"6004\""));
		// For the Excel export only the headers are checked: Content-Disposition must name an .xls
		// file.
		HttpResponse<String> xls = _app.get(RunningHelpDesk.link(list, "exportAssetsExcelLink"));
		assertTrue(xls.headers().map().toString(), xls.headers().firstValue("Content-Disposition").orElse("").contains(".xls"));
		// 6001's cost (its PO line item's price) in the currency of the default business zone's locale, set on its page
		String zones = _app.page(_linkWithText(_app.follow(_section("Setup"), "DateAndTimePrefsContainer"), "Business Zones"));
		// The default zone's name is read from the database, so the link to it can be followed by
		// its text.
		String zone = _app.value("SELECT z.NAME FROM BUSINESS_ZONE z JOIN PREFERENCE p ON p.DEFAULT_BUSINESS_ZONE_ID = z.ID");
		// Setting that zone's locale to en_US makes the export format 6001's cost of 99 as
		// '$99.00'.
		_app.submit(_app.page(_linkWithText(zones, zone)), "Save", "locale", "en_US");
		list = _app.submit(_section("Assets"), "Search", "assetNumber", "6001");
		tsv = _app.follow(list, "exportAssetsTsvLink");
		assertTrue(tsv, tsv.contains("\"$99.00\""));
	}

	@Test
	public void t_assetAlertEmailIsPreviewed() throws Exception {
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "5001"), "editAssetLink");
		String preview = _app.follow(asset, "assetAlertPreviewLink");
		// The preview must begin the asset number line with 5001 and include the seeded serial
		// RES-1.
		assertTrue(preview, preview.contains("class=\"assetAlertPreview\">Asset Number: 5001") && preview.contains("Serial Number: RES-1"));
	}

	@Test
	public void u_reservationIsCreatedThroughTheDateCalendar() throws Exception {
		String detail = _app.submit(_app.page(_tabLink(_section("Assets"), "Asset Reservations")), "New Reservation");
		detail = _app.follow(_app.submit(detail, "Find Clients"), "addClientLink");
		detail = _app.page(_linkWithText(_app.submit(detail, "Find Assets"), "6005"));
		String calendar = _app.follow(detail, "reservationDateSelectorLink");
		assertTrue(calendar, calendar.contains("id=\"reservationCalendar\""));
		// the calendar's Set Dates: each day as noon UTC in milliseconds
		long out = java.time.Instant.parse("2027-01-11T12:00:00Z").toEpochMilli(), in = java.time.Instant.parse("2027-01-13T12:00:00Z").toEpochMilli();
		// setDatesLink is called with query parameters that carry the two instants in epoch
		// milliseconds. The page must show both days as yyyy-MM-dd.
		String dated = _app.page(RunningHelpDesk.link(calendar, "setDatesLink") + "?outDate=" + out + "&inDate=" + in);
		assertTrue(dated, dated.contains("class=\"scheduledOut\">2027-01-11<") && dated.contains("class=\"scheduledIn\">2027-01-13<"));
		// The pop-up hands the dates to the reservation form, whose own Save stores the reservation.
		String closed = _app.submit(dated, "Save");
		// The calendar's Save only closes its window. No row is stored for asset 6 yet, as the
		// count of 0 shows.
		assertTrue(closed, closed.contains("window.close()"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ASSET_RESERVATION_ASSETS WHERE ASSET_ID = 6"));
		// The opener's callback redraws the form's container with the dates before its Save.
		String form = _app.updateContainer(detail, "ReservationFormContainer");
		// The redrawn form carries the chosen out date in MM/dd/yyyy form before its own Save
		// stores it.
		assertTrue(form, form.contains("value=\"01/11/2027\""));
		String saved = _app.submit(form, "Save");
		assertTrue(saved, saved.contains("A reservation has been created for"));
		// Joining through ASSET_RESERVATION_ASSETS finds the reservation by asset 6 and client 1,
		// and both stored days must match the calendar's.
		assertEquals("2027-01-11 2027-01-13", _app.value("SELECT CONCAT(DATE(r.SCHEDULED_OUT_DATE), ' ', DATE(r.SCHEDULED_IN_DATE)) FROM ASSET_RESERVATION r"
				+ " JOIN ASSET_RESERVATION_ASSETS a ON a.ASSET_RESERVATION_ID = r.ID WHERE a.ASSET_ID = 6 AND r.CLIENT_ID = 1"));
	}

	@Test
	public void v_foundPartsAndTheirInventoryAreExportedAsTsvAndExcel() throws Exception {
		// Parts 901 and 902 are written straight to the table, so the export must come from the
		// search alone, without any inventory entries.
		_app.update("INSERT INTO PART (ID, NUMBER, PART_DESCRIPTION, OUR_COST, CUSTOMER_COST, MANUFACTURER_ID, SUBSCRIBER_ID, DELETED)"
				+ " VALUES (901, 'X-1', 'Cable', 2.5, 4, 1, 1, 0), (902, 'X-2', 'Fan', 7, 9, 1, 1, 0)");
		String list = _app.submit(_section("Parts"), "Search", "partNumber", "X-");
		String tsv = _app.follow(list, "exportPartsTsvLink");
		// The header starts with the starred columns. Text fields are written as quoted formulas
		// such as ="X-1", while the cost 2.5 is written as the plain quoted decimal '2.5000'.
		assertTrue(tsv, tsv.startsWith("\"*Part Number\"\t\"*Manufacturer\"") && tsv.contains("=\"X-1\"\t=\"Sample\"\t=\"\"\t=\"Cable\"\t\"2.5000\"") && tsv.contains("=\"Fan\""));
		HttpResponse<String> xls = _app.get(RunningHelpDesk.link(list, "exportPartsExcelLink"));
		assertTrue(xls.headers().map().toString(), xls.headers().firstValue("Content-Disposition").orElse("").contains(".xls"));
		String inventory = _app.follow(_app.page(_tabLink(list, "Add Inventory")), "exportInventoryTsvLink");
		assertTrue(inventory, inventory.startsWith("\"*Part Number\"\t\"*Location\"") && inventory.contains("X-2"));
		// Exporting never writes to PART_ADD, so the two parts still have no inventory log
		// entries.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM PART_ADD WHERE PART_ID IN (901, 902)"));
	}

	@Test
	public void w_partsAndInventoryAreImportedFromTsvAndCsvFiles() throws Exception {
		String importer = _app.page(_tabLink(_section("Parts"), "Import Parts"));
		HttpResponse<String> template = _app.get(RunningHelpDesk.link(importer, "importTemplateLink"));
		assertTrue(template.body(), template.body().startsWith("\"*Part Number\"\t\"*Manufacturer\"\t\"Model\""));
		// Column 2 is 'Maker' where the template has 'Manufacturer', so the import is refused with
		// that column named.
		String refused = _app.upload(importer, "Import", "parts.txt", _file("Part Number\tMaker\n"));
		assertTrue(refused, refused.contains("Header mismatch in column 2"));
		String parts = _app.upload(refused, "Import", "parts.txt", _file("Part Number\tManufacturer\tModel\tDescription\tOur Cost\tCustomer Cost\tDelete? (Y/N)\n"
				+ "I-1\tSample\t\tImported one\t1.50\t3\t\nI-2\tSample\t\tImported two\t2\t4\t\n"));
		assertTrue(parts, parts.contains("Import completed successfully."));
		// FORMAT(…, 2) shows the typed 1.50 and 2 as '1.50' and '2.00', ordered by part number.
		assertEquals("I-1 1.50;I-2 2.00", _app.value("SELECT GROUP_CONCAT(CONCAT(NUMBER, ' ', FORMAT(OUR_COST, 2)) ORDER BY NUMBER SEPARATOR ';') FROM PART WHERE NUMBER LIKE 'I-%'"));
		// A negative cost (a credit) keeps its sign.
		parts = _app.upload(parts, "Import", "parts.txt", _file("Part Number\tManufacturer\tModel\tDescription\tOur Cost\tCustomer Cost\tDelete? (Y/N)\n"
				+ "C-1\tSample\t\tTrade-in credit\t-1.25\t-2\t\n"));
		assertTrue(parts, parts.contains("Import completed successfully."));
		// The credit row -1.25 and -2 is read back as '-1.25 -2.00', so both costs keep their
		// minus sign.
		assertEquals("-1.25 -2.00", _app.value("SELECT CONCAT(FORMAT(OUR_COST, 2), ' ', FORMAT(CUSTOMER_COST, 2)) FROM PART WHERE NUMBER = 'C-1'"));
		String inventory = _app.page(_tabLink(parts, "Import Inventory"));
		// This file is comma-separated and is sent with separator '1'. The counts 4 and 6 go to
		// Sample Location by name.
		String added = _app.upload(inventory, "Import", "inventory.csv", _file("Part Number,Location,Count,Zero Inventory? (Y/N)\nI-1,Sample Location,4,\nI-2,Sample Location,6,\n"), "separator", "1");
		assertTrue(added, added.contains("Import completed successfully."));
		// Ordered by part number, the stored counts come back as '4;6'.
		assertEquals("4;6", _app.value("SELECT GROUP_CONCAT(l.COUNT ORDER BY p.NUMBER SEPARATOR ';') FROM PART_LOCATION_PART l JOIN PART p ON p.ID = l.PART_ID WHERE p.NUMBER LIKE 'I-%'"));
	}

	@Test
	public void x_billingReportGivesItsDoaPartsSummaryAsTsv() throws Exception {
		// a ticket of the admin this month with billed time and two of three parts dead on arrival
		_app.update("INSERT INTO PART (ID, NUMBER, PART_DESCRIPTION, OUR_COST, CUSTOMER_COST, MANUFACTURER_ID, SUBSCRIBER_ID, DELETED) VALUES (903, 'D-1', 'Disk', 12.5, 20, 1, 1, 0)");
		// The ticket, its billed note and its parts are stamped a few minutes before NOW(), so
		// they fall in the report's current period.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, STATUS_TYPE_ID, ASSIGNED_TECH_ID, PRIORITY_TYPE_ID, SUBJECT)"
				+ " VALUES (9001, 1, 0, NOW() - INTERVAL 5 MINUTE, 1, 1, 1, 'DOA ticket')");
		_app.update("INSERT INTO BILLING_RATE (ID, RATE_NAME, RATE_VALUE, SUBSCRIBER_ID, DELETED, IS_TRAVEL, DISPLAY_ORDER) VALUES (9201, 'Standard', 40, 1, 0, 0, 1)");
		_app.update("INSERT INTO TECH_NOTE (TECH_NOTE_ID, JOB_TICKET_ID, TECHNICIAN_ID, DATE, CREATION_DATE, BILLING_MINUTES, BILLING_RATE_ID, NOTE_TEXT, HIDDEN)"
				+ " VALUES (9101, 9001, 1, NOW() - INTERVAL 4 MINUTE, NOW() - INTERVAL 4 MINUTE, 90, 9201, 'Fixed it', 0)");
		// Three items were used and two were dead on arrival. At our cost of 12.5, the DOA summary
		// comes to 2 × 12.50 = 25.00.
		_app.update("INSERT INTO JOB_TICKET_PART (ID, JOB_TICKET_ID, PART_ID, ITEM_COUNT, DOA_COUNT, OUR_COST, CUSTOMER_COST, TECH_ID, ADD_DATE)"
				+ " VALUES (9301, 9001, 903, 3, 2, 12.5, 20, 1, NOW() - INTERVAL 3 MINUTE)");
		_app.newCaller();
		String reports = _app.page(_linkWithText(_app.logIn("admin", "admin"), "Reports"));
		// The row is found by the report's name and may span lines. Its run link is then read from
		// that row alone, so another report's link is never taken.
		Matcher row = Pattern.compile("<tr class=\"reportListRow\">(?:(?!</tr>).)*>Billing report by technician<(?:(?!</tr>).)*</tr>", Pattern.DOTALL).matcher(reports);
		assertTrue(reports, row.find());
		String report = _app.page(RunningHelpDesk.link(row.group(), "runReportLink"));
		HttpResponse<String> tsv = _app.get(RunningHelpDesk.link(report, "doaPartsTsvLink"));
		// The file is recognised by its name in Content-Disposition.
		assertTrue(tsv.headers().map().toString(), tsv.headers().firstValue("Content-Disposition").orElse("").contains("WHD_DOAParts.tsv"));
		// Every NUL character is dropped before matching, so the check sees plain tab-separated
		// text whatever zero bytes the body carries.
		String text = tsv.body().replace("\0", "");
		assertTrue(text, text.contains("Part Number\tDescription\tDOA Count\tOur Cost\tTotal") && text.contains("D-1\tDisk\t2\t12.50\t25.00"));
	}

	@Test
	public void y_foundAssetsAreGivenAsAPdfReport() throws Exception {
		String list = _app.submit(_section("Assets"), "Search", "assetNumber", "6001-6003");
		// The PDF is fetched as raw bytes through its own HttpClient, because a String body would
		// alter binary content.
		HttpResponse<byte[]> pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + _app.host()
				+ RunningHelpDesk.link(list, "assetReportPdfLink"))).build(), HttpResponse.BodyHandlers.ofByteArray());
		// ISO-8859-1 maps each byte to one char and back, so the same String can be searched and
		// later turned back into the exact stream bytes.
		assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		// the page's text is in its deflated content streams
		StringBuilder text = new StringBuilder();
		// Each lazy match takes the bytes between 'stream' and the next 'endstream' as one content
		// stream.
		Matcher stream = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(new String(pdf.body(), StandardCharsets.ISO_8859_1));
		while (stream.find()) {
			java.util.zip.Inflater inflater = new java.util.zip.Inflater();
			inflater.setInput(stream.group(1).getBytes(StandardCharsets.ISO_8859_1));
			// Only the first 65536 inflated bytes of each stream are kept, and inflate returns how
			// many of them are filled.
			byte[] out = new byte[65536];
			try {
				text.append(new String(out, 0, inflater.inflate(out), StandardCharsets.ISO_8859_1));
			} catch (java.util.zip.DataFormatException e) {
				// not deflated (fonts, images)
			}
		}
		// Shown text in a content stream sits in parentheses, so '(6001)' is the number drawn as a
		// string, and 6004 must not be drawn.
		assertTrue(text.toString(), text.indexOf("(Asset Number)") >= 0 && text.indexOf("(6001)") >= 0 && text.indexOf("(6003)") >= 0 && text.indexOf("(6004)") < 0);
	}

	@Test
	public void z1_assetsAreImportedFromTsvAndCsvFilesOnceByNumber() throws Exception {
		String importer = _app.page(_linkWithText(_section("Setup"), "Asset Import"));
		// The template's header row is reused as each file's first line, so the columns always
		// match what the importer expects.
		String header = _app.get(RunningHelpDesk.link(importer, "importTemplateLink")).body();
		assertTrue(header, header.startsWith("\"Asset Number\"\t\"Discovery Sync ID\"\t\"*Asset Type\"\t\"*Manufacturer\"\t\"*Model\""));
		// The eighth column holds the serial: '7001…AI-1' stores asset 7001 with serial AI-1 of
		// the sample model.
		String done = _app.upload(importer, "Import", "assets.txt", _file(header
				+ "7001\t\tSample Type\tSample\tModel Name\t\t\tAI-1\n7002\t\tSample Type\tSample\tModel Name\t\t\tAI-2\n"));
		assertTrue(done, done.contains("Import completed successfully."));
		// the template's own names hold commas ("Client (e-mails, semicolon delimited)"), quoted in the comma-separated file
		done = _app.upload(done, "Import", "assets.csv", _file(header.replace('\t', ',')
				+ "7003,,Sample Type,Sample,Model Name,,,AC-3\n7004,,Sample Type,Sample,Model Name,,,AC-4\n"), "separator", "1");
		assertTrue(done, done.contains("Import completed successfully."));
		assertEquals("7001 AI-1;7002 AI-2;7003 AC-3;7004 AC-4", _app.value("SELECT GROUP_CONCAT(CONCAT(ASSET_NUMBER, ' ', SERIAL_NUMBER)"
				+ " ORDER BY ASSET_NUMBER SEPARATOR ';') FROM ASSET WHERE ASSET_NUMBER LIKE '700_' AND MODEL_ID = 1"));
		String refused = _app.upload(done, "Import", "assets.txt", _file(header + "7001\t\tSample Type\tSample\tModel Name\t\t\tAI-9\n"), "separator", "0");
		assertTrue(refused, refused.contains("Line 2: Asset Number is already taken."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET WHERE ASSET_NUMBER = '7001'"));
		// synced by the asset number, the existing asset takes the client of the client column (its join row)
		done = _app.upload(refused, "Import", "assets.txt", _file(header + "7001" + "\t".repeat(14) + "client\n"), "separator", "0", "syncKeyIndex", "0");
		assertTrue(done, done.contains("Import completed successfully."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_CLIENT c JOIN ASSET a ON a.ASSET_ID = c.ASSET_ID WHERE a.ASSET_NUMBER = '7001' AND c.CLIENT_ID = 1"));
	}

	@Test
	public void z2_purchaseOrdersAreImportedWithTheirLineItems() throws Exception {
		String importer = _app.page(_linkWithText(_section("Setup"), "Purchase Order Import"));
		HttpResponse<String> template = _app.get(RunningHelpDesk.link(importer, "importTemplateLink"));
		// The template is recognised by its file name in Content-Disposition, and its body is then
		// used as the header row.
		assertTrue(template.headers().map().toString(), template.headers().firstValue("Content-Disposition").orElse("").contains("po_import_template.txt"));
		String header = template.body();
		assertTrue(header, header.startsWith("\"*PO Number\"\t\"Request Date\"\t\"Invoice Date\"\t\"*Vendor\""));
		// a line item naming a new asset number makes that asset; a PO may come without line items
		String done = _app.upload(importer, "Import", "po.txt", _file(header
				+ "PO-20\t\t12/01/2026\tAcme Supplies\tfirst\t\t\t1\t8001\tSample Type\tSample\tModel Name\tPN-1\t10.00\n"
				+ "PO-21\t\t\tAcme Supplies\tsecond\n"));
		assertTrue(done, done.contains("Import completed successfully."));
		assertEquals("2026-12-01 1 8001 1 PN-1 10.00", _app.value("SELECT CONCAT(DATE(o.INVOICE_DATE), ' ', o.VENDOR_ID, ' ', a.ASSET_NUMBER, ' ', i.MODEL_ID, ' ',"
				+ " i.VENDOR_ITEM_ID, ' ', FORMAT(i.PRICE, 2)) FROM PURCHASE_ORDER o JOIN PO_ITEM i ON i.PURCHASE_ORDER_ID = o.PURCHASE_ORDER_ID"
				+ " JOIN ASSET a ON a.ASSET_ID = i.ASSET_ID WHERE o.PURCHASE_ORDER_NUMBER = 'PO-20'"));
		// PO-21 has no line-item columns, so it is stored without any PO_ITEM row.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM PO_ITEM i JOIN PURCHASE_ORDER o ON o.PURCHASE_ORDER_ID = i.PURCHASE_ORDER_ID WHERE o.NOTES = 'second'"));
		String refused = _app.upload(done, "Import", "po.txt", _file(header + "PO-22\t\t\tAcme Supplies\t\t\t\t3\t\tSample Type\tSample\tModel Name\t\t5.00\n"));
		// Line item 3 on an order with no items is more than one past the count of 0, so the row
		// is refused and no PO-22 is made.
		assertTrue(refused, refused.contains("Line 2: Specified line-item number '3' may not exceed current count of line items (0) by more than one."));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_NUMBER = 'PO-22'"));
		// synced on the PO Number column (option 0), two rows of one PO give one PO with both line items
		done = _app.upload(refused, "Import", "po.txt", _file(header + "PO-23\t\t\tAcme Supplies\t\t\t\t1\t\tSample Type\tSample\tModel Name\tPN-A\t1.00\n"
				+ "PO-23\t\t\tAcme Supplies\t\t\t\t2\t\tSample Type\tSample\tModel Name\tPN-B\t2.00\n"), "syncKeyIndex", "0", "errIfRelationshipNotFound", null);
		assertTrue(done, done.contains("Import completed successfully."));
		assertEquals("1 PN-A;PN-B", _app.value("SELECT CONCAT(COUNT(DISTINCT o.PURCHASE_ORDER_ID), ' ', GROUP_CONCAT(i.VENDOR_ITEM_ID ORDER BY i.VENDOR_ITEM_ID SEPARATOR ';'))"
				+ " FROM PURCHASE_ORDER o JOIN PO_ITEM i ON i.PURCHASE_ORDER_ID = o.PURCHASE_ORDER_ID WHERE o.PURCHASE_ORDER_NUMBER = 'PO-23'"));
		// a line item naming an existing asset and no model takes the asset's model
		done = _app.upload(done, "Import", "po.txt", _file(header + "PO-24\t\t\tAcme Supplies\t\t\t\t1\t7002\t\t\t\tPN-C\t3.00\n"), "syncKeyIndex", "0", "errIfRelationshipNotFound", null);
		assertTrue(done, done.contains("Import completed successfully."));
		assertEquals("1", _app.value("SELECT i.MODEL_ID FROM PO_ITEM i JOIN ASSET a ON a.ASSET_ID = i.ASSET_ID WHERE a.ASSET_NUMBER = '7002'"));
		// with blank fields not ignored, a blank originator client leaves the new PO without one
		done = _app.upload(done, "Import", "po.txt", _file(header + "PO-25\t\t\tAcme Supplies\tfifth\n"), "ignoreBlankFields", null);
		assertTrue(done, done.contains("Import completed successfully."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM PURCHASE_ORDER WHERE PURCHASE_ORDER_NUMBER = 'PO-25' AND ORIGINATOR_CLIENT_ID IS NULL"));
	}

	@Test
	public void z3_assetDetailsShowTheAssetNumberAsABarcodePicture() throws Exception {
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "5001"), "editAssetLink");
		String details = _app.page(_tabLink(asset, "Asset Details"));
		// The image is found by its class and by alt text equal to the asset number.
		Matcher img = Pattern.compile("<img class=\"assetBarcode\" alt=\"5001\" src=\"([^\"]+)\"").matcher(details);
		assertTrue(details, img.find());
		// The src is read from HTML, so '&amp;' has to become '&' before the URL is requested.
		HttpResponse<byte[]> png = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + _app.host() + img.group(1).replace("&amp;", "&"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
		java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png.body()));
		// ImageIO returns null for bytes it cannot decode, so a non-null picture that is wider
		// than tall shows a real PNG came back.
		assertTrue(picture != null && picture.getWidth() > picture.getHeight());
	}

	@Test
	public void z4_assetTicketsTabListsTheAssetsTicketsAndOpensOne() throws Exception {
		// Both tickets belong to client 1 and are linked to asset 5 (6004). Ticket 9302 is flagged
		// deleted and must not appear in the asset's Tickets tab.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, STATUS_TYPE_ID, ASSIGNED_TECH_ID, PRIORITY_TYPE_ID, LOGGED_BY_ID, CLIENT_ID, PROBLEM_TYPE_ID, SUBJECT)"
				+ " VALUES (9301, 1, 0, NOW(), 1, 1, 1, 1, 1, 1, 'Screen flickers'), (9302, 1, 1, NOW(), 1, 1, 1, 1, 1, 1, 'Deleted ticket')");
		_app.update("INSERT INTO JOB_TICKET_ASSET (JOB_TICKET_ID, ASSET_ID) VALUES (9301, 5), (9302, 5)");
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6004"), "editAssetLink");
		String tickets = _app.page(_tabLink(asset, "Tickets"));
		assertTrue(tickets, tickets.contains(">9301</a>") && tickets.contains("Screen flickers") && !tickets.contains("Deleted ticket"));
		String ticket = _app.follow(tickets, "editTicketLink");
		// The opened ticket must be 9301, shown with its number and its subject as the field's
		// value.
		assertTrue(ticket, ticket.contains("<span class=\"ticketNumber\">9301</span>") && ticket.contains("value=\"Screen flickers\""));
	}

	@Test
	public void z5_assetCustomFieldIsSavedFromTheAssetDetails() throws Exception {
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6003"), "editAssetLink");
		String details = _app.page(_tabLink(asset, "Asset Details"));
		// Asset 4 (6003) is of type 1, so its details page has the Cost Centre input, whose name
		// is read from the page.
		String saved = _app.submit(details, "Save", _inputName(details, "customFieldValue"), "CC-42");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		assertEquals("CC-42", _app.value("SELECT STRING_VALUE FROM ASSET_CUSTOM_FIELD WHERE DEFINITION_ID = 100 AND HANDLER_ENTITY_ID = 4"));
		// The history entry records the change from 'None', because no value had been stored for
		// this asset before.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ASSET_HISTORY WHERE ASSET_ID = 4 AND HISTORY_ENTRY = 'Cost Centre changed from None to CC-42'"));
	}

	@Test
	public void z6_emptyRequiredCustomFieldOfTheAssetTypeIsRefused() throws Exception {
		String asset = _app.follow(_app.submit(_section("Assets"), "Search", "assetNumber", "6006"), "editAssetLink");
		// Asset 7 is of the second type, so saving with its Asset Tag empty is refused.
		String refused = _app.submit(asset, "Save");
		assertTrue(refused, refused.contains("Asset Tag is required.") && !refused.contains("Cost Centre"));
		// The refused page still holds the form, and its custom field input takes the value for
		// the retry.
		String saved = _app.submit(refused, "Save", _inputName(refused, "customFieldValue"), "T-6");
		assertTrue(saved, saved.contains("The Asset was saved successfully."));
		assertEquals("T-6", _app.value("SELECT STRING_VALUE FROM ASSET_CUSTOM_FIELD WHERE DEFINITION_ID = 101 AND HANDLER_ENTITY_ID = 7"));
	}

	@Test
	public void z7_fileIsAttachedToAModelDownloadedAndDeleted() throws Exception {
		String manufacturer = _app.page(_linkWithText(_assetSetup("Manufacturers"), "Sample Manufacturer"));
		// The model is opened through the link whose text ends with 'Model Name', found in the
		// manufacturer page's model part.
		String model = _modelEditor(_app.page(_linkWithText(_modelEditor(manufacturer), "Model Name")));
		// The upload window (ModelAttachmentUpload), a window of its own, links the file to the model, saved with it.
		assertTrue(model, Pattern.compile("<a [^>]*target=\"_blank\"[^>]*class=\"attachFileLink\"").matcher(model).find());
		String done = _app.upload(_app.follow(model, "attachFileLink"), "Upload", "datasheet.txt", _file("rated 65 W"));
		assertTrue(done, done.contains("class=\"uploadComplete\">datasheet.txt<"));
		assertTrue(_app.updateContainer(model, "AttachmentUpdateContainerDiv").contains("datasheet.txt"));
		// The attachment is stored against model 1 once the model form's Save is pressed.
		String saved = _modelEditor(_app.submit(model, "Save"));
		assertEquals("datasheet.txt", _app.value("SELECT FILE_NAME FROM GENERIC_ATTACHMENT WHERE MODEL_ID = 1"));
		String edited = _modelEditor(_app.page(_linkWithText(saved, "Model Name")));
		String href = RunningHelpDesk.link(edited, "downloadAttachmentLink");
		// Anything before '/cgi-bin' is cut off the link again, and the download must return
		// exactly the uploaded text.
		assertEquals("rated 65 W", _app.get(href.substring(href.indexOf("/cgi-bin"))).body());
		// Following the delete link and then the model's Save removes the attachment row.
		_app.submit(_modelEditor(_app.follow(edited, "deleteAttachmentLink")), "Save");
		assertEquals("0", _app.value("SELECT COUNT(*) FROM GENERIC_ATTACHMENT WHERE MODEL_ID = 1"));
	}
}
