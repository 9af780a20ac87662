package com.bravelin.whd;
import com.bravelin.util.HostAddressFinder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import org.apache.log4j.Logger;

/**
 * The HelpDeskDataUpdater class is responsible for updating data in the database to reflect
 * new things.
 * <p>
 * Each method of the form updateDataToVersion6_x_y_z is responsible
 * for applying the correct updates to the database to bring the data up to
 * version 6.x.y.z. Don't call saveChanges: instead, call
 * saveChangesIgnoringExceptions.
 * <p>
 * All the work in these methods is done on objects from the editing context
 * referenced by the class-level variable "ec".
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {

    /** The log4j Logger. */
    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);


	/** Progress status of the update. */
	private MDSProgressStatus status = new MDSProgressStatus();

	/** Editing context the updates work on. */
	private EOEditingContext ec = null;

    /**
     * Calculates the due time period for a priority type considering a given number of hours
     * had been spent on the ticket.
     * @param aPriorityType the priority type.
     * @param hrsRemaining the hours elapsed
     * @return time period for obtaining due date
     */
    private MDSTimePeriod notCompletedPeriodForPriorityTypeAndHrsRemaining(PriorityType aPriorityType, Integer hrsRemaining) {
        // Works in minutes so that hours can be subtracted whatever the configured unit is. For
        // example, if an 8 hour period converts to 480 minutes and hrsRemaining is 3, 480 - 180
        // leaves 300 minutes, which converts back to 5 hours.
        MDSTimePeriod duePeriod = aPriorityType.timePeriodUntilDue();
        if (!duePeriod.isNever() && hrsRemaining != null) {
            // The conversion uses a work calendar for the current moment, so how units like days
            // map to minutes follows that subscriber's working time.
            WorkCalendar cal = aPriorityType.subscriber().preference().__newWorkCalendarForTime(new NSTimestamp());
            Integer originalUnit = duePeriod.unit();
            MDSTimePeriod alertPeriod = duePeriod.convertedToUnit(MDSTimePeriod.MINUTES, cal, 1);
            alertPeriod.setAmount( new Integer(alertPeriod.amount().intValue() - hrsRemaining.intValue() * 60) );
            // The result of convertToUnit is discarded, so alertPeriod itself ends up in the
            // priority type's original unit. The clamp below runs after this conversion.
            alertPeriod.convertToUnit(originalUnit, cal);

            if (alertPeriod.amount().intValue() < 0)    //don't go below 0
                alertPeriod.setAmount( new Integer(0) );

            return alertPeriod;
        } else {
            // A "never" period, or a null hrsRemaining, returns the priority type's own period
            // object unchanged.
            return duePeriod;
        }
    }

    /**
     * Update databases to version 6.4.1.9. It sets host names for any corresponding
     * preferences.
     */
    public void updateDataToVersion6_4_1_9() {
        _logger.info("Updating to version 6.4.1.9");
        status.setStatus("Updating data to version 6.4.1.9...");

        //need to add host names to all preferences
        NSArray<Preference> preferences = (NSArray)EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration<Preference> objEnum = preferences.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = objEnum.nextElement();
            if (aPreference.hostAddress() == null) {
                // Only preferences without a host address are filled, and all of them get this
                // machine's host name.
                String host = HostAddressFinder.hostName();
                aPreference.setHostAddress(host);
            }
        }

        // Saving and then refaulting makes later updates fetch from the database instead of
        // reusing objects changed here.
        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.1.8. It changes preferences so that
     * PO Items are not editable by default, asset creation is off where asset
     * editing is off, due date is shown in e-mails, and the first technician
     * becomes the manager of each location group.
     */
    public void updateDataToVersion6_4_1_8() {
        _logger.info("Updating to version 6.4.1.8");
        status.setStatus("Updating data to version 6.4.1.8...");

        //PO Items are not editable by default, show due date in ticket email, one tech in each location group is a manager
        NSArray<Preference> preferences = (NSArray)EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration<Preference> objEnum = preferences.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = objEnum.nextElement();
            //PO items not editable by default
            if (aPreference.allowPOEdit() == null)
                aPreference.setAllowPOEdit(new Integer(0));

            //no asset creation without asset editing
            if (aPreference.editAsset() == null || aPreference.editAsset().intValue() == 0) {
                aPreference.setCreateAsset(new Integer(0));
            }

            //show due date in ticket email
            aPreference.setShowDueDateInEmail(new Integer(1));

            //set one location group manager, if there is one tech available
            NSDictionary dict = new NSDictionary(aPreference.subscriberId(), "subscriberId");
            // Both fetches are bound to this preference's subscriberId, so technicians and
            // location groups come from the same subscriber.
            NSArray techs = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", dict);
            NSArray locationGroups = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "LocationGroup", "LocationGroups", dict);
            // Every location group gets the first technician in fetch order as manager, replacing
            // any existing manager. If there is no technician, the manager is set to null.
            for (Enumeration<LocationGroup> locationGroupEnum = locationGroups.objectEnumerator(); locationGroupEnum.hasMoreElements(); ) {
                LocationGroup aLocationGroup = locationGroupEnum.nextElement();
                //defaults to the first available tech
                aLocationGroup.setManager( (techs == null || techs.count() == 0)? null : (Tech)techs.objectAtIndex(0) );
            }
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.1.6. It sets specificLocations to 0 on problem types where it is missing.
     */
    public void updateDataToVersion6_4_1_6() {
        _logger.info("Updating to version 6.4.1.6");
        status.setStatus("Updating data to version 6.4.1.6...");

        NSArray<ProblemType> problemTypes = (NSArray)EOUtilities.objectsForEntityNamed(ec, "ProblemType");
        for (Enumeration<ProblemType> objEnum = problemTypes.objectEnumerator(); objEnum.hasMoreElements(); ) {
            ProblemType aProblemType = objEnum.nextElement();
            if (aProblemType.specificLocations() == null)
                aProblemType.setSpecificLocations( new Integer(0) );
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.1. It does three things:
     *   <ul>
     *   <li>Sets time units of priority types to hours.</li>
     *   <li>Sets missing showClient values to 1 (yes).</li>
     *   <li>Turns off supervisor ticket updates for all locations.</li>
     *     </ul>
     */
    public void updateDataToVersion6_4_1() {
        _logger.info("Updating to version 6.4.1");
        status.setStatus("Updating data to version 6.4.1...");

        //set unit=hours
        NSArray<PriorityType> priorityTypes = (NSArray)EOUtilities.objectsForEntityNamed(ec, "PriorityType");
        for (Enumeration<PriorityType> priorityTypesEnum = priorityTypes.objectEnumerator(); priorityTypesEnum.hasMoreElements(); ) {
            PriorityType aPriorityType = priorityTypesEnum.nextElement();
            // Only the unit changes; the stored amount of every priority type is kept and from now
            // on read as hours.
            aPriorityType.setTimeUnit( MDSTimePeriod.HOURS );
        }

        NSArray<ProblemType> problemTypes = (NSArray)EOUtilities.objectsForEntityNamed(ec, "ProblemType");
        for (Enumeration<ProblemType> objEnum = problemTypes.objectEnumerator(); objEnum.hasMoreElements(); ) {
            ProblemType aProblemType = objEnum.nextElement();
            //by default shows Client field
            if (aProblemType.showClient() == null)
                aProblemType.setShowClient( new Integer(1) /*Yes*/ );
        }

        NSArray<Location> locations = (NSArray)EOUtilities.objectsForEntityNamed(ec, "Location");
        for (Enumeration<Location> locationsEnum = locations.objectEnumerator(); locationsEnum.hasMoreElements(); ) {
            // Supervisor updates are turned off for every location, whatever each one held before.
            Location aLocation = locationsEnum.nextElement();
            //Do not send supervisor emails by default
            aLocation.setSendSupervisorTktUpdates( new Integer( 0 ) );
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.0.9. It simply sets the EmailAccountName to the current email.
     */
    public void updateDataToVersion6_4_0_9() {
        _logger.info("Updating to version 6.4.0.9");
        status.setStatus("Updating data to version 6.4.0.9...");

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)preferenceEnum.nextElement();
            // This copies the email on every run, replacing any existing account name; a null
            // email gives a null name.
            aPreference.setEmailAccountName( aPreference.email() );
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.0.8. It sets clientCustom3Enabled and clientCustom4Enabled
     * to 0 for all preferences.
     */
    public void updateDataToVersion6_4_0_8() {
        _logger.info("Updating to version 6.4.0.8");
        status.setStatus("Updating data to version 6.4.0.8...");

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)preferenceEnum.nextElement();

            //New client fields disabled by default
            aPreference.setClientCustom3Enabled(new Integer(0));
            aPreference.setClientCustom4Enabled(new Integer(0));
        }
        
        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
	 * Update databases to version 6.3.5. It does the following:
	 * <ul>
	 *   <li>Updates nullable new integers to default values.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_3_5() {
        _logger.info("Updating to version 6.3.5");
		status.setStatus("Updating data to version 6.3.5...");

        NSArray objects;
        Enumeration objEnum;

        objects = EOUtilities.objectsForEntityNamed(ec, "Tech");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Tech aTechnician = (Tech)objEnum.nextElement();

            //new nullable Integers
            //sendEmailForRed;sendEmailForYellow
            //sendSMSForRed;sendSMSForYellow;useHTMLEmail
            if (aTechnician.sendEmailForRed() == null)
                aTechnician.setSendEmailForRed(new Integer(0));
            if (aTechnician.sendEmailForYellow() == null)
                aTechnician.setSendEmailForYellow(new Integer(0));
            if (aTechnician.sendSMSForRed() == null)
                aTechnician.setSendSMSForRed(new Integer(0));
            if (aTechnician.sendSMSForYellow() == null)
                aTechnician.setSendSMSForYellow(new Integer(0));
            if (aTechnician.useHTMLEmail() == null)
                aTechnician.setUseHTMLEmail(new Integer(0));
        }

        objects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();

            // ---- 3 new nullable properties ---
            //calendarFutureMonths;calendarPreviousMonths;defaultUseHTMLEmail
            if (aPreference.calendarFutureMonths() == null)
                aPreference.setCalendarFutureMonths(new Integer(3));
            if (aPreference.calendarPreviousMonths() == null)
                aPreference.setCalendarPreviousMonths(new Integer(3));
            if (aPreference.defaultUseHTMLEmail() == null)
                aPreference.setDefaultUseHTMLEmail(new Integer(0));
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
	}

    /**
	 * Update databases to version 6.3.4.4. It does the following:
	 * <ul>
	 *   <li>Sets a missing useDueDateOverrideInteger to 0, or to 1 where due hours manual are defined, converting them to a due date override.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_3_4_4() {
        _logger.info("Updating to version 6.3.4.4");
		status.setStatus("Updating data to version 6.3.4.4...");

        NSArray objects;
        Enumeration objEnum;

        objects = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
        // The progress total is the number of tickets fetched, and one count is added per ticket.
        status.stopCount = objects.count();
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            JobTicket aJobTicket = (JobTicket)objEnum.nextElement();

            // Only tickets with no override flag yet are touched. This keeps a second run from
            // recomputing due dates that were already converted.
            if (aJobTicket.useDueDateOverrideInteger() == null) {
                if (aJobTicket.dueHoursManual() == null) {
                    aJobTicket.setUseDueDateOverrideInteger( new Integer(0) );  //No
                } else {
                    aJobTicket.setUseDueDateOverrideInteger( new Integer(1) );  //Manual
                    //convert due hours manual to override date
                    WorkCalendar openDateCal = aJobTicket.workCalendarForDate(aJobTicket.reportDate());
                    // Due hours count as working time from the report date, not wall-clock time.
                    // For example, 4 manual hours become 240 work minutes ahead, so non-working
                    // periods in the ticket's calendar are skipped.
                    WorkCalendar dueDateCal = openDateCal.calendarForWorkMinutesAhead( aJobTicket.dueHoursManual().intValue() * 60 );
                    aJobTicket.setDueDateOverride( new NSTimestamp( (Date)dueDateCal.getTime() ) );     //overrides even existing values
                }
            }

            status.currentCount++;
        }

		status.setStatus("Saving changes to database...");
        saveChangesIgnoringExceptions(ec);

		status.setStatus("Refaulting objects...");
        ec.refaultAllObjects();

	}

    /**
	 * Update databases to version 6.3.4.3. It adds a new LdapConnection option.
	 */
    public void updateDataToVersion6_3_4_3() {
        _logger.info("Updating to version 6.3.4.3");
		status.setStatus("Updating data to version 6.3.4.3...");

        Enumeration objEnum;
        NSArray objects = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            LdapConnection aLdapConnection = (LdapConnection)objEnum.nextElement();
            if (aLdapConnection.detectSchema() == null)
                aLdapConnection.setDetectSchema( new Integer(1) );
        }

		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();

	}

    /**
	 * Update databases to version 6.3.3.2. It adds a new preference option.
	 */
    public void updateDataToVersion6_3_3_2() {
        _logger.info("Updating to version 6.3.3.2");
		status.setStatus("Updating data to version 6.3.3.2...");

        Enumeration objEnum;
        NSArray objects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();
            if (aPreference.allowBugReports() == null)
                aPreference.setAllowBugReports( new Integer(1) );    //default Yes
        }

		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();

	}

    /**
	 * Update databases to version 6.3.2.5. There are two modifications made to the database:
	 * <ul>
	 *   <li>Copies the normalized base DN from the first LdapConnection record to LDAP clients missing a base DN.</li>
	 *   <li>Sets useFullNameAttribute to 0 for any LdapConnection missing that entry.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_3_2_5() {
        _logger.info("Updating to version 6.3.2.5");
		status.setStatus("Updating data to version 6.3.2.5...");

        Enumeration objEnum;

        //check to see that an LDAP connection already exists, and copy its base DN
        LdapConnection firstLdapConnection = null;
        NSArray entities = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (objEnum = entities.objectEnumerator(); objEnum.hasMoreElements(); ) {
            LdapConnection lc = (LdapConnection)objEnum.nextElement();
            // useFullNameAttribute is filled for every connection, including the ones that are not
            // first.
            if (firstLdapConnection == null)
                firstLdapConnection = lc;
            if (lc.useFullNameAttribute() == null)
                lc.setUseFullNameAttribute( new Integer(0) );
        }
        // Clients are only filled in when at least one LdapConnection exists. "First" means first
        // in fetch order, and only clients with a null base DN take its normalized base DN.
        if (firstLdapConnection != null) {
            entities = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "LdapClients", null);
            String normalizedBaseDN = firstLdapConnection.normalizedBaseDN();
            //Take base DN from first connection
            for (objEnum = entities.objectEnumerator(); objEnum.hasMoreElements(); ) {
                Client client = (Client)objEnum.nextElement();
                if (client.baseDN() == null)
                    client.setBaseDN(normalizedBaseDN);
            }
        }
		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();

	}

	/**
	 * Update databases to version 6.2.8.3. It sets default values for new
	 * LdapConnection fields where they are missing.
	 */
    public void updateDataToVersion6_2_8_3() {
        _logger.info("Updating to version 6.2.8.3");
		status.setStatus("Updating data to version 6.2.8.3...");

        Enumeration objEnum;
        NSArray entities;
        entities = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (objEnum = entities.objectEnumerator(); objEnum.hasMoreElements(); ) {
            LdapConnection lc = (LdapConnection)objEnum.nextElement();
            if (lc.schemaId() == null)
                lc.setSchemaId( new Integer(1) );
            if (lc.syncDepartments() == null)
                lc.setSyncDepartments( new Integer(1) );
            if (lc.syncLocations() == null)
                lc.setSyncLocations( new Integer(1) );
            if (lc.syncRooms() == null)
                lc.setSyncRooms( new Integer(1) );
            if (lc.autoSyncMinuteOfDay() == null)
                lc.setAutoSyncMinuteOfDay( new Integer(180) );	//3 am
            if (lc.autoSyncDaysFlags() == null)
                lc.setAutoSyncDaysFlags(new Integer(0));	//auto-synch disabled
        }
		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
	}

	/**
	 * Update databases to version 6.2.6. The modifications made to the database:
	 * <ul>
	 *   <li>Sets default values for priority types, including due times and reminder intervals.</li>
	 *   <li>Adds lastReminderDate to all tickets if not already existing.</li>
	 *   <li>Enables custom status types.</li>
	 *   <li>Sets default status and priority types in preferences.</li>
	 *   <li>Derives ticket mail settings from the preference e-mail address.</li>
	 *   <li>Converts purchase order item prices to decimal. Sets new price = old price.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_2_6() {
        _logger.info("Updating to version 6.2.6");
		this.status.statusStr = "Updating data to version 6.2.6...";

        Enumeration objEnum;
        NSArray types;

		//Step 1: priority type defaults
		types = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
		for (objEnum = types.objectEnumerator(); objEnum.hasMoreElements(); ) {
			PriorityType pt = (PriorityType)objEnum.nextElement();
			if (pt.deleted() == null)
				pt.setDeleted(new Integer(0));
			// A missing display order falls back to the id, so types sort in id order.
			if (pt.displayOrder() == null)
				pt.setDisplayOrder(pt.priorityTypeId());
			if (pt.subscriberId() == null)
				pt.setSubscriberId(new Integer(1));
			// Time numbers for ids 1, 2 and 3 are set every run, whatever value they held before.
			// Other ids keep their own value.
			if (pt.priorityTypeId().intValue() == 1)
				pt.setTimeNumber(new Integer(8));
			if (pt.priorityTypeId().intValue() == 2)
				pt.setTimeNumber(new Integer(16));
			if (pt.priorityTypeId().intValue() == 3)
				pt.setTimeNumber(new Integer(24));
			// The interval is worked out from the old reminder settings only when exactly one
			// Preference exists; with none or several, every priority type gets 1. The Preference
			// list is fetched again for each priority type that lacks an interval.
			if (pt.reminderInterval() == null) {
				//reminder interval taken from the single preference's old reminder settings
				int interval = 0;
				NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
				if (preferences.count() != 1) {
					interval = 1;
				} else {
					Preference aPreference = (Preference)preferences.objectAtIndex(0);
					// When reminders are on, the old interval is kept only if the old unit is 2
					// and an interval is stored; otherwise the result stays 0.
					if (aPreference.__reminderEnabled().intValue() == 1) {
						if (aPreference.__reminderUnit().intValue() == 2 && aPreference.__reminderInterval() != null) {
							interval = aPreference.__reminderInterval().intValue();
						}
					} else if (aPreference.__reminderInterval() != null) {
						// When reminders are off, the old interval is divided by 24 and raised to
						// at least 1. For example, 36 gives 1, 12 gives 0 and then 1, and 48 gives
						// 2.
						interval = aPreference.__reminderInterval().intValue() / 24;
						if (interval == 0)
							interval = 1;
					} else {
						interval = 0;
					}
				}
				pt.setReminderInterval(new Integer(interval));
			}
		}
		// Each step saves and refaults before the next one fetches, so later steps read what the
		// earlier steps stored.
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

        NSArray jobTicketsWithoutLastReminderDate = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
		this.status.statusStr = "Adding last-reminder date to tickets...";
        this.status.currentCount = 0;
        this.status.stopCount = jobTicketsWithoutLastReminderDate.count();
        for (objEnum = jobTicketsWithoutLastReminderDate.objectEnumerator(); objEnum.hasMoreElements(); ) {
            JobTicket aJobTicket = (JobTicket)objEnum.nextElement();
            if (aJobTicket.lastReminderDate() == null) {
                aJobTicket.setLastReminderDate( new NSTimestamp() );
            }
            this.status.currentCount++;

            // Every 100 tickets the thread yields, giving other threads time during a long loop.
            if (this.status.currentCount % 100 == 0)
                Thread.yield();
        }
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//Enables custom status field
		this.status.statusStr = "Enabling custom status types...";
		// This local variable shadows the field but refers to the same object, so updates through
		// either name change the same progress status.
		MDSProgressStatus status = this.status;
		// This step has no per-item count, so the counters are zeroed instead of sized to the
		// fetch.
		this.status.stopCount = 0;
		status.currentCount = 0;
		types = EOUtilities.objectsForEntityNamed(ec, "StatusType");
		for (objEnum = types.objectEnumerator(); objEnum.hasMoreElements(); ) {
            StatusType type = (StatusType)objEnum.nextElement();
			//fix new integers
			if (type.subscriberId() == null)
				type.setSubscriberId(new Integer(1));
			if (type.deleted() == null)
				type.setDeleted(new Integer(0));
			if (type.displayOrder() == null)
				type.setDisplayOrder(type.statusTypeId());	//ensures jobs are not sorted randomly

		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//sets up preferences for custom statuses
		this.status.statusStr = "Setting default preferences...";
		NSArray prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (objEnum = prefs.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();
			if (aPreference.statusTypeOpen() == null) {
				// EOUtilities.objectMatchingKeyAndValue needs exactly one StatusType with this
				// name; it throws when there is none or more than one. The lookup is by name only,
				// not per subscriber.
				StatusType type = (StatusType)EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Open");
				aPreference.setStatusTypeOpen (type);	//should default to open
			}
			if (aPreference.statusTypeClosed() == null) {
				StatusType type = (StatusType)EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Closed");
				aPreference.setStatusTypeClosed (type);	//should default to closed
			}
			if (aPreference.statusTypeCancelled() == null) {
				StatusType type = (StatusType)EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Cancelled");
				aPreference.setStatusTypeCancelled (type);	//should default to cancelled
			}
			//ticket options
			if (aPreference.defaultPriority() == null) {
				// The same exactly-one rule applies to the PriorityType named "Medium".
				PriorityType type = (PriorityType)EOUtilities.objectMatchingKeyAndValue(ec, "PriorityType", "priorityTypeName", "Medium");
				aPreference.setDefaultPriority (type);
			}
			// This is reset to 0 for every preference, not only where it is missing.
			aPreference.setUseMyAssets(new Integer(0));	//default No

		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//mail settings enabled
		this.status.statusStr = "Enabling new e-mail settings....";
		prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (objEnum = prefs.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();
			if (aPreference.mailTicketsAccount() == null) {
				// The account is the part of the email before '@'. For example, "name@host" gives
				// "name". An address without '@' is used whole, and a null email gives "".
				String user = aPreference.email();
				if (user == null) {
					user = "";
				} else {
					int atIdx = 0;
					if ((atIdx = user.indexOf('@')) != -1) {
						user = user.substring(0, atIdx);
					}
				}
				aPreference.setMailTicketsAccount(user);
			}
			if (aPreference.mailTicketsHost() == null) {
				String address = aPreference.email();
				if (address == null) {
					address = "";
				} else {
					int atIdx = 0;
					if ((atIdx = address.indexOf('@')) != -1) {
						try {
							// The host is the part after the first '@'. For example, "name@host"
							// gives "host", and a trailing '@' gives an empty host.
							address = address.substring(atIdx + 1);
						} catch (IndexOutOfBoundsException e) {}
					}
				}
				aPreference.setMailTicketsHost(address);
			}
			if (aPreference.mailTicketsEmail() == null) {
				// The email is copied as is, so a null email leaves this field null.
				aPreference.setMailTicketsEmail(aPreference.email());
			}
			if (aPreference.mailTicketsProtocol() == null) {
				aPreference.setMailTicketsProtocol(EmailAccount.MailProtocol.IMAP.id);
			}
		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//PO items with price = null get price = oldPrice
        NSArray poItems = EOUtilities.objectsForEntityNamed(ec, "POItem");
		this.status.statusStr = "Converting Purchase Order currencies to decimal...";
        this.status.currentCount = 0;
        this.status.stopCount = poItems.count();
        for (objEnum = poItems.objectEnumerator(); objEnum.hasMoreElements(); ) {
            POItem poItem = (POItem)objEnum.nextElement();
			if (poItem.price() == null) {
				Number oldPrice = poItem.oldPrice();
				// intValue drops any fraction of the old price. For example, 12.75 becomes 12, and
				// a null old price becomes 0.
				poItem.setPrice(new BigDecimal( oldPrice == null ? 0 : oldPrice.intValue() ));
			}

            this.status.currentCount++;
		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
	}
}
