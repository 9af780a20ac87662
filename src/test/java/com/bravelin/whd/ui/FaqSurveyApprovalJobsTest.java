/*
 * Drives the help desk web application end to end over HTTP: one application and one GreenMail
 * SMTP server are started for the whole class, the database is seeded with SQL, and each test logs
 * in, follows links and submits forms through RunningHelpDesk, then checks page text and database
 * rows. All tests share that one database, so they insert rows with fixed IDs of their own (FAQs
 * from 500, surveys from 70), and some mark their surveys and clients deleted at the end so other
 * tests' lists are unaffected. Mail is read back from GreenMail through _mailTo. Page scraping
 * uses the regex helpers at the end, which fail the test when the markup they look for is absent.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.WHDLicense;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import er.extensions.ERXExtensions;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FAQ, message, survey and approval screens over HTTP against the running web application
 * (started once; GreenMail as the SMTP server): the FAQs tab (search, create, edit, approve, delete,
 * tab-delimited and .xls export, import from a file, a file attached, downloaded and removed), a FAQ offered to a note from the search pop-up,
 * the FAQs of a request type in the client's help request form, broadcast messages written by a tech and read, marked read and closed by
 * another, a survey made in Set-up and taken by a client from a ticket's survey link (answers stored,
 * completion e-mail) or from the closed ticket's mail in the portal, checked clients invited to a survey by mail and reminded at the survey's interval, a ticket that needs approval
 * voted on from the e-mailed links (the approver reminded at the process's interval), the approvals set-up (processes, Change Advisory Boards, approver roles), and the admin
 * message the daemon activity check posts while no daemon runs.
 */
public class FaqSurveyApprovalJobsTest {
	/**
	 * The one application every test talks to; tests call newCaller before each log-in and before
	 * opening an e-mailed link, so each step starts as a separate caller.
	 */
	private static RunningHelpDesk _app;
	/**
	 * SMTP server that the application's SMTP_SERVER row points at; tests read its received
	 * messages and wait for their count to grow.
	 */
	private static GreenMail _greenMail;

	/**
	 * Runs once for the class, in this order: a free port is found, GreenMail is started on it,
	 * the application is created, the database is seeded, and only then is the application started
	 * with the system properties it needs.
	 */
	@BeforeClass
	public static void startApplication() throws Exception {
		// Opening a server socket on port 0 lets the operating system pick a free port; the socket
		// is closed at the end of the try block so GreenMail can bind that port next.
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		// SMTP only, bound to the loopback address; the same host and port go into the SMTP_SERVER
		// row below.
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		_app = new RunningHelpDesk("faqsurvey");
		// There is no WHERE clause, so every SMTP_SERVER row is pointed at GreenMail.
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		// A second tech, who reads the admin's broadcast messages.
		_app.update("INSERT INTO TECH_PERMISSION (ID, NAME, SUBSCRIBER_ID) VALUES (2, 'Techs', 1)");
		// Tech ID 2 with permission group 2 from the row above; all alert and SMS flags are zero.
		// The broadcast-message test logs in with this user name and password.
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUBSCRIBER_ID, TECH_PERMISSION_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (2, 'tina', 'tina@example.com', 'tina', 'Tina', 'Tech', 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		// The address the portal log-ins, the survey links and the approval mails use for client
		// 1.
		_app.update("UPDATE CLIENT SET EMAIL = 'client@example.com' WHERE ID = 1");
		// The statuses of tickets waiting for and given approval.
		_app.update("INSERT INTO STATUS_TYPE (STATUS_TYPE_ID, STATUS_TYPE_NAME, DELETED, DISPLAY_ORDER, SUBSCRIBER_ID) VALUES (6, 'Needs Approval', 0, 6, 1), (7, 'Approved', 0, 7, 1)");
		// The preference points at the two statuses just inserted; the approval test checks the
		// ticket's status by these names, first waiting and then approved.
		_app.update("UPDATE PREFERENCE SET STATUS_TYPE_NEEDS_APPROVAL_ID = 6, STATUS_TYPE_APPROVED_ID = 7");
		// Test mode: the menu bar runs a daemon task on demand (the approval reminder mails the approvers).
		// No daemon runs (test mode schedules none); the activity check looks every three e-mail intervals.
		_app.start("-DTEST=true", "-DWHDDaemonMode=background", "-DWHDEmailCheckInterval=15");
	}

	/**
	 * The nested try/finally stops GreenMail even when finish throws. The null checks cover a
	 * startApplication that failed before assigning the field.
	 */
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

	// __________________________________________________
	// FAQs tab

	@Test(timeout = 60000)
	public void techCreatesFindsEditsAndDeletesAFaq() throws Exception {
		// A save is first refused for a missing category, then for an empty question, and then
		// succeeds. The FAQ is found by search, reopened by a new caller, edited, and finally
		// soft-deleted.
		_app.newCaller();
		String faqs = _tab(_app.logIn("admin", "admin"), "FAQs");
		String form = _app.submit(faqs, "New FAQ");
		// Question and answer are filled in, so the only thing missing is the category.
		String refused = _app.submit(form, "Save", "question", "How do I clear a paper jam?", "answer", "Open tray 2.");
		assertTrue(refused, refused.contains("Please select a category"));
		// an empty question is refused with the code's message
		refused = _app.submit(refused, "Save", _categoryPopup(refused), "0", "question", "");
		assertTrue(refused, refused.contains("A FAQ requires a question."));
		// The answer is not sent again here, so it must come back in the refused page's form. The
		// category pop-up value 0 picks its first option.
		String saved = _app.submit(refused, "Save", _categoryPopup(refused), "0", "approved", "1", "question", "How do I clear a paper jam?");
		assertTrue(saved, saved.contains("The FAQ was saved successfully."));
		// The query matches only an approved, undeleted row, so it also checks that the approved
		// box was stored; value returns null when no row matches.
		String id = _app.value("SELECT FAQ_ID FROM FAQ WHERE QUESTION = 'How do I clear a paper jam?' AND APPROVED = 1 AND DELETED = 0");
		assertNotNull(id);

		// backToList leads from the editor to the list, where the search text narrows the results
		// to this FAQ.
		String found = _app.submit(_app.follow(saved, "backToList"), "Search", "searchText", "jam");
		assertTrue(found, found.contains("How do I clear a paper jam?"));
		// The editor stays in edit mode after a save; a tech coming back to the FAQ first sees it.
		_app.newCaller();
		// Each search result has an element id of div_ plus the FAQ ID, and following it opens
		// that FAQ to be read before editing.
		String entry = _app.follow(_app.submit(_tab(_app.logIn("admin", "admin"), "FAQs"), "Search", "searchText", "jam"), "div_" + id);
		assertTrue(entry, entry.contains("class=\"faqQuestion\">How do I clear a paper jam?"));
		// Edit, then Save with only the answer changed; the database check below confirms the new
		// answer was written.
		String edited = _app.submit(_app.submit(entry, "Edit"), "Save", "answer", "Open tray 2 and pull the sheet.");
		assertTrue(edited, edited.contains("The FAQ was saved successfully."));
		assertEquals("Open tray 2 and pull the sheet.", _app.value("SELECT ANSWER FROM FAQ WHERE FAQ_ID = " + id));

		String list = _app.submit(edited, "Cancel");
		// Delete only sets the DELETED flag, as the next query shows; the row stays.
		String deleted = _app.submit(_app.follow(_app.submit(list, "Search", "searchText", "jam"), "div_" + id), "Delete");
		assertEquals("1", _app.value("SELECT DELETED FROM FAQ WHERE FAQ_ID = " + id));
		// A search after the delete must no longer list the question.
		String after = _app.submit(deleted, "Search", "searchText", "jam");
		assertFalse(after, after.contains("How do I clear a paper jam?"));
	}

	/**
	 * The attachment is uploaded from the FAQ's pop-up, stored with the FAQ on Save, downloaded
	 * back byte for byte, and removed by a second Save.
	 */
	@Test(timeout = 60000)
	public void faqFileIsAttachedDownloadedAndRemoved() throws Exception {
		_app.newCaller();
		String form = _app.submit(_tab(_app.logIn("admin", "admin"), "FAQs"), "New FAQ");
		// The FAQ is saved before the upload, which gives it a row the attachment can point to.
		String faq = _app.submit(form, "Save", _categoryPopup(form), "0", "question", "Where is the floor plan?", "answer", "In the attachment.");
		// The upload window (FileUpload) links the file to the FAQ, saved with it.
		String done = _app.upload(_app.follow(faq, "attachFileLink"), "Upload", "plan.txt", "Room 12 is east".getBytes(StandardCharsets.UTF_8));
		// The upload window marks the finished file by name in an element of class uploadComplete.
		assertTrue(done, done.contains("class=\"uploadComplete\">plan.txt<"));
		// the FAQ's attachment list, which the window's script redraws
		assertTrue(_app.updateContainer(faq, "AttachmentUpdateContainerDiv").contains("plan.txt"));
		String saved = _app.submit(faq, "Save");
		assertTrue(saved, saved.contains("The FAQ was saved successfully."));
		// The join on FAQ_ID checks that the attachment row belongs to this question's FAQ, not
		// just that some file has this name.
		assertEquals("plan.txt", _app.value("SELECT a.FILE_NAME FROM FAQ_ATTACHMENT a JOIN FAQ f ON f.FAQ_ID = a.FAQ_ID WHERE f.QUESTION = 'Where is the floor plan?'"));
		// The download link returns the uploaded text exactly as sent.
		assertEquals("Room 12 is east", _app.follow(saved, "downloadFaqAttachmentLink"));
		// The delete link only changes the editor; the Save that follows is what removes the row,
		// which the count of zero confirms.
		String removed = _app.submit(_app.follow(saved, "deleteAttachmentLink"), "Save");
		assertTrue(removed, removed.contains("The FAQ was saved successfully.") && !removed.contains("plan.txt"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM FAQ_ATTACHMENT WHERE FILE_NAME = 'plan.txt'"));
	}

	@Test(timeout = 60000)
	public void unapprovedFaqIsApprovedFromTheNotApprovedSearch() throws Exception {
		// FAQ 500 is unapproved (APPROVED 0), public, and in request type 1.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, SPECIFIC_LOCATIONS, SPECIFIC_MODELS, SPECIFIC_COMPANIES, SPECIFIC_DEPARTMENTS, SPECIFIC_TECH_GROUPS, DATE) "
				+ "VALUES (500, 'Where is the VPN guide?', 'On the intranet.', 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, NOW())");
		_app.newCaller();
		String faqs = _tab(_app.logIn("admin", "admin"), "FAQs");
		// A plain search leaves unapproved FAQs out.
		String approved = _app.submit(faqs, "Search", "searchText", "VPN");
		assertFalse(approved, approved.contains("Where is the VPN guide?"));
		// With the notApproved filter set, the same search text finds FAQ 500.
		String notApproved = _app.submit(approved, "Search", "searchText", "VPN", "notApproved", "1");
		assertTrue(notApproved, notApproved.contains("Where is the VPN guide?"));
		// Clear drops the "not approved" filter with the others: the next search lists approved FAQs.
		String cleared = _app.submit(notApproved, "Clear");
		String again = _app.submit(cleared, "Search", "searchText", "VPN");
		assertFalse(again, again.contains("Where is the VPN guide?"));
		// The filter is set again after the Clear, so that the entry can be opened from the
		// results.
		notApproved = _app.submit(again, "Search", "searchText", "VPN", "notApproved", "1");

		// Opens the entry, clicks Edit, and saves with only the approved box ticked.
		String saved = _app.submit(_app.submit(_app.follow(notApproved, "div_500"), "Edit"), "Save", "approved", "1");
		assertTrue(saved, saved.contains("The FAQ was saved successfully."));
		assertEquals("1", _app.value("SELECT APPROVED FROM FAQ WHERE FAQ_ID = 500"));
	}

	@Test(timeout = 60000)
	public void faqListIsExportedTabDelimited() throws Exception {
		// FAQ 501 is approved and public, so the default search finds it.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, SPECIFIC_LOCATIONS, SPECIFIC_MODELS, SPECIFIC_COMPANIES, SPECIFIC_DEPARTMENTS, SPECIFIC_TECH_GROUPS, DATE) "
				+ "VALUES (501, 'How do I book a meeting room?', 'Use the calendar.', 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, NOW())");
		_app.newCaller();
		String found = _app.submit(_tab(_app.logIn("admin", "admin"), "FAQs"), "Search", "searchText", "meeting");
		// The export URL is taken from the search results page and fetched with a GET; the body is
		// expected to hold the question and answer separated by tabs.
		HttpResponse<String> export = _app.get(RunningHelpDesk.link(found, "exportFaqs"));
		assertEquals(200, export.statusCode());
		String tsv = export.body();
		assertTrue(tsv, tsv.contains("\t") && tsv.contains("How do I book a meeting room?") && tsv.contains("Use the calendar."));
	}

	@Test(timeout = 60000)
	public void faqsAreImportedFromATabDelimitedFileAndExportedAsXls() throws Exception {
		_app.newCaller();
		String importer = _app.page(_tabLink(_tab(_app.logIn("admin", "admin"), "FAQs"), "Import FAQs"));
		// Ten tab-separated columns. In each data row the first column (the FAQ number) is empty
		// and the category is Sample Problem; the row ends with a newline.
		String header = "FAQ Number\tCategory (semicolon delimited--e.g., Software; Microsoft Office)\tQuestion\tAnswer\tTechs Only? (Y/N)\t"
				+ "Locations (semicolon delimited)\tDepartments (semicolon delimited)\tApproved? (Y/N)\tExpiration Date\tDelete? (Y/N)\n";
		// The sixth column names a location that does not exist, so the import stops with that
		// location's name in the message.
		String refused = _app.upload(importer, "Import", "faqs.txt", (header + "\tSample Problem\tHow do I map a drive?\tUse net use.\tN\tNowhere\t\tY\t\tN\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(refused, refused.contains("Could not find location 'Nowhere'."));
		// Two rows with no locations. The first is public (techs only N) and approved (Y); the
		// second is techs only (Y) and not approved (N).
		String imported = _app.upload(refused, "Import", "faqs.txt", (header + "\tSample Problem\tHow do I map a drive?\tUse net use.\tN\t\t\tY\t\tN\n"
				+ "\tSample Problem\tHow do I add a printer?\tUse the control panel.\tY\t\t\tN\t\tN\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(imported, imported.contains("Import completed successfully."));
		// GROUP_CONCAT sorts by question, so the printer row comes first. Its Y and N columns
		// become IS_PRIVATE 1 and APPROVED 0, and the drive row's become 0 and 1. IFNULL counts a
		// null DELETED as not deleted.
		assertEquals("How do I add a printer?|1|0;How do I map a drive?|0|1", _app.value("SELECT GROUP_CONCAT(CONCAT_WS('|', QUESTION, IS_PRIVATE, APPROVED) ORDER BY QUESTION SEPARATOR ';') "
				+ "FROM FAQ WHERE QUESTION IN ('How do I map a drive?', 'How do I add a printer?') AND PROBLEM_TYPE_ID = 1 AND IFNULL(DELETED, 0) = 0"));

		String found = _app.submit(_tab(imported, "FAQs"), "Search", "searchText", "map a drive");
		// The request goes out on a new HttpClient, not through _app, so it carries no cookies
		// from the log-in. The body is read as bytes because the workbook is binary.
		HttpResponse<byte[]> xls = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + _app.host() + RunningHelpDesk.link(found, "exportFaqsExcel"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// An Excel 97 workbook (OLE2 compound file) holding the FAQ.
		byte[] body = xls.body();
		// The first two bytes are compared with the signature of the file format named above. The
		// question is searched in both a UTF-16LE and an ISO-8859-1 reading of the body, so either
		// string encoding in the workbook passes. On failure, the body is printed as ISO-8859-1
		// text.
		assertTrue(new String(body, StandardCharsets.ISO_8859_1), body.length > 8 && (body[0] & 0xff) == 0xd0 && (body[1] & 0xff) == 0xcf
				&& (new String(body, StandardCharsets.UTF_16LE).contains("How do I map a drive?") || new String(body, StandardCharsets.ISO_8859_1).contains("How do I map a drive?")));
	}

	@Test(timeout = 60000)
	public void noteEditorOpensTheFaqSearchPopupThatOffersFaqsToInsert() throws Exception {
		// FAQ 530 is approved and public, so the pop-up's search can offer it.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, SPECIFIC_LOCATIONS, SPECIFIC_MODELS, SPECIFIC_COMPANIES, SPECIFIC_DEPARTMENTS, SPECIFIC_TECH_GROUPS, DATE) "
				+ "VALUES (530, 'How do I refill the stapler?', 'Open the top.', 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, NOW())");
		// The createTicket direct action takes the ticket's fields as query parameters and replies
		// with a page saying the ticket was submitted.
		String body = _app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Stapler+empty&detail=Details&email=client@example.com").body();
		assertTrue(body, body.contains("has been submitted"));
		// The highest ticket ID is taken as the one just created, which holds because the tests
		// run one after another.
		String id = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET");
		_app.newCaller();
		String found = _app.submit(_tab(_app.logIn("admin", "admin"), "Tickets"), "Search", "ticketNumberField", id);
		// The ticket list links each ticket through an anchor of class editTicketLink whose text
		// is the ticket number.
		Matcher open = Pattern.compile("<a class=\"editTicketLink\" href=\"([^\"]+)\">" + id + "</a>").matcher(found);
		assertTrue(found, open.find());
		String editor = _app.submit(_app.page(open.group(1)), "New Note");
		// The pop-up names the note editor's form and field, where its Insert link puts "[faq id=N]".
		String popup = _app.follow(editor, "faqPopupLink");
		// The names in the pop-up's data attributes must match the note editor's form and text
		// field, or the inserted FAQ tag would have nowhere to go.
		assertTrue(popup, popup.contains("data-form=\"TicketForm\" data-field=\"noteText\"") && editor.contains("<form name=\"TicketForm\"") && editor.contains("name=\"noteText\""));
		String results = _app.submit(popup, "Search", "searchText", "stapler");
		// The Insert link for the search result carries the FAQ ID in data-faqid.
		assertTrue(results, results.contains("class=\"insertFaqLink\" data-faqid=\"530\"") && results.contains("How do I refill the stapler?"));
	}

	@Test(timeout = 60000)
	public void clientRatesAFaqOnce() throws Exception {
		// FAQ 510 starts with no rating points or votes.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, SPECIFIC_LOCATIONS, SPECIFIC_MODELS, SPECIFIC_COMPANIES, SPECIFIC_DEPARTMENTS, SPECIFIC_TECH_GROUPS, DATE) "
				+ "VALUES (510, 'How do I reset my password?', 'Use the self-service page.', 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, NOW())");
		_app.newCaller();
		// Clients log in with their e-mail address as the user name.
		String found = _app.submit(_tab(_app.logIn("client@example.com", "client"), "FAQs"), "Search", "searchText", "password");
		String answer = _app.follow(found, "faqQuestionLink");
		// Before any vote, the answer page shows an average of 0.0 from 0 votes.
		assertTrue(answer, answer.contains("Use the self-service page.") && answer.contains("0.0</span> (0 votes)"));
		// The option value is looked up by its label, four bullet entities. The query then shows 4
		// points from 1 vote, so the shown average becomes 4.0.
		String rated = _app.submit(answer, "Rate", "rating", _optionValue(answer, "rating", "&#8226;&#8226;&#8226;&#8226;"));
		assertEquals("4 1", _app.value("SELECT CONCAT(TOTAL_RATING_POINTS, ' ', TOTAL_RATING_VOTES) FROM FAQ WHERE FAQ_ID = 510"));
		// The faqRatings cookie remembers the vote: no second one.
		assertTrue(rated, rated.contains("4.0</span> (1 vote)") && !rated.contains("value=\"Rate\""));
	}

	// __________________________________________________
	// Messages

	@Test(timeout = 60000)
	public void techWritesABroadcastMessageThatAnotherTechReadsAndCloses() throws Exception {
		// The admin creates an all-techs message, is refused an empty one, and edits it; the
		// second tech then sees it, marks it read, and closes it.
		_app.newCaller();
		String home = _app.logIn("admin", "admin");
		String create = _app.page(_tabLink(home, "Create Messages"));
		// the editor's own message shows on the home page among the ticket tabs' ones
		String refused = _app.submit(_app.submit(create, "New Message"), "Save", "messageText", "", "audience", "1");
		assertTrue(refused, refused.contains("Please add a message."));
		// Audience 1 is stored as SHOW_TECHS = 1, and the page shows it as All Techs.
		String saved = _app.submit(refused, "Save", "messageText", "Server reboot at six", "audience", "1");
		assertTrue(saved, saved.contains("Server reboot at six") && saved.contains("All Techs"));
		String id = _app.value("SELECT ID FROM MESSAGE WHERE TEXT = 'Server reboot at six' AND SHOW_TECHS = 1 AND DELETED = 0");
		assertNotNull(id);
		// The editMessage link opens the saved message; the Save changes only its text, in the
		// same row.
		String edited = _app.submit(_app.follow(saved, "editMessage"), "Save", "messageText", "Server reboot at seven");
		assertTrue(edited, edited.contains("Server reboot at seven"));
		assertEquals("Server reboot at seven", _app.value("SELECT TEXT FROM MESSAGE WHERE ID = " + id));

		_app.newCaller();
		String tina = _app.logIn("tina", "tina");
		// The second tech's home page counts the message as new and shows its text.
		assertTrue(tina, tina.contains("1 new message") && tina.contains("Server reboot at seven"));
		// Marking it read drops the new-message count and writes a MESSAGE_TECH2 row for tech 2.
		String read = _app.follow(tina, "markMessageRead");
		assertFalse(read, read.contains("new message"));
		assertEquals(id, _app.value("SELECT MESSAGE_ID FROM MESSAGE_TECH2 WHERE TECH_ID = 2"));
		// A read message is still listed under All Messages.
		String all = _app.page(_tabLink(read, "All Messages"));
		assertTrue(all, all.contains("Server reboot at seven"));
		// Closing removes it from the list and records it in MESSAGE_TECH, a separate table from
		// the one for read messages.
		String closed = _app.follow(all, "closeMessage");
		assertFalse(closed, closed.contains("Server reboot at seven"));
		assertEquals(id, _app.value("SELECT MESSAGE_ID FROM MESSAGE_TECH WHERE TECH_ID = 2"));
	}

	// __________________________________________________
	// Surveys

	@Test(timeout = 60000)
	public void adminCreatesASurveyWithQuestions() throws Exception {
		_app.newCaller();
		String surveys = _app.follow(_tab(_app.logIn("admin", "admin"), "Setup"), "SurveyManagerContainer");
		// The title is typed on the way into the first question, so it is submitted together with
		// New Question.
		String editor = _app.submit(_app.submit(surveys, "New Survey"), "New Question", "surveyTitle", "Desk visit");
		// Answer type 2 with the options separated by semicolons, and an answer required.
		String first = _app.submit(editor, "Save Question", "surveyQuestion", "Was the tech on time?", "answerType", "2", "answerOptions", "Yes;No", "requiresResponse", "1");
		// Only the text is given for the second question, so the checks below find answer type 0
		// and display order 2.
		String second = _app.submit(_app.submit(first, "New Question"), "Save Question", "surveyQuestion", "Anything else?");
		String list = _app.submit(second, "Save and Return");
		assertTrue(list, list.contains("Survey saved successfully.") && list.contains("class=\"editSurvey\""));
		String survey = _app.value("SELECT ID FROM SURVEY WHERE TITLE = 'Desk visit' AND DELETED = 0");
		assertNotNull(survey);
		// Display orders follow the order in which the questions were saved: 1 for the first, 2
		// for the second.
		assertEquals("Was the tech on time?|2|Yes;No|1", _app.value("SELECT CONCAT(QUESTION, '|', ANSWER_TYPE, '|', ANSWER_OPTIONS, '|', DISPLAY_ORDER) FROM SURVEY_QUESTION WHERE SURVEY_ID = " + survey + " AND REQUIRES_RESPONSE = 1"));
		assertEquals("Anything else?|0|2", _app.value("SELECT CONCAT(QUESTION, '|', ANSWER_TYPE, '|', DISPLAY_ORDER) FROM SURVEY_QUESTION WHERE SURVEY_ID = " + survey + " AND QUESTION LIKE 'Anything%'"));

		// A copy opens in the editor with the questions; saved, it is a survey of its own.
		String copy = _app.follow(list, "cloneSurvey");
		// The copy's title gets the suffix (2) and it opens in the editor with the original's
		// questions.
		assertTrue(copy, copy.contains("value=\"Desk visit (2)\"") && copy.contains("Was the tech on time?"));
		String copies = _app.submit(copy, "Save and Return");
		assertTrue(copies, copies.contains("Desk visit (2)"));
		// The copy has its own two undeleted question rows, found through its own survey ID.
		assertEquals("2", _app.value("SELECT COUNT(*) FROM SURVEY_QUESTION WHERE DELETED = 0 AND SURVEY_ID = (SELECT ID FROM SURVEY WHERE TITLE = 'Desk visit (2)')"));
	}

	@Test(timeout = 60000)
	public void aQuestionDeletedBeforeTheSurveyIsCancelledStays() throws Exception {
		// The title cleared and a question deleted, then Cancel: neither reaches the database.
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID) VALUES (70, 'Kept title', 0, 1)");
		_app.update("INSERT INTO SURVEY_QUESTION (ID, SURVEY_ID, QUESTION, ANSWER_TYPE, DISPLAY_ORDER, DELETED, REQUIRES_RESPONSE) VALUES (71, 70, 'Kept question?', 0, 1, 0, 0)");
		_app.newCaller();
		String surveys = _app.follow(_tab(_app.logIn("admin", "admin"), "Setup"), "SurveyManagerContainer");
		// The survey list links each survey through an anchor of class editSurvey; the href's
		// &amp; is turned back into & before the page is fetched.
		Matcher edit = Pattern.compile("<a class=\"editSurvey\" href=\"([^\"]+)\">Kept title</a>").matcher(surveys);
		assertTrue(surveys, edit.find());
		// The survey title is cleared in the same submit as the question's delete, so both changes
		// are pending when Cancel is pressed.
		String question = _app.follow(_app.page(edit.group(1).replace("&amp;", "&")), "editSurveyQuestion");
		String deleted = _app.submit(question, "Delete Question", "surveyTitle", "");
		assertFalse(deleted, deleted.contains("Kept question?"));
		String list = _app.submit(deleted, "Cancel");
		// One query reads the title and the question's DELETED flag together; after the Cancel,
		// the title is unchanged and the flag is 0.
		assertEquals("Kept title|0", _app.value("SELECT CONCAT(TITLE, '|', (SELECT DELETED FROM SURVEY_QUESTION WHERE ID = 71)) FROM SURVEY WHERE ID = 70"));
		// Deleted and then saved, the question goes.
		edit = Pattern.compile("<a class=\"editSurvey\" href=\"([^\"]+)\">Kept title</a>").matcher(list);
		assertTrue(list, edit.find());
		question = _app.follow(_app.page(edit.group(1).replace("&amp;", "&")), "editSurveyQuestion");
		// Delete Question followed by Save writes the delete, and the question's row is flagged 1.
		assertTrue(_app.submit(_app.submit(question, "Delete Question"), "Save").contains("Survey saved successfully."));
		assertEquals("1", _app.value("SELECT DELETED FROM SURVEY_QUESTION WHERE ID = 71"));
	}

	@Test(timeout = 90000)
	public void clientTakesTheTicketSurveyFromItsLink() throws Exception {
		// The account's default survey (Set-up > Surveys > Settings), mailed to the boss on completion.
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID, COMPLETION_NOTIFICATION_ADDRESSES, THANK_YOU_MESSAGE) VALUES (90, 'After the visit', 0, 1, 'boss@example.com', 'Your answers help the desk.')");
		// Three questions with answer types 2, 0 and 1. The checks below read their answers from
		// SELECTION, TEXT_RESPONSE and CHECK_BOX_RESPONSE. Only the first question must be
		// answered.
		_app.update("INSERT INTO SURVEY_QUESTION (ID, SURVEY_ID, QUESTION, ANSWER_TYPE, ANSWER_OPTIONS, DISPLAY_ORDER, DELETED, REQUIRES_RESPONSE) VALUES "
				+ "(91, 90, 'How was the service?', 2, 'Good;Bad', 1, 0, 1), (92, 90, 'Comments?', 0, NULL, 2, 0, 0), (93, 90, 'What was looked at?', 1, 'Printer;Screen;Mouse', 3, 0, 0)");
		_app.newCaller();
		// Settings is a tab of the survey manager, and its defaultSurvey select is set by the
		// survey's title.
		String settings = _app.page(_tabLink(_app.follow(_tab(_app.logIn("admin", "admin"), "Setup"), "SurveyManagerContainer"), "Settings"));
		String saved = _app.submit(settings, "Save", "defaultSurvey", _optionValue(settings, "defaultSurvey", "After the visit"));
		assertTrue(saved, saved.contains("Settings have been saved."));
		assertEquals("90", _app.value("SELECT DEFAULT_SURVEY_ID FROM PREFERENCE"));

		// The helper's ticket is flagged as eligible for a survey; its ID is the number the action
		// key below is built from.
		String ticket = _newClosedTicket("Survey check");
		_app.newCaller();
		// The key as RemoteSurveyLink makes it, with the licence name (read by the application's own code,
		// set up in this JVM with a settings file of its own).
		File configFile = new File(Files.createTempDirectory("whd-faqsurvey").toFile(), "Application.woa.properties");
		System.setProperty(AppProperties.CONFIG_FILE_PROPERTY, configFile.getPath());
		ERXExtensions.initApp(Application.class, new String[0]);
		// The settings file and its directory are removed once initApp returns; the file goes
		// first, because a directory is removed only when empty.
		configFile.delete();
		configFile.getParentFile().delete();
		ActionKey key = new ActionKey();
		// The action key is built from the ticket number and the licence name, which is derived
		// from the licence key stored in PREFERENCE.
		key.setAction(Integer.parseInt(ticket), WHDLicense.licenseFromLicenseKey(_app.value("SELECT WHD_LICENSE_KEY FROM PREFERENCE")).name());
		String survey = _app.page("/wa/SurveyActions/survey?id=1&action=" + key);
		assertTrue(survey, survey.contains("How was the service?") && survey.contains("name=\"QUESTION_1\""));
		// Only question 2 is answered, so the required first question is reported and no response
		// date is stored.
		String refused = _app.submit(survey, "Submit", "QUESTION_2", "Quick");
		assertTrue(refused, refused.contains("Please answer question 1."));
		assertNull(_app.value("SELECT RESPONSE_DATE FROM SURVEY_RESPONSE WHERE JOB_TICKET_ID = " + ticket));

		// QUESTION_1 gets the option value 0, stored as SELECTION 0. QUESTION_3 with value 1 ticks
		// one box.
		String thanks = _app.submit(refused, "Submit", "QUESTION_1", "0", "QUESTION_2", "Quick fix", "QUESTION_3", "1");
		// The survey's own thank-you message.
		assertTrue(thanks, thanks.contains("<p class=\"surveyThankYou\">Your answers help the desk.</p>"));
		String response = _app.value("SELECT ID FROM SURVEY_RESPONSE WHERE JOB_TICKET_ID = " + ticket + " AND RESPONSE_DATE IS NOT NULL AND SURVEY_ID = 90");
		assertNotNull(response);
		assertEquals("0", _app.value("SELECT SELECTION FROM SURVEY_QUESTION_RESPONSE WHERE SURVEY_RESPONSE_ID = " + response + " AND SURVEY_QUESTION_ID = 91"));
		assertEquals("Quick fix", _app.value("SELECT TEXT_RESPONSE FROM SURVEY_QUESTION_RESPONSE WHERE SURVEY_RESPONSE_ID = " + response + " AND SURVEY_QUESTION_ID = 92"));
		// Only the ticked box of the check-box question is kept; the unticked ones had nothing to remove.
		assertEquals(";1;", _app.value("SELECT CHECK_BOX_RESPONSE FROM SURVEY_QUESTION_RESPONSE WHERE SURVEY_RESPONSE_ID = " + response + " AND SURVEY_QUESTION_ID = 93"));
		// The completion mail to the address on the survey names the survey and carries a reply
		// link.
		String mail = _mailTo("boss@example.com");
		Matcher link = Pattern.compile("/wa/SurveyActions/reply\\?[^\\s\"'>]+").matcher(mail);
		assertTrue(mail, mail.contains("After the visit") && link.find());
		// The mailed link shows the tech the answers.
		String answers = _app.page(link.group().replace("&amp;", "&"));
		assertTrue(answers, answers.contains("How was the service?") && answers.contains("Quick fix") && !answers.contains("value=\"Submit\""));
		// The same action key a second time is refused, because a response date is now stored for
		// the ticket.
		String again = _app.page("/wa/SurveyActions/survey?id=1&action=" + key);
		assertTrue(again, again.contains("This survey has already been taken."));
	}

	@Test(timeout = 90000)
	public void closedTicketsMailLeadsTheClientToItsSurveyInThePortal() throws Exception {
		// The account's default survey (Set-up > Surveys > Settings); each closed ticket is chosen for it.
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID, MESSAGE_TO_CLIENT) VALUES (95, 'Portal survey', 0, 1, 'Tell us.')");
		_app.update("INSERT INTO SURVEY_QUESTION (ID, SURVEY_ID, QUESTION, ANSWER_TYPE, ANSWER_OPTIONS, DISPLAY_ORDER, DELETED, REQUIRES_RESPONSE) VALUES (96, 95, 'Were you helped?', 2, 'Yes;No', 1, 0, 1)");
		_app.newCaller();
		String settings = _app.page(_tabLink(_app.follow(_tab(_app.logIn("admin", "admin"), "Setup"), "SurveyManagerContainer"), "Settings"));
		String saved = _app.submit(settings, "Save", "defaultSurvey", _optionValue(settings, "defaultSurvey", "Portal survey"));
		assertTrue(saved, saved.contains("Settings have been saved."));
		String body = _app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Badge+reader&detail=Details&email=client@example.com").body();
		assertTrue(body, body.contains("has been submitted"));
		String id = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET");
		_app.newCaller();
		String found = _app.submit(_tab(_app.logIn("admin", "admin"), "Tickets"), "Search", "ticketNumberField", id);
		Matcher open = Pattern.compile("<a class=\"editTicketLink\" href=\"([^\"]+)\">" + id + "</a>").matcher(found);
		assertTrue(found, open.find());
		String ticket = _app.page(open.group(1));
		// Saving the ticket as Closed under a default survey invites the client, so the ticket's
		// survey response row counts 1 invitation.
		_app.submit(ticket, "Save and E-Mail", "statusPopup", _optionValue(ticket, "statusPopup", "Closed"));
		assertEquals("1", _app.value("SELECT INVITATION_COUNT FROM SURVEY_RESPONSE WHERE JOB_TICKET_ID = " + id));

		// The client's mail gives the portal link to the survey; after the log-in the survey shows.
		String mail = _mailTo("client@example.com");
		// The portal link is matched as plain text with the ticket ID and the survey=y parameter.
		Matcher link = Pattern.compile("/wa/ticket\\?ticketId=" + id + "&survey=y").matcher(mail);
		assertTrue(mail, mail.contains("(Closed)") && link.find());
		_app.newCaller();
		// The link first shows a log-in form; after the client logs in, the survey is shown.
		String survey = _app.submit(_app.page(link.group()), "Log In", "userName", "client@example.com", "password", "client");
		assertTrue(survey, survey.contains("Were you helped?") && survey.contains("name=\"QUESTION_1\""));
		// Submitting the survey returns the client's ticket history page.
		String history = _app.submit(survey, "Submit", "QUESTION_1", "0");
		String response = _app.value("SELECT ID FROM SURVEY_RESPONSE WHERE JOB_TICKET_ID = " + id + " AND RESPONSE_DATE IS NOT NULL AND SURVEY_ID = 95");
		assertNotNull(response);
		assertEquals("0", _app.value("SELECT SELECTION FROM SURVEY_QUESTION_RESPONSE WHERE SURVEY_RESPONSE_ID = " + response + " AND SURVEY_QUESTION_ID = 96"));
		// The history's survey column shows the taken survey read-only.
		Matcher row = Pattern.compile("<tr class=\"historyListRow\">(?:(?!</tr>).)*>" + id + "</a>(?:(?!</tr>).)*</tr>", Pattern.DOTALL).matcher(history);
		assertTrue(history, row.find());
		String answers = _app.follow(row.group(), "viewSurveyLink");
		// The stored choice shows as a checked Yes box, and the page has a Done button instead of
		// a submit.
		assertTrue(answers, answers.contains("value=\"0\" checked> Yes") && answers.contains("value=\"Done\""));
		// Out of the other tests' survey list.
		_app.update("UPDATE SURVEY SET DELETED = 1 WHERE ID = 95");
		_app.update("UPDATE PREFERENCE SET DEFAULT_SURVEY_ID = NULL");
	}

	@Test(timeout = 60000)
	public void checkedClientsAreInvitedToASurveyByMail() throws Exception {
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID, INVITATION_SUBJECT, INVITATION_MESSAGE) VALUES "
				+ "(80, 'Office move', 0, 1, 'Your view on the move', 'Dear <first_name>, please take our <survey_link text=\\\"survey\\\">.')");
		// Client 20 copies client 1's password and subscriber, so it can take part like client 1.
		_app.update("INSERT INTO CLIENT (ID, USER_NAME, EMAIL, FIRST_NAME, LAST_NAME, PASSWORD, SUBSCRIBER_ID, DELETED, INACTIVE) "
				+ "SELECT 20, 'bob', 'bob@example.com', 'Bob', 'Bobson', PASSWORD, SUBSCRIBER_ID, 0, 0 FROM CLIENT WHERE ID = 1");
		// An unanswered invitation is followed by a reminder a business hour later, with its own subject.
		_app.newCaller();
		String surveys = _app.follow(_tab(_app.logIn("admin", "admin"), "Setup"), "SurveyManagerContainer");
		Matcher edit = Pattern.compile("<a class=\"editSurvey\" href=\"([^\"]+)\">Office move</a>").matcher(surveys);
		assertTrue(surveys, edit.find());
		String editor = _app.page(edit.group(1).replace("&amp;", "&"));
		// A reminder interval of 1 in the Business Hr(s) unit, with a reminder subject of its own.
		String saved = _app.submit(editor, "Save", "timePeriodAmount", "1", "timePeriodUnit", _optionValue(editor, "timePeriodUnit", "Business Hr(s)"),
				"reminderSubject", "Still time to tell us");
		assertTrue(saved, saved.contains("Survey saved successfully."));
		// Interval, unit value and subject are stored in that order, with the unit's option value
		// stored as 1.
		assertEquals("1 1 Still time to tell us", _app.value("SELECT CONCAT(REMINDER_INTERVAL, ' ', REMINDER_INTERVAL_UNIT, ' ', REMINDER_SUBJECT) FROM SURVEY WHERE ID = 80"));
		_app.newCaller();
		// Search with no criteria lists the clients, including client 1.
		String clients = _app.submit(_tab(_app.logIn("admin", "admin"), "Clients"), "Search");
		assertTrue(clients, clients.contains("client@example.com"));
		// Picks the name and value of the bulk check box in the row that ends with the added
		// client's address; the tempered part keeps the match inside that row.
		Matcher bob = Pattern.compile("class=\"bulkCheckBox\" name=\"([^\"]+)\" value=\"([^\"]+)\"[^>]*>(?:(?!</tr>).)*bob@example.com", Pattern.DOTALL).matcher(clients);
		assertTrue(clients, bob.find());
		// Only the added client's box is sent along with E-mail Survey.
		String popup = _app.submit(clients, "E-mail Survey", bob.group(1), bob.group(2));
		assertTrue(popup, popup.contains("Send survey to this client?"));
		// Send Now with no survey chosen is refused.
		String refused = _app.submit(popup, "Send Now");
		assertTrue(refused, refused.contains("Please select a survey"));
		String progress = _app.submit(refused, "Send Now", "invitationSurvey", _optionValue(refused, "invitationSurvey", "Office move"));
		assertTrue(progress, progress.contains("Successfully sent survey to ") && progress.contains(" client."));
		String mail = _mailTo("bob@example.com");
		// _mailTo puts the subject first, so startsWith checks the subject; the body greets the
		// client by first name and carries a reply link.
		assertTrue(mail, mail.startsWith("Your view on the move") && mail.contains("Dear Bob,") && mail.contains("/wa/SurveyActions/reply?action="));
		// Only the checked client gets a response row; client 1 gets none.
		assertNotNull(_app.value("SELECT ID FROM SURVEY_RESPONSE WHERE SURVEY_ID = 80 AND CLIENT_ID = 20"));
		assertNull(_app.value("SELECT ID FROM SURVEY_RESPONSE WHERE SURVEY_ID = 80 AND CLIENT_ID = 1"));
		// A week later, still unanswered: the reminder daemon mails the reminder.
		_app.update("UPDATE SURVEY_RESPONSE SET LATEST_INVITATION_DATE = NOW() - INTERVAL 7 DAY WHERE SURVEY_ID = 80");
		// runDaemon triggers the named daemon task from the page passed in, which test mode
		// allows.
		_app.runDaemon(clients, "SurveyReminderDaemon");
		mail = _mailTo("bob@example.com");
		assertTrue(mail, mail.startsWith("Still time to tell us") && mail.contains("/wa/SurveyActions/reply?action="));
		// The reminder raises the invitation count from 1 to 2.
		assertEquals("2", _app.value("SELECT INVITATION_COUNT FROM SURVEY_RESPONSE WHERE SURVEY_ID = 80 AND CLIENT_ID = 20"));
		// A survey without its own reminder subject and message reminds with the account's default ones.
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID, REMINDER_INTERVAL, REMINDER_INTERVAL_UNIT) VALUES (81, 'Parking', 0, 1, 1, 1)");
		_app.update("INSERT INTO SURVEY_RESPONSE (ID, SURVEY_ID, CLIENT_ID, DELETED, INVITATION_COUNT, EMAIL_INVITATION_DATE, LATEST_INVITATION_DATE) "
				+ "VALUES (810, 81, 20, 0, 1, NOW() - INTERVAL 7 DAY, NOW() - INTERVAL 7 DAY)");
		_app.runDaemon(clients, "SurveyReminderDaemon");
		mail = _mailTo("bob@example.com");
		// The newline after the subject makes sure the subject is exactly the default one, with
		// nothing appended.
		assertTrue(mail, mail.startsWith("Reminder: Please respond to our survey\n") && mail.contains("This is a reminder to take a moment to respond to our"));
		// Out of the other tests' survey and client lists.
		_app.update("UPDATE SURVEY SET DELETED = 1 WHERE ID IN (80, 81)");
		_app.update("UPDATE CLIENT SET DELETED = 1 WHERE ID = 20");
	}

	@Test(timeout = 60000)
	public void helpRequestFormShowsTheFaqsOfTheChosenRequestType() throws Exception {
		// FAQ 520 is public and current, 521 is techs only (IS_PRIVATE 1), and 522 has an
		// expiration date in the past; all three are in request type 1.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, SPECIFIC_LOCATIONS, SPECIFIC_MODELS, SPECIFIC_COMPANIES, SPECIFIC_DEPARTMENTS, SPECIFIC_TECH_GROUPS, DATE, EXPIRATION_DATE) VALUES "
				+ "(520, 'How do I restart the plotter?', 'Hold the power key.', 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, NOW(), NULL), "
				+ "(521, 'Plotter service menu?', 'Techs only.', 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, NOW(), NULL), "
				+ "(522, 'Old plotter driver?', 'Expired.', 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, NOW(), '2020-01-01')");
		_app.newCaller();
		String portal = _app.logIn("client@example.com", "client");
		// The portal page may already hold the request form; the requestHelpLink is followed only
		// when the page has one.
		String request = portal.contains("class=\"requestHelpLink\"") ? _app.follow(portal, "requestHelpLink") : portal;
		// No related FAQs are shown before a request type is chosen.
		assertFalse(request, request.contains("class=\"relatedFaqs\""));
		// The request type chosen (the subject left empty), the form comes back with that type's public FAQs.
		String typed = _app.submit(request, "Submit", _categoryPopup(request), "0");
		assertTrue(typed, typed.contains("class=\"relatedFaqQuestion\">How do I restart the plotter?") && typed.contains("Hold the power key."));
		// The techs-only FAQ and the expired one are left out of the list.
		assertFalse(typed, typed.contains("Plotter service menu?") || typed.contains("Old plotter driver?"));
	}

	// __________________________________________________
	// Approvals

	@Test(timeout = 90000)
	public void ticketNeedingApprovalIsApprovedFromTheMailedLink() throws Exception {
		_app.newCaller();
		String processes = _app.follow(_tab(_app.logIn("admin", "admin"), "Setup"), "ApprovalProcessesContainer");
		// An approver who has not voted is reminded a business hour after the last mail.
		String editor = _app.submit(processes, "New Approval Process");
		// The client is mailed on approval, and a voter who has not voted is reminded after 1
		// Business Hr(s).
		String saved = _app.submit(editor, "Save", "approvalProcessName", "Purchases", "emailClientOnApproval", "1",
				"timePeriodAmount", "1", "timePeriodUnit", _optionValue(editor, "timePeriodUnit", "Business Hr(s)"));
		assertTrue(saved, saved.contains("The Approval Process was saved successfully."));
		String types = _app.submit(saved, "Add Request Types");
		// Sample Problem is added, so that tickets of this request type start the process.
		types = _app.submit(types, "Add Selected", "problemTypesToAdd", _optionValue(types, "problemTypesToAdd", "Sample Problem"));
		assertTrue(types, types.contains("class=\"approvalProblemType\">Sample Problem"));
		// Finding by last name lists the demo client, and addClientLink puts that client on the
		// step.
		String step = _app.submit(_app.submit(types, "New Step"), "Find Clients", "clientLookupLastName", "Client");
		step = _app.follow(step, "addClientLink");
		assertTrue(step, step.contains("class=\"stepClient\">Demo Client"));
		String steps = _app.submit(step, "Save Step");
		assertTrue(steps, steps.contains("Approval Process Step saved successfully"));
		String process = _app.value("SELECT ID FROM APPROVAL_PROCESS WHERE NAME = 'Purchases'");
		// The step row holds approver type 1 and client 1, the client just added.
		assertEquals("1|1", _app.value("SELECT CONCAT(APPROVER_TYPE, '|', CLIENT_ID) FROM APPROVAL_PROCESS_STEP WHERE APPROVAL_PROCESS_ID = " + process));
		assertEquals("1 1", _app.value("SELECT CONCAT(REMINDER_INTERVAL, ' ', REMINDER_INTERVAL_UNIT) FROM APPROVAL_PROCESS WHERE ID = " + process));

		// A ticket of that request type waits for the approver, who gets the mail with the vote links.
		_app.newCaller();
		String ticket = _app.follow(_tab(_app.logIn("admin", "admin"), "Tickets"), "newTicketLink");
		// After the client search, the Ticket Details tab holds the fields of the new ticket.
		ticket = _app.page(_tabLink(_app.submit(ticket, "Search", "clientLastName", "Client"), "Ticket Details"));
		// Value 0 picks the first option in each pop-up; the approval row found below shows the
		// ticket got the process's request type.
		String created = _app.submit(ticket, "Save", "requestTypePopup", "0", "subjectField", "New laptop", "requestText", "A laptop for the new hire.",
				"techPopup", "0", "priorityPopup", "0", "statusPopup", "0");
		String id = _app.value("SELECT JOB_TICKET_ID FROM JOB_TICKET WHERE SUBJECT = 'New laptop'");
		assertNotNull(created, id);
		String approval = _app.value("SELECT ID FROM TICKET_APPROVAL WHERE JOB_TICKET_ID = " + id + " AND APPROVAL_PROCESS_ID = " + process);
		assertNotNull(approval);
		// The new ticket's status is the one the preference names for tickets waiting for
		// approval.
		assertEquals("Needs Approval", _app.value("SELECT STATUS_TYPE_NAME FROM STATUS_TYPE WHERE STATUS_TYPE_ID = (SELECT STATUS_TYPE_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id + ")"));
		// The daemon run mails the approver, and the yes link is taken from the newest mail to
		// that address.
		_app.runDaemon(created, "ApprovalReminderDaemon");
		String mail = _mailTo("client@example.com");
		// The link as the plain-text part gives it (not HTML-escaped).
		Matcher yes = Pattern.compile("/wa/ApprovalActions/yesVote\\?action=[0-9a-f]+&id=1").matcher(mail);
		assertTrue(mail, yes.find());
		// Mailed again once the interval has passed since (a week ago), not within it (ten minutes ago).
		String voteRow = " WHERE CLIENT_ID = 1 AND TICKET_APPROVAL_STEP_ID IN (SELECT ID FROM TICKET_APPROVAL_STEP WHERE TICKET_APPROVAL_ID = " + approval + ")";
		// The count of mails before the run, so the wait below looks for exactly one more.
		int before = _greenMail.getReceivedMessages().length;
		_app.update("UPDATE TICKET_APPROVAL_STEP_CLIENT_VOTE SET LAST_UPDATED = NOW() - INTERVAL 7 DAY" + voteRow);
		_app.runDaemon(created, "ApprovalReminderDaemon");
		// After a week, the reminder is sent and LAST_UPDATED is reset to within the last hour.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TICKET_APPROVAL_STEP_CLIENT_VOTE" + voteRow + " AND LAST_UPDATED > NOW() - INTERVAL 1 HOUR"));
		assertTrue(_greenMail.waitForIncomingEmail(20000, before + 1));
		_app.update("UPDATE TICKET_APPROVAL_STEP_CLIENT_VOTE SET LAST_UPDATED = NOW() - INTERVAL 10 MINUTE" + voteRow);
		_app.runDaemon(created, "ApprovalReminderDaemon");
		// Ten minutes ago is inside the interval, so no reminder goes out and LAST_UPDATED is left
		// older than five minutes.
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TICKET_APPROVAL_STEP_CLIENT_VOTE" + voteRow + " AND LAST_UPDATED < NOW() - INTERVAL 5 MINUTE"));

		// The count before voting, to wait for the approval mail to the requester.
		int mails = _greenMail.getReceivedMessages().length;
		_app.newCaller();
		// Following the yes link shows a vote form named approvalForm.
		String vote = _app.page(yes.group());
		assertTrue(vote, vote.contains("name=\"approvalForm\""));
		String thanks = _app.submit(vote, "Submit", "explanation", "Budget is fine.");
		assertTrue(thanks, thanks.contains("Your vote has been recorded."));
		// The portal's approval list shows the vote as cast, with no vote form.
		_app.newCaller();
		// The approvals list shows the cast vote only after the toggle link switches its view.
		String approvals = _app.follow(_app.follow(_app.logIn("client@example.com", "client"), "approvalsLink"), "toggleVoteViewLink");
		assertTrue(approvals, approvals.contains("New laptop") && approvals.contains("class=\"castVote\">Yes") && !approvals.contains("saveVoteButton"));
		// The step's status and the vote are both 1, and the ticket has moved to the status the
		// preference names for approved tickets.
		assertEquals("1", _app.value("SELECT STATUS FROM TICKET_APPROVAL_STEP WHERE TICKET_APPROVAL_ID = " + approval));
		assertEquals("1", _app.value("SELECT VOTE FROM TICKET_APPROVAL_STEP_CLIENT_VOTE WHERE CLIENT_ID = 1 AND TICKET_APPROVAL_STEP_ID IN (SELECT ID FROM TICKET_APPROVAL_STEP WHERE TICKET_APPROVAL_ID = " + approval + ")"));
		assertEquals("Approved", _app.value("SELECT STATUS_TYPE_NAME FROM STATUS_TYPE WHERE STATUS_TYPE_ID = (SELECT STATUS_TYPE_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id + ")"));
		// The history text and detail are joined, with a null detail treated as empty, so Approved
		// may appear in either.
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND CONCAT(ENTRY_TEXT, ' ', IFNULL(DETAIL_TEXT, '')) LIKE '%Approved%'"));
		// The requester is told (the process mails the client on approval).
		assertTrue(_greenMail.waitForIncomingEmail(20000, mails + 1));
		assertEquals("1", _app.value("SELECT EMAIL_CLIENT_ON_APPROVAL FROM APPROVAL_PROCESS WHERE ID = " + process));

		// The link works once.
		_app.newCaller();
		String again = _app.page(yes.group());
		// A second use of the yes link finds the vote already recorded.
		assertTrue(again, again.contains("A vote has already been recorded for this approval request."));
	}

	@Test(timeout = 60000)
	public void adminSetsUpAChangeAdvisoryBoardAndApproverRoles() throws Exception {
		_app.newCaller();
		String setup = _tab(_app.logIn("admin", "admin"), "Setup");
		String cabs = _app.follow(setup, "CABsContainer");
		String editor = _app.submit(_app.submit(cabs, "New CAB"), "Find Clients", "clientLookupLastName", "Client");
		editor = _app.follow(editor, "addClientLink");
		assertTrue(editor, editor.contains("class=\"cabMember\">Demo Client"));
		// The CAB is saved with the demo client as its member and minimumApprovers sent as 0.
		String saved = _app.submit(editor, "Save", "cabName", "Change board", "minimumApprovers", "0");
		assertTrue(saved, saved.contains("The CAB was saved successfully.") && saved.contains("Change board"));
		String cab = _app.value("SELECT ID FROM CAB WHERE NAME = 'Change board' AND DELETED = 0");
		// Reads the member row's client and the CAB's stored minimum together; both are expected
		// to be 1.
		assertEquals("1|1", _app.value("SELECT CONCAT(CLIENT_ID, '|', (SELECT MINIMUM_APPROVERS FROM CAB WHERE ID = " + cab + ")) FROM CAB_CLIENTS WHERE CAB_ID = " + cab));

		// The roles page is reached from the saved CAB page, and a location role from there too.
		String roles = _app.follow(saved, "DepartmentApproverTypePref");
		String role = _app.submit(_app.submit(roles, "New Approver Role"), "Save", "approverRoleName", "Budget owner");
		assertTrue(role, role.contains("The Approver Role was saved successfully.") && role.contains("Budget owner"));
		String locationRole = _app.submit(_app.submit(_app.follow(role, "LocationApproverTypePref"), "New Approver Role"), "Save", "approverRoleName", "Site manager");
		assertTrue(locationRole, locationRole.contains("Site manager"));
		assertNotNull(_app.value("SELECT ID FROM DEPARTMENT_APPROVER_TYPE WHERE NAME = 'Budget owner'"));
		assertNotNull(_app.value("SELECT ID FROM LOCATION_APPROVER_TYPE WHERE NAME = 'Site manager'"));
	}

	// __________________________________________________
	// Daemon activity

	@Test(timeout = 120000)
	public void adminIsToldWhenNoDaemonIsActive() throws Exception {
		// The web application's activity check finds the daemons' count standing still (three e-mail
		// intervals, 45 s, after its first look at start).
		String home = "";
		// Logs in again every 3 seconds for up to 110 seconds, until the home page shows the
		// message. Because home starts empty, the loop runs at least once. The 120-second timeout
		// leaves room for the last try.
		for (long end = System.currentTimeMillis() + 110000; !home.contains("No daemon activity detected.") && System.currentTimeMillis() < end; Thread.sleep(3000)) {
			_app.newCaller();
			home = _app.logIn("admin", "admin");
		}
		// The final check also requires the text to sit in a messageText element.
		assertTrue(home, home.contains("<div class=\"messageText\">No daemon activity detected."));
		// its BBCode rendered, on Home and in the messages list
		String faq103 = ">FAQ 103</a> on the Web Help Desk Support site.";
		// The BBCode link is rendered as an HTML anchor both on Home and in the Create Messages
		// list.
		assertTrue(home, home.contains(faq103) && _app.page(_tabLink(home, "Create Messages")).contains(faq103));
	}

	// __________________________________________________
	// helpers

	/** A ticket of the client, created by the direct action and then closed as eligible for its survey. */
	private static String _newClosedTicket(String subject) throws Exception {
		// Spaces in the subject become + for the query string; no other characters are encoded.
		String body = _app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=" + subject.replace(' ', '+') + "&detail=Details&email=client@example.com").body();
		assertTrue(body, body.contains("has been submitted"));
		// The highest ID is taken as the ticket just created.
		String id = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET");
		// The status, close date and survey flag are written directly in SQL, not through the
		// ticket form.
		_app.update("UPDATE JOB_TICKET SET STATUS_TYPE_ID = 3, CLOSE_DATE = NOW(), IS_ELIGIBLE_FOR_SURVEY = 1 WHERE JOB_TICKET_ID = " + id);
		return id;
	}

	/** The page of the menu bar's section of that name. */
	private static String _tab(String page, String name) throws Exception {
		// Fetches the href found by _tabLink as a page of the current caller.
		return _app.page(_tabLink(page, name));
	}

	/** The href of a menu bar or tab panel link by its text. */
	private static String _tabLink(String page, String name) {
		// An optional image followed by <br> may come before the link text. Pattern.quote matches
		// the name literally, and the first matching link wins.
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:<img[^>]*><br>)?" + Pattern.quote(name) + "</a>").matcher(page);
		assertTrue("no tab " + name + " in " + page, m.find());
		// The href as written in HTML has &amp; between parameters; it is turned back into & so it
		// can be requested.
		return m.group(1).replace("&amp;", "&");
	}

	/** The name of the category pop-up (ProblemTypeSelector names it by its instance). */
	private static String _categoryPopup(String page) {
		// The pop-up's name is Child or Parent, then Popup, then digits and dashes; the first
		// match is used.
		Matcher m = Pattern.compile("name=\"((?:Child|Parent)Popup[0-9-]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** The value of the option of that label in the named select. */
	private static String _optionValue(String page, String select, String label) {
		// The reluctant group with DOTALL takes the first select of that name up to its own
		// closing tag, so options in other selects are not searched.
		Matcher s = Pattern.compile("<select[^>]*name=\"" + Pattern.quote(select) + "\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(page);
		assertTrue(page, s.find());
		// The label must fill the option's whole text; the value may be empty.
		Matcher o = Pattern.compile("<option[^>]*value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "</option>").matcher(s.group(1));
		assertTrue(s.group(1), o.find());
		return o.group(1);
	}

	/** The text of a mail part: its own text, or its parts' texts one after the other. */
	private static String _text(Part part) throws Exception {
		// Multiparts are walked recursively with each part followed by a newline; any other
		// content goes through String.valueOf.
		Object content = part.getContent();
		if (!(content instanceof Multipart)) {
			return String.valueOf(content);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ((Multipart) content).getCount(); i++) {
			text.append(_text(((Multipart) content).getBodyPart(i))).append('\n');
		}
		return text.toString();
	}

	/** The text of the last mail received for that address (waits up to 20 s). */
	private static String _mailTo(String address) throws Exception {
		// Polls every 300 ms for up to 20 s. It returns the newest mail addressed to the address
		// that is present at that moment, as the subject, a newline, and then the text. On timeout
		// it returns a marker text for the callers' asserts to print.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MimeMessage[] messages = _greenMail.getReceivedMessages();
			for (int i = messages.length - 1; i >= 0; i--) {
				// getAddressList joins all recipients into one string, so the check is a substring
				// match on that string.
				if (GreenMailUtil.getAddressList(messages[i].getAllRecipients()).contains(address)) {
					return messages[i].getSubject() + "\n" + _text(messages[i]);
				}
			}
			Thread.sleep(300);
		}
		return "no mail to " + address;
	}
}
