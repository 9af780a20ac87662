package com.bravelin.whd.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.CalendarActionKey;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The iCalendar feed .../wa/CalendarActions/iCalendar.ics?action=<key>[&action2=<key>] over HTTP,
 * with keys made as ICalendarComponent makes them (CalendarActionKey; no "id" parameter, so no
 * license name): a tech's schedule seen by that tech, the schedule of all tickets, and a bad key.
 */
public class CalendarActionsTest {
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("calendar");
		_app.start();
		// A ticket of the sample client (e-mail "client"), assigned to the admin (tech 1).
		String page = _app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Calendar+check&detail=Due+soon&email=client").body();
		assertTrue(page, page.contains("has been submitted"));
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	private static String _key(int calendarType, int entityId) throws Exception {
		return new CalendarActionKey(calendarType, entityId, 1, "").toString();
	}

	@Test(timeout = 60000)
	public void techScheduleForThatTechListsItsTicket() throws Exception {
		HttpResponse<String> response = _app.get("/wa/CalendarActions/iCalendar.ics?action=" + _key(CalendarPageGenerator.TECH_CAL, 1)
				+ "&action2=" + new CalendarActionKey(CalendarPageGenerator.TECH_CAL, 1, 1));
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/calendar"));
		String calendar = response.body();
		assertTrue(calendar, calendar.startsWith("BEGIN:VCALENDAR") && calendar.contains("BEGIN:VEVENT"));
		assertTrue(calendar, calendar.contains("Subject: Calendar check"));
	}

	@Test(timeout = 60000)
	public void allTicketsScheduleWithoutCurrentTech() throws Exception {
		String calendar = _app.get("/wa/CalendarActions/iCalendar.ics?action=" + _key(CalendarPageGenerator.ALL_TICKETS_CAL, 0)).body();
		assertTrue(calendar, calendar.startsWith("BEGIN:VCALENDAR") && calendar.contains("Subject: Calendar check"));
	}

	@Test(timeout = 60000)
	public void badKeyGivesNoCalendar() throws Exception {
		String body = _app.get("/wa/CalendarActions/iCalendar.ics?action=0123456789abcdef").body();
		assertFalse(body, body.contains("VCALENDAR"));
	}
}
