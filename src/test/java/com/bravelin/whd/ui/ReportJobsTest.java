package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Reports tab of the running application: the report plug-ins (src/main/ReportPlugIns) load at
 * start and give the subscriber its sample reports; a ticket report runs into the page with its
 * chart image and table, as a printable page and as a PDF; reports and report groups are made,
 * edited and deleted; a billing report is computed and downloaded as TSV, and grouped and filtered on
 * its plug-in's tabs; a report schedule e-mails
 * its reports as PDFs on demand (GreenMail) and keeps the history of it, and once due (the report
 * schedule daemon) to its tech and client recipients; a composite report shows
 * its sub-reports; a table cell lists the tickets behind it; the survey results draw each choice
 * question as a chart image with its image map.
 */
public class ReportJobsTest {
	private static RunningHelpDesk _app;
	private static GreenMail _greenMail;

	@BeforeClass
	public static void startApp() throws Exception {
		_app = new RunningHelpDesk("reports");
		// Two open tickets and a closed one of the admin, opened this month; 90 billed minutes at 40 an hour.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, CLOSE_DATE, STATUS_TYPE_ID, ASSIGNED_TECH_ID, PRIORITY_TYPE_ID, SUBJECT) VALUES "
				+ "(9001, 1, 0, NOW() - INTERVAL 5 MINUTE, NULL, 1, 1, 1, 'Report ticket 1'), (9002, 1, 0, NOW() - INTERVAL 5 MINUTE, NULL, 1, 1, 2, 'Report ticket 2'), "
				+ "(9003, 1, 0, NOW() - INTERVAL 5 MINUTE, NOW() - INTERVAL 2 MINUTE, 3, 1, 1, 'Report ticket 3')");
		_app.update("INSERT INTO BILLING_RATE (ID, RATE_NAME, RATE_VALUE, SUBSCRIBER_ID, DELETED, IS_TRAVEL, DISPLAY_ORDER) VALUES (9201, 'Standard', 40, 1, 0, 0, 1)");
		_app.update("INSERT INTO TECH_NOTE (TECH_NOTE_ID, JOB_TICKET_ID, TECHNICIAN_ID, DATE, CREATION_DATE, BILLING_MINUTES, BILLING_RATE_ID, NOTE_TEXT, HIDDEN) "
				+ "VALUES (9101, 9001, 1, NOW() - INTERVAL 4 MINUTE, NOW() - INTERVAL 4 MINUTE, 90, 9201, 'Fixed it', 0)");
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		// Report data stored by version 1.0 of the ticket report plug-in (now 2.0).
		_app.update("INSERT INTO REPORT_VERSION_INFO (ID, REPORT_TYPE_ID, VERSION, UPDATE_DATE) VALUES (9301, 1, '1.0', '2001-01-01')");
		// A ticket custom field with options, for a report filter.
		_app.update("INSERT INTO CUSTOM_FIELD_DEFINITION (ID, LABEL, TYPE, STORED_DISPLAY_STYLE, OPTIONS, TECH_VISIBILITY, CLIENT_VISIBILITY, DELETED, DISPLAY_ORDER, PREFERENCE_ID) "
				+ "VALUES (9601, 'Colour', 4, 3, 'Red;Green', 3, 1, 0, 1, 1)");
		// Test mode: the menu bar runs a daemon task on demand (the report schedule daemon).
		_app.start("-DTEST=true", "-DWHDDaemonMode=background");
	}

	@AfterClass
	public static void finish() throws Exception {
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

	@Test
	public void reportsTabListsTheSampleReportsOfThePlugIns() throws Exception {
		String page = _reportsTab();
		assertTrue(page, page.contains("Technician status this month"));
		assertTrue(page, page.contains("Billing report by technician"));
		assertEquals("8", _app.value("SELECT COUNT(*) FROM REPORT WHERE REPORT_GROUP_ID = (SELECT ID FROM REPORT_GROUP WHERE NAME = 'Sample Reports')"));
	}

	@Test
	public void storedReportDataIsUpgradedToThePlugInVersionAtStart() throws Exception {
		assertEquals("2.0", _app.value("SELECT VERSION FROM REPORT_VERSION_INFO WHERE REPORT_TYPE_ID = 1"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM REPORT_VERSION_INFO WHERE REPORT_TYPE_ID = 1 AND UPDATE_DATE > '2001-01-01'"));
	}

	@Test
	public void ticketReportShowsItsChartImageAndTable() throws Exception {
		String page = _app.page(_rowLink(_reportsTab(), "Technician status this month", "runReportLink"));
		// Status by technician: Joe Admin has two open tickets.
		assertTrue(page, Pattern.compile("<td class=\"whiteNewGroup\">Open</td><td[^>]*><a[^>]*>2</a>").matcher(page).find());
		Matcher image = Pattern.compile("<img class=\"reportChart\"[^>]*src=\"([^\"]+)\"").matcher(page);
		assertTrue(page, image.find());
		HttpResponse<String> png = _app.get(image.group(1));
		assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
		assertTrue(png.body().startsWith("PNG", 1));
	}

	@Test
	public void groupedPieChartIsDrawn() throws Exception {
		// A pie chart with a grouping category draws one pie per group item (MDSChartFactory).
		String page = _app.page(_rowLink(_reportsTab(), "Location status this month", "editReportLink"));
		page = _app.submit(page, "Save", "groupingCategory", _optionValue(page, "groupingCategory", "Priority"));
		assertTrue(_app.value("SELECT ARGS FROM REPORT WHERE NAME = 'Location status this month'").contains("PriorityTypeCategory"));
		page = _app.submit(page, "Run");
		Matcher image = Pattern.compile("<img class=\"reportChart\"[^>]*src=\"([^\"]+)\"").matcher(page);
		assertTrue(page, image.find());
		assertEquals("image/png", _app.get(image.group(1)).headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	public void cellOfTheTableListsTheTicketsBehindIt() throws Exception {
		String report = _app.page(_rowLink(_reportsTab(), "Technician status this month", "runReportLink"));
		Matcher openCell = Pattern.compile("<td class=\"whiteNewGroup\">Open</td><td[^>]*><a class=\"reportCellLink\" href=\"([^\"]+)\"").matcher(report);
		assertTrue(report, openCell.find());
		String page = _app.page(openCell.group(1));
		assertTrue(page, page.contains("Technician status this month (Joe Admin, Open)"));
		assertTrue(page, page.contains("Report ticket 1") && page.contains("Report ticket 2"));
		assertFalse(page, page.contains("Report ticket 3"));
	}

	@Test
	public void printViewShowsTheReportOnAPageOfItsOwn() throws Exception {
		String page = _app.page(_rowLink(_reportsTab(), "Closed tickets this month", "printReportLink"));
		assertTrue(page, page.contains("<h2 class=\"reportTitle\">Closed tickets this month</h2>"));
		assertFalse(page, page.contains("menubarButtons"));
		// The closed ticket, by technician and priority (a bar chart).
		assertTrue(page, page.contains("<img class=\"reportChart\""));
		assertTrue(page, Pattern.compile(">Joe Admin</td><td[^>]*>(<a[^>]*>)?1<").matcher(page).find());
	}

	@Test
	public void reportDownloadsAsPdf() throws Exception {
		HttpResponse<byte[]> pdf = _bytes(_rowLink(_reportsTab(), "Technician status this month", "pdfReportLink"));
		assertTrue(pdf.headers().firstValue("Content-Type").orElse(""), pdf.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"));
		String content = new String(pdf.body(), StandardCharsets.ISO_8859_1);
		assertTrue(content.startsWith("%PDF"));
		// The report itself, not the PDF of an error: its chart (SVG inside the XSL-FO) and table.
		String text = _pdfContent(content);
		assertTrue("the report's table in the PDF", text.contains("(Joe Admin)") && text.contains("(Total)"));
	}

	@Test
	public void reportIsCreatedEditedAndDeleted() throws Exception {
		String page = _app.follow(_reportsTab(), "newReportLink");
		// Report types in display order: Ticket Reports first.
		page = _app.submit(page, "Save", "reportName", "Priorities", "reportType", "0");
		String id = _app.value("SELECT ID FROM REPORT WHERE NAME = 'Priorities' AND REPORT_TYPE_ID = 1 AND DELETED = 0");
		assertNotNull(page, id);
		// The editor goes on to the report details: priority as major category.
		page = _app.submit(page, "Save", "majorCategory", _optionValue(page, "majorCategory", "Priority"));
		assertTrue(_app.value("SELECT ARGS FROM REPORT WHERE ID = " + id).contains("PriorityTypeCategory"));
		// By the day of week closed: the open tickets, with no close date, are counted on no day.
		String run = _app.submit(_app.submit(page, "Save", "majorCategory", _optionValue(page, "majorCategory", "Day of Week Closed")), "Run");
		assertTrue(run, Pattern.compile(">Sat</td><td[^>]*>(?:<a[^>]*>)?\\d+<").matcher(run).find());
		// By the date opened, with no date range, back to the earliest ticket, opened 99 days ago: 99 days and
		// the part day of that ticket, each under its own date ("Earlier" stands only for what lies past 100 days).
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, CLOSE_DATE, STATUS_TYPE_ID, ASSIGNED_TECH_ID, PRIORITY_TYPE_ID, SUBJECT) VALUES "
				+ "(9004, 1, 0, CURDATE() - INTERVAL 99 DAY + INTERVAL 12 HOUR, CURDATE() - INTERVAL 99 DAY + INTERVAL 13 HOUR, 3, 1, 1, 'Old ticket')");
		run = _app.submit(_app.submit(page, "Save", "majorCategory", _optionValue(page, "majorCategory", "Date Opened")), "Run");
		assertFalse(run, run.contains(">Earlier<"));
		page = _app.page(_linkByText(page, "Report Basics"));
		page = _app.submit(page, "Delete");
		assertEquals("1", _app.value("SELECT DELETED FROM REPORT WHERE ID = " + id));
		assertFalse(page, _reportsTab().contains("Priorities"));
	}

	@Test
	public void filterAndDateRangeNarrowTheCounts() throws Exception {
		String page = _app.follow(_reportsTab(), "newReportLink");
		page = _app.submit(page, "Save", "reportName", "Urgent by status", "reportType", "0");
		page = _app.submit(page, "Save", "majorCategory", _optionValue(page, "majorCategory", "Status"));
		Pattern openCount = Pattern.compile(">Open</td><td[^>]*>(?:<a[^>]*>)?(\\d+)<");
		Matcher open = openCount.matcher(_app.submit(page, "Run"));
		assertTrue(open.find());
		assertEquals("2", open.group(1));
		// A priority filter on the Report Filters tab: only the urgent ticket stays.
		page = _app.submit(_app.page(_linkByText(page, "Report Filters")), "Add Filter");
		page = _app.submit(page, "Update", "filterProvider", _optionValue(page, "filterProvider", "Priority"));
		page = _app.submit(page, "Save", "filterItems", _optionValue(page, "filterItems", "Urgent"));
		assertTrue(page, Pattern.compile("<tr class=\"reportFilterRow\"><td><a[^>]*>Priority</a></td><td>Urgent</td><td>true</td>").matcher(page).find());
		open = openCount.matcher(_app.submit(page, "Run"));
		assertTrue(open.find());
		assertEquals("1", open.group(1));
		// An absolute date range long past leaves no ticket.
		page = _app.submit(_app.page(_linkByText(page, "Report Basics")), "Save", "isDateRangeRelative", "", "fromDate", "2001-01-01", "toDate", "2001-12-31");
		page = _app.submit(_app.page(_linkByText(page, "Report Filters")), "Run");
		assertFalse(page, Pattern.compile(">Open</td><td[^>]*>(?:<a[^>]*>)?[1-9]").matcher(page).find());
		// A date typed in another form than the field's is left out; the editor stays (no error page).
		page = _app.submit(_app.page(_linkByText(page, "Report Basics")), "Save", "fromDate", "06/01/2001");
		assertTrue(page, page.contains("Changes have been saved.") && page.contains("name=\"fromDate\""));
		assertTrue(_app.value("SELECT FROM_DATE FROM REPORT WHERE NAME = 'Urgent by status'").startsWith("2001-01-01"));
	}

	@Test
	public void filterOnADeletedCustomFieldIsDropped() throws Exception {
		String page = _app.follow(_reportsTab(), "newReportLink");
		page = _app.submit(page, "Save", "reportName", "Red by status", "reportType", "0");
		page = _app.submit(page, "Save", "majorCategory", _optionValue(page, "majorCategory", "Status"));
		page = _app.submit(_app.page(_linkByText(page, "Report Filters")), "Add Filter");
		page = _app.submit(page, "Update", "filterProvider", _optionValue(page, "filterProvider", "Colour"));
		page = _app.submit(page, "Save", "filterItems", _optionValue(page, "filterItems", "Red"));
		_app.update("UPDATE CUSTOM_FIELD_DEFINITION SET DELETED = 1 WHERE ID = 9601");
		// The report still runs, without the filter: both open tickets count.
		String run = _app.page(_rowLink(_reportsTab(), "Red by status", "runReportLink"));
		Matcher open = Pattern.compile(">Open</td><td[^>]*>(?:<a[^>]*>)?(\\d+)<").matcher(run);
		assertTrue(run, open.find());
		assertEquals("2", open.group(1));
	}

	@Test
	public void surveyResultsShowTheAnswersAndExportAsTsv() throws Exception {
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID) VALUES (90, 'After the visit', 0, 1)");
		_app.update("INSERT INTO SURVEY_QUESTION (ID, SURVEY_ID, QUESTION, ANSWER_TYPE, ANSWER_OPTIONS, DISPLAY_ORDER, DELETED, REQUIRES_RESPONSE) VALUES "
				+ "(91, 90, 'How was the service?', 2, 'Good;Bad', 1, 0, 1), (92, 90, 'Comments?', 0, NULL, 2, 0, 0)");
		_app.update("INSERT INTO SURVEY_RESPONSE (ID, DELETED, RESPONSE_DATE, CLIENT_ID, JOB_TICKET_ID, SURVEY_ID, TECH_ID) VALUES (95, 0, NOW() - INTERVAL 1 MINUTE, 1, 9001, 90, 1)");
		_app.update("INSERT INTO SURVEY_QUESTION_RESPONSE (ID, SELECTION, TEXT_RESPONSE, SURVEY_QUESTION_ID, SURVEY_RESPONSE_ID) VALUES (96, 0, NULL, 91, 95), (97, NULL, 'Quick fix', 92, 95)");
		String page = _app.page(_linkByText(_reportsTab(), "Survey Results"));
		page = _app.submit(page, "Filter", "reportSurvey", _optionValue(page, "reportSurvey", "After the visit"));
		String tsv = _app.get(RunningHelpDesk.link(page, "surveyReportTsv")).body().replace("\0", "");
		assertTrue(tsv, tsv.contains("\tTech\t\"How was the service?\"\t\"Comments?\""));
		assertTrue(tsv, tsv.contains("\t\"After the visit\"\t\"Demo Client\"\t9001\t\"Joe Admin\"\t\"Good\"\t\"Quick fix\""));
		String detail = _app.follow(page, "selectSurveyResponse");
		assertTrue(detail, Pattern.compile("value=\"0\" checked[^>]*> Good").matcher(detail).find() && detail.contains("Quick fix"));
	}

	@Test
	public void surveyResultsDrawEachChoiceQuestionAsAChartWithItsImageMap() throws Exception {
		_app.update("INSERT INTO SURVEY (ID, TITLE, DELETED, SUBSCRIBER_ID) VALUES (70, 'Chart survey', 0, 1)");
		_app.update("INSERT INTO SURVEY_QUESTION (ID, SURVEY_ID, QUESTION, ANSWER_TYPE, ANSWER_OPTIONS, DISPLAY_ORDER, DELETED, REQUIRES_RESPONSE) VALUES "
				+ "(71, 70, 'Was it fixed?', 2, 'Yes;No', 1, 0, 1), (72, 70, 'How did you reach us?', 1, 'Email;Phone', 2, 0, 0)");
		_app.update("INSERT INTO SURVEY_RESPONSE (ID, DELETED, RESPONSE_DATE, CLIENT_ID, SURVEY_ID, TECH_ID) VALUES (75, 0, NOW() - INTERVAL 1 MINUTE, 1, 70, 1), (76, 0, NOW() - INTERVAL 1 MINUTE, 1, 70, 1)");
		_app.update("INSERT INTO SURVEY_QUESTION_RESPONSE (ID, SELECTION, CHECK_BOX_RESPONSE, SURVEY_QUESTION_ID, SURVEY_RESPONSE_ID) VALUES "
				+ "(771, 0, NULL, 71, 75), (772, 1, NULL, 71, 76), (773, NULL, ';0;1;', 72, 75), (774, NULL, ';1;', 72, 76)");
		String page = _app.page(_linkByText(_reportsTab(), "Survey Results"));
		page = _app.submit(page, "Filter", "reportSurvey", _optionValue(page, "reportSurvey", "Chart survey"));
		// The radio question is a pie (a slice per answer), the check boxes a bar chart (Phone checked in both responses).
		assertTrue(page, page.contains("ALT='Yes' TITLE=\"Yes: 1\" SHAPE=POLY") && page.contains("ALT='No' TITLE=\"No: 1\" SHAPE=POLY"));
		assertTrue(page, page.contains("ALT='Phone' TITLE=\"Phone: 2/2 (100%)\" SHAPE=RECT") && page.contains("<td>Phone</td><td align=\"right\">2</td>"));
		Matcher image = Pattern.compile("<img class=\"graphChartImage\" src=\"([^\"]+)\" ismap useMap='#(\\w+)'").matcher(page);
		assertTrue(page, image.find() && page.contains("<MAP NAME='" + image.group(2) + "'>"));
		HttpResponse<byte[]> jpeg = _bytes(image.group(1));
		assertEquals("image/jpeg", jpeg.headers().firstValue("Content-Type").orElse(""));
		assertEquals(420, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg.body())).getWidth());
	}

	@Test
	public void compositeReportShowsItsSubReports() throws Exception {
		String page = _app.follow(_reportsTab(), "newReportLink");
		page = _app.submit(page, "Save", "reportName", "All in one", "reportType", _optionValue(page, "reportType", "Composite Reports"));
		page = _app.submit(page, "Add");
		page = _app.submit(page, "OK", "subReport", _optionValue(page, "subReport", "Closed tickets this month"));
		page = _app.submit(page, "Add");
		page = _app.submit(page, "OK", "subReport", _optionValue(page, "subReport", "Billing report by technician"));
		page = _app.submit(_app.submit(page, "Save"), "Run");
		assertTrue(page, page.contains("<h4 class=\"subReportTitle\">Closed tickets this month</h4><div class=\"ticketReport\">"));
		assertTrue(page, page.contains("<h4 class=\"subReportTitle\">Billing report by technician</h4><div class=\"billingReport\">"));
		HttpResponse<String> pdf = _app.get(_rowLink(_reportsTab(), "All in one", "pdfReportLink"));
		assertTrue(pdf.body().startsWith("%PDF"));
		// A sub report saved with no report chosen; another sub report still opens for editing.
		page = _app.submit(_app.submit(_app.submit(page, "Add"), "OK"), "Closed tickets this month");
		assertTrue(page, page.contains("name=\"subReport\""));
	}

	@Test
	public void reportGroupIsCreated() throws Exception {
		String page = _app.follow(_app.page(_linkByText(_reportsTab(), "Report Groups")), "newReportGroupLink");
		page = _app.submit(page, "Save", "reportGroupName", "Monthly reports");
		assertEquals("1", _app.value("SELECT COUNT(*) FROM REPORT_GROUP WHERE NAME = 'Monthly reports' AND SUBSCRIBER_ID = 1"));
	}

	@Test
	public void reportGroupForATechGroupIsHiddenFromOtherTechs() throws Exception {
		// Rita may see reports, but is in no tech group; the group 'Managers only' is for the tech group Managers.
		_app.update("INSERT INTO TECH_PERMISSION (ID, NAME, SUBSCRIBER_ID, REPORT_VIEW) VALUES (2, 'Report readers', 1, 1)");
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUBSCRIBER_ID, TECH_PERMISSION_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (2, 'rita', 'rita@example.com', 'rita', 'Rita', 'Reader', 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		_app.update("INSERT INTO TECH_GROUP (ID, NAME, SUBSCRIBER_ID) VALUES (9401, 'Managers', 1)");
		_app.update("INSERT INTO REPORT_GROUP (ID, NAME, SUBSCRIBER_ID, IS_UNASSIGNMENT_GROUP, SPECIFIC_TECH_GROUPS, SPECIFIC_LOCATION_GROUPS, SPECIFIC_DEPARTMENT_GROUPS) VALUES (9402, 'Managers only', 1, 0, 1, 0, 0)");
		_app.update("INSERT INTO REPORT_GROUP_TECH_GROUPS (REPORT_GROUP_ID, TECH_GROUP_ID) VALUES (9402, 9401)");
		_app.update("INSERT INTO REPORT (ID, NAME, REPORT_TYPE_ID, SUBSCRIBER_ID, DELETED, REPORT_GROUP_ID) VALUES (9403, 'Salaries', 1, 1, 0, 9402)");
		_app.newCaller();
		String rita = _app.page(_linkByText(_app.logIn("rita", "rita"), "Reports"));
		assertTrue(rita, rita.contains("Technician status this month"));
		assertFalse(rita, rita.contains("Salaries"));
		assertTrue(_reportsTab().contains("Salaries"));
	}

	@Test
	public void reportGroupIsLimitedToTheChosenTechGroup() throws Exception {
		_app.update("INSERT INTO TECH_GROUP (ID, NAME, SUBSCRIBER_ID) VALUES (9501, 'Field Team', 1), (9502, 'Night Shift', 1)");
		String page = _app.follow(_app.page(_linkByText(_reportsTab(), "Report Groups")), "newReportGroupLink");
		Matcher specific = Pattern.compile("name=\"specificTechGroups\" value=\"([^\"]+)\"").matcher(page);
		Matcher group = Pattern.compile("<option value=\"(\\d+)\">Night Shift</option>").matcher(page);
		assertTrue(page, specific.find() && group.find());
		// The session's tech group is linked to the new group of the editor's nested context.
		page = _app.submit(page, "Save", "reportGroupName", "Night reports", "specificTechGroups", specific.group(1), "techGroups", group.group(1));
		assertTrue(page, page.contains("Changes have been saved."));
		assertEquals("1 Night Shift", _app.value("SELECT CONCAT(g.SPECIFIC_TECH_GROUPS, ' ', t.NAME) FROM REPORT_GROUP g JOIN REPORT_GROUP_TECH_GROUPS l ON l.REPORT_GROUP_ID = g.ID "
				+ "JOIN TECH_GROUP t ON t.ID = l.TECH_GROUP_ID WHERE g.NAME = 'Night reports'"));
	}

	@Test
	public void billingReportIsExportedAsTsv() throws Exception {
		String page = _app.page(_rowLink(_reportsTab(), "Billing report by technician", "runReportLink"));
		assertTrue(page, page.contains("<td>Joe Admin</td><td align=\"right\">1</td><td align=\"right\">60.00</td>"));
		HttpResponse<String> tsv = _app.get(RunningHelpDesk.link(page, "billingTsvLink"));
		assertTrue(tsv.headers().firstValue("Content-Disposition").orElse(""), tsv.headers().firstValue("Content-Disposition").orElse("").contains("WHD_Billing.tsv"));
		// UTF-16LE: the ASCII text with a NUL after each character.
		String text = tsv.body().replace("\0", "");
		assertTrue(text, text.contains("Joe Admin\t1\t60.00\t0.00\t0.00\t60.00"));
	}

	@Test
	public void billingReportIsGroupedAndFilteredOnItsTabs() throws Exception {
		// The billing plug-in's Report Details tab: the rows by priority.
		String page = _app.page(_rowLink(_reportsTab(), "Billing report by location", "editReportLink"));
		page = _app.submit(page, "Save", "majorCategory", _optionValue(page, "majorCategory", "Priority"));
		assertTrue(_app.value("SELECT ARGS FROM REPORT WHERE NAME = 'Billing report by location'").contains("PriorityTypeCategory"));
		String run = _app.submit(page, "Run");
		assertTrue(run, Pattern.compile("<tr class=\"billingReportRow\"><td>Urgent</td><td[^>]*>\\d+</td><td[^>]*>60.00</td>").matcher(run).find());
		// Its Report Filters tab: only the high-priority tickets stay.
		page = _app.submit(_app.page(_linkByText(run, "Report Filters")), "Add Filter");
		page = _app.submit(page, "Update", "filterProvider", _optionValue(page, "filterProvider", "Priority"));
		page = _app.submit(page, "Save", "filterItems", _optionValue(page, "filterItems", "High"));
		run = _app.submit(page, "Run");
		assertTrue(run, run.contains("<tr class=\"billingReportRow\"><td>High</td>") && !run.contains("<td>Urgent</td>"));
	}

	@Test
	public void scheduleMailsItsReportsOnDemandAndKeepsTheHistory() throws Exception {
		String page = _app.follow(_app.page(_linkByText(_reportsTab(), "Report Schedules")), "newReportScheduleLink");
		page = _app.submit(page, "Save", "scheduleName", "Weekly", "reports", _optionValue(page, "reports", "Closed tickets this month"),
				"otherRecipients", "boss@example.com", "message", "[list][*]Closed tickets[/list]");
		assertEquals("Closed tickets this month", _app.value("SELECT r.NAME FROM REPORT r JOIN REPORT_SCHEDULE_REPORTS s ON s.REPORT_ID = r.ID JOIN REPORT_SCHEDULE rs ON rs.ID = s.REPORT_SCHEDULE_ID WHERE rs.NAME = 'Weekly'"));
		page = _app.follow(_app.page(_linkByText(_reportsTab(), "Report Schedules")), "sendReportsNowLink");
		assertTrue(page, page.contains("An e-mail was sent to &lt;boss@example.com&gt;."));
		assertTrue(_greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = _mailTo("boss@example.com");
		assertEquals("Weekly", mail.getSubject());
		assertEquals("boss@example.com", mail.getAllRecipients()[0].toString());
		MimeBodyPart pdf = (MimeBodyPart) ((MimeMultipart) mail.getContent()).getBodyPart(1);
		assertEquals("Closed tickets this month.pdf", pdf.getFileName());
		assertTrue(new String(pdf.getInputStream().readNBytes(4), "ISO-8859-1").equals("%PDF"));
		// The message's BBCode is rendered (an HTML list), not sent as it was typed.
		MimeMultipart body = (MimeMultipart) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
		assertEquals("* Closed tickets", body.getBodyPart(0).getContent().toString().trim());
		assertTrue(body.getBodyPart(1).getContent().toString(), body.getBodyPart(1).getContent().toString().contains("<ul><li>Closed tickets</li></ul>"));
		page = _app.follow(page, "editReportScheduleLink");
		assertTrue(page, page.contains("E-mailed Report to &lt;boss@example.com&gt;"));
	}

	@Test
	public void dueScheduleMailsItsReportsToItsTechAndClientRecipients() throws Exception {
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUBSCRIBER_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (3, 'otto', 'otto@example.com', 'otto', 'Otto', 'Owner', 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		_app.update("UPDATE CLIENT SET EMAIL = 'client@example.com' WHERE ID = 1");
		String page = _app.follow(_app.page(_linkByText(_reportsTab(), "Report Schedules")), "newReportScheduleLink");
		// The client found with the client picker, the tech chosen in the list; daily at 6:30.
		page = _app.follow(_app.submit(page, "Find Clients", "clientLookupLastName", "Client"), "addClientLink");
		assertTrue(page, page.contains("class=\"clientRecipient\">Demo Client"));
		page = _app.submit(page, "Save", "scheduleName", "Daily digest", "reports", _optionValue(page, "reports", "Closed tickets this month"),
				"techRecipients", _optionValue(page, "techRecipients", "Otto Owner"), "intervalType", "0", "minuteOfDay", "390");
		String schedule = " FROM REPORT_SCHEDULE WHERE NAME = 'Daily digest'";
		assertEquals("0 390 1", _app.value("SELECT CONCAT(INTERVAL_TYPE, ' ', MINUTE_OF_DAY, ' ', NEXT_TRIGGER_DATE > NOW())" + schedule));
		assertEquals("3 1", _app.value("SELECT CONCAT(t.TECH_ID, ' ', c.CLIENT_ID) FROM REPORT_SCHEDULE_TECHS t JOIN REPORT_SCHEDULE_CLIENTS c ON c.REPORT_SCHEDULE_ID = t.REPORT_SCHEDULE_ID "
				+ "WHERE t.REPORT_SCHEDULE_ID = (SELECT ID" + schedule + ")"));
		// Once due, the daemon mails the report to each recipient and sets the next trigger date.
		_app.update("UPDATE REPORT_SCHEDULE SET NEXT_TRIGGER_DATE = NOW() - INTERVAL 1 HOUR WHERE NAME = 'Daily digest'");
		_app.runDaemon(page, "ReportScheduleDaemon");
		for (String address : new String[] { "otto@example.com", "client@example.com" }) {
			MimeMessage mail = _mailTo(address);
			assertNotNull(address, mail);
			assertEquals("Daily digest", mail.getSubject());
			assertEquals("Closed tickets this month.pdf", ((MimeBodyPart) ((MimeMultipart) mail.getContent()).getBodyPart(1)).getFileName());
		}
		assertEquals("1", _app.value("SELECT NEXT_TRIGGER_DATE > NOW()" + schedule));
	}

	/** The last mail GreenMail received for that address (null without one). */
	private static MimeMessage _mailTo(String address) throws Exception {
		MimeMessage[] messages = _greenMail.getReceivedMessages();
		for (int i = messages.length - 1; i >= 0; i--) {
			if (((InternetAddress) messages[i].getAllRecipients()[0]).getAddress().equals(address)) {
				return messages[i];
			}
		}
		return null;
	}

	/** A new log-in of the admin, on the Reports tab of the menu bar. */
	private static String _reportsTab() throws Exception {
		_app.newCaller();
		return _app.page(_linkByText(_app.logIn("admin", "admin"), "Reports"));
	}

	/** The href of the link of that class in the table row of that report. */
	private static String _rowLink(String page, String reportName, String linkClass) {
		Matcher row = Pattern.compile("<tr class=\"reportListRow\">(?:(?!</tr>).)*>" + Pattern.quote(reportName) + "<(?:(?!</tr>).)*</tr>", Pattern.DOTALL).matcher(page);
		assertTrue(page, row.find());
		return RunningHelpDesk.link(row.group(), linkClass);
	}

	/** The href of the first link whose text ends with that text. */
	private static String _linkByText(String page, String text) {
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:(?!</a>).)*?" + Pattern.quote(text) + "</a>", Pattern.DOTALL).matcher(page);
		assertTrue("no link " + text + " in " + page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** The bytes at that URL of the page's session (the session is in the URL). */
	private static HttpResponse<byte[]> _bytes(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + _app.host() + url.replace("&amp;", "&"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The page content of a PDF (its deflated streams inflated and joined), bytes as ISO-8859-1 characters. */
	private static String _pdfContent(String pdf) throws Exception {
		StringBuilder content = new StringBuilder();
		Matcher stream = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(pdf);
		while (stream.find()) {
			Inflater inflater = new Inflater();
			inflater.setInput(stream.group(1).getBytes(StandardCharsets.ISO_8859_1));
			byte[] buffer = new byte[65536];
			try {
				for (int n = inflater.inflate(buffer); n > 0; n = inflater.inflate(buffer)) {
					content.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (DataFormatException e) {
				// not a deflated stream (an image, a font)
			}
			inflater.end();
		}
		return content.toString();
	}

	/** The value of the option of that label in the pop-up of that name. */
	private static String _optionValue(String page, String selectName, String label) {
		Matcher m = Pattern.compile("<select[^>]*name=\"" + selectName + "\"[^>]*>.*?<option[^>]*value=\"([^\"]+)\"[^>]*>" + Pattern.quote(label) + "</option>", Pattern.DOTALL).matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}
}
