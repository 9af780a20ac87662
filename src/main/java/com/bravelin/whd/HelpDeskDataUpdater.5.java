package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.SimpleDateFormatToStrftimeConverter;
import com.bravelin.whd.util.HelpdeskDatabaseUtils;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import java.util.Collection;
import java.util.Enumeration;
import org.apache.log4j.Logger;

/**
 * Data migrations, one method per version. Each method changes rows through ec and reports
 * progress through status.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {

	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

	private MDSProgressStatus status = new MDSProgressStatus();
	/**
	 * Every update method reads and saves through this context, so it must be set before any of
	 * them runs.
	 */
	private EOEditingContext ec = null;

	public void updateDataToVersion9_0_4() {
		_logger.info("Updating to version 9.0.4");
		status.setStatus("Updating to version 9.0.4...");
		status.setStatus("Labeling children of hot tickets as incidents...");
		// Every ticket with any parent is set to INCIDENT, whatever its current value.
		EOFetchSpecification ticketFetchSpec = new ERXFetchSpecification<JobTicket>("JobTicket", ERXQ.isNotNull("parent"), null, false, false, null);

		NSArray<JobTicket> tickets = ec.objectsWithFetchSpecification(ticketFetchSpec);
		status.setStatusStopCount(tickets.count());

		for (JobTicket aJobTicket : tickets) {
			aJobTicket.setIsHot(JobTicket.INCIDENT);
			status.incrementCount();
		}

		ec.saveChanges();

		// This skips the format conversion on a fresh database. The save below runs either way.
		if (!isInitializingDatabase()) {

			// convert business zones to customer-settable date-time formats
			status.setStatus("Updating date and time formats...");
			@SuppressWarnings("unchecked")
			Collection<BusinessZone> businessZones = EOUtilities.objectsForEntityNamed(ec, "BusinessZone");
			status.setStatusStopCount(businessZones.size());

			for (BusinessZone aBusinessZone : businessZones) {
				// Only empty formats are filled, so values already set are kept. A zone with no
				// old date format keeps an empty custom date format.
				if (MDSUtils.isEmptyOrNullString(aBusinessZone.storedValueForKey("customDateFormat"))) {
					if (aBusinessZone.__dateformat() != null) {
						aBusinessZone.setCustomDateFormat(SimpleDateFormatToStrftimeConverter.toSimpleDateFormat(aBusinessZone.__dateformat().formatString()));
					}
				}

				if (MDSUtils.isEmptyOrNullString(aBusinessZone.storedValueForKey("customTimeFormat"))) {
					// A 0 flag means 12-hour time: 15:05 shows as "3:05 PM" with "h:mm a" and as
					// "15:05" with "H:mm".
					aBusinessZone.setCustomTimeFormat(aBusinessZone.__use24HourTime().intValue() == 0 ? "h:mm a" : "H:mm");
				}

				status.incrementCount();
			}
		}

		ec.saveChanges();

	}

	public void updateDataToVersion8_4_3_4() {
		_logger.info("Updating to version 8.4.3.4");
		status.setStatus("Updating to version 8.4.3.4...");

		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			String hostAddress = aPreference.hostAddress();

			int hostPort = -1;
			if (hostAddress == null) {
				hostAddress = "";
			}

			// Only the text after the first colon is taken as a port. "myhost:8443" gives host
			// "myhost" and port 8443. "myhost:" and "myhost:abc" still lose the suffix but keep
			// port -1, so the defaults apply.
			int portIdx = hostAddress.indexOf(':');
			if (portIdx != -1) {
				if (hostAddress.length() > (portIdx + 1)) {
					String portStr = hostAddress.substring((portIdx + 1));
					try {
						hostPort = Integer.parseInt(portStr);
					} catch (NumberFormatException e) {
						_logger.error("Error while parsing port from host address '" + hostAddress + "': " + e, e);
					}
				}
				hostAddress = hostAddress.substring(0, portIdx);
				aPreference.setHostAddress(hostAddress);
			}

			// Only the value 1 means HTTPS; null or any other value takes the plain branch. The
			// parsed port goes to the SSL port under HTTPS and to the plain port otherwise, and
			// the other port gets 80 or 443.
			if (Integer.valueOf(1).equals(aPreference.useHttps())) {
				aPreference.setHostPort(new Integer(80));
				aPreference.setHostPortSsl(new Integer((hostPort == -1) ? 443 : hostPort));
			} else {
				aPreference.setHostPort(new Integer((hostPort == -1) ? 80 : hostPort));
				aPreference.setHostPortSsl(new Integer(443));
			}
			ec.saveChanges();
		}
	}

	public void updateDataToVersion8_4_2_4() {
		_logger.info("Updating to version 8.4.2.4");
		status.setStatus("Updating to version 8.4.2.4...");

		@SuppressWarnings("unchecked")
		Collection<TaxRate> taxRates = EOUtilities.objectsForEntityNamed(ec, "TaxRate");
		for (TaxRate aTaxRate : taxRates) {
			// Every tax rate with a null flag becomes a default, so several rates can end up as
			// default.
			if (aTaxRate.isDefault() == null) {
				aTaxRate.setIsDefault(new Integer(1));
			}
		}
		ec.saveChanges();
	}

	public void updateDataToVersion8_4_1_10() {
		_logger.info("Updating to version 8.4.1.10");
		status.setStatus("Updating to version 8.4.1.10...");

		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			// copy the reminder interval to each priority type, or clear it when reminders are disabled
			@SuppressWarnings("unchecked")
			Collection<PriorityType> priorityTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "PriorityType", "PriorityTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
			for (PriorityType aPriorityType : priorityTypes) {
				// A null or any value other than 1 counts as disabled, and the priority types get
				// an empty MDSTimePeriod.
				if (!Integer.valueOf(1).equals(aPreference.__reminderEnabled())) {
					aPriorityType.setClientReminderIntervalPeriod(new MDSTimePeriod());
				} else {
					aPriorityType.setClientReminderIntervalPeriod(aPreference.__clientReminderIntervalPeriod());
				}
			}

			ec.saveChanges();
		}
	}

	public void updateDataToVersion8_4_1_3() {
		_logger.info("Updating to version 8.4.1.3");
		status.setStatus("Updating to version 8.4.1.3...");

		// assign the 'First Response Date' based on the existence of a first
		// technote for every ticket
		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			// Only undeleted tickets of this subscriber that still have no first response date are
			// fetched, where deleted is null or 0.
			EOQualifier qual = ERXQ.equals("subscriberId", aPreference.subscriberId()).and(ERXQ.isNull("firstResponseDate")).and(ERXQ.isNull("deleted").or(ERXQ.equals("deleted", new Integer(0))));

			EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
			@SuppressWarnings("unchecked")
			NSArray ticketsForSubscriber = ec.objectsWithFetchSpecification(fetchSpec);
			_logger.info("Checking " + ticketsForSubscriber.size() + " tickets for incorrect first response date");

			int count = ticketsForSubscriber.count();
			status.setStatus("Checking incorrect first response dates for " + (AppProperties.isHosted() ? (aPreference.whdLicenseName() + " ") : "") + " tickets...", 0, count);
			for (int i = 0; i < count; i++) {
				JobTicket aJobTicket = (JobTicket) ticketsForSubscriber.objectAtIndex(i);
				_logger.info("Ticket: " + aJobTicket.jobTicketId());
				if (aJobTicket.firstTechNote() != null && aJobTicket.firstTechNote().creationDate() != null) {
					try {
						if (aJobTicket.firstResponseDate() == null || aJobTicket.firstResponseDate().after(aJobTicket.firstTechNote().creationDate())) {
							aJobTicket.setFirstResponseDate(aJobTicket.firstTechNote().creationDate());
						}
					} catch (Exception ex) {
						_logger.info("Error updating ticket " + aJobTicket.jobTicketId());
					}
				}

				// The count is set to i, so the last value reported is count - 1.
				status.setStatusCurrentCount(i);

				// save after every 100 changes
				if (i > 0 && i % 100 == 0) {
					ec.saveChanges();
				}
			}
		}
	}

	public void updateDataToVersion8_4_0_1() {
		_logger.info("Updating to version 8.4.0.1");
		status.setStatus("Updating to version 8.4.0.1...");

		// Create a tech group level for every tech group
		_createFirstLevelForTechGroupsIfNecessary();

		// assign the proper Tech Group Level to every ticket associated with a
		// tech group
		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			EOQualifier qual = HelpdeskDatabaseUtils.qualifierRestrictedToUndeletedObjectsForSubscriber(ERXQ.isNull("techGroupLevel"), "JobTicket", aPreference.subscriber());
			EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
			@SuppressWarnings("unchecked")
			NSArray ticketsForSubscriber = ec.objectsWithFetchSpecification(fetchSpec);
			_logger.info("Updating " + ticketsForSubscriber.size() + " tickets for " + aPreference.whdLicenseName() + " with Tech Group Levels");

			int count = ticketsForSubscriber.count();
			status.setStatus("Assigning tech group levels to " + (AppProperties.isHosted() ? (aPreference.whdLicenseName() + " ") : "") + " tickets...", 0, count);
			for (int i = 0; i < count; i++) {
				JobTicket aJobTicket = (JobTicket) ticketsForSubscriber.objectAtIndex(i);
				// The escalation level is cleared for every fetched ticket, including those with
				// no tech group.
				aJobTicket.setEscalationLevel(null);
				// The level is read from the problem type's tech group, not from techGroup(), and
				// every ticket with a tech group needs a problem type with a tech group or this
				// line throws.
				if (aJobTicket.techGroup() != null && aJobTicket.techGroupLevel() == null) {
					_logger.info("job_ticket_id=" + aJobTicket.jobTicketId() + " - problemtype: " + aJobTicket.problemtype().problemTypeName() + ", techgroup: " + aJobTicket.problemtype().techgroup().name() + ", levelOne: " + (aJobTicket.problemtype().techgroup().levelOne() != null ? aJobTicket.problemtype().techgroup().levelOne().levelName() : null));
					if (aJobTicket.problemtype().techgroup().levelOne() != null) {
						aJobTicket.setTechGroupLevel(aJobTicket.problemtype().techgroup().levelOne());
					}
				}

				status.setStatusCurrentCount(i);

				// save after every 100 changes
				if (i > 0 && i % 100 == 0) {
					ec.saveChanges();
				}
			}

			// This writes the last partial batch. For example, with 250 tickets the loop saves at
			// i = 100 and 200, and this call writes tickets 201 to 249.
			ec.saveChanges();

			aPreference.statusTypeOpen().setLoadBalance(new Integer(1));
			ec.saveChanges();
		}

		// create the first default BusinessZone, assigned to the current
		// Preference
		for (Preference aPreference : preferences) {
			_logger.info("Creating default BusinessZone object for " + aPreference.whdLicenseName() + "...");

			// A zone is created only when none is set, so running this again makes no duplicate.
			if (aPreference.defaultBusinessZone() == null) {
				BusinessZone defaultZone = (BusinessZone) EOUtilities.createAndInsertInstance(ec, "BusinessZone");

				defaultZone.__setDateformat(aPreference.__dateformat());
				defaultZone.__setUse24HourTime(aPreference.__use24HourTime());
				defaultZone.setTimeZone(aPreference.__timeZone());
				defaultZone.setBizEndTime(aPreference.__bizEndTime());
				defaultZone.setBizStartTime(aPreference.__bizStartTime());
				defaultZone.setBizWeekendsIncluded(aPreference.__bizWeekendsIncluded());
				// The zone is named after the time zone ID, such as "America/Chicago".
				defaultZone.setName(aPreference.__timeZoneObject().getID());
				defaultZone.setIsDefaultBoolean(true);
				defaultZone.setSubscriberId(aPreference.subscriberId());

				// The new zone is saved on its own before it is linked as the preference's
				// default, and the link is saved separately.
				saveChangesIgnoringExceptions(ec);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultZone, "defaultBusinessZone");
				saveChangesIgnoringExceptions(ec);
			}
		}

		for (Preference aPreference : preferences) {
			_logger.info("Updating status types for calendar display for " + aPreference.whdLicenseName() + "...");
			@SuppressWarnings("unchecked")
			Collection<StatusType> statusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType", "StatusTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
			for (StatusType aStatusType : statusTypes) {
				// Calendar display is turned on for every status type that is not closed,
				// cancelled or resolved. The others keep their value.
				if (!aStatusType.isClosedStatusType() && !aStatusType.isCancelledStatusType() && !aStatusType.isResolvedStatusType()) {
					aStatusType.setCalendarEnabled(new Integer(1));
				}
			}
			ec.saveChanges();
		}
	}

	public void updateDataToVersion8_3_5() {
		_logger.info("Updating to version 8.3.5");
		status.setStatus("Updating to version 8.3.5...");

		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference) objEnum.nextElement();
			// Only the exact value "UTF-16LE-BOM" is renamed. Any other charset is left alone.
			if ("UTF-16LE-BOM".equals(aPreference.storedValueForKey("importerCharset"))) {
				aPreference.takeStoredValueForKey("MDS-UTF-16LE-BOM", "importerCharset");
				ec.saveChanges();
			}
		}
	}

	public void updateDataToVersion8_3_0_5() {
		_logger.info("Updating to version 8.3.0.5");
		status.setStatus("Updating to version 8.3.0.5...");

		// create an 'Admin' group where none exists
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference) objEnum.nextElement();
			// The result is never used. Only the EOObjectNotAvailableException, raised when no
			// admin-only group matches, decides whether a new group is created.
			try {
				TechGroup adminGroupExists = (TechGroup) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(aPreference.subscriber(), "subscriber"));

			} catch (EOObjectNotAvailableException ex) {
				TechGroup adminGroup = new TechGroup();
				ec.insertObject(adminGroup);
				adminGroup.setSubscriber(aPreference.subscriber());
				adminGroup.setAdminOnly(new Integer(1));
				adminGroup.setName("Admin Group");
				ec.saveChanges();
			}

			// All three of statusTypeClosed(), statusTypeCancelled() and statusTypeResolved() must
			// be non-null here. Their ids are bound into the ActiveStatusTypes fetch.
			NSMutableDictionary statusBindings = new NSMutableDictionary(aPreference.subscriberId(), "subscriberId");
			statusBindings.setObjectForKey(aPreference.statusTypeClosed().statusTypeId(), "closedTypeId");
			statusBindings.setObjectForKey(aPreference.statusTypeCancelled().statusTypeId(), "cancelledTypeId");
			statusBindings.setObjectForKey(aPreference.statusTypeResolved().statusTypeId(), "resolvedTypeId");

			NSArray activeStatusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType", "ActiveStatusTypes", statusBindings);
			Enumeration statusEnum = activeStatusTypes.objectEnumerator();
			while (statusEnum.hasMoreElements()) {
				StatusType aStatusType = (StatusType) statusEnum.nextElement();
				aStatusType.setListFilterType(new Integer(1));
			}
			ec.saveChanges();

			// update any existing error messages to include the
			// '<original_email_content>' tag
			String str = aPreference.unrecognizedEmailMessage();
			// The tag is appended only when it is missing, so running this again adds nothing.
			// Null messages are left null.
			if (str != null && str.indexOf("<original_email_content>") == -1) {
				aPreference.setUnrecognizedEmailMessage(str + "\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>");
			}
			str = aPreference.disabledAccountMessage();
			if (str != null && str.indexOf("<original_email_content>") == -1) {
				aPreference.setDisabledAccountMessage((aPreference.disabledAccountMessage() + "\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>"));
			}
			ec.saveChanges();
		}
	}

	public void updateDataToVersion8_3_0_1() {
		_logger.info("Updating to version 8.3.0.1");
		status.setStatus("Updating to version 8.3.0.1...");

		// for every preference, create a default unassignment report group
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			NSMutableDictionary bindings;
			NSArray unassignedReportGroups;
			Preference aPreference = (Preference) objEnum.nextElement();

			bindings = new NSMutableDictionary();
			bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
			bindings.setObjectForKey(new Integer(1), "isUnassignmentGroup");

			// A new group is made only when the subscriber has no report group with
			// isUnassignmentGroup = 1.
			unassignedReportGroups = EOUtilities.objectsMatchingValues(ec, "ReportGroup", bindings);
			if (unassignedReportGroups.count() == 0) {
				_logger.info("Creating Unassigned report group for " + aPreference.whdLicenseName() + "...");
				ReportGroup unassignedReportGroup = (ReportGroup) EOUtilities.createAndInsertInstance(ec, "ReportGroup");
				unassignedReportGroup.setIsUnassignmentGroupBoolean(true);
				unassignedReportGroup.setName("[Unassigned]");
				unassignedReportGroup.setSubscriber(aPreference.subscriber());
				unassignedReportGroup.setSubscriberId(aPreference.subscriberId());
				ec.saveChanges();
			}
		}

	}

	public void updateDataToVersion8_2_4_1() {
		_logger.info("Updating data to version 8.2.4.1");
		status.setStatus("Updating to version 8.2.4.1...");

		// create init codes for non-hosted installations only
		if (!AppProperties.isHosted()) {
			NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			Enumeration objEnum = preferences.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				Preference aPreference = (Preference) objEnum.nextElement();
				if (aPreference.initCode() == null) {
					aPreference.setInitCode(Preference.newInitCode());
					ec.saveChanges();
				}
			}
		}
	}

	public void updateDataToVersion8_2_1_5() {
		_logger.info("Updating to version 8.2.1.5");
		status.setStatus("Updating to version 8.2.1.5...");

		// turn on showing the scheduled date in emails wherever it is unset
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference) objEnum.nextElement();
			// Only a null is turned on; an explicit 0 stays off.
			if (aPreference.showScheduledDateInEmail() == null) {
				aPreference.setShowScheduledDateInEmail(new Integer(1));
				ec.saveChanges();
			}
		}
	}

}
