package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.report.ReportDescriptor;
import com.bravelin.whd.report.ReportRegistry;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * A user-configured report with an associated descriptor that provides
 * report metadata and generation instructions.
 *
 */
public class Report extends MDSGenericRecord
	implements PluginSelector {

	// Logging
	private static Logger _logger = LoggerUtils.getLogger(Report.class);

	// Text to display in place of start and end dates when range is unlimited
	public static final String PAST_DATE_STRING = "Past";
	public static final String PRESENT_DATE_STRING = "Present";

	// Cached descriptor lookup
	private Number _prevReportTypeId;
	private ReportDescriptor _prevReportDescriptor;
	
	// Transients
	private boolean _isNew = false;

	/**
	 * EO lifecycle callback method.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		// A newly inserted report starts with no current user and no decoded arguments, so nothing
		// left in these fields is reused.
		super.awakeFromInsertion(ec);
		_isNew = true;
		_currentUser = null;
		_argsDict = null;
	}

	/**
	 * EO lifecycle callback method.
	 * Gets called when the record is fetched from the database.
	 */
	public void updateFromSnapshot(NSDictionary snapshot) {
		super.updateFromSnapshot(snapshot);
		// Clears the decoded arguments so argsDict() starts from null after the snapshot changes.
		_argsDict = null;
	}

	/**
	 * EO lifecycle callback method.
	 * Gets called when the record is either inserted into the database
	 * or updated.  (NOT called when a record is deleted).
	 */
	public void validateForSave() {
		super.validateForSave();
		// The new flag is cleared during validation, before the save itself completes.
		_isNew = false;
		
		// update the databound dictionaries.
		if(descriptor()!=null) {
			  // Writes the edited argsDict back into the serialized args attribute using the
			  // descriptor's class loader. Without a descriptor this step is skipped, and argsDict
			  // edits are not written to args on this save.
			  DictionaryDataAttributeUtils.updateDictionaryData(this, "args", "argsDict", _dataSnapshots, descriptor().classLoader);
		}
		
	}

	/**
	 * EO lifecycle callback method.
	 * Called so that the attributes can be set to return values which aren't pulled
	 * from the EO's snapshot. It's faster to let the snapshot handle as many
	 * attributes as possible, so only attributes which need to be customized should
	 * be returned.  Add the attribute keys you want handled by your
	 * #valueForKey outside of the snapshot to the array.
	 */
	public NSArray unstoredAttributeKeys() {
		// isNew lives in a transient field, so it is served by the accessor rather than the
		// snapshot.
		return new NSArray("isNew");
	}

	/**
	 * Indicates whether or not the report is visible to a given user.
	 * @param aUser  User to check for report visibility.
	 * @return  True if the user can see the report, otherwise false.
	 */
	public boolean isVisibleToUser(HelpdeskUser aUser) {
		boolean isVisible = false;
		// A report with no group is visible to everyone, even a null user. With a group, admins
		// always see it and aUser must not be null.
		if (reportGroup() == null) {
			// no report group - everyone gets to see.
			isVisible = true;
		} else {
			isVisible =
				aUser.isAdmin() ?
				true :
				reportGroup().isVisibleToUser(aUser);
		}
		return isVisible;
	}

	/**
	 * Returns the descriptor for the report.
	 * @return  Descriptor for the report.
	 */
	public ReportDescriptor descriptor() {
		try {
            // The descriptor is looked up again whenever none is cached or the report type id
            // differs from the cached one. A null type id caches a null descriptor, so the lookup
            // repeats on every call.
            if (_prevReportDescriptor == null ||
                  _prevReportTypeId == null ||
                  _prevReportTypeId.equals(reportTypeId()) == false) {
                if (reportTypeId() == null) {
                    _prevReportDescriptor = null;
                } else {
                    _prevReportDescriptor =
                        (ReportDescriptor)ReportRegistry.getDefaultInstance()
                            .getDescriptor(reportTypeId());
                }
                _prevReportTypeId = reportTypeId();
            }
        } catch (Exception e) {
            // A failed lookup leaves no cached descriptor, so the next call tries the registry
            // again. Callers must handle a null result.
            _logger.error("Unable to obtain descriptor for report id " + reportTypeId() + ": " + e, e);
            _prevReportDescriptor = null;
        }
		return _prevReportDescriptor;
	}

	/**
	 * Implements PluginSelector.isNew().
	 */
	public boolean isNew() {
		return _isNew;
	}

	/**
	 * Implements PluginSelector.setIsNew().
	 */
	public void setIsNew(boolean value) {
		_isNew = value;
	}

	// Transients
	private transient HelpdeskUser _currentUser = null;

	/**
	 * Returns the user which most recently used (or is using) the report.
	 * (In theory a single HelpdeskUser could have two browsers open and
	 * using the same report simultaneously, but we won't worry about
	 * that wrinkle at this time.)
	 * @return  User for this report.
	 */
	public HelpdeskUser currentUser() {
		return _currentUser;
	}

	/**
	 * Sets the user for the report.  Needed to grant access to
	 * user-specific data.
	 * @param user  The user using the report.
	 */
	public void setCurrentUser(HelpdeskUser user) {
		_currentUser = user;
	}

	//	reportGroup ->> ReportGroup
	public ReportGroup reportGroup() { return (ReportGroup)storedValueForKey("reportGroup"); }
	public void setReportGroup(ReportGroup value) { takeStoredValueForKey(value, "reportGroup"); }

	//	pluginId ->> Number
	public Number pluginId() { return reportTypeId(); }
	public void setPluginId(Number value) { setReportTypeId(value); }

	//	reportTypeId ->> Number
	public Number reportTypeId() { return (Number)storedValueForKey("reportTypeId"); }
	public void setReportTypeId(Number value) { takeStoredValueForKey(value, "reportTypeId"); }

	private transient NSMutableDictionary _argsDict = null;
	/**
	 * Snapshot state shared between argsDict() and validateForSave(). It is created per instance
	 * and never reset here.
	 */
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();
	public void setArgsDict(NSMutableDictionary dict) { _argsDict = dict; }
	public NSMutableDictionary argsDict() {
		try {
		  // Decodes args into the dictionary using the descriptor's class loader, starting from
		  // any dictionary already held. Without a descriptor the held dictionary is returned as is.
		  ReportDescriptor descriptor = descriptor();
		  if (descriptor == null) {
			  if (_argsDict == null) {
				  _argsDict = new NSMutableDictionary();
			  }
			  return _argsDict;
		  }
		  _argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "args", _argsDict, _dataSnapshots, descriptor.classLoader);
		}
		catch (IllegalArgumentException e) {
			// Log the error and return an empty dictionary.
			_logger.error("ERROR while attempting to deserialize report argsDict. Returning empty dictionary instead. " + e, e);
			// Only IllegalArgumentException is caught. The empty dictionary becomes the held
			// argsDict.
			_argsDict = new NSMutableDictionary();
		}
		return _argsDict;
	}
	
	//	args ->> NSData
	public NSData args() { return (NSData)storedValueForKey("args"); }
	public void setArgs(NSData value) { takeStoredValueForKey(value, "args"); }

	//	deleted ->> Number
	public Number deleted() { return (Number)storedValueForKey("deleted"); }
	public void setDeleted(Number value) { takeStoredValueForKey(value, "deleted"); }

	//	name ->> String
	public String name() { return (String)storedValueForKey("name"); }
	public void setName(String value) { takeStoredValueForKey(value, "name"); }

	//	subscriberId ->> Number
	public Number subscriberId() { return (Number)storedValueForKey("subscriberId"); }
	public void setSubscriberId(Number value) { takeStoredValueForKey(value, "subscriberId"); }
	//	subscriber ->> Subscriber
	public Subscriber subscriber() { return (Subscriber)storedValueForKey("subscriber"); }
	public void setSubscriber(Subscriber value) { takeStoredValueForKey(value, "subscriber"); }

	//	isDateRangeRelative ->> Number
	public boolean isDateRangeRelativeBoolean() { return new Integer(1).equals(isDateRangeRelative()); }
	public void setIsDateRangeRelativeBoolean(boolean value) { setIsDateRangeRelative(new Integer(value ? 1 : 0)); }
	public Number isDateRangeRelative() { 
		Number value = (Number)storedValueForKey("isDateRangeRelative");
		if (value == null) {
			// Reports with no stored setting are treated as relative.
			value = new Integer(1);
		}
		return value;
	}
	public void setIsDateRangeRelative(Number value) { takeStoredValueForKey(value, "isDateRangeRelative"); }

	//	isDateRoundingEnabled ->> Number
	public boolean isDateRoundingEnabledBoolean() { return new Integer(1).equals(isDateRoundingEnabled()); }
	public void setIsDateRoundingEnabledBoolean(boolean value) { setIsDateRoundingEnabled(new Integer(value ? 1 : 0)); }
	public Number isDateRoundingEnabled() { return (Number)storedValueForKey("isDateRoundingEnabled"); }
	public void setIsDateRoundingEnabled(Number value) { takeStoredValueForKey(value, "isDateRoundingEnabled"); }

	//  fromDate ->> NSTimestamp
	public NSTimestamp fromDate() {
		NSTimestamp value = (NSTimestamp)storedValueForKey("fromDate");
		_logger.debug("Report.fromDate(): " + value);
		return value;
	}
	public void setFromDate(NSTimestamp value) { 
		_logger.debug("Report.setFromDate( " + value + " )...");
		takeStoredValueForKey(value, "fromDate"); 
	}

	// fromTimePeriod ->> MDSTimePeriod
	public MDSTimePeriod fromTimePeriod() { return new MDSTimePeriod((Integer)fromTimePeriodAmount(), (Integer)fromTimePeriodUnit()); }
	public void setFromTimePeriod(MDSTimePeriod value) { 
		setFromTimePeriodAmount(value.amount());
		setFromTimePeriodUnit(value.unit());
	}

	//  fromTimePeriodUnit ->> Number
	public Number fromTimePeriodUnit() { 
		Number value = (Number)storedValueForKey("fromTimePeriodUnit");
		if (value == null) {
			// Unset units default to months, matching toTimePeriodUnit().
			value = MDSTimePeriod.MONTHS;
		}
		return value;
	}
	public void setFromTimePeriodUnit(Number value) { takeStoredValueForKey(value, "fromTimePeriodUnit"); }

	//  fromTimePeriodAmount ->> Number
	public Number fromTimePeriodAmount() { return (Number)storedValueForKey("fromTimePeriodAmount"); }
	public void setFromTimePeriodAmount(Number value) { takeStoredValueForKey(value, "fromTimePeriodAmount"); }

	//  toDate ->> NSTimestamp
	public NSTimestamp toDate() {
		NSTimestamp value = (NSTimestamp)storedValueForKey("toDate");
		_logger.debug("Report.toDate(): " + value);
		return value;
	}
	public void setToDate(NSTimestamp value) {
		_logger.debug("Report.setToDate( " + value + " )...");
		takeStoredValueForKey(value, "toDate"); 
	}

	// toTimePeriod ->> MDSTimePeriod
	public MDSTimePeriod toTimePeriod() { return new MDSTimePeriod((Integer)toTimePeriodAmount(), (Integer)toTimePeriodUnit()); }
	public void setToTimePeriod(MDSTimePeriod value) { 
		setToTimePeriodAmount(value.amount());
		setToTimePeriodUnit(value.unit());
	}

	//  toTimePeriodUnit ->> Number
	public Number toTimePeriodUnit() {
		Number value = (Number)storedValueForKey("toTimePeriodUnit");
		if (value == null) {
			value = MDSTimePeriod.MONTHS;
		}
		return value;
	}
	public void setToTimePeriodUnit(Number value) { takeStoredValueForKey(value, "toTimePeriodUnit"); }

	//  toTimePeriodAmount ->> Number
	public Number toTimePeriodAmount() { return (Number)storedValueForKey("toTimePeriodAmount"); }
	public void setToTimePeriodAmount(Number value) { takeStoredValueForKey(value, "toTimePeriodAmount"); }

	private NSTimestamp _effectiveDateFromDateAndTimePeriod(NSTimestamp date, MDSTimePeriod timePeriod) {
		
		NSTimestamp effectiveDate; 
		// Absolute ranges use the stored date as is, including null, and ignore the time period.
		if (!isDateRangeRelativeBoolean()) {
			effectiveDate = date;
		}
		else {
			// "Relative" dates use the time period, not the actual stored date value.  For example, the
			// "Past 3 Months" period uses today's date minus three months as the period boundary.
			WorkCalendar cal = subscriber().preference().defaultBusinessZone().newWorkCalendarForTimestamp(new NSTimestamp());
			// With rounding, the boundary moves back to the start of the period. Without it, the
			// unrounded boundary is used. Both are computed from the current time in the
			// subscriber's default business zone, not the user's zone.
			if (isDateRoundingEnabledBoolean()) {
				effectiveDate = timePeriod.timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(cal);
			}
			else {
				effectiveDate = timePeriod.timeBeforeCalendarDate(cal, 1);
			}

			// A result of NSTimestamp.DistantPast is returned as 'null', meaning
			// "as far in the past as possible".
			if (NSTimestamp.DistantPast.equals(effectiveDate)) {
				effectiveDate = null;
			}
		}
		
		// Clamp dates earlier than MDSDatabaseUtils.dbSafeDistantPast() to that value.
		if (effectiveDate != null && MDSDatabaseUtils.dbSafeDistantPast().after(effectiveDate)) {
			effectiveDate = MDSDatabaseUtils.dbSafeDistantPast();
		}

		return effectiveDate;

	}

	/**
	 *	Returns the startDate time to be used when running the report for the currentUser.
	 *  @return  Start date to be used when running the report.
	 */
	public NSTimestamp startDate() {
		NSTimestamp date;
		// A Tech's overridden report range takes precedence over the report's own dates. The cast
		// assumes every non-client user is a Tech.
		if ((currentUser() != null) && 
				!currentUser().isClientUser() &&
				((Tech)currentUser()).isReportTimeRangeOverriddenBoolean()) {
			Tech tech = (Tech)currentUser();
			date = tech.overriddenReportStartDate();
		}
		else {
			date = _effectiveDateFromDateAndTimePeriod(fromDate(), fromTimePeriod());
		}
		_logger.debug("Report.startDate() = " + date);
		return date;
	}

	/**
	 * Returns the time zone provider for the report (based on the currentUser, or if not
	 * available, the default business zone.)
	 * @return  Time zone provider for the report.
	 */
	public TimeZoneProvider timeZoneProvider() {
		// Without a current user, dates are formatted in the subscriber's default business zone.
		TimeZoneProvider zone = (currentUser() != null) ?
			currentUser().timeZoneProvider() :
			(TimeZoneProvider)subscriber().preference().defaultBusinessZone();
		return zone;
	}

	/**
	 * Returns the start date as a string, or "Past" if the date
	 * is unlimited.
	 * @return  Start date string.
	 */
	public String startDateString() {
		String str = Report.PAST_DATE_STRING;
		NSTimestamp date = startDate();
		// A null date, or one clamped to dbSafeDistantPast, is shown as "Past".
		if (date != null && date.after(MDSDatabaseUtils.dbSafeDistantPast())) {
			str = timeZoneProvider().dateTimeFormatter().format(date);
		}
		return str;
	}

	/**
	 * Returns the end date as a string; an unlimited end date is
	 * shown as the current time.
	 * @return  End date string
	 */
	public String endDateString() {
		String str = Report.PRESENT_DATE_STRING;
		NSTimestamp date = endDate();
		// A null end date is formatted as the current time, so "Present" appears only for a date
		// not after dbSafeDistantPast.
		if (date == null) {
			date = new NSTimestamp();
		}
		if (date != null && date.after(MDSDatabaseUtils.dbSafeDistantPast())) {
			str = timeZoneProvider().dateTimeFormatter().format(date);
		}
		return str;
	}

	/**
	 *	Returns the endDate time to be used when running the report for
	 *  the currentUser.
	 *  @return  End date to be used when running the report.
	 */
	public NSTimestamp endDate() {
		NSTimestamp date;
		if ((currentUser() != null) &&
				!currentUser().isClientUser() &&
				((Tech)currentUser()).isReportTimeRangeOverriddenBoolean()) {
			Tech tech = (Tech)currentUser();
			date = tech.overriddenReportEndDate();
		}
		else {
			date = _effectiveDateFromDateAndTimePeriod(toDate(), toTimePeriod());
		}
		_logger.debug("Report.endDate() = " + date);
		return date;
	}


}
