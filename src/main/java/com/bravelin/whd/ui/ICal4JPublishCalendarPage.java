/*
 * Collects calendar events and writes them as an iCalendar document, returned as a response with a
 * text/calendar content type. Callers set the time zone, calendar name and events first.
 * generateResponse then builds a version 2.0 Gregorian calendar with a product id, the name as
 * X-WR-CALNAME, and the zone's VTIMEZONE when the registry knows its id. It adds one VEVENT per
 * event with its UID and description.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimeZone;

import java.util.Enumeration;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

/** Publish a calendar in .ics format (ICal format) using ICal4J. */
public class ICal4JPublishCalendarPage
    implements CalendarPagePublisher
{
  NSTimeZone timeZone;
  String calendarName;
  NSMutableArray<CalendarEvent> events = new NSMutableArray();
  
  public void initWithTimeZone(NSTimeZone tz) {
    timeZone = tz;
  }
  public void setCalendarName(String name) {
    calendarName = name;
  }
  /**
   * Appends, so repeated calls add up and duplicates are kept.
   */
  public void addEventsFromArray(NSArray<CalendarEvent> events) {
    this.events.addObjectsFromArray(events);
  }
  public NSArray<CalendarEvent> events() { return events; }
  
  public WOResponse generateResponse() {
    TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
    // timeZone must be set before this call; an id the registry does not know yields null, and no
    // VTIMEZONE is added.
    TimeZone timezone = registry.getTimeZone(timeZone.getID());
    VTimeZone tz = (timezone == null ? null : timezone.getVTimeZone());
    Calendar icsCalendar = new Calendar();
    icsCalendar.getProperties().add(new ProdId("-//Example Software//Web Help Desk " + AppProperties.appVersion() + "//EN"));
    icsCalendar.getProperties().add(Version.VERSION_2_0);
    icsCalendar.getProperties().add(new XProperty("X-WR-CALNAME;VALUE=TEXT", calendarName));
    icsCalendar.getProperties().add(CalScale.GREGORIAN);
    if(tz != null)
      icsCalendar.getComponents().add(tz);
    for(Enumeration eventEnum = events.objectEnumerator();
        eventEnum.hasMoreElements(); ) {
      CalendarEvent event = (CalendarEvent)eventEnum.nextElement();
      DateTime start = new DateTime(event.startTime());
      // Marking the times as UTC writes them with a trailing Z, so the events do not refer to the
      // VTIMEZONE.
      start.setUtc(true);
      DateTime end = new DateTime(event.endTime());
      end.setUtc(true);
      VEvent vEvent = new VEvent(start, end, event.summary());
      vEvent.getProperties().add(new Uid(event.uniqueId()));
      vEvent.getProperties().add(new Description(event.description()));
      icsCalendar.getComponents().add(vEvent);
    }
    WOResponse response = new WOResponse();
    // WOResponse takes the value first and the header name second.
    response.setHeader("text/calendar", "content-type");
    response.setContent(icsCalendar.toString());
    return response;
  }
}
