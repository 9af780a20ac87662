/*
 * Drives the application's set-up screens end to end over HTTP, submitting forms as a browser
 * would and then checking both the returned HTML and the database rows behind it. startApplication
 * starts one application instance and one GreenMail server that the whole class shares, so every
 * test works against the same database; most tests therefore create rows with their own distinct
 * names or ids and assert only on those. Navigation goes through the private helpers: _setUpItem
 * logs in afresh and opens one Setup item, _click and _clickLast follow a link by its text,
 * _choice reads an option's value, and _with appends name-value pairs to a form's fields. Tests
 * that need background work start a named daemon through _app.runDaemon, which the test-mode start
 * flags make available.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The set-up jobs over HTTP against the running web application (started once; GreenMail on free
 * ports as the SMTP and POP3 server): the Setup menu (PreferencesMenu) and the sections a tech's
 * rights allow, techs and tech groups (Techs tab), tech permission sets, locations (with an attached file), rooms,
 * location groups and departments (Locations tab), request, priority and status types, ticket
 * options, custom field definitions, the e-mail options (unknown senders, message part order),
 * logo and templates, the outgoing SMTP server (authentication, SSL) and the incoming e-mail
 * account with their connection tests, billing on/off, billing rates, terms and tax rates, business
 * hours, log-in and global options, service time, the system information page, the database
 * backup schedule, custom field display order and the licence screen's support key dialog.
 * In test mode, the menu bar runs the daemons that read these settings (an Exchange account's
 * mailbox is a folder of the Exchange stand-in).
 */
public class SetUpJobsTest {
	private static RunningHelpDesk _app;
	/**
	 * Serves SMTP and POP3 on the loopback address, for the connection tests of the outgoing
	 * server and incoming account editors.
	 */
	private static GreenMail _greenMail;
	/**
	 * _smtpPort and _pop3Port are bound by GreenMail; _closedPort is picked the same way, but
	 * nothing in this class listens on it, so a connection test aimed at it fails, while the
	 * remote logger list accepts it as an address.
	 */
	private static int _smtpPort, _pop3Port, _closedPort;
	/**
	 * Temporary directory handed to the application as jec.mailbox.dir; the protocol 3 account
	 * test writes a mailbox folder with one message under it, and stopApplication deletes it.
	 */
	private static java.io.File _mailboxes;

	@BeforeClass
	public static void startApplication() throws Exception {
		// Each probe socket is closed before _freePort returns, so the three calls can return
		// different ports that are free at that moment.
		_smtpPort = _freePort();
		_pop3Port = _freePort();
		_closedPort = _freePort();
		_greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(_smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(_pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		_greenMail.start();
		_greenMail.setUser("tickets@example.com", "tickets", "secret");
		_app = new RunningHelpDesk("setup");
		// Set before the start; the department and department group tests open lists on the
		// Locations tab and count on this flag.
		_app.update("UPDATE PREFERENCE SET USE_DEPARTMENTS = 1");
		// The seeded account's request type is free for a new account.
		_app.update("UPDATE EMAIL_ACCOUNT SET PROBLEM_TYPE_ID = NULL");
		// Test mode: the menu bar runs a daemon task on demand.
		_mailboxes = java.nio.file.Files.createTempDirectory("whd-setup-mail").toFile();
		// The mailbox directory flag points the protocol 3 account at _mailboxes instead of a
		// network host.
		_app.start("-DTEST=true", "-DWHDDaemonMode=background", "-Djec.mailbox.dir=" + _mailboxes);
		// A tech whose permissions allow neither parts nor techs nor locations (after the start, which
		// makes the default permission set when there is none).
		_app.update("INSERT INTO TECH_PERMISSION (ID, NAME, ASSET_VIEW, PO_EDIT, PART_EDIT, REPORT_VIEW, TECH_VIEW, LOCATION_EDIT, DEPARTMENT_EDIT, SUBSCRIBER_ID) "
				+ "VALUES (50, 'Limited', 0, 0, 0, 0, 0, 0, 0, 1)");
		// Tech 50, shown as "Lim Ited", is an account of type 2 supervised by tech 1 and holds the
		// Limited set 50; later tests pick this label from lists and expect id 50 in the stored
		// rows.
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUPERVISOR_ID, SUBSCRIBER_ID, TECH_PERMISSION_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (50, 'lim', 'lim@example.com', 'lim', 'Lim', 'Ited', 2, 1, 1, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		// The try/finally stops GreenMail and removes the mailbox directory even if finishing the
		// application throws.
		try {
			// The null checks cover a startApplication that failed before these fields were
			// assigned.
			if (_app != null) {
				_app.finish();
			}
		} finally {
			if (_greenMail != null) {
				_greenMail.stop();
			}
			// deleteQuietly accepts a null file and ignores failures, so cleanup never hides an
			// earlier exception.
			org.apache.commons.io.FileUtils.deleteQuietly(_mailboxes);
		}
	}

	@Test(timeout = 60000)
	public void businessZoneIsAddedEditedThenMarkedDeleted() throws Exception {
		// Setup's Date and Time item, its Business Zones tab, then the empty New Business Zone
		// form.
		String page = _app.submit(_click(_setUpItem("DateAndTimePrefsContainer"), "Business Zones"), "New Business Zone");
		// Option values are ids read from the page, not fixed numbers; the stored row keeps the
		// zone's name, as the check at 86 shows.
		Matcher berlin = Pattern.compile("<option value=\"(\\d+)\">Europe/Berlin</option>").matcher(page);
		assertTrue(page, berlin.find());
		// Times are minutes of the day: 480 is 8:00 and 1020 is 17:00. workDaysFlags is a day
		// bitmask with Monday at bit 1, so 126 = 2+4+8+16+32+64 sets bits 1 to 6, listed as M
		// through Sa, and leaves bit 0 clear.
		page = _app.submit(page, "Save", "businessZoneName", "Berlin Office", "timeZone", berlin.group(1), "bizStartTime", "480", "bizEndTime", "1020", "workDaysFlags", "126");
		assertTrue(page, page.contains("Changes have been saved.") && page.contains("M,Tu,W,Th,F,Sa"));
		// Only bizStartTime is sent; the other fields come back from the edit form, so the row
		// keeps 1020 and 126 while the start moves to 540 (9:00).
		page = _app.submit(_click(page, "Berlin Office"), "Save", "bizStartTime", "540");
		// IS_DEFAULT 0 shows that a zone created here does not replace the default zone.
		assertEquals("Europe/Berlin 540 1020 126 0", _app.value("SELECT CONCAT(TIME_ZONE, ' ', BIZ_START_TIME, ' ', BIZ_END_TIME, ' ', WORK_DAYS_FLAGS, ' ', IS_DEFAULT) FROM BUSINESS_ZONE WHERE NAME = 'Berlin Office'"));
		page = _app.submit(_click(page, "Berlin Office"), "Delete");
		assertTrue(page, page.contains("The Business Zone was successfully deleted.") && !page.contains("Berlin Office"));
		// Delete only flags the row: it drops out of the list, yet the row is still found by name
		// with DELETED 1.
		assertEquals("1", _app.value("SELECT DELETED FROM BUSINESS_ZONE WHERE NAME = 'Berlin Office'"));
	}

	@Test(timeout = 60000)
	public void businessZoneNeedsAWorkDayAndIsNamedAfterItsTimeZone() throws Exception {
		String page = _app.submit(_click(_setUpItem("DateAndTimePrefsContainer"), "Business Zones"), "New Business Zone");
		Matcher tokyo = Pattern.compile("<option value=\"(\\d+)\">Asia/Tokyo</option>").matcher(page);
		assertTrue(page, tokyo.find());
		// No zone name is given. Flags 0 has no day bit set, which the editor refuses.
		page = _app.submit(page, "Save", "timeZone", tokyo.group(1), "workDaysFlags", "0");
		assertTrue(page, page.contains("You must select at least 1 work day."));
		// 2 sets bit 1 alone, Monday only. The save succeeds without a name, and the list shows
		// the zone under its time zone's name.
		page = _app.submit(page, "Save", "workDaysFlags", "2");
		assertTrue(page, page.contains("Changes have been saved.") && page.contains(">Asia/Tokyo</a>"));
	}

	@Test(timeout = 60000)
	public void locationCustomFieldIsDefinedThenSavedWithTheLocation() throws Exception {
		// The Location tab picks the entity the new field belongs to.
		String page = _app.submit(_click(_setUpItem("CustomFieldsPref"), "Location"), "New Custom Field");
		page = _app.submit(page, "Save", "label", "Site Code");
		assertTrue(page, page.contains("Changes have been saved.") && page.contains(">Site Code</a>"));
		// newCaller drops the admin session of _setUpItem, so the log-in below starts a new one
		// before it opens Locations.
		_app.newCaller();
		page = _app.submit(_click(_click(_app.logIn("admin", "admin"), "Locations"), "Sample Location"), "Edit");
		// Two alternatives cover class written before or after name; each match fills only one of
		// the two groups.
		Matcher field = Pattern.compile("<input[^>]*class=\"customFieldValue\"[^>]*name=\"([^\"]+)\"|<input[^>]*name=\"([^\"]+)\"[^>]*class=\"customFieldValue\"").matcher(page);
		assertTrue(page, page.contains("Site Code") && field.find());
		// Whichever group matched holds the input's generated name.
		page = _app.submit(page, "Save", field.group(1) != null ? field.group(1) : field.group(2), "SC-7");
		assertTrue(page, page.contains("The Location was saved successfully."));
		// TYPE 3 marks location custom fields in this query; the client field test expects type 2.
		assertEquals("SC-7", _app.value("SELECT f.STRING_VALUE FROM LOCATION_CUSTOM_FIELD f JOIN CUSTOM_FIELD_DEFINITION d ON d.ID = f.DEFINITION_ID "
				+ "JOIN LOCATION l ON l.ID = f.HANDLER_ENTITY_ID WHERE d.LABEL = 'Site Code' AND d.TYPE = 3 AND l.LOCATION_NAME = 'Sample Location'"));
	}

	@Test(timeout = 60000)
	public void locationFileIsAttachedDownloadedAndRemoved() throws Exception {
		_app.newCaller();
		// The location edit page stays in `location` and is reused below, since the upload window
		// and the Save act on this same edit.
		String location = _app.submit(_click(_click(_app.logIn("admin", "admin"), "Locations"), "Sample Location"), "Edit");
		// The upload window (AjaxAttachmentComponent) adds the file to the location, saved with it.
		String window = _app.upload(_app.follow(location, "attachFileLink"), "Upload", "evacuation.txt", "Exit by stair B".getBytes(StandardCharsets.UTF_8));
		// The upload window reports completion and calls its opener's redraw function, which is
		// the script the next check stands in for.
		assertTrue(window, window.contains("<p class=\"uploadComplete\">") && window.contains("window.opener.AttachmentUpdateContainerDivUpdate()"));
		// the location's attachment list, which the window's script redraws
		assertTrue(_app.updateContainer(location, "AttachmentUpdateContainerDiv").contains("evacuation.txt"));
		// Close answers with a script that shuts the window.
		assertTrue(_app.submit(window, "Close").contains("window.close();"));
		// Saving the location also stores the attachment added in the window, as the query after
		// it shows.
		String saved = _app.submit(location, "Save");
		assertTrue(saved, saved.contains("The Location was saved successfully."));
		assertEquals("evacuation.txt", _app.value("SELECT a.FILE_NAME FROM GENERIC_ATTACHMENT a JOIN LOCATION l ON l.ID = a.LOCATION_ID WHERE l.LOCATION_NAME = 'Sample Location'"));
		// link is a static helper that reads the href of the element with that id from the saved
		// page.
		String href = RunningHelpDesk.link(saved, "downloadAttachmentLink");
		// The href is cut to start at /cgi-bin because get takes a path; the body must equal the
		// uploaded bytes.
		assertEquals("Exit by stair B", _app.get(href.substring(href.indexOf("/cgi-bin"))).body());
		// The delete link only marks the file; the Save after it removes the row, counted over all
		// attachments with this name.
		String removed = _app.submit(_app.follow(saved, "deleteAttachmentLink"), "Save");
		assertTrue(removed, removed.contains("The Location was saved successfully."));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM GENERIC_ATTACHMENT WHERE FILE_NAME = 'evacuation.txt'"));
	}

	@Test(timeout = 60000)
	public void clientAccountOptionsChooseWhatAResetPasswordIs() throws Exception {
		String page = _setUpItem("UserPrefsContainer");
		// The E-Mail option's value is read from the page; the stored attribute turns out to be 2.
		Matcher email = Pattern.compile("<option value=\"(\\d+)\">E-Mail</option>").matcher(page);
		assertTrue(page, email.find());
		// Only client addresses in example.com pass the domain filter, and Ada's address below is
		// one of them.
		page = _app.submit(page, "Save", "emailDomainFilter", "example.com", "passwordResetAttribute", email.group(1));
		assertTrue(page, page.contains("Preferences saved successfully."));
		assertEquals("example.com 2", _app.value("SELECT CONCAT(EMAIL_DOMAIN_FILTER, ' ', PASSWORD_RESET_ATTRIBUTE) FROM PREFERENCE"));
		// A client's password reset now gives the client's e-mail address as the password.
		_app.update("INSERT INTO CLIENT (ID, FIRST_NAME, LAST_NAME, EMAIL, USER_NAME, SUBSCRIBER_ID, DELETED) VALUES (160, 'Ada', 'Accountable', 'ada@example.com', 'ada', 1, 0)");
		_app.newCaller();
		// The search by last name limits the results to client 160, so the edit link on the result
		// page opens her record.
		page = _app.submit(_click(_app.logIn("admin", "admin"), "Clients"), "Search", "lastName", "Accountable");
		page = _app.submit(_app.follow(page, "editClientLink"), "Reset Password");
		// Both forms are accepted because the message may be drawn with its quotes HTML-escaped or
		// not.
		assertTrue(page, page.contains("reset to &quot;ada@example.com&quot;") || page.contains("reset to \"ada@example.com\""));
	}

	@Test(timeout = 60000)
	public void inventoryAlertOptionsAreSavedBesideTheLocationsOwnRecipients() throws Exception {
		// Location 9160 stocks parts and has its own alert address, which the parts options page
		// lists beside the location's name.
		_app.update("INSERT INTO LOCATION (ID, LOCATION_NAME, DELETED, SUBSCRIBER_ID, HAS_PARTS, INVENTORY_ALERT_ADDRESSES) VALUES (9160, 'Stock Room', 0, 1, 1, 'stock@example.com')");
		String page = _setUpItem("PartsAndBillingOptions");
		assertTrue(page, page.contains("Stock Room</td><td>stock@example.com"));
		// The page holds more than one form; cutting at the last "<form" before partPrefForm makes
		// submit act on the parts preference form rather than an earlier one.
		page = _app.submit(page.substring(page.lastIndexOf("<form", page.indexOf("name=\"partPrefForm\""))), "Save", "inventoryAlertAddresses", "parts@example.com",
				"timePeriodAmount", "2", "timePeriodUnit", "2");
		assertTrue(page, page.contains("Preferences have been updated successfully."));
		assertEquals("parts@example.com 2 2", _app.value("SELECT CONCAT(INVENTORY_ALERT_ADDRESSES, ' ', INVENTORY_ALERT_INTERVAL, ' ', INVENTORY_ALERT_INTERVAL_UNIT) FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void permissionSetShowsItsTechsAndANewSetOpensOnItsPermissions() throws Exception {
		// Limited is the permission set inserted in startApplication.
		String page = _click(_setUpItem("TechPermissions"), "Limited");
		// The page is cut at the set's name field so that _click finds the editor's own Techs tab,
		// not the menu bar's Techs link that comes earlier on the page.
		page = _click(page.substring(page.indexOf("techPermissionName")), "Techs");
		// The Techs tab lists Lim Ited, the one tech holding the set, and shows no permission name
		// field.
		assertTrue(page, page.contains("<td>Lim Ited</td>") && !page.contains("name=\"permissionName\""));
		// After returning to the list, a new set opens on its permissions tab rather than on the
		// Techs tab the editor last showed.
		page = _app.submit(_app.follow(page, "backToList"), "New Permission");
		assertTrue(page, page.contains("name=\"permissionName\""));
	}

	@Test(timeout = 60000)
	public void locationGroupGetsTechsAndLocationsAndLosesOneOfEach() throws Exception {
		// Two locations with fixed ids for the group to take.
		_app.update("INSERT INTO LOCATION (ID, LOCATION_NAME, DELETED, SUBSCRIBER_ID) VALUES (9201, 'Tower Depot', 0, 1), (9202, 'Valley Campus', 0, 1)");
		_app.newCaller();
		String page = _app.submit(_click(_click(_app.logIn("admin", "admin"), "Locations"), "Location Groups"), "New Location Group");
		// The group is saved by name first; _clickLast picks the group editor's Techs tab, the
		// last link of that text on the page.
		page = _app.submit(_clickLast(_app.submit(page, "Save", "groupName", "West"), "Techs"), "Edit Techs");
		// submitChoices sends both values under one field name, as a multiple selection does.
		page = _app.submitChoices(page, "Save", "groupTechs", _choice(page, "Joe Admin"), _choice(page, "Lim Ited"));
		assertTrue(page, page.contains("groupTechName\">Joe Admin") && page.contains("groupTechName\">Lim Ited"));
		// Remove (the first row, Joe Admin) is saved at once.
		page = _app.follow(page, "removeGroupTech");
		// Subquery for the group's id, reused by both checks.
		String group = "(SELECT ID FROM LOCATION_GROUP WHERE NAME = 'West')";
		// Only tech 50 is left once Joe Admin, tech 1, is removed.
		assertEquals("50", _app.value("SELECT GROUP_CONCAT(TECH_ID) FROM LOCATION_GROUP_TECH WHERE LOCATION_GROUP_ID = " + group));
		page = _app.submit(_clickLast(page, "Locations"), "Add Locations");
		page = _app.submitChoices(page, "Save", "groupLocations", _choice(page, "Tower Depot"), _choice(page, "Valley Campus"));
		assertTrue(page, page.contains("groupLocationName\">Tower Depot") && page.contains("groupLocationName\">Valley Campus"));
		// The first row, Tower Depot, is removed; the removal is saved at once, so only Valley
		// Campus keeps the group's id.
		page = _app.follow(page, "removeGroupLocation");
		assertEquals("Valley Campus", _app.value("SELECT GROUP_CONCAT(LOCATION_NAME) FROM LOCATION WHERE GROUP_ID = " + group));
	}

	@Test(timeout = 60000)
	public void statusOptionsLetAClientReopenAClosedTicketWithTheChosenStatus() throws Exception {
		// Ticket 9090 belongs to client 1 and starts in status 3, which the refusal message calls
		// Closed.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBJECT, QUESTION_TEXT, ASSIGNED_TECH_ID, CLIENT_ID, PRIORITY_TYPE_ID, PROBLEM_TYPE_ID, STATUS_TYPE_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, LAST_UPDATED) "
				+ "VALUES (9090, 'Printer jam', 'Paper stuck', 1, 1, 1, 1, 3, 1, 0, NOW(), NOW())");
		// Reopening is off at first: the client's reopen link is refused (the message box draws itself).
		_app.newCaller();
		// Without a session, the reopen link answers with the log-in form; logging in as the
		// client carries the request on.
		String refused = _app.submit(_app.page("/wa/ticket?ticketId=9090&resolve=n"), "Log In", "userName", "client", "password", "client");
		// The message box is drawn empty and fetches its text from data-updateurl, so the test
		// makes that request itself.
		Matcher box = Pattern.compile("id=\"DialogMessageUpdateContainer\" data-updateurl=\"([^\"]+)\"").matcher(refused);
		assertTrue(refused, box.find());
		String message = _app.ajax(box.group(1), "DialogMessageUpdateContainer").body();
		assertTrue(message, message.contains("The status of ticket 9090 was not changed; it is now Closed."));
		// _clickLast picks the status types' own Options tab.
		String page = _clickLast(_setUpItem("StatusTypePrefsContainer"), "Options");
		// Pending's option value is read from the page because its id is not fixed here.
		page = _app.submit(page, "Save", "ticketReopenEnabled", "1", "ticketReopenStatus", _choice(page, "Pending"));
		assertTrue(page, page.contains("Preferences saved successfully."));
		_app.newCaller();
		// With reopening on, the same link now opens the ticket with a note form instead of a
		// refusal.
		String reopened = _app.submit(_app.page("/wa/ticket?ticketId=9090&resolve=n"), "Log In", "userName", "client", "password", "client");
		assertTrue(reopened, _app.submit(reopened, "Save", "noteText", "Jammed again").contains("The ticket has been updated"));
		// The client's note reopened the ticket into the chosen status, Pending.
		assertEquals("Pending", _app.value("SELECT s.STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = 9090"));
	}

	@Test(timeout = 60000)
	public void priorityAlertLevelConditionIsSavedByTheEditorsSaveButNotWithoutAName() throws Exception {
		// Opens the editor of the seeded priority type Low.
		String page = _click(_setUpItem("PriorityTypePrefs"), "Low");
		// Level 1's not-updated row: time amount, unit, timer, Tech box (its value is its name).
		Matcher field = Pattern.compile("name=\"([^\"]+)\"").matcher(page.substring(page.indexOf("<tr class=\"notUpdatedCondition\">")));
		// The first four name attributes of that row, in page order, are read into f; each must
		// exist.
		String[] f = new String[4];
		for (int i = 0; i < 4; i++) { assertTrue(page, field.find()); f[i] = field.group(1); }
		// Amount 2, unit 1 and the Tech checkbox sent with its own name as value; f[2], the timer,
		// is left out.
		String[] twoHoursEMailTech = { f[0], "2", f[1], "1", f[3], f[3] };
		// Reads the NOTIFY_TECH flag of Low's level 1 condition of type 2, which the checkbox
		// sets.
		String tech = "SELECT c.NOTIFY_TECH FROM ALERT_CONDITION c JOIN ALERT a ON a.ID = c.ALERT_ID JOIN PRIORITY_TYPE p ON p.PRIORITY_TYPE_ID = a.PRIORITY_TYPE_ID"
				+ " WHERE p.PRIORITY_TYPE_NAME = 'Low' AND a.LEVEL = 1 AND c.CONDITION_TYPE = 2";
		// The priority name is blanked while the condition fields are set.
		page = _app.submit(page, "Save", _with(twoHoursEMailTech, "priorityTypeName", ""));
		assertTrue(page, page.contains("You must give the Priority Type a name."));
		// The refused save stored nothing, so the flag is not 1.
		assertFalse("1".equals(_app.value(tech)));
		// The type's own time until due (amount, unit) is saved with it: 3 days.
		Matcher due = Pattern.compile("name=\"([^\"]+)\"").matcher(page.substring(page.indexOf("Time Until Due")));
		assertTrue(page, due.find());
		// The first name after the label is the amount; the second found is the unit.
		String dueAmount = due.group(1);
		assertTrue(page, due.find());
		// The due time goes in as 3 with unit 2, next to the restored name and the same condition
		// fields.
		page = _app.submit(page, "Save", _with(twoHoursEMailTech, "priorityTypeName", "Low", dueAmount, "3", due.group(1), "2"));
		assertTrue(page, page.contains("The Priority Type was saved successfully."));
		assertEquals("1", _app.value(tech));
		assertEquals("3 2", _app.value("SELECT CONCAT(TIME_NUMBER, ' ', TIME_UNIT) FROM PRIORITY_TYPE WHERE PRIORITY_TYPE_NAME = 'Low'"));
		// A new session reads the period back from the condition's stored arguments.
		page = _click(_setUpItem("PriorityTypePrefs"), "Low");
		String row = page.substring(page.indexOf("<tr class=\"notUpdatedCondition\">"));
		row = row.substring(0, row.indexOf("</tr>"));
		// The row shows amount 2 with unit 1 selected as Business Hr(s), so unit 1 sent at 220
		// means business hours.
		assertTrue(row, row.contains("value=\"2\">") && row.contains("<option selected value=\"1\">Business Hr(s)</option>"));
	}

	/** The value of the option of that text (the first list offering it). */
	private static String _choice(String page, String text) {
		// The value must be digits; the text is quoted so that characters such as "(" match
		// literally, and the first match on the page wins.
		Matcher m = Pattern.compile("<option[^>]*value=\"(\\d+)\"[^>]*>" + Pattern.quote(text) + "</option>").matcher(page);
		// A missing option fails the test with the whole page in the message.
		assertTrue("no option " + text + " in " + page, m.find());
		return m.group(1);
	}

	@Test(timeout = 60000)
	public void departmentGroupTechsAreChosenInItsTechsTab() throws Exception {
		// Department group 61 is inserted directly; the test edits only its techs.
		_app.update("INSERT INTO DEPARTMENT_GROUP (ID, GROUP_NAME, SUBSCRIBER_ID) VALUES (61, 'West Region', 1)");
		_app.newCaller();
		// Locations, then its Department Groups tab, then the group's row.
		String page = _click(_click(_click(_app.logIn("admin", "admin"), "Locations"), "Department Groups"), "West Region");
		// _clickLast picks the group editor's Techs tab.
		page = _app.submit(_clickLast(page, "Techs"), "Edit Techs");
		// The ids are read once and reused for the second edit below.
		Matcher admin = Pattern.compile("<option value=\"(\\d+)\">Joe Admin</option>").matcher(page);
		Matcher lim = Pattern.compile("<option value=\"(\\d+)\">Lim Ited</option>").matcher(page);
		assertTrue(page, admin.find() && lim.find());
		page = _app.submitChoices(page, "Save", "departmentGroupTechs", admin.group(1), lim.group(1));
		assertTrue(page, page.contains("departmentGroupTechName\">Joe Admin<") && page.contains("departmentGroupTechName\">Lim Ited<"));
		// ORDER BY fixes the list to "1,50": admin tech 1 and tech 50.
		assertEquals("1,50", _app.value("SELECT GROUP_CONCAT(TECH_ID ORDER BY TECH_ID) FROM DEPARTMENT_GROUP_TECH WHERE DEPARTMENT_GROUP_ID = 61"));
		// Unchosen in the editor, the admin leaves the group.
		page = _app.submitChoices(_app.submit(page, "Edit Techs"), "Save", "departmentGroupTechs", lim.group(1));
		assertFalse(page, page.contains("departmentGroupTechName\">Joe Admin<"));
		// Only 50 remains.
		assertEquals("50", _app.value("SELECT GROUP_CONCAT(TECH_ID) FROM DEPARTMENT_GROUP_TECH WHERE DEPARTMENT_GROUP_ID = 61"));
	}

	@Test(timeout = 60000)
	public void logInPageShowsTheLogInMessageAndHidesForgotPasswordAsTheLogInOptionsSay() throws Exception {
		// null for showForgotPasswordBtn sends that box unticked, stored as 0; the message uses
		// [b] markup and the tech session timeout is 45.
		String page = _app.submit(_setUpItem("LoginPref"), "Save", "showLoginMessage", "1", "loginMessage", "[b]Closed on Friday[/b]",
				"showForgotPasswordBtn", null, "techSessionTimeout", "45");
		assertTrue(page, page.contains("Preferences saved successfully."));
		// "1 0 45" is the message flag, the hidden forgot password button and the timeout.
		assertEquals("1 0 45", _app.value("SELECT CONCAT(SHOW_LOGIN_MESSAGE, ' ', SHOW_FORGOT_PASSWORD_BTN, ' ', TECH_SESSION_TIMEOUT) FROM PREFERENCE"));
		_app.newCaller();
		// With a new caller and no log-in, the empty path returns the log-in page, which renders
		// [b] as bold and has no forgot password link.
		page = _app.page("");
		assertTrue(page, page.contains("<b>Closed on Friday</b>") && !page.contains("forgotPasswordLink"));
	}

	@Test(timeout = 60000)
	public void newTicketTakesThePriorityAndNoteVisibilityOfTheTicketOptions() throws Exception {
		String page = _setUpItem("JobTicketPrefsContainer");
		// High's option value is read from the page; it is stored as DEFAULT_PRIORITY_ID 2.
		Matcher high = Pattern.compile("<option value=\"(\\d+)\">High</option>").matcher(page);
		assertTrue(page, high.find());
		page = _app.submit(page, "Save", "defaultPriority", high.group(1), "noteVisibleDefault", "1");
		assertTrue(page, page.contains("Preferences were saved successfully."));
		assertEquals("2 1", _app.value("SELECT CONCAT(DEFAULT_PRIORITY_ID, ' ', NOTE_VISIBLE_DEFAULT) FROM PREFERENCE"));
		// Tickets, the new ticket link, then its Ticket Details tab, where the defaults show.
		page = _click(_app.follow(_click(page, "Tickets"), "newTicketLink"), "Ticket Details");
		// The new ticket's priority list has High selected, and its initialNoteHidden box is
		// checked.
		assertTrue(page, Pattern.compile("<option selected[^>]*>High</option>").matcher(page).find()
				&& Pattern.compile("name=\"initialNoteHidden\"[^>]*checked").matcher(page).find());
	}

	private static int _freePort() throws Exception {
		// Port 0 lets the system choose any free port; try-with-resources closes the socket before
		// the number is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The page behind the link whose text is that (a menu bar or tab panel tab, a list row). */
	private static String _click(String page, String text) throws Exception {
		// The optional img and br part lets the pattern match menu bar links drawn as an icon over
		// the text; the first matching link on the page is used.
		Matcher m = Pattern.compile("<a ([^>]*)>(?:<img[^>]*><br>)?" + Pattern.quote(text) + "</a>").matcher(page);
		assertTrue("no link " + text + " in " + page, m.find());
		// The href is read from that link's attributes and then fetched in the current session.
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(m.group(1));
		assertTrue(href.find());
		return _app.page(href.group(1));
	}

	/** A fresh log-in as the admin, on the Setup tab's item of that component. */
	private static String _setUpItem(String componentName) throws Exception {
		// newCaller starts a new session, so state left by an earlier test does not carry over to
		// this item.
		_app.newCaller();
		// The Setup page links each item by its component's id, which follow uses.
		return _app.follow(_click(_app.logIn("admin", "admin"), "Setup"), componentName);
	}

	@Test(timeout = 60000)
	public void setUpMenuShowsTheSectionsTheTechsRightsAllow() throws Exception {
		_app.newCaller();
		// Setup opens with its first item already drawn.
		String admin = _click(_app.logIn("admin", "admin"), "Setup");
		// The first item (General > Options) is shown at once.
		assertTrue(admin, admin.contains("General &gt; Options") && admin.contains("name=\"globalOptionsForm\""));
		// Admin sees all six items; the last four are the ones checked as hidden for lim below.
		for (String item : new String[] { "SmtpServerList", "ProblemList", "TechPermissions", "LocationPref", "PartsAndBillingOptions", "ApprovalProcessesContainer" }) {
			assertTrue(item, admin.contains("id=\"" + item + "\""));
		}
		_app.newCaller();
		// lim holds the Limited set, whose rights are all 0; the SMTP list still shows, the other
		// four do not.
		String limited = _click(_app.logIn("lim", "lim"), "Setup");
		assertTrue(limited, limited.contains("id=\"SmtpServerList\""));
		for (String item : new String[] { "TechPermissions", "LocationPref", "PartsAndBillingOptions", "ApprovalProcessesContainer" }) {
			assertFalse(item, limited.contains("id=\"" + item + "\""));
		}
	}

	@Test(timeout = 60000)
	public void techIsCreatedWithItsSupervisorThenDeleted() throws Exception {
		_app.newCaller();
		String list = _click(_app.logIn("admin", "admin"), "Techs");
		String page = _app.submit(list, "New Tech");
		// Account type Tech (the second of Administrator and Tech) needs a supervising administrator.
		String[] fields = { "firstName", "Pat", "lastName", "Smith", "email", "pat@example.com", "userName", "pat", "password", "pw1", "passwordConfirm", "pw1", "clientType", "1" };
		page = _app.submit(page, "Save", fields);
		// A Tech type account refused without a supervisor.
		assertTrue(page, page.contains("This technician must have a Supervising Administrator assigned."));
		// copyOf makes a longer copy, and the two new slots hold the supervisor pair.
		String[] withSupervisor = java.util.Arrays.copyOf(fields, fields.length + 2);
		withSupervisor[fields.length] = "supervisor";
		// "0" is the first supervisor listed, stored as SUPERVISOR_ID 1.
		withSupervisor[fields.length + 1] = "0";
		page = _app.submit(page, "Save", withSupervisor);
		assertTrue(page, page.contains("The Tech was saved successfully."));
		// "2 1 0": type id 2 for Tech, supervisor 1, not deleted.
		assertEquals("2 1 0", _app.value("SELECT CONCAT(CLIENT_TYPE_ID, ' ', SUPERVISOR_ID, ' ', DELETED) FROM TECH WHERE USER_NAME = 'pat'"));

		// Back to the list, then the row linked by the user name pat.
		page = _app.follow(_app.follow(page, "backToList"), "pat");
		page = _app.submit(page, "Delete");
		// After Delete the tech page is shown again.
		assertTrue(page, page.contains("class=\"editTech\""));
		// The tech is only flagged deleted, so the row is still there.
		assertEquals("1", _app.value("SELECT DELETED FROM TECH WHERE USER_NAME = 'pat'"));
	}

	@Test(timeout = 60000)
	public void techGroupNeedsNameAndManagerThenIsDeleted() throws Exception {
		_app.newCaller();
		String groups = _click(_click(_app.logIn("admin", "admin"), "Techs"), "Tech Groups");
		String page = _app.submit(groups, "New Tech Group");
		page = _app.submit(page, "Save", "groupName", "Field Team");
		// A name alone is refused; a manager is also required.
		assertTrue(page, page.contains("You must provide a Group Name and a Group Manager."));
		// "0" picks the first manager listed, who is tech 1.
		page = _app.submit(page, "Save", "groupName", "Field Team", "manager", "0");
		assertTrue(page, page.contains("The Tech Group was saved successfully."));
		assertEquals("1", _app.value("SELECT MANAGER_ID FROM TECH_GROUP WHERE NAME = 'Field Team'"));

		// Cancel returns to the group list, where the new group is a link.
		page = _click(_app.submit(page, "Cancel"), "Field Team");
		page = _app.submit(page, "Delete");
		assertFalse(page, page.contains("Field Team"));
		// A deleted tech group is removed outright, unlike techs, which are only flagged.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM TECH_GROUP WHERE NAME = 'Field Team'"));
	}

	@Test(timeout = 60000)
	public void locationNeedsANameAndItsRoomsAreAddedAndDeleted() throws Exception {
		_app.newCaller();
		String list = _click(_app.logIn("admin", "admin"), "Locations");
		String page = _app.submit(list, "New Location");
		// Location.locationName() reads an unset name as "": the name is still required.
		page = _app.submit(page, "Save", "city", "Springfield");
		assertTrue(page, page.contains("You must provide a Location Name."));
		// The refused save wrote no row for the city.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM LOCATION WHERE CITY = 'Springfield'"));
		page = _app.submit(page, "Save", "locationName", "Branch Office", "city", "Springfield");
		assertTrue(page, page.contains("The Location was saved successfully."));

		// Cancel back to the list, open Branch Office, then its Rooms tab.
		page = _click(_click(_app.submit(page, "Cancel"), "Branch Office"), "Rooms");
		page = _app.submit(page, "New Room");
		// A room without a name is refused.
		page = _app.submit(page, "Save");
		assertTrue(page, page.contains("You must provide a Room Name."));
		page = _app.submit(page, "Save", "roomName", "Room 101");
		assertTrue(page, page.contains("Room 101"));
		// The room is tied to Branch Office and not deleted.
		assertEquals("Branch Office 0", _app.value("SELECT CONCAT(l.LOCATION_NAME, ' ', r.DELETED) FROM ROOM r JOIN LOCATION l ON l.ID = r.LOCATION_ID WHERE r.ROOM_NAME = 'Room 101'"));
		// deleteRoom acts at once; the room is flagged deleted, not removed.
		page = _app.follow(page, "deleteRoom");
		assertEquals("1", _app.value("SELECT DELETED FROM ROOM WHERE ROOM_NAME = 'Room 101'"));

		// The Location Info tab holds the Delete button.
		page = _app.submit(_click(page, "Location Info"), "Delete");
		assertTrue(page, page.contains("class=\"editLocation\"") && !page.contains("Branch Office"));
		// The location stays in the table flagged DELETED 1 while dropping out of the list.
		assertEquals("1", _app.value("SELECT DELETED FROM LOCATION WHERE LOCATION_NAME = 'Branch Office'"));
	}

	@Test(timeout = 60000)
	public void departmentNeedsANameThenIsDeleted() throws Exception {
		_app.newCaller();
		String page = _click(_click(_app.logIn("admin", "admin"), "Locations"), "Department List");
		page = _app.submit(page, "New Department");
		// Empty Save is refused for the missing name.
		page = _app.submit(page, "Save");
		assertTrue(page, page.contains("You must provide a Department Name."));
		page = _app.submit(page, "Save", "departmentName", "Finance");
		assertTrue(page, page.contains("The Department was saved successfully."));
		// Cancel to the list, open Finance, then Delete.
		page = _app.submit(_click(_app.submit(page, "Cancel"), "Finance"), "Delete");
		assertFalse(page, page.contains("Finance"));
		// Departments are flagged deleted, not removed.
		assertEquals("1", _app.value("SELECT DELETED FROM DEPARTMENT WHERE NAME = 'Finance'"));
	}

	@Test(timeout = 60000)
	public void childRequestTypeNeedsALeadTech() throws Exception {
		String page = _app.submit(_setUpItem("ProblemList"), "New Request Type");
		// parent "0" picks the first request type offered, Sample Problem, which makes Printers a
		// child.
		page = _app.submit(page, "Save", "problemTypeName", "Printers", "parent", "0");
		// Without a lead tech the child is refused.
		assertTrue(page, page.contains("You must assign a lead technician."));
		// leadTech "0" picks the first tech listed.
		page = _app.submit(page, "Save", "problemTypeName", "Printers", "parent", "0", "leadTech", "0");
		assertTrue(page, page.contains("The entry was saved successfully."));
		// The stored parent of Printers is Sample Problem.
		assertEquals("Sample Problem", _app.value("SELECT p.PROBLEM_TYPE_NAME FROM PROBLEM_TYPE c JOIN PROBLEM_TYPE p ON p.ID = c.PARENT_ID WHERE c.PROBLEM_TYPE_NAME = 'Printers'"));
	}

	@Test(timeout = 60000)
	public void priorityTypeNameMustBeUniqueAndANewOneGetsItsAlertLevels() throws Exception {
		String page = _app.submit(_setUpItem("PriorityTypePrefs"), "New Priority Type");
		// Urgent is already taken by a seeded priority type.
		page = _app.submit(page, "Save", "priorityTypeName", "Urgent");
		assertTrue(page, page.contains("Another Priority Type already has this name."));
		page = _app.submit(page, "Save", "priorityTypeName", "Critical");
		assertTrue(page, page.contains("The Priority Type was added successfully"));
		// A new priority type gets three alert level rows.
		assertEquals("3", _app.value("SELECT COUNT(*) FROM ALERT a JOIN PRIORITY_TYPE p ON p.PRIORITY_TYPE_ID = a.PRIORITY_TYPE_ID WHERE p.PRIORITY_TYPE_NAME = 'Critical'"));
	}

	@Test(timeout = 60000)
	public void statusTypeNameMustBeUnique() throws Exception {
		String page = _app.submit(_setUpItem("StatusTypePrefsContainer"), "New Status Type");
		// Open is already taken by a seeded status type.
		page = _app.submit(page, "Save", "statusTypeName", "Open");
		assertTrue(page, page.contains("Another Status Type already has this name."));
		page = _app.submit(page, "Save", "statusTypeName", "Waiting on Parts");
		assertTrue(page, page.contains("The Status Type was saved successfully."));
		// Exactly one live status type carries the new name.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM STATUS_TYPE WHERE STATUS_TYPE_NAME = 'Waiting on Parts' AND DELETED = 0"));
	}

	@Test(timeout = 60000)
	public void smtpServerIsSavedWithItsConnectionTest() throws Exception {
		String page = _app.submit(_setUpItem("SmtpServerList"), "New SMTP Server");
		// A save with no host is refused before any connection is tried.
		page = _app.submit(page, "Save");
		assertTrue(page, page.contains("You must enter a server name or IP address."));
		// Nothing listens on _closedPort, so the connection test fails and the form reports the
		// error.
		page = _app.submit(page, "Save", "host", "127.0.0.1", "port", String.valueOf(_closedPort));
		assertTrue(page, page.contains("the following error occurred while attempting a connection with the SMTP server"));
		// Simple authentication (chosen by its name) over SSL: the connection test runs with them
		// (GreenMail offers neither, so the transport falls back to plain SMTP) and they are kept.
		page = _app.submit(page, "Save", "host", "127.0.0.1", "port", String.valueOf(_smtpPort), "authType", _choice(page, "Simple"), "useSsl", "1",
				"userName", "mailer", "password", "secret");
		assertTrue(page, page.contains("Preferences were updated successfully."));
		// AUTH_TYPE_ID 1 is Simple and USE_SSL 1; the row is picked by GreenMail's port.
		assertEquals("1 1 mailer", _app.value("SELECT CONCAT(AUTH_TYPE_ID, ' ', USE_SSL, ' ', USER_NAME) FROM SMTP_SERVER WHERE HOST = '127.0.0.1' AND PORT = " + _smtpPort));
		// The saved editor shows Simple selected and the SSL box checked.
		assertTrue(page, Pattern.compile("<option selected[^>]*>Simple</option>").matcher(page).find() && Pattern.compile("name=\"useSsl\"[^>]*checked").matcher(page).find());
	}

	@Test(timeout = 60000)
	public void incomingEmailAccountIsSavedWithItsConnectionTest() throws Exception {
		String page = _app.submit(_setUpItem("EmailAccountList"), "New E-Mail Account");
		// protocol "2" is stored as 2; the password is wrong on purpose.
		String[] account = { "emailEnabled", "1", "mailTicketsEmail", "tickets@example.com", "protocol", "2", "emailHost", "127.0.0.1", "userName", "tickets", "password", "wrong" };
		page = _app.submit(page, "Save", account);
		// The first submit stops because no request type was chosen.
		assertTrue(page, page.contains("You must select a Request Type."));
		// The protocol was chosen on the last submit, so the port was reset to POP3's: set it now.
		page = _app.submit(page, "Save", _with(account, "problemType", "0", "port", String.valueOf(_pop3Port)));
		// The wrong password fails the connection test against GreenMail's user.
		assertTrue(page, page.contains("the following error occurred while attempting a connection with the mail server"));
		// The added password pair follows the earlier "wrong"; the save succeeds, so the later
		// value is the one that counts.
		page = _app.submit(page, "Save", _with(account, "problemType", "0", "port", String.valueOf(_pop3Port), "password", "secret"));
		assertTrue(page, page.contains("E-Mail Account was updated successfully."));
		// "2 1 port": protocol, enabled flag and GreenMail's POP3 port.
		assertEquals("2 1 " + _pop3Port, _app.value("SELECT CONCAT(MAIL_TICKETS_PROTOCOL, ' ', EMAIL_ENABLED, ' ', PORT) FROM EMAIL_ACCOUNT WHERE MAIL_TICKETS_EMAIL = 'tickets@example.com'"));
		// The stored password does not contain the plain text secret.
		assertFalse(_app.value("SELECT PASSWORD FROM EMAIL_ACCOUNT WHERE MAIL_TICKETS_EMAIL = 'tickets@example.com'").contains("secret"));
	}

	@Test(timeout = 60000)
	public void emailOptionsRefuseAnInvalidFilterAndTestTheAttachmentFilter() throws Exception {
		String page = _setUpItem("EmailPref");
		// "(unclosed" opens a group it never closes, so it does not compile as a regular
		// expression.
		page = _app.submit(page, "Save", "emailSubjectFilter", "(unclosed");
		assertTrue(page, page.contains("E-mail subject filter is an invalid regular expression."));
		// The Java literal ".*\\.exe" is the pattern .*\.exe, names ending in .exe.
		page = _app.submit(page, "Save", "emailSubjectFilter", "^Out of office", "emailAttachmentFilter", ".*\\.exe");
		assertTrue(page, page.contains("Preferences were updated successfully."));
		// Both filters are stored as typed, backslash included.
		assertEquals("^Out of office .*\\.exe", _app.value("SELECT CONCAT(EMAIL_SUBJECT_FILTER, ' ', EMAIL_ATTACHMENT_FILTER) FROM PREFERENCE"));
		// Test runs the stored attachment filter against setup.exe.
		page = _app.submit(page, "Test", "attachmentRegexTestStr", "setup.exe");
		assertTrue(page, page.contains("Matches!"));
		// An attachment filter that is no valid pattern tests as no match.
		page = _app.submit(_app.submit(page, "Save", "emailAttachmentFilter", "(unclosed"), "Test", "attachmentRegexTestStr", "setup.exe");
		// The invalid filter is saved; its test answers No Match instead of an error.
		assertTrue(page, page.contains("No Match"));
		// The valid attachment filter is restored for the rest of the test.
		page = _app.submit(page, "Save", "emailAttachmentFilter", ".*\\.exe");
		// Notes first in the client's messages (choosing 1, the first choice, submits Update Order:
		// the parts before them move down), unknown senders accepted from an accepted domain only.
		page = _app.submit(_app.submit(page, "Update Order", "clientNotesOrder", "0"), "Save", "rejectUnknownMail", "2");
		assertTrue(page, page.contains("Preferences were updated successfully."));
		// "2 1 2 3 4": reject mode 2, notes first, and client info, ticket info and recipients
		// moved down to 2, 3 and 4.
		assertEquals("2 1 2 3 4", _app.value("SELECT CONCAT(p.REJECT_UNKNOWN_MAIL, ' ', t.NOTES_DISPLAY_ORDER, ' ', t.CLIENT_INFO_DISPLAY_ORDER, ' ', "
				+ "t.TICKET_INFO_DISPLAY_ORDER, ' ', t.RECIPIENTS_DISPLAY_ORDER) FROM PREFERENCE p JOIN EMAIL_TEMPLATE_PREF t ON t.ID = p.CLIENT_EMAIL_TEMPLATE_PREF_ID"));
		// Client Info hidden (the last choice): the parts after it move up, shown and stored so.
		page = _app.submit(page, "Update Order", "clientClientInfoOrder", "4");
		// Each select must show its part's expected choice: ClientInfo Hide, TicketInfo 2, Notes
		// 1, Recipients 3.
		for (String[] part : new String[][] { { "ClientInfo", "Hide" }, { "TicketInfo", "2" }, { "Notes", "1" }, { "Recipients", "3" } })
			assertTrue(page, Pattern.compile("name=\"client" + part[0] + "Order\">(?:(?!</select>).)*<option selected value=\"\\d\">" + part[1] + "<", Pattern.DOTALL).matcher(page).find());
		_app.submit(page, "Save");
		// "0 2 1 3": the hidden part is stored as 0; the others hold their new places.
		assertEquals("0 2 1 3", _app.value("SELECT CONCAT(t.CLIENT_INFO_DISPLAY_ORDER, ' ', t.TICKET_INFO_DISPLAY_ORDER, ' ', t.NOTES_DISPLAY_ORDER, ' ', t.RECIPIENTS_DISPLAY_ORDER) "
				+ "FROM PREFERENCE p JOIN EMAIL_TEMPLATE_PREF t ON t.ID = p.CLIENT_EMAIL_TEMPLATE_PREF_ID"));
	}

	@Test(timeout = 60000)
	public void emailLogoIsUploadedThenDeleted() throws Exception {
		byte[] png = _png();
		// The logo is uploaded on the e-mail options page.
		String page = _app.upload(_setUpItem("EmailPref"), "Upload", "logo.png", png);
		assertTrue(page, page.contains("class=\"emailLogoImage\""));
		// The stored image has the same byte length as the uploaded PNG.
		assertEquals(String.valueOf(png.length), _app.value("SELECT LENGTH(l.IMAGE_DATA) FROM EMAIL_LOGO l JOIN PREFERENCE p ON p.EMAIL_LOGO_ID = l.ID"));
		page = _app.submit(page, "Delete");
		assertFalse(page, page.contains("class=\"emailLogoImage\""));
		// Delete clears the preference's link to the logo.
		assertEquals(null, _app.value("SELECT EMAIL_LOGO_ID FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void billingRateTermAndTaxRateAreAdded() throws Exception {
		String page = _app.submit(_setUpItem("RatesAndTermsPrefsContainer"), "New Billing Rate");
		// The rate is given with two decimals.
		page = _app.submit(page, "Save", "rateName", "Standard", "rateValue", "85.50");
		assertTrue(page, page.contains("The Billing Rate was saved successfully."));
		page = _app.submit(_click(page, "Billing Terms"), "New Billing Term");
		page = _app.submit(page, "Save");
		// A billing term without a name is refused.
		assertTrue(page, page.contains("You must give the Billing Term a name."));
		page = _app.submit(page, "Save", "termName", "Net 30");
		assertTrue(page, page.contains("The Billing Term was saved successfully."));
		// The rate is stored with four decimals, 85.50 as 85.5000; the two tables are joined only
		// to read both values in one query.
		assertEquals("85.5000 Net 30", _app.value("SELECT CONCAT(r.RATE_VALUE, ' ', t.NAME) FROM BILLING_RATE r, BILLING_TERM t WHERE r.RATE_NAME = 'Standard' AND t.NAME = 'Net 30'"));

		// TaxesPref is followed by its id; the tax editor opens from there.
		page = _app.submit(_app.follow(page, "TaxesPref"), "New Tax Rate");
		page = _app.submit(page, "Save", "taxName", "VAT", "taxRate", "7.5");
		// A tax that applies to nothing is refused.
		assertTrue(page, page.contains("You must select at least one application of the tax"));
		page = _app.submit(page, "Save", "taxName", "VAT", "taxRate", "7.5", "applyToParts", "1");
		assertTrue(page, page.contains("The Tax Rate was saved successfully."));
		// "7.5000 1": the rate at four decimals and the parts flag set.
		assertEquals("7.5000 1", _app.value("SELECT CONCAT(RATE, ' ', APPLY_TO_PARTS) FROM TAX_RATE WHERE NAME = 'VAT'"));
	}

	@Test(timeout = 60000)
	public void reversedBusinessHoursAreSwapped() throws Exception {
		// Start 1020 (17:00) comes after end 480 (8:00).
		String page = _app.submit(_setUpItem("DateAndTimePrefsContainer"), "Save", "bizStartTime", "1020", "bizEndTime", "480");
		assertTrue(page, page.contains("Preferences were saved successfully."));
		// The default zone holds 480 1020: the save swapped the two.
		assertEquals("480 1020", _app.value("SELECT CONCAT(z.BIZ_START_TIME, ' ', z.BIZ_END_TIME) FROM BUSINESS_ZONE z JOIN PREFERENCE p ON p.DEFAULT_BUSINESS_ZONE_ID = z.ID"));
	}

	@Test(timeout = 60000)
	public void logInOptionsAreSaved() throws Exception {
		// Only self-enrolment is sent on the log-in options.
		String page = _app.submit(_setUpItem("LoginPref"), "Save", "selfEnroll", "1");
		assertTrue(page, page.contains("Preferences saved successfully."));
		assertEquals("1", _app.value("SELECT SELF_ENROLL FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void globalOptionsAreSaved() throws Exception {
		String page = _setUpItem("GeneralPrefsContainer");
		// The option value is read before submitting; User Name is stored as 1.
		page = _app.submit(page, "Save", "hostAddress", "helpdesk.example.com", "passwordResetAttribute", _choice(page, "User Name"));
		assertTrue(page, page.contains("Preferences were saved successfully."));
		// "helpdesk.example.com 1": host address and the User Name reset attribute.
		assertEquals("helpdesk.example.com 1", _app.value("SELECT CONCAT(HOST_ADDRESS, ' ', PASSWORD_RESET_ATTRIBUTE) FROM PREFERENCE"));
		// The password reset choice (listed by name) is kept.
		page = _setUpItem("GeneralPrefsContainer");
		// The reopened options page still has User Name selected.
		assertTrue(page, Pattern.compile("<option selected[^>]*>User Name</option>").matcher(page).find());
	}

	@Test(timeout = 60000)
	public void locationGroupNeedsANameThenIsDeleted() throws Exception {
		_app.newCaller();
		String page = _click(_click(_app.logIn("admin", "admin"), "Locations"), "Location Groups");
		page = _app.submit(page, "New Location Group");
		page = _app.submit(page, "Save");
		// A group without a name is refused.
		assertTrue(page, page.contains("The Location Group must have a Name."));
		page = _app.submit(page, "Save", "groupName", "North");
		assertTrue(page, page.contains("The Location Group was saved successfully."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM LOCATION_GROUP WHERE NAME = 'North'"));
		page = _app.submit(_click(_app.submit(page, "Cancel"), "North"), "Delete");
		assertFalse(page, page.contains("North"));
		// Location groups are removed outright, not flagged.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM LOCATION_GROUP WHERE NAME = 'North'"));
	}

	@Test(timeout = 60000)
	public void ticketStatusColourHoursAreSaved() throws Exception {
		// Tickets turn yellow after 12 hours and red after 24.
		String page = _app.submit(_setUpItem("JobTicketPrefsContainer"), "Save", "statusYellow", "12", "statusRed", "24");
		assertTrue(page, page.contains("Preferences were saved successfully."));
		assertEquals("12 24", _app.value("SELECT CONCAT(STATUS_YELLOW, ' ', STATUS_RED) FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void techPermissionSetIsSavedThenDeleted() throws Exception {
		String page = _app.submit(_setUpItem("TechPermissions"), "New Permission");
		// The rights a new set has are ticked: an unticked one is stored as denied.
		page = _app.submit(page, "Save", "permissionName", "Desk", "techView", "1", "locationEdit", null, "reportView", null);
		assertTrue(page, page.contains("Permission was saved successfully."));
		// "1 0 0": tech view kept, location edit and report view denied.
		assertEquals("1 0 0", _app.value("SELECT CONCAT(TECH_VIEW, ' ', LOCATION_EDIT, ' ', REPORT_VIEW) FROM TECH_PERMISSION WHERE NAME = 'Desk'"));
		// Back to the list, open Desk, then Delete.
		page = _app.submit(_click(_app.follow(page, "backToList"), "Desk"), "Delete");
		assertTrue(page, page.contains("New Permission") && !page.contains(">Desk</a>"));
		// Permission sets are removed outright.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM TECH_PERMISSION WHERE NAME = 'Desk'"));
	}

	@Test(timeout = 60000)
	public void billingIsSwitchedOn() throws Exception {
		// "1".equals also handles a null value; the check confirms that billing is off before this
		// save.
		assertFalse("1".equals(_app.value("SELECT BILLING_ENABLED FROM PREFERENCE")));
		String page = _app.submit(_setUpItem("PartsAndBillingOptions"), "Save", "billingEnabled", "1");
		assertTrue(page, page.contains("Preferences were saved successfully."));
		// The flag now reads 1.
		assertEquals("1", _app.value("SELECT BILLING_ENABLED FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void clientCustomFieldNeedsALabel() throws Exception {
		String page = _app.submit(_click(_setUpItem("CustomFieldsPref"), "Client"), "New Custom Field");
		// A blank label is refused.
		page = _app.submit(page, "Save", "label", "");
		assertTrue(page, page.contains("Label may not be blank."));
		page = _app.submit(page, "Save", "label", "Badge Number");
		assertTrue(page, page.contains("Changes have been saved.") && page.contains(">Badge Number</a>"));
		// TYPE 2 marks client custom fields.
		assertEquals("2", _app.value("SELECT TYPE FROM CUSTOM_FIELD_DEFINITION WHERE LABEL = 'Badge Number'"));
	}

	@Test(timeout = 60000)
	public void emailTemplateNeedsANameAndIsSaved() throws Exception {
		// "New Account Message" is a template link on the templates page.
		String page = _click(_setUpItem("EmailTemplateContainer"), "New Account Message");
		page = _app.submit(page, "Save", "templateName", "");
		// A blank name is refused.
		assertTrue(page, page.contains("You must enter a name."));
		page = _app.submit(page, "Save", "templateName", "Welcome Message", "subject", "Your new account");
		assertTrue(page, page.contains("Settings were updated successfully."));
		// The subject is stored with the template's name.
		assertEquals("Your new account", _app.value("SELECT SUBJECT FROM EMAIL_TEMPLATE WHERE NAME = 'Welcome Message'"));
	}

	@Test(timeout = 60000)
	public void emailTemplateTranslationIsAddedInPlaceThenDeleted() throws Exception {
		String page = _click(_setUpItem("EmailTemplateContainer"), "Reset/Forgot Password Message");
		// Add Translation runs through an Ajax request; the container then shows the editor.
		Matcher add = Pattern.compile("WHDAjax\\.request\\('([^']+)'[^>]*id=\"addLocalizedTemplate\"").matcher(page);
		// The translations container fetches its own content from data-updateurl.
		Matcher container = Pattern.compile("id=\"localizedTemplates\" data-updateurl=\"([^\"]+)\"").matcher(page);
		assertTrue(page, add.find() && container.find());
		// Add Translation answers 200 and gives no container to redraw.
		assertEquals(200, _app.ajax(add.group(1), null).statusCode());
		// The redrawn container now holds the translation editor.
		String editor = _app.ajax(container.group(1), "localizedTemplates").body();
		// The German option's value is read from the editor.
		Matcher locale = Pattern.compile("<option value=\"(\\d+)\">Germany - German \\(Deutschland\\)</option>").matcher(editor);
		assertTrue(editor, locale.find());
		// The translation is saved with the subject "Ihr Passwort".
		page = _app.submit(editor, "Save", "locale", locale.group(1), "localizedSubject", "Ihr Passwort");
		assertTrue(page, page.contains("German (Germany)") && page.contains("Ihr Passwort"));
		// The parent is the top-level template, the one whose PARENT_TEMPLATE_ID is null.
		String parent = "(SELECT ID FROM EMAIL_TEMPLATE WHERE NAME = 'Reset/Forgot Password Message' AND PARENT_TEMPLATE_ID IS NULL)";
		// The translation is a child template with locale de_DE.
		assertEquals("de_DE Ihr Passwort", _app.value("SELECT CONCAT(LOCALE, ' ', SUBJECT) FROM EMAIL_TEMPLATE WHERE PARENT_TEMPLATE_ID = " + parent));
		_app.follow(page, "deleteLocalizedTemplate");
		// The delete link removes the child row itself.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM EMAIL_TEMPLATE WHERE PARENT_TEMPLATE_ID = " + parent));
	}

	@Test(timeout = 60000)
	public void ticketCustomFieldIsLinkedToTheChosenRequestType() throws Exception {
		// New Custom Field straight from the item's opening list.
		String page = _app.submit(_setUpItem("CustomFieldsPref"), "New Custom Field");
		page = _app.submit(page, "Save", "label", "Cost Centre");
		// The first save adds a hint that linked request types may now be changed.
		assertTrue(page, page.contains("You may now modify linked Request Types."));
		String editor = _app.follow(page, "requestTypeEditorLink");
		// The option may already be selected, so the selected attribute is optional in the
		// pattern.
		Matcher sample = Pattern.compile("<option(?: selected)? value=\"(\\d+)\">Sample Problem</option>").matcher(editor);
		assertTrue(editor, sample.find());
		// Saving the request type editor answers with a script that closes its window.
		assertTrue(_app.submit(editor, "Save", "requestTypes", sample.group(1)).contains("window.close()"));
		// The editor's nested context hands the links to the field editor's, whose Save stores them.
		_app.submit(page, "Save");
		// The field is linked to Sample Problem through the link table.
		assertEquals("Sample Problem", _app.value("SELECT p.PROBLEM_TYPE_NAME FROM PROBLEM_TYPE_CUSTOM_FIELD_DEFINITIONS l JOIN PROBLEM_TYPE p ON p.ID = l.PROBLEM_TYPE_ID "
				+ "JOIN CUSTOM_FIELD_DEFINITION d ON d.ID = l.CUSTOM_FIELD_DEFINITION_ID WHERE d.LABEL = 'Cost Centre'"));
	}

	@Test(timeout = 60000)
	public void licenceKeyScreenRefusesAKeyItCannotVerify() throws Exception {
		// The stored key is read first so that it can be compared after the refusal.
		String saved = _app.value("SELECT WHD_LICENSE_KEY FROM PREFERENCE");
		String page = _app.submit(_setUpItem("LicenseSettings"), "Change License Key");
		// A key the screen cannot verify is typed in.
		page = _app.submit(page, "Save", "licenseKey", "AAAA-BBBB-CCCC-DDDD");
		assertTrue(page, page.contains("Invalid Key"));
		// The stored key is unchanged.
		assertEquals(saved, _app.value("SELECT WHD_LICENSE_KEY FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void customLogoIsUploadedAndShown() throws Exception {
		byte[] png = _png();
		// The logo is uploaded on the custom logo page.
		String page = _app.upload(_setUpItem("CustomLogoPref"), "Upload", "logo.png", png);
		assertTrue(page, page.contains("class=\"customLogoImage\""));
		// The stored image has the uploaded byte length.
		assertEquals(String.valueOf(png.length), _app.value("SELECT LENGTH(l.IMAGE_DATA) FROM CUSTOM_LOGO l JOIN PREFERENCE p ON p.CUSTOM_LOGO_ID = l.ID"));
	}

	@Test(timeout = 60000)
	public void billingLogoIsUploadedThenCleared() throws Exception {
		byte[] png = _png();
		String page = _app.upload(_setUpItem("PartsAndBillingOptions"), "Upload", "logo.png", png);
		assertTrue(page, page.contains("class=\"billingLogoImage\""));
		assertEquals(String.valueOf(png.length), _app.value("SELECT LENGTH(l.IMAGE_DATA) FROM BILLING_LOGO l JOIN PREFERENCE p ON p.BILLING_LOGO_ID = l.ID"));
		// Clear removes the logo.
		page = _app.submit(page, "Clear");
		assertFalse(page, page.contains("class=\"billingLogoImage\""));
		// No billing logo row is left at all.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM BILLING_LOGO"));
	}

	@Test(timeout = 60000)
	public void assetOptionsAreSaved() throws Exception {
		// assetAlertTech "0" picks the first tech, stored as 1; unit position 0 is stored as unit
		// code 2.
		String page = _app.submit(_setUpItem("AssetPref"), "Save", "assetNumberIncrement", "1", "assetAlertTech", "0", "timePeriodAmount", "3", "timePeriodUnit", "0");
		assertTrue(page, page.contains("Preferences were updated successfully."));
		// "1 1 3 2": increment, alert tech, amount 3 and unit code 2.
		assertEquals("1 1 3 2", _app.value("SELECT CONCAT(ASSET_NUMBER_INCREMENT, ' ', ASSET_ALERT_TECH_ID, ' ', ASSET_ALERT_TIME_NUMBER, ' ', ASSET_ALERT_TIME_UNIT) FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void leaseTypeNeedsANameAndKeepsItsExpiration() throws Exception {
		String page = _app.submit(_setUpItem("LeaseTypesEditor"), "New Lease Type");
		// An expiration amount without a name is refused.
		page = _app.submit(page, "Save", "timePeriodAmount", "36");
		assertTrue(page, page.contains("You must provide both Lease Name and Expiration."));
		// The third unit (months, 4): the amount is stored as a whole number, so the list reads the
		// period back.
		page = _app.submit(page, "Save", "leaseType", "Three-Year Lease", "timePeriodAmount", "36", "timePeriodUnit", "2");
		assertTrue(page, page.contains("The Lease Type was saved successfully.") && page.contains("Three-Year Lease"));
		// "36 4 0": 36 kept whole, position 2 stored as code 4, not deleted.
		assertEquals("36 4 0", _app.value("SELECT CONCAT(TIME_PERIOD_AMOUNT, ' ', TIME_PERIOD_UNIT, ' ', DELETED) FROM LEASE_TYPE WHERE LEASE_TYPE = 'Three-Year Lease'"));
		// Open the lease type from the list, then Delete.
		page = _app.submit(_click(page, "Three-Year Lease"), "Delete");
		assertFalse(page, page.contains("Three-Year Lease"));
		// Lease types are flagged deleted.
		assertEquals("1", _app.value("SELECT DELETED FROM LEASE_TYPE WHERE LEASE_TYPE = 'Three-Year Lease'"));
	}

	@Test(timeout = 60000)
	public void warrantyTypeIsSavedWithItsExpiration() throws Exception {
		String page = _app.submit(_setUpItem("WarrantyTypes"), "New Warranty Type");
		// Unit position 3 on the warranty form.
		page = _app.submit(page, "Save", "warrantyName", "Gold Cover", "timePeriodAmount", "2", "timePeriodUnit", "3");
		assertTrue(page, page.contains("The Warranty Type was saved successfully.") && page.contains("Gold Cover"));
		// "2 6": position 3 is stored as unit code 6.
		assertEquals("2 6", _app.value("SELECT CONCAT(TIME_PERIOD_AMOUNT, ' ', TIME_PERIOD_UNIT) FROM WARRANTY_TYPE WHERE WARRANTY_NAME = 'Gold Cover'"));
	}

	@Test(timeout = 60000)
	public void locationOptionsAreSavedAndTheirMessageStaysWithThem() throws Exception {
		// Rooms switched on in the location options.
		String page = _app.submit(_setUpItem("LocationPref"), "Save", "useRooms", "1");
		assertTrue(page, page.contains("Preferences were saved successfully."));
		// The rooms flag now reads 1.
		assertEquals("1", _app.value("SELECT USE_ROOMS FROM PREFERENCE"));
		// The set-up menu's message box is shared by its items: the next item starts without it.
		page = _app.follow(page, "AssetPref");
		// The saved message is gone on the next item.
		assertFalse(page, page.contains("Preferences were saved successfully."));
	}

	@Test(timeout = 60000)
	public void techJoinsALocationGroupAndLeavesIt() throws Exception {
		_app.newCaller();
		// Techs, admin's row, then the editor's Location Groups tab.
		String page = _click(_app.follow(_click(_app.logIn("admin", "admin"), "Techs"), "admin"), "Location Groups");
		// "0" picks the first group offered, Sample Location Group.
		page = _app.submit(_app.submit(page, "Add Location Group"), "Save", "locationGroup", "0");
		assertTrue(page, page.contains("locationGroupName\">Sample Location Group"));
		// Tech 1 now has one group link row.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM LOCATION_GROUP_TECH WHERE TECH_ID = 1"));
		// Removed from a fresh editor: the editor's own editing context is never locked, so the
		// invalidation after the add does not reach it and a removal on that page is not saved.
		_app.newCaller();
		page = _click(_app.follow(_click(_app.logIn("admin", "admin"), "Techs"), "admin"), "Location Groups");
		// The remove link's id is spelled removelocationGroup.
		page = _app.follow(page, "removelocationGroup");
		assertFalse(page, page.contains("locationGroupName\">Sample Location Group"));
		// Tech 1 has no group links left.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM LOCATION_GROUP_TECH WHERE TECH_ID = 1"));
	}

	@Test(timeout = 60000)
	public void techGroupGetsALevelWithItsTechsAndARequestType() throws Exception {
		_app.newCaller();
		// Techs, Tech Groups, then the seeded Admin Group.
		String group = _click(_click(_click(_app.logIn("admin", "admin"), "Techs"), "Tech Groups"), "Admin Group");
		// The editor's own Techs tab follows the Techs section's tab of that name.
		String page = _app.submit(_clickLast(group, "Techs"), "Add Level");
		// levelTechs "0" puts the first tech, Joe Admin, on the new level.
		page = _app.submit(page, "Save", "levelTechs", "0");
		assertTrue(page, page.contains("levelTechs\">Joe Admin"));
		// A level of group 1 now holds tech 1.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TECH_GROUP_LEVEL_TECH t JOIN TECH_GROUP_LEVEL l ON l.ID = t.TECH_GROUP_LEVEL_ID WHERE l.TECH_GROUP_ID = 1 AND t.TECH_ID = 1"));

		// The editor's Request Types tab.
		page = _app.submit(_click(page, "Request Types"), "Add Request Type");
		// groupProblems "0" adds the first request type offered, Sample Problem.
		page = _app.submit(page, "Save", "groupProblems", "0");
		assertTrue(page, page.contains("groupProblemName\">Sample Problem"));
		// Adding a request type sets its GROUP_ID to the group, 1.
		assertEquals("1", _app.value("SELECT GROUP_ID FROM PROBLEM_TYPE WHERE PROBLEM_TYPE_NAME = 'Sample Problem'"));
		page = _app.follow(page, "removeGroupProblem");
		assertFalse(page, page.contains("groupProblemName\">Sample Problem"));
		// Removal clears GROUP_ID back to null.
		assertEquals(null, _app.value("SELECT GROUP_ID FROM PROBLEM_TYPE WHERE PROBLEM_TYPE_NAME = 'Sample Problem'"));
	}

	@Test(timeout = 60000)
	public void departmentGroupNeedsANameAndTakesADepartment() throws Exception {
		// Department 60, Sales, for the group to take.
		_app.update("INSERT INTO DEPARTMENT (ID, NAME, DELETED, SUBSCRIBER_ID) VALUES (60, 'Sales', 0, 1)");
		_app.newCaller();
		String page = _app.submit(_click(_click(_app.logIn("admin", "admin"), "Locations"), "Department Groups"), "New Department Group");
		page = _app.submit(page, "Save");
		// A group without a name is refused.
		assertTrue(page, page.contains("The Department Group must have a Name."));
		page = _app.submit(page, "Save", "groupName", "East Region");
		assertTrue(page, page.contains("The Department Group was saved successfully."));
		// The saved group's Departments tab.
		page = _app.submit(_click(page, "Departments"), "Add Department");
		// "0" picks the first department offered; the check expects that to be Sales.
		page = _app.submit(page, "Save", "groupDepartments", "0");
		assertTrue(page, page.contains("groupDepartmentName\">Sales"));
		// Sales now points at East Region.
		assertEquals("East Region", _app.value("SELECT g.GROUP_NAME FROM DEPARTMENT d JOIN DEPARTMENT_GROUP g ON g.ID = d.DEPARTMENT_GROUP_ID WHERE d.ID = 60"));
		page = _app.follow(page, "removeGroupDepartment");
		assertFalse(page, page.contains("groupDepartmentName\">Sales"));
		// Removal clears the department's group link.
		assertEquals(null, _app.value("SELECT DEPARTMENT_GROUP_ID FROM DEPARTMENT WHERE ID = 60"));
	}

	@Test(timeout = 60000)
	public void customFieldTakesItsOptionsFromAFileAndAnEncryptedTextField() throws Exception {
		String page = _app.submit(_click(_setUpItem("CustomFieldsPref"), "Asset"), "New Custom Field");
		// Newline-delimited options are kept semicolon-delimited.
		page = _app.upload(page, "Upload", "options.txt", "Red\nGreen\nBlue\n".getBytes("UTF-8"), "label", "Colour", "displayStyle", "3");
		// Three options were read from the three lines.
		assertTrue(page, page.contains("optionsFileCount\">3<"));
		// Uploaded again, the file replaces the first upload.
		page = _app.upload(page, "Upload", "options.txt", "Red\nGreen\nBlue\n".getBytes("UTF-8"), "label", "Colour", "displayStyle", "3");
		assertTrue(page, page.contains("optionsFileCount\">3<"));
		page = _app.submit(page, "Save");
		// "3 Red;Green;Blue;": style 3, with each line ended by a semicolon; the stored bytes are
		// converted to text for the comparison.
		assertEquals("3 Red;Green;Blue;", _app.value("SELECT CONCAT(STORED_DISPLAY_STYLE, ' ', CONVERT(OPTIONS_FILE USING utf8)) FROM CUSTOM_FIELD_DEFINITION WHERE LABEL = 'Colour'"));

		page = _app.submit(_click(_setUpItem("CustomFieldsPref"), "Asset"), "New Custom Field");
		// Encryption and searchable are both sent as 1.
		page = _app.submit(page, "Save", "label", "Licence Code", "displayStyle", "0", "useEncryption", "1", "searchable", "1");
		// An encrypted field is not searchable.
		assertEquals("1 0", _app.value("SELECT CONCAT(USE_ENCRYPTION, ' ', SEARCHABLE) FROM CUSTOM_FIELD_DEFINITION WHERE LABEL = 'Licence Code'"));
	}

	/** The page behind the last link whose text is that (a tab of a container below a section's tabs). */
	private static String _clickLast(String page, String text) throws Exception {
		// Unlike _click, there is no icon alternative: only links whose content is exactly the
		// text match.
		Matcher m = Pattern.compile("<a ([^>]*)>" + Pattern.quote(text) + "</a>").matcher(page);
		String attributes = null;
		// Every match is scanned so that the last link on the page is the one used.
		while (m.find()) {
			attributes = m.group(1);
		}
		// A page without the link fails the test with the page in the message.
		assertTrue("no link " + text + " in " + page, attributes != null);
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(attributes);
		assertTrue(href.find());
		return _app.page(href.group(1));
	}

	/** A small PNG image (40 x 20, black). */
	private static byte[] _png() throws Exception {
		// A new TYPE_INT_RGB image starts with every pixel zero, which is black.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The image is encoded in memory; tests compare its byte count with the stored image
		// length.
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String[] _with(String[] fields, String... more) {
		// copyOf returns a new, longer array, so the caller's base fields stay unchanged and can
		// be reused for later submits.
		String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
		// The extra pairs go after the originals, in order.
		System.arraycopy(more, 0, all, fields.length, more.length);
		return all;
	}

	@Test(timeout = 60000)
	public void loggerLevelIsChangedForItsOwnRowAndStoredWithTheRemoteServers() throws Exception {
		_app.newCaller();
		// Global options (shown first in the Setup menu) link to the logger levels page.
		String page = _app.follow(_app.follow(_click(_app.logIn("admin", "admin"), "Setup"), "loggerLevelsLink"), "expandLogger");
		// A child row of the expanded tree (one component declaration serves every row) sets its own logger.
		String row = page.substring(page.lastIndexOf("<form", page.indexOf("Web Help Desk Packages</span>")));
		// Level 10000 is shown as DEBUG on the packages row.
		page = _app.submit(row, "Set", "level", "10000");
		assertTrue(page, page.contains("Web Help Desk Packages</span> (<span class=\"loggerLevelName\">DEBUG"));
		// The parent row keeps its level: the Set reached only its own row.
		assertFalse(page, page.contains("All Daemons</span> (<span class=\"loggerLevelName\">DEBUG"));
		// The level is stored under the packages row's logger name.
		assertEquals("10000", _app.value("SELECT LEVEL FROM LOGGER_SETTING WHERE NAME = 'whd.daemon.com.bravelin'"));
		// The widgets row, one level down, sets the daemon logger of the widgets package.
		page = _app.follow(page.substring(page.lastIndexOf("<form", page.indexOf("Web Help Desk Packages</span>"))), "expandLogger");
		// The widgets row is found the same way inside the expanded page.
		_app.submit(page.substring(page.lastIndexOf("<form", page.indexOf("BraveLin Widgets"))), "Set", "level", "20000");
		// The widgets logger is stored with level 20000.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM LOGGER_SETTING WHERE NAME = 'whd.daemon.com.bravelin.widgets' AND LEVEL = 20000"));
		// A .invalid name does not resolve, so the save reports an unknown host.
		page = _app.submit(page, "Save", "useRemoteLoggers", "1", "remoteLoggerServers", "no-such-host.invalid:4560");
		assertTrue(page, page.contains("Unknown Host: no-such-host.invalid"));
		// An address that resolves is accepted, even though nothing listens on that port.
		page = _app.submit(page, "Save", "useRemoteLoggers", "1", "remoteLoggerServers", "127.0.0.1:" + _closedPort);
		assertTrue(page, page.contains("Remote server list updated successfully."));
		assertEquals("1 127.0.0.1:" + _closedPort, _app.value("SELECT CONCAT(USE_REMOTE_LOGGERS, ' ', REMOTE_LOGGER_SERVERS) FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void scheduledTaskIsSavedWithItsScheduleAndTicketTemplateAndRunNow() throws Exception {
		_app.newCaller();
		// Tickets, Task Manager, then New Task.
		String page = _app.submit(_click(_click(_app.logIn("admin", "admin"), "Tickets"), "Task Manager"), "New Task");
		page = _app.submit(page, "Save");
		// A task without a name is refused.
		assertTrue(page, page.contains("The Task must have a name."));
		// Weekly (the default) on Mondays and Wednesdays at 9:00, from a past start date.
		page = _app.submit(page, "Save", "taskName", "Backup check", "scheduled", "1", "startDate", "01/01/2026", "daysOfWeek", "2;4", "minuteOfDay", "540");
		assertTrue(page, page.contains("The Task was created successfully."));
		// "1 1 2;4 540": scheduled, weekly interval type 1, the days and the minute.
		assertEquals("1 1 2;4 540", _app.value("SELECT CONCAT(SCHEDULED, ' ', INTERVAL_TYPE, ' ', DAYS_OF_WEEK, ' ', MINUTE_OF_DAY) FROM TASK WHERE NAME = 'Backup check'"));
		// The save worked out a next trigger date.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TASK WHERE NAME = 'Backup check' AND NEXT_TRIGGER_DATE IS NOT NULL"));

		// The client of the task's tickets, looked up below the form and kept by Save.
		page = _app.follow(_app.submit(page, "Find Clients", "clientLookupLastName", "Client"), "addClientLink");
		// Demo Client is now shown on the task.
		assertTrue(page, page.contains("taskClientName\">Demo Client<"));
		page = _app.submit(page, "Save");
		// Saving stores the client, id 1.
		assertEquals("1", _app.value("SELECT CLIENT_ID FROM TASK WHERE NAME = 'Backup check'"));

		// The Task Elements tab, then a new element.
		page = _app.submit(_click(page, "Task Elements"), "New Task Element");
		page = _app.submit(page, "Save", "subject", "Check the backups");
		// An element without a problem type is refused.
		assertTrue(page, page.contains("The Task Element must have a Problem Type"));
		// A refused Save & New keeps the element and its subject in the form.
		page = _app.submit(page, "Save &amp; New", "subject", "Check the backups");
		// The refused form keeps the subject the user typed.
		assertTrue(page, page.contains("The Task Element must have a Problem Type") && page.contains("value=\"Check the backups\""));
		// The problem type's value may be non-numeric, so [^"]+ is used here instead of _choice.
		Matcher type = Pattern.compile("<option value=\"([^\"]+)\"[^>]*>Sample Problem</option>").matcher(page);
		assertTrue(page, type.find());
		// The ticket's tech, location and priority; the next element's ticket once this one is closed.
		page = _app.submit(page, "Save &amp; New", "problemType", type.group(1), "subject", "Check the backups", "problemDetail", "Read the backup log",
				"tech", _choice(page, "Lim Ited"), "location", _choice(page, "Sample Location"), "priority", _choice(page, "High"),
				"nextElementOption", "1", "statusTypes", _choice(page, "Closed"));
		assertTrue(page, page.contains("The Task Element was saved successfully."));
		// The second element's ticket is made only after the first ticket is closed.
		page = _app.submit(page, "Save", "problemType", type.group(1), "subject", "Label the tapes", "problemDetail", "Date on each tape");
		// The Task Info tab holds Run Now.
		page = _app.submit(_click(page, "Task Info"), "Run Now");
		assertTrue(page, page.contains("The Task was run successfully."));
		// One entry per ticket of the task's runs, in ticket id order: subject, client, tech,
		// location and priority, with "-" for a null.
		String tickets = "SELECT GROUP_CONCAT(CONCAT(j.SUBJECT, ' ', j.CLIENT_ID, ' ', IFNULL(j.ASSIGNED_TECH_ID, '-'), ' ', IFNULL(j.LOCATION_ID, '-'), ' ', j.PRIORITY_TYPE_ID) ORDER BY j.JOB_TICKET_ID) "
				+ "FROM JOB_TICKET j JOIN TASK_RUN r ON j.TASK_RUN_ID = r.ID JOIN TASK t ON r.TASK_ID = t.ID WHERE t.NAME = 'Backup check'";
		// The run made only the first element's ticket: client 1, tech 50, location 1, priority 2.
		assertEquals("Check the backups 1 50 1 2", _app.value(tickets));
		// Closed, the first ticket lets the task daemon make the second, for the same client.
		_app.update("UPDATE JOB_TICKET SET STATUS_TYPE_ID = 3 WHERE SUBJECT = 'Check the backups'");
		_app.runDaemon(page, "TaskDaemon");
		// The daemon added the second element's ticket for the same client 1.
		assertTrue(_app.value(tickets), _app.value(tickets).startsWith("Check the backups 1 50 1 2,Label the tapes 1 "));
		// The run shows in the task's history (a fresh editor: the run joins only its own side) until cleared.
		_app.newCaller();
		// Tickets, Task Manager, the task, then its History tab.
		page = _click(_click(_click(_click(_app.logIn("admin", "admin"), "Tickets"), "Task Manager"), "Backup check"), "History");
		assertTrue(page, page.contains("taskRunTicket"));
		// Clear History removes the run from the list.
		page = _app.submit(page, "Clear History");
		assertFalse(page, page.contains("taskRunTicket"));
		// A single "1" means one run row, now flagged as cleared.
		assertEquals("1", _app.value("SELECT GROUP_CONCAT(r.CLEARED_IN_HISTORY) FROM TASK_RUN r JOIN TASK t ON r.TASK_ID = t.ID WHERE t.NAME = 'Backup check'"));
	}

	@Test(timeout = 60000)
	public void serviceTimeBlocksAreAddedToALocationAndAnExpiredBlockKeepsOnlyItsUsedTime() throws Exception {
		// Location 9080 for the service time blocks.
		_app.update("INSERT INTO LOCATION (ID, LOCATION_NAME, DELETED, SUBSCRIBER_ID) VALUES (9080, 'Service Site', 0, 1)");
		// Service time switched on in the location options, then for the location itself.
		String page = _app.submit(_setUpItem("LocationPref"), "Save", "serviceTimeEnabled", "1");
		assertTrue(page, page.contains("Preferences were saved successfully."));
		_app.newCaller();
		// Locations, open Service Site, then Edit.
		page = _app.submit(_click(_click(_app.logIn("admin", "admin"), "Locations"), "Service Site"), "Edit");
		// The location's own service time flag.
		page = _app.submit(page, "Save", "serviceTimeEnabled", "1");
		// "1 1": both the preference and the location are switched on.
		assertEquals("1 1", _app.value("SELECT CONCAT(p.SERVICE_TIME_ENABLED, ' ', l.SERVICE_TIME_ENABLED) FROM PREFERENCE p, LOCATION l WHERE l.ID = 9080"));
		// The location's Service Time tab appears now.
		page = _click(page, "Service Time");
		// A first block of 120 minutes saved with Save & New, which opens the next empty block.
		page = _app.submit(_app.submit(page, "New Time Block"), "Save &amp; New", "timeOriginal", "120");
		// Expired with nothing used: none of its 60 minutes count.
		page = _app.submit(page, "Save", "timeOriginal", "60", "isExpiring", "1", "expirationDate", "01/01/2020");
		// The block list with its delete controls is shown.
		assertTrue(page, page.contains("class=\"deleteTimeBlock\""));
		// Each block reads original, actual and expired, in id order: 120 stays whole; the expired
		// 60 keeps 0 and is flagged 1.
		assertEquals("120 120 0,60 0 1", _app.value("SELECT GROUP_CONCAT(CONCAT(TIME_ORIGINAL, ' ', TIME_ACTUAL, ' ', IFNULL(EXPIRED, 0)) ORDER BY ID) FROM SERVICE_TIME_BLOCK WHERE LOCATION_ID = 9080"));
		// Marked as expiring before its date is known: saved with all its minutes.
		page = _app.submit(_app.submit(page, "New Time Block"), "Save", "timeOriginal", "30", "isExpiring", "1", "expirationDate", "");
		// The third block keeps all 30 minutes and is not flagged expired.
		assertEquals("120 120 0,60 0 1,30 30 0", _app.value("SELECT GROUP_CONCAT(CONCAT(TIME_ORIGINAL, ' ', TIME_ACTUAL, ' ', IFNULL(EXPIRED, 0)) ORDER BY ID) FROM SERVICE_TIME_BLOCK WHERE LOCATION_ID = 9080"));
	}

	@Test(timeout = 60000)
	public void requestTypeSettingsAreCopiedToTheChildrenOrToEveryLevelBelow() throws Exception {
		// Parent 9060 has both flags set; child 9061 and grandchild 9062 have neither.
		_app.update("INSERT INTO PROBLEM_TYPE (ID, PROBLEM_TYPE_NAME, PARENT_ID, LEAD_TECH_ID, LOCKED, DELETED, MODEL_REQUIRED, SHOW_CLIENT, SUBSCRIBER_ID) "
				+ "VALUES (9060, 'Tiered Parent', NULL, 1, 0, 0, 1, 1, 1), (9061, 'Tiered Child', 9060, 1, 0, 0, 0, 0, 1), (9062, 'Tiered Grandchild', 9061, 1, 0, 0, 0, 0, 1)");
		// copyType "0" copies to the children only.
		String page = _app.submit(_click(_setUpItem("ProblemList"), "Tiered Parent"), "Copy Settings", "copyType", "0");
		assertTrue(page, page.contains("Settings copied to children successfully."));
		// The child now has "1 1"; the grandchild still has "0 0".
		assertEquals("1 1,0 0", _app.value("SELECT GROUP_CONCAT(CONCAT(MODEL_REQUIRED, ' ', SHOW_CLIENT) ORDER BY ID) FROM PROBLEM_TYPE WHERE ID IN (9061, 9062)"));
		// copyType "1" copies to every level below.
		page = _app.submit(page, "Copy Settings", "copyType", "1");
		// Both levels now have "1 1".
		assertEquals("1 1,1 1", _app.value("SELECT GROUP_CONCAT(CONCAT(MODEL_REQUIRED, ' ', SHOW_CLIENT) ORDER BY ID) FROM PROBLEM_TYPE WHERE ID IN (9061, 9062)"));
	}

	@Test(timeout = 60000)
	public void taxRatesAreReappliedToEveryTicketWithBilledTime() throws Exception {
		// The default tax, 10 percent, applies to labour only.
		_app.update("INSERT INTO TAX_RATE (ID, NAME, RATE, APPLY_TO_LABOR, APPLY_TO_PARTS, APPLY_TO_SHIPPING, IS_DEFAULT, DELETED, DISPLAY_ORDER, SUBSCRIBER_ID) VALUES (9070, 'Labour Tax', 10, 1, 0, 0, 1, 0, 9, 1)");
		// Ticket 9070 has no location and 60 minutes of job time.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBJECT, QUESTION_TEXT, ASSIGNED_TECH_ID, LOGGED_BY_ID, PRIORITY_TYPE_ID, PROBLEM_TYPE_ID, STATUS_TYPE_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, LAST_UPDATED, JOB_COST, JOB_TIME) "
				+ "VALUES (9070, 'Billed job', 'Repair', 1, 1, 3, 1, 1, 1, 0, NOW(), NOW(), 0, 60)");
		// A note with 60 billed minutes on ticket 9070.
		_app.update("INSERT INTO TECH_NOTE (TECH_NOTE_ID, JOB_TICKET_ID, TECHNICIAN_ID, BILLING_MINUTES, DATE, CREATION_DATE, NOTE_TEXT, HIDDEN) VALUES (9070, 9070, 1, 60, NOW(), NOW(), 'Work', 0)");
		// The button on the tax rates page that reapplies the current rates.
		_app.submit(_app.follow(_setUpItem("RatesAndTermsPrefsContainer"), "TaxesPref"), "Update All Tickets With Current Rates");
		// The ticket (no location) gets a copy of the default rate, linked to it.
		assertEquals("10.0000 9070", _app.value("SELECT GROUP_CONCAT(CONCAT(RATE, ' ', TAX_RATE_SOURCE_ID)) FROM TICKET_TAX_RATE WHERE JOB_TICKET_ID = 9070"));
	}

	@Test(timeout = 60000)
	public void backUpNowRunsTheBackupCommandOfTheDatabaseSettings() throws Exception {
		// With no command set, backing up is refused.
		String page = _app.submit(_setUpItem("DBConfigPanel"), "Back Up Now");
		assertTrue(page, page.contains("Cannot backup database because no Backup Command has been provided."));
		// The temp file is deleted at once, so its path is free for the dump to create.
		java.io.File dump = java.io.File.createTempFile("whd-backup", ".sql");
		dump.delete();
		// The dump writes the PREFERENCE table of the application's database to that file.
		page = _app.submit(page, "Back Up Now", "dbBackupCommand", "mysqldump -uroot " + _app.dbName() + " PREFERENCE --result-file=" + dump);
		assertTrue(page, page.contains("Backup Command executed successfully."));
		// A non-empty file shows the command ran.
		assertTrue(dump.length() > 0);
		dump.delete();
		// A dump to standard output, more than a pipe holds, ends too.
		page = _app.submit(page, "Back Up Now", "dbBackupCommand", "mysqldump -uroot " + _app.dbName());
		assertTrue(page, page.contains("Backup Command executed successfully."));
		// A command starting with rm is refused before it runs.
		page = _app.submit(page, "Back Up Now", "dbBackupCommand", "rm " + dump);
		assertTrue(page, page.contains("'rm' and 'rmdir' are not allowed in backup command."));
	}

	@Test(timeout = 60000)
	public void systemInformationShowsTheRuntimeAndItsClassPathOnRequest() throws Exception {
		String page = _setUpItem("JavaSystemProperties");
		// The page shows the test runtime's own java.version followed by " (".
		assertTrue(page, page.contains("class=\"javaVersion\">" + System.getProperty("java.version") + " ("));
		// The class path stays hidden until toggled.
		assertFalse(page, page.contains("class=\"javaClasspath\""));
		// One class path entry a line.
		page = _app.follow(page, "toggleSysParamTable");
		// The first entry is followed by <br> and the path separator that starts the next line.
		assertTrue(page, Pattern.compile("class=\"javaClasspath\">[^<]+<br>:").matcher(page).find());
	}

	@Test(timeout = 60000)
	public void backupScheduleIsSavedWithTheDatabaseSettingsAndNoDayMeansNone() throws Exception {
		// Mondays and Fridays (bits 1 and 5) at 2:30.
		String page = _app.submit(_setUpItem("DBConfigPanel"), "Save and Test Connection", "M", "1", "F", "1", "hourOfDay", "2", "minuteOfHour", "30");
		assertFalse(page, page.contains("scheduleNotEnabled"));
		// 34 = 2 + 32 for bits 1 and 5, and 150 = 2 × 60 + 30 minutes.
		assertEquals("34 150", _app.value("SELECT CONCAT(DB_BACKUP_DAYS_FLAGS, ' ', DB_BACKUP_MINUTE_OF_DAY) FROM PREFERENCE"));
		// null unticks both days.
		page = _app.submit(page, "Save and Test Connection", "M", null, "F", null);
		// With no day set, the page marks the schedule as not enabled.
		assertTrue(page, page.contains("scheduleNotEnabled"));
		// The stored flags fall to 0.
		assertEquals("0", _app.value("SELECT DB_BACKUP_DAYS_FLAGS FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void customFieldMovedToTheTopRenumbersTheOthers() throws Exception {
		// Floor and then Wing are saved in that order, each through a new editor.
		for (String label : new String[] { "Floor", "Wing" }) {
			_app.submit(_app.submit(_click(_setUpItem("CustomFieldsPref"), "Location"), "New Custom Field"), "Save", "label", label);
		}
		String page = _app.submit(_click(_setUpItem("CustomFieldsPref"), "Location"), "New Custom Field");
		// Building asks for position 1.
		_app.submit(page, "Save", "label", "Building", "displayOrder", "1");
		// Other location fields (from other tests) keep their relative order below it, numbered 1..n without gaps.
		String from = " FROM CUSTOM_FIELD_DEFINITION WHERE TYPE = (SELECT TYPE FROM CUSTOM_FIELD_DEFINITION WHERE LABEL = 'Building') AND DELETED = 0";
		String labels = _app.value("SELECT GROUP_CONCAT(LABEL ORDER BY DISPLAY_ORDER)" + from);
		// Building comes first and Floor still comes before Wing.
		assertTrue(labels, labels.startsWith("Building,") && labels.indexOf("Floor") < labels.indexOf("Wing"));
		// With n fields, the highest position is n.
		assertEquals(_app.value("SELECT COUNT(*)" + from), _app.value("SELECT MAX(DISPLAY_ORDER)" + from));
		// n distinct positions with n as the highest: positions 1 to n without gaps or repeats, if
		// none is below 1.
		assertEquals(_app.value("SELECT COUNT(*)" + from), _app.value("SELECT COUNT(DISTINCT DISPLAY_ORDER)" + from));
	}

	@Test(timeout = 60000)
	public void supportKeyDialogRefusesALicenceNameAndKeyItCannotVerify() throws Exception {
		String saved = _app.value("SELECT WHD_LICENSE_KEY FROM PREFERENCE");
		String page = _app.submit(_setUpItem("LicenseSettings"), "Change License Key");
		// Blank name and key.
		page = _app.submit(page, "Generate Support Key", "supportLicenseName", "", "supportLicenseKey", "");
		// The dialog asks for the name first.
		assertTrue(page, page.contains("supportKeyError\">Please enter a License Name<"));
		// A name and key pair the dialog cannot verify.
		page = _app.submit(page, "Generate Support Key", "supportLicenseName", "Nobody", "supportLicenseKey", "1234-5678");
		assertTrue(page, page.contains("supportKeyError\">Invalid License Name or Key<"));
		// The stored licence key is unchanged.
		assertEquals(saved, _app.value("SELECT WHD_LICENSE_KEY FROM PREFERENCE"));
	}

	@Test(timeout = 60000)
	public void techGivenAPermissionSetWithoutReportsLosesTheReportsMenu() throws Exception {
		// Tech 52 is inserted with no TECH_PERMISSION_ID value.
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUPERVISOR_ID, SUBSCRIBER_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (52, 'rex', 'rex@example.com', 'rex', 'Rex', 'Ray', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		_app.newCaller();
		// With no permission set, rex sees the Reports menu item.
		assertTrue(_app.logIn("rex", "rex").contains("<br>Reports</a>"));
		_app.newCaller();
		// Techs, rex's row, then Edit.
		String page = _app.submit(_app.follow(_click(_app.logIn("admin", "admin"), "Techs"), "rex"), "Edit");
		// The Limited set, whose report view right is 0.
		page = _app.submit(page, "Save", "techPermission", _choice(page, "Limited"));
		assertTrue(page, page.contains("The Tech was saved successfully."));
		// rex now holds set 50.
		assertEquals("50", _app.value("SELECT TECH_PERMISSION_ID FROM TECH WHERE ID = 52"));
		_app.newCaller();
		page = _app.logIn("rex", "rex");
		// After a new log-in, Tickets is still in the menu and Reports is gone.
		assertTrue(page, page.contains("<br>Tickets</a>") && !page.contains("<br>Reports</a>"));
	}

	@Test(timeout = 60000)
	public void exchangeAccountOfATechGroupTurnsItsMailboxIntoTickets() throws Exception {
		// Tech group 9300, managed by tech 1.
		_app.update("INSERT INTO TECH_GROUP (ID, NAME, LOCKED, SUBSCRIBER_ID, MANAGER_ID) VALUES (9300, 'Mail Desk', 0, 1, 1)");
		// Request type 9300 belongs to group 9300.
		_app.update("INSERT INTO PROBLEM_TYPE (ID, PROBLEM_TYPE_NAME, GROUP_ID, LEAD_TECH_ID, LOCKED, DELETED, SUBSCRIBER_ID) VALUES (9300, 'Mailed Requests', 9300, 1, 0, 0, 1)");
		// Client 9300's address matches the mail's sender.
		_app.update("INSERT INTO CLIENT (ID, FIRST_NAME, LAST_NAME, EMAIL, USER_NAME, SUBSCRIBER_ID, DELETED) VALUES (9300, 'Ada', 'Mail', 'ada@mail.example', 'adamail', 1, 0)");
		// The mailbox exdesk (the address's part before "@"), with one mail in its Inbox.
		java.io.File inbox = new java.io.File(_mailboxes, "exdesk/Inbox");
		// mkdirs also creates the exdesk folder above Inbox.
		inbox.mkdirs();
		// A plain-text mail with CRLF line ends, sent by Ada to the account's address.
		java.nio.file.Files.write(new java.io.File(inbox, "1.eml").toPath(), ("From: Ada Mail <ada@mail.example>\r\nTo: exdesk@desk.example\r\nSubject: Scanner jammed\r\n"
				+ "Message-ID: <1@mail.example>\r\nContent-Type: text/plain\r\n\r\nThe scanner on floor 2 is jammed.\r\n").getBytes("US-ASCII"));
		String page = _app.submit(_setUpItem("EmailAccountList"), "New E-Mail Account");
		// protocol 3 with SSL; techGroup takes Mail Desk's option value.
		String[] account = { "emailEnabled", "1", "mailTicketsEmail", "exdesk@desk.example", "protocol", "3", "useSsl", "1", "emailHost", "exchange.example",
				"userName", "exdesk", "password", "secret", "techGroup", _choice(page, "Mail Desk") };
		// The group first, then the request type its group offers.
		page = _app.submit(page, "Save", account);
		// The group alone is not enough: a request type is still required.
		assertTrue(page, page.contains("You must select a Request Type."));
		// Mailed Requests is offered once the group is chosen.
		page = _app.submit(page, "Save", _with(account, "problemType", _choice(page, "Mailed Requests")));
		// The connection test passes but reports the one waiting message.
		assertTrue(page, page.contains("Account is valid, but the inbox is not empty. Found 1 message"));
		// "3 1 9300 9300": protocol, SSL, group and request type are already stored.
		assertEquals("3 1 9300 9300", _app.value("SELECT CONCAT(MAIL_TICKETS_PROTOCOL, ' ', USE_SSL, ' ', TECH_GROUP_ID, ' ', PROBLEM_TYPE_ID) FROM EMAIL_ACCOUNT WHERE MAIL_TICKETS_EMAIL = 'exdesk@desk.example'"));
		// Confirm Settings accepts the warning.
		page = _app.submit(page, "Confirm Settings");
		assertTrue(page, page.contains("E-Mail Account was updated successfully.") && !page.contains("the inbox is not empty"));
		// The mail daemon reads the mailbox.
		_app.runDaemon(page, "EmailDaemon");
		// The ticket from the mail takes the account's request type and the client matched by
		// sender.
		assertEquals("9300 9300", _app.value("SELECT CONCAT(PROBLEM_TYPE_ID, ' ', CLIENT_ID) FROM JOB_TICKET WHERE SUBJECT = 'Scanner jammed'"));
	}

	@Test(timeout = 60000)
	public void statusTypesRemindTheClientAndCloseResolvedTicketsAutomatically() throws Exception {
		// Low reminds the client after an interval of 1 in unit 1.
		_app.update("UPDATE PRIORITY_TYPE SET CLIENT_REMINDER_INTERVAL = 1, CLIENT_REMINDER_INTERVAL_UNIT = 1 WHERE PRIORITY_TYPE_NAME = 'Low'");
		// Ticket 9310 is Low, in status 1 and last changed 30 days ago; 9311 is in status 5, last
		// changed 8 days ago.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBJECT, QUESTION_TEXT, ASSIGNED_TECH_ID, CLIENT_ID, PRIORITY_TYPE_ID, PROBLEM_TYPE_ID, STATUS_TYPE_ID, SUBSCRIBER_ID, DELETED, "
				+ "REPORT_DATE, LAST_UPDATED, LAST_STATUS_UPDATE_TIME) VALUES "
				+ "(9310, 'Badge reader dead', 'No beep', 1, 1, (SELECT PRIORITY_TYPE_ID FROM PRIORITY_TYPE WHERE PRIORITY_TYPE_NAME = 'Low'), 1, 1, 1, 0, NOW() - INTERVAL 30 DAY, NOW() - INTERVAL 30 DAY, NOW() - INTERVAL 30 DAY), "
				+ "(9311, 'Desk lamp fixed', 'New bulb', 1, 1, 3, 1, 5, 1, 0, NOW() - INTERVAL 8 DAY, NOW() - INTERVAL 8 DAY, NOW() - INTERVAL 8 DAY)");
		// The Open status (id 1) gets both the tech and the client reminder flags.
		String page = _app.submit(_click(_setUpItem("StatusTypePrefsContainer"), "Open"), "Save", "reminderEnabled", "1", "clientReminderEnabled", "1");
		assertTrue(page, page.contains("The Status Type was saved successfully."));
		// Resolved tickets close after a business day (the third unit).
		page = _app.submit(_click(page, "Resolved"), "Save", "timePeriodAmount", "1", "timePeriodUnit", "2");
		assertTrue(page, page.contains("The Status Type was saved successfully."));
		// IF reads the reminder flags for status 1 and the expiry interval and unit for status 5,
		// giving "1 1,1 2".
		assertEquals("1 1,1 2", _app.value("SELECT GROUP_CONCAT(CONCAT(IF(STATUS_TYPE_ID = 1, REMINDER_ENABLED, AUTO_EXPIRE_INTERVAL), ' ', "
				+ "IF(STATUS_TYPE_ID = 1, CLIENT_REMINDER_ENABLED, AUTO_EXPIRE_INTERVAL_UNIT)) ORDER BY STATUS_TYPE_ID) FROM STATUS_TYPE WHERE STATUS_TYPE_ID IN (1, 5)"));
		// runDaemon returns a page, from which the closer daemon is started next.
		_app.runDaemon(_app.runDaemon(page, "ClientReminderDaemon"), "TicketCloserDaemon");
		// Ticket 9310 got a client reminder date.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM JOB_TICKET WHERE JOB_TICKET_ID = 9310 AND LAST_CLIENT_REMINDER_DATE IS NOT NULL"));
		// Ticket 9311 moved from 5 to status 3, Closed.
		assertEquals("3", _app.value("SELECT STATUS_TYPE_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = 9311"));
	}

	@Test(timeout = 60000)
	public void messageForATechGroupIsHiddenFromOtherTechsAndClosedOnItsDate() throws Exception {
		_app.update("INSERT INTO TECH_GROUP (ID, NAME, LOCKED, SUBSCRIBER_ID, MANAGER_ID) VALUES (9320, 'Paint Crew', 0, 1, 1)");
		// Dates are typed as month/day/year.
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("MM/dd/yyyy");
		_app.newCaller();
		String page = _app.submit(_click(_app.logIn("admin", "admin"), "Create Messages"), "New Message");
		// audience "1" with specifyTechGroups targets Paint Crew, closing tomorrow.
		page = _app.submit(page, "Save", "messageText", "Floor 3 closed for painting", "audience", "1", "specifyTechGroups", "1", "techGroups", _choice(page, "Paint Crew"),
				"scheduledCloseDate", day.format(new java.util.Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
		String message = "(SELECT ID FROM MESSAGE WHERE TEXT = 'Floor 3 closed for painting')";
		// The message is linked only to group 9320.
		assertEquals("9320", _app.value("SELECT GROUP_CONCAT(TECH_GROUP_ID) FROM MESSAGE_TECH_GROUP WHERE MESSAGE_ID = " + message));
		// The group's manager reads it on his home page, a tech outside the group does not.
		_app.newCaller();
		// lim, who is not in Paint Crew, does not see it.
		assertFalse(_app.logIn("lim", "lim").contains("Floor 3 closed for painting"));
		_app.newCaller();
		// Admin, tech 1, is the group's manager.
		String home = _app.logIn("admin", "admin");
		assertTrue(home, home.contains("Floor 3 closed for painting"));
		// The message's close date is moved to yesterday.
		page = _app.submit(_app.follow(_click(home, "Create Messages"), "editMessage"), "Save", "scheduledCloseDate", day.format(new java.util.Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
		// The closer daemon handles messages past their close date.
		_app.runDaemon(page, "MessageCloserDaemon");
		// The message is flagged deleted, not removed.
		assertEquals("1", _app.value("SELECT DELETED FROM MESSAGE WHERE ID = " + message));
	}
}
