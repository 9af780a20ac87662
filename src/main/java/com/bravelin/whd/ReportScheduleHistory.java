package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

/**
 * One history line of a report schedule: each mailing, successful (EMAIL) or failed
 * (EMAIL_WITH_ERROR, both from HistoryEntryProvider), with the tech that triggered it (none when
 * the daemon did).
 */
public class ReportScheduleHistory extends MDSGenericRecord implements HistoryEntryProvider {

	public ReportScheduleHistory() {
		super();
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public Number type() {
		return (Number) storedValueForKey("type");
	}

	public void setType(Number value) {
		takeStoredValueForKey(value, "type");
	}

	public String entryText() {
		return (String) storedValueForKey("entryText");
	}

	public void setEntryText(String value) {
		takeStoredValueForKey(value, "entryText");
	}

	public String detailText() {
		return (String) storedValueForKey("detailText");
	}

	public void setDetailText(String value) {
		takeStoredValueForKey(value, "detailText");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}

	public Tech tech() {
		return (Tech) storedValueForKey("tech");
	}

	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}

	/** The tech that sent the reports; null for the scheduled mailings of the daemon. */
	public HelpdeskUser creator() {
		return tech();
	}

	public ReportSchedule reportSchedule() {
		return (ReportSchedule) storedValueForKey("reportSchedule");
	}

	public void setReportSchedule(ReportSchedule value) {
		takeStoredValueForKey(value, "reportSchedule");
	}
}
