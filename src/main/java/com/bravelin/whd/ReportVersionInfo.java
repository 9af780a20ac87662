package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

/**
 * Data version of a report or discovery plugin (keyed by its plugin id), so that PluginRegistry
 * runs the engine's updateDataToVersionX_Y methods only once.
 */
public class ReportVersionInfo extends MDSGenericRecord {

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	/** The plugin id. */
	public Number reportTypeId() {
		return (Number) storedValueForKey("reportTypeId");
	}

	public void setReportTypeId(Number value) {
		takeStoredValueForKey(value, "reportTypeId");
	}

	public String version() {
		return (String) storedValueForKey("version");
	}

	public void setVersion(String value) {
		takeStoredValueForKey(value, "version");
	}

	public NSTimestamp updateDate() {
		return (NSTimestamp) storedValueForKey("updateDate");
	}

	public void setUpdateDate(NSTimestamp value) {
		takeStoredValueForKey(value, "updateDate");
	}
}
