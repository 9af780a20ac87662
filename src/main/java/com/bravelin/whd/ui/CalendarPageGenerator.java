/*
 * Builds a calendar page of help-desk ticket events for one of six calendar kinds: a tech, a tech
 * group, all tickets, a location group, a saved query or a saved qualifier. Both public entry
 * points end in the overload that takes a Tech, which picks the time zone, narrows the ticket
 * fetch by the viewing tech's location-group and tech-group limits, and fetches tickets for the
 * chosen kind. eventsForJobTickets then turns each ticket whose due date or work period falls in
 * the preference's calendar window into one or two SimpleEvents. It can also attach a plain-text
 * description built by eventDescriptionForJobTicket and _customFieldsText. The events go to a
 * CalendarPagePublisher, which is returned as the page; apart from the logger and one qualifier
 * constant, nothing is held between calls.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.TicketConditionDescriptor;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;
import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * This class generates a calendar page from a WObject of a specific class. It
 * encapsulates an implementation of the the ical library.
 * 
 * @class CalendarPageGenerator
 */
public class CalendarPageGenerator {

  protected static Logger _logger = LoggerUtils
      .getLogger(CalendarPageGenerator.class);

  /**
   * These six values pick the branch in the ticket-selection switch, form the first part of every
   * event's unique id, and TECH_CAL alone selects the tech-specific title templates.
   */
  public static final int TECH_CAL = 0;
  public static final int TECH_GROUP_CAL = 1;
  public static final int ALL_TICKETS_CAL = 2;
  public static final int LOCATION_GROUP_CAL = 3;
  public static final int TICKET_QUERY_CAL = 4;
  public static final int TICKET_QUALIFIER_CAL = 5;

  /**
   * Matches tickets whose deleted flag is 0 or not set; it is added to every fetch built from
   * qualifierArray.
   */
  public static final EOQualifier notDeletedQual = EOQualifier
      .qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);

  /**
   * The null literal can only match the overload taking a Tech, so this runs with no current tech:
   * no location or tech-group limits are applied, and the preference's default business zone sets
   * the time zone.
   */
  public WOActionResults calendarPage(int id, int calendarType, int subscriberId, String hostName, WOContext context, EOEditingContext ec, boolean includeDescriptions, NSDictionary translationDict) {
    return calendarPageFilteredAccordingToCurrentTechPermissions(id, null, calendarType, subscriberId, hostName, context, ec, includeDescriptions, translationDict);
  }
  
  /**
   * Resolves currentTechId to a Tech by primary key and delegates to the Tech overload; any
   * failure is logged and rethrown as a RuntimeException carrying the original as its cause.
   */
  public WOActionResults calendarPageFilteredAccordingToCurrentTechPermissions(int id, int currentTechId, int calendarType, int subscriberId,
      String hostName, WOContext context, EOEditingContext ec, boolean includeDescriptions, NSDictionary translationDict) {
    WOActionResults page = null;
    try {
      Tech currentTech = (Tech)EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", new Integer(currentTechId));
      page = calendarPageFilteredAccordingToCurrentTechPermissions(id, currentTech, calendarType, subscriberId, hostName, context, ec, includeDescriptions, translationDict);
    } catch (Exception e) {
      _logger.error("Exception while generating Calendar: " + e, e);
      throw new RuntimeException(e.toString(), e);
    }
    return page;
  }

  /**
   * Fetches the subscriber's status types through the named fetch specification
   * "CalendarStatusTypes", bound by subscriberId, and ORs one equality test per status type, so a
   * ticket passes when its statustype is any of them.
   */
  private EOQualifier _statusTypeQualifierForPreference(Preference aPreference, EOEditingContext ec) {
    // Status type qualifier
    NSMutableArray statusTypeQualifiers = new NSMutableArray();
    Collection<StatusType> statusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        "StatusType", "CalendarStatusTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
    for (StatusType aStatusType : statusTypes) {
      statusTypeQualifiers.addObject(MDSUtils.equalsQualifier("statustype", aStatusType));
    }
    return new EOOrQualifier(statusTypeQualifiers);
  }
  
  /**
   * Returns null, meaning no restriction, when there is no current tech or its location-group
   * limit is off.
   */
  private EOQualifier _locationGroupQualifierForCurrentTech(Tech currentTech) {
    EOQualifier locationGroupQualifier = null;
    if (currentTech != null && currentTech.locationGroupLimitBoolean()) {
      NSArray locationGroups = currentTech.locationGroups();
      if (MDSUtils.isEmptyOrNullArray(locationGroups)) {
        // With the limit on but no groups, a qualifier is still returned, comparing against a new
        // Object that no stored group can be, rather than null, which would leave the fetch
        // unrestricted.
        locationGroupQualifier = MDSUtils.equalsQualifier("location.locationgroup", new Object());
      } else {
        // A ticket passes when its location's group is any of the tech's location groups.
        locationGroupQualifier = MDSUtils.orQualifierForArrayAndAttribute(locationGroups, "location.locationgroup");
      }
    }
    return locationGroupQualifier;
  }

  /**
   * Same pattern as the location-group qualifier, but over the tech groups the tech belongs to or
   * manages, tested through the ticket's problem type.
   */
  private EOQualifier _techGroupQualifierForCurrentTech(Tech currentTech) {
    EOQualifier techGroupQualifier = null;
    if (currentTech != null && currentTech.techGroupLimitBoolean()) {
      NSArray techGroups = currentTech.memberAndManagedTechGroups();
      if (MDSUtils.isEmptyOrNullArray(techGroups)) {
        // Limit on with no groups gives a qualifier against a fresh Object instead of null, so the
        // limit still narrows the fetch.
        techGroupQualifier = MDSUtils.equalsQualifier("problemtype.techgroup", new Object());
      } else {
        techGroupQualifier = MDSUtils.orQualifierForArrayAndAttribute(techGroups, "problemtype.techgroup");
      }
    }
    return techGroupQualifier;
  }
  
  public WOActionResults calendarPageFilteredAccordingToCurrentTechPermissions(int id,
                                                                               Tech currentTech,
                                                                               int calendarType,
                                                                               int subscriberId,
                                                                               String hostName,
                                                                               WOContext context,
                                                                               EOEditingContext ec,
                                                                               boolean includeDescriptions,
                                                                               NSDictionary translationDict)
  {
    // This publisher is both the builder and the returned result; it must be given its time zone
    // before any events are added.
    CalendarPagePublisher page = new ICal4JPublishCalendarPage();
    try {
      Subscriber aSubscriber = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", new Integer(subscriberId));
      Preference aPreference = aSubscriber.preference();
      NSTimeZone tz = NSTimeZone.defaultTimeZone();
      // The zone comes from the current tech, or from the preference when there is none, so it
      // must be non-null; its date formatter is also used later for event descriptions.
      BusinessZone zone = currentTech != null ? currentTech.resolvedBusinessZone() : aPreference.defaultBusinessZone();
      if (zone.timeZoneObject() != null) {
        tz = zone.timeZoneObject();
      }
      
      page.initWithTimeZone(tz);
      NSArray jobTickets = null;
      NSMutableArray events = new NSMutableArray();
      boolean forceDueDatesToAppearOnCalendar = false;
      EOFetchSpecification fetchSpec = null;
      
      // The permission qualifiers and notDeletedQual collected here are ANDed into the fetches of
      // the tech, tech group, all-tickets and location group kinds; the query and qualifier kinds
      // do not use this array.
      NSMutableArray qualifierArray = new NSMutableArray();
      EOQualifier locationGroupQualifier = _locationGroupQualifierForCurrentTech(currentTech);
      if (locationGroupQualifier != null) {
        qualifierArray.addObject(locationGroupQualifier);
      }
      EOQualifier techGroupQualifier = _techGroupQualifierForCurrentTech(currentTech);
      if (techGroupQualifier != null) {
        qualifierArray.addObject(techGroupQualifier);
      }
      qualifierArray.addObject(notDeletedQual);
      switch (calendarType) {
      // Personal Technician Calendar
      case TECH_CAL:
        Tech aTech = (Tech) EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", new Integer(id));
        _logger.debug("Calendar for Tech: " + aTech.fullName());
        page.setCalendarName(aTech.displayName() + "'s WHD Schedule");
        // A Tech that can view their personal calendar sees all of their tickets
        // on that calendar, even if their location limit or tech group limit 
        // would have otherwise prevented them from seeing tickets with those
        // characteristics if they looked at other calendar types.
        if (MDSUtils.eoEqualsEo(aTech, currentTech)) {
          // Viewing one's own calendar discards the location and tech-group limits built above,
          // which also drops notDeletedQual and is why it is added again below.
          qualifierArray = new NSMutableArray();
        }
        qualifierArray.addObject(MDSUtils.equalsQualifier("clientTech", aTech));
        qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference, ec));
        // When the tech viewed is not the current tech, notDeletedQual is already in the array, so
        // it appears twice; ANDing it twice gives the same result.
        qualifierArray.addObject(notDeletedQual);
        fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
        // Refreshing refetched objects makes tickets already in the editing context pick up the
        // fetched database values rather than keep older snapshots.
        fetchSpec.setRefreshesRefetchedObjects(true);
        jobTickets = ec.objectsWithFetchSpecification(fetchSpec);
        break;
      // Group Technician Calendar (all tickets for the group)
      case TECH_GROUP_CAL:
        TechGroup aTechGroup = (TechGroup) EOUtilities.objectWithPrimaryKeyValue(ec, "TechGroup", new Integer(id));
        page.setCalendarName(aTechGroup.name() + " WHD Schedule");
        qualifierArray.addObject(MDSUtils.equalsQualifier("problemtype.techgroup", aTechGroup));
        qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference, ec));
        fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
        fetchSpec.setRefreshesRefetchedObjects(true);
        jobTickets = ec.objectsWithFetchSpecification(fetchSpec);
        // Tech group, all-tickets and query calendars set this flag, while the tech and location
        // group calendars leave it false.
        forceDueDatesToAppearOnCalendar = true;
        break;
      // All Tickets Calendar
      case ALL_TICKETS_CAL:
        page.setCalendarName("WHD Schedule");
        qualifierArray.addObject(MDSUtils.equalsQualifier("subscriber", aSubscriber));
        qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference, ec));
        fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
        fetchSpec.setRefreshesRefetchedObjects(true);
        jobTickets = ec.objectsWithFetchSpecification(fetchSpec);
        forceDueDatesToAppearOnCalendar = true;
        break;
      // Location Group Calendar
      case LOCATION_GROUP_CAL:
        LocationGroup lg = (LocationGroup) EOUtilities.objectWithPrimaryKeyValue(ec, "LocationGroup", new Integer(id));
        page.setCalendarName(lg.name() + " WHD Schedule");
        qualifierArray.addObject(MDSUtils.equalsQualifier("location.locationgroup", lg));
        qualifierArray.addObject(_statusTypeQualifierForPreference(aPreference, ec));
        fetchSpec = new EOFetchSpecification("JobTicket", new EOAndQualifier(qualifierArray), null);
        fetchSpec.setRefreshesRefetchedObjects(true);
        jobTickets = ec.objectsWithFetchSpecification(fetchSpec);
        break;
      case TICKET_QUERY_CAL:
        Query q = (Query) EOUtilities.objectWithPrimaryKeyValue(ec, "Query", new Integer(id));
        page.setCalendarName(q.name() + " WHD Schedule");
        // The saved query does its own fetch, so neither the permission qualifiers nor the
        // status-type filter apply to this kind.
        jobTickets = q.performQuery();
        forceDueDatesToAppearOnCalendar = true;
        break;
      case TICKET_QUALIFIER_CAL:
        Qualifier qual = (Qualifier) EOUtilities.objectWithPrimaryKeyValue(ec, "Qualifier", new Integer(id));
        page.setCalendarName(qual.name() + " WHD Schedule");
        // A throwaway Session is built so the condition descriptor and search can read the
        // subscriber, preference, current tech and this method's editing context through it.
        Session session = new Session() {
          @Override
          public EOEditingContext defaultEditingContext() {
            return ec;
          }
        };
        session.setSubscriber(aSubscriber);
        session.setAPreference(aPreference);
        session.setCurrentTech(currentTech);
        
        ConditionDescriptor conditionDescriptor = new TicketConditionDescriptor(ec, session, translationDict);
        // If a ticket is outside a Tech's filter we don't show it
        // for Calendars.
        jobTickets = TicketSearch.findTicketsMatchingQualifierFilteredForTech(qual, currentTech, conditionDescriptor, ec);
        break;
      // An unknown calendar type leaves jobTickets null, which yields a named-less page with no
      // events rather than an error.
      default:
        break;
      }
      NSArray coll = null;
      _logger.debug("CalendarPageGenerator.calendarPageFilteredAccordingToCurrentTechPermissions(): getting eventsForJobTickets...");
      coll = eventsForJobTickets(zone, calendarType, jobTickets, hostName, forceDueDatesToAppearOnCalendar, includeDescriptions, translationDict, aPreference);
      events.addObjectsFromArray(coll);
      // Generate the page
      _logger.debug("  Adding events to the page...");
      page.addEventsFromArray(events);
    } catch (Exception e) {
      _logger.error("Exception while generating Calendar: " + e, e);
      // Every failure while building the page, including a missing Subscriber, Tech or group for
      // the given id, ends up here and is rethrown unchecked.
      throw new RuntimeException(e.toString(), e);
    }
    return page;
  }

  // Private
  private NSArray eventsForJobTickets(BusinessZone zone,
                                      int calendarType,
                                      NSArray jobTickets,
                                      String hostName,
                                      boolean forceDueDates,
                                      boolean includeDescriptions,
                                      NSDictionary translationDict,
                                      Preference preference) {
		// Returns an empty array when jobTickets is null; otherwise each ticket contributes zero,
		// one or two events in fetch order.
		NSMutableArray events = new NSMutableArray();
		if (jobTickets != null) {
			Enumeration objEnum = jobTickets.objectEnumerator();
			// The calendar window start and end dates are read once, from the
			// first ticket, and reused for the remaining tickets.
			NSTimestamp cachedCalendarWindowStartDate = null;
			NSTimestamp cachedCalendarWindowEndDate = null;
			while (objEnum.hasMoreElements()) {
				JobTicket aJobTicket = (JobTicket) objEnum.nextElement();
				if (cachedCalendarWindowStartDate == null) {
					// Both window bounds come from the first ticket's preference, while the show
					// flags and title templates below come from the preference argument.
					cachedCalendarWindowStartDate = aJobTicket.preference().calendarWindowStartDate();
					cachedCalendarWindowEndDate = aJobTicket.preference().calendarWindowEndDate();
				}
				NSTimestamp cachedDueDate = aJobTicket.dueDate();
				boolean hasWorkTimeInCalendarWindow = false;
				boolean hasDueDateInCalendarWindow = false;
				// Both preference flags are compared as Integer 1, so a null or any other value
				// turns that kind of event off.
				if (new Integer(1).equals(preference.showScheduledTicketsCalendar())) {
					// The overlap test is strict: with a window from day 10 to day 20, work from
					// day 8 to day 11 passes because 11 is after 10 and 8 is before 20. Work
					// ending exactly on day 10 does not. A ticket with a work start date must also
					// have a work end date here.
					hasWorkTimeInCalendarWindow = (aJobTicket.workStartDate() != null
								&& aJobTicket.workEndDate().after(cachedCalendarWindowStartDate)
								&& aJobTicket.workStartDate().before(cachedCalendarWindowEndDate));
				}
				if (new Integer(1).equals(preference.showDueTicketsCalendar())) {
					// The due date must be strictly inside the window and must be non-null
					// whenever due tickets are shown, since after() is called on it directly.
					hasDueDateInCalendarWindow = (cachedDueDate.after(cachedCalendarWindowStartDate)
								&& cachedDueDate.before(cachedCalendarWindowEndDate));
				}

				if (hasWorkTimeInCalendarWindow || hasDueDateInCalendarWindow) {
					_logger.debug("  Ticket " + aJobTicket.jobTicketId() + " is in calendar window. Creating SimpleEvent...");
					// An unassigned ticket uses tech id "0" in the event id.
					String clientTechIdStr = ((aJobTicket.clientTech() == null) ? "0" : MDSDatabaseUtils.primaryKeyForObject(aJobTicket.clientTech()).toString());
					// For calendar type 0, tech 7, ticket 42 and host "h" the id is "0-7-42@h". It
					// stays stable for the same ticket on the same calendar, and the "due_" and
					// "wrk_" prefixes keep a ticket's two events apart.
					String uniqueId = Integer.toString(calendarType) + "-" + clientTechIdStr + "-" + aJobTicket.jobTicketId() + "@" + hostName;

					SimpleEvent event;
					if (hasDueDateInCalendarWindow) {
						_logger.debug("    Has due date in calendar window.");
						String summary = "";
						// The title template holds tags that replaceTagsForTicket fills from the
						// ticket; personal tech calendars use their own template.
						String titleTemplate = (calendarType == CalendarPageGenerator.TECH_CAL) ? preference.calDueDateTitleTech() : preference.calDueDateTitle();
						summary = TagReplacementUtils.replaceTagsForTicket(titleTemplate, aJobTicket, false, preference);
						String eventDescription = (includeDescriptions ? CalendarPageGenerator.this.eventDescriptionForJobTicket(zone, aJobTicket, translationDict) : null);
						// A due-date event starts and ends at the same instant, the due date.
						event = new SimpleEvent(cachedDueDate, cachedDueDate, summary, "due_" + uniqueId, eventDescription);
						event.eventObject = aJobTicket;
						events.addObject(event);
					}
					if (hasWorkTimeInCalendarWindow) {
						_logger.debug("    Has work time in calendar window.");
						String summary = "";
						String titleTemplate = (calendarType == CalendarPageGenerator.TECH_CAL) ? preference.calWorkTimeTitleTech() : preference.calWorkTimeTitle();
						summary = TagReplacementUtils.replaceTagsForTicket(titleTemplate, aJobTicket, false, preference);
						// When both events are made, the description is built twice, once per
						// event.
						String eventDescription = (includeDescriptions ? CalendarPageGenerator.this.eventDescriptionForJobTicket(zone, aJobTicket, translationDict) : null);
						event = new SimpleEvent(aJobTicket.workStartDate(), aJobTicket.workEndDate(), summary, "wrk_" + uniqueId, eventDescription);
						events.addObject(event);
						// Setting eventObject after adding the event still affects the stored
						// event, because the array holds the same object.
						event.eventObject = aJobTicket;
					}
				}
			}
		}
		return events;
	}
  
  /**
   * A null handler gives an empty string. Otherwise each field adds one "label: value" line, a
   * null value counts as empty, and empty values are skipped unless includeEmptyFields is true;
   * every call here passes false.
   */
  private String _customFieldsText(CustomFieldHandler handler, boolean includeEmptyFields) {
    String text = "";
    if (handler != null) {
      NSArray customFields = handler.readOnlyCustomFields();
      Enumeration objEnum = customFields.objectEnumerator();
      while (objEnum.hasMoreElements()) {
        CustomFieldProvider aCustomField = (CustomFieldProvider) objEnum.nextElement();
        String valueStr = (aCustomField.value() == null ) ? "" : aCustomField.value().toString(); 
        if (!includeEmptyFields && MDSUtils.isEmptyOrNullString(valueStr)) {
          continue;
        }
        text = text + aCustomField.definition().label() + ": " + valueStr + "\n";
      }
    }
    return text;
  }

  private String eventDescriptionForJobTicket(BusinessZone zone, JobTicket aJobTicket, NSDictionary translationDict) {
    // The application must expose a Format under "bbCodeTextFormatter"; it renders the question
    // text and each note body.
    Format bbCodeFormatter = (Format)WOApplication.application().valueForKey("bbCodeTextFormatter");
    aJobTicket.preference();
    Client client = aJobTicket.clientReporter();
    
    String fullName = "";
    String email = "";
    String phone = "";
    // With no reporting client, the name, email and phone stay empty, and the client section below
    // is skipped entirely.
    if (client != null) {
      fullName = client.fullName();
      email = MDSUtils.blankStringIfNull(client.email());
      phone = MDSUtils.blankStringIfNull(client.phone());
    }
    String assetNumber = "";
    String aModel = "";
    String roomName = "";
    String locationName = "";
    String clientCompanyName = "";
    String ticketCompanyName = "";
    String ticketLocationName = "";
    String ticketRoomName = "";
    
    // Report dates and note dates are formatted in the business zone chosen for the page, not the
    // server's zone.
    NSTimestampFormatter formatter = zone.dateTimeFormatter();
    if (aJobTicket.asset() != null) {
      assetNumber = aJobTicket.asset().assetNumber();
    }
    if (aJobTicket.model() != null) {
      aModel = aJobTicket.model().modelName();
    }
    if (client != null && client.room() != null) {
      roomName = client.room().roomName();
    }
    if (client != null && client.location() != null) {
      locationName = client.location().locationName();
      clientCompanyName = (client.location().company() != null) ? client.location().company().companyName() : ""; 
    }
    if (aJobTicket.location() != null) {
      ticketLocationName = aJobTicket.location().locationName();
      ticketCompanyName = (aJobTicket.location().company() != null) ? aJobTicket.location().company().companyName() : ""; 
    }
    if (aJobTicket.room() != null) {
      // The ticket's room is already a string name, unlike the client's room record.
      ticketRoomName = aJobTicket.room();
    }
    
    String messageString = "";
    messageString = messageString + "TICKET " + aJobTicket.jobTicketId() + "\n\n";
    // Each label line is written only when the related record exists; a company line also needs
    // the companies preference on. Company, location and room labels come from translationDict, so
    // it must contain lbl.company, lbl.location and lbl.room.
    if (aJobTicket.clientReporter() != null) {
      // The client section uses the location, company and room of the client
      // record; the ticket's own location, company and room follow further below.
      messageString = messageString + "CLIENT INFO\n";
      messageString = messageString + "Name: " + fullName + "\n";
      if (aJobTicket.clientReporter().location() != null) {
        if (aJobTicket.preference().useCompaniesBoolean() && aJobTicket.clientReporter().location().company() != null) {
          messageString = messageString + translationDict.objectForKey("lbl.company") + ": " + clientCompanyName + "\n";
        }
        messageString = messageString + translationDict.objectForKey("lbl.location") + ": " + locationName + "\n";
      }
      if (aJobTicket.clientReporter().room() != null) {
        messageString = messageString + translationDict.objectForKey("lbl.room") + ": " + roomName + "\n";
      }
      messageString = messageString + "Email: " + email + "\n";
      if (aJobTicket.clientReporter().phone() != null) {
        messageString = messageString + "Phone: " + phone + "\n";
      }
      // Carriage returns are removed from the address, leaving only line feeds in the text.
      messageString = messageString + "Address: " + aJobTicket.clientReporter().addressForTSVDownload().replaceAll("\r","") + "\n";
      
      messageString = messageString + _customFieldsText(aJobTicket.clientReporter().customFieldHandler(), false);
      
    }
    
    // Date info
    messageString = messageString + "\nTICKET INFO\n";
    messageString = messageString + "Report Date: " + formatter.format(aJobTicket.reportDate()) + "\n";
    messageString = messageString + "Due Date: " + aJobTicket.displayStringForDate(aJobTicket.dueDate()) + "\n";
    // The reporter falls back from the user who logged the ticket to the client reporter, and then
    // to a fixed placeholder.
    String loggedBy = "[unkown]";
    if (aJobTicket.userLoggedBy() != null) {
      loggedBy = aJobTicket.userLoggedBy().displayName();
    } else if (aJobTicket.clientReporter() != null) {
      loggedBy = aJobTicket.clientReporter().displayName();
    }
    messageString = messageString + "Reporter: " + loggedBy + "\n";
    if (aJobTicket.location() != null) {
      if (aJobTicket.preference().useCompaniesBoolean() && aJobTicket.location().company() != null) {
        messageString = messageString + translationDict.objectForKey("lbl.company") + ": " + ticketCompanyName + "\n";
      }
      messageString = messageString + translationDict.objectForKey("lbl.location") + ": " + ticketLocationName + "\n";
    }
    if (aJobTicket.room() != null) {
      // The blank line after the room line only appears when the ticket has a room.
      messageString = messageString + translationDict.objectForKey("lbl.room") + ": " + ticketRoomName + "\n\n";
    }

    // Asset info
    if (aJobTicket.asset() != null) {
      messageString = messageString + "Asset No: " + assetNumber + "\n";
    }
    if (aJobTicket.model() != null) {
      messageString = messageString + "Model: " + aModel + "\n";
    }
    // Asset Custom Fields
    if (aJobTicket.asset() != null) {
      // Asset custom fields follow the asset and model lines, and only when an asset is linked.
      messageString = messageString + _customFieldsText(aJobTicket.asset().customFieldHandler(), false);
    }
    // Technician
    if (aJobTicket.clientTech() == null) {
      messageString = messageString + "Technician: Unassigned \n\n";
    } else {
      // An assigned technician line shows the display name with the email in parentheses.
      messageString = messageString + "Technician: " + aJobTicket.clientTech().displayName() + " ("
          + aJobTicket.clientTech().email() + ") \n \n";
    }
    
    // Ticket info
    // Priority info
    messageString = messageString + "Priority: " + ((aJobTicket.prioritytype() == null) ? "" : aJobTicket.prioritytype().priorityTypeName()) + "\n";
    
    
    // The ticket's own custom fields sit between the priority and status lines.
    messageString = messageString + _customFieldsText(aJobTicket.customFieldHandler(), false);
    
    // Status
    messageString = messageString + "Status: " + ((aJobTicket.statustype() == null) ? "" : aJobTicket.statustype().statusTypeName()) + "\n";
    messageString = messageString + "Problem Type: " + ((aJobTicket.problemtype() == null) ? "" : aJobTicket.problemtype().iCalDisplayName()) + "\n";
    messageString = messageString + "Subject: " + MDSUtils.blankStringIfNull(aJobTicket.subject()) + "\n" + "\n";
    // problem description    
    messageString = messageString + bbCodeFormatter.format(aJobTicket.questionText()) + "\n\n";

    messageString = messageString + "NOTES\n";
    // Notes come in the order sortedNotes gives. A note with no date prints an empty date, and its
    // creator is concatenated as whatever string form it has.
    Enumeration enumerator = aJobTicket.sortedNotes().objectEnumerator();
    while (enumerator.hasMoreElements()) {
      TicketNote aNote = (TicketNote)enumerator.nextElement();
      String formattedDate = (aNote.date() == null) ? "" : formatter.format(aNote.date());
      messageString = messageString + "Date: " + formattedDate + "\n";
      messageString = messageString + "Name: " + aNote.creator() + "\n";
      // body 
      messageString = messageString + "Note: " + bbCodeFormatter.format(aNote.noteText()) + "\n\n";
    }
    return messageString;
  }
}
