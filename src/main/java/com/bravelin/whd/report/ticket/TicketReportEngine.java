/*
 * Connects ticket reports to the generic report engine. It builds the on-screen chart and PDF
 * components for the engine's current report and user, answers whether the report depends on the
 * viewing user, seeds a report group with six preset ticket reports, and migrates stored report
 * settings to version 2.0. Each operation wraps a persistent Report in a new TicketReport and
 * configures or queries it through that wrapper; the wrappers are then dropped, so the sample and
 * migration settings are expected to be written through to the Report. Two of the samples share
 * the closed-status filter from closedStatusTypesFilterSetting.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.report.AbstractReportEngine;
import com.bravelin.whd.report.ReportDescriptor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class TicketReportEngine extends AbstractReportEngine {
	private Logger _logger = LoggerUtils.getLogger(TicketReportEngine.class);
	
	// Initializers
	public TicketReportEngine() {
		super();
	}
	
	// Getters
	public WOComponent chartComponent(WOContext aContext) {
		// Each call builds a new component from the report and user currently held by the base
		// engine; foComponent does the same for the PDF output.
		return new TicketReportComponent(report(), currentUser(), aContext);
	}
	
	public WOComponent foComponent(WOContext aContext) {
		return new TicketReportPDF(report(), currentUser(), aContext);
	}
	
	public boolean isUserDependent() {
		// A throwaway TicketReport is built just to answer this, using the engine's current user
		// and translations.
		TicketReport ticketReport = new TicketReport(report(), currentUser(), translationDict());
		
		return ticketReport.isUserDependent();
	}

	// Instance Methods - Sample Reports
	public void createSampleReportsInReportGroupForSubscriber(ReportDescriptor descriptor, EOEditingContext ec, ReportGroup reportGroup, Subscriber subscriber) {
		// Samples are built with no user, so every TicketReport and filter setting here is
		// initialized with a null user.
		HelpdeskUser previewUser = null;
		NSDictionary<String, String> translationDict = translationDict();
		
		// Each report is inserted into ec and tied to reportGroup, but nothing here saves ec, so
		// committing is left to the caller.
		Report aReport = createAndInsertReportWithName(ec, "Technician status this month", subscriber);
		aReport.setReportGroup(reportGroup);
		
		TicketReport aTicketReport = new TicketReport(aReport, previewUser, translationDict);
		aTicketReport.setMajorCategory(new StatusTypeCategory());
		aTicketReport.setRepeatCategory(new TechCategory());
		aTicketReport.setChartType(TicketReport.PIE_CHART);
		aTicketReport.setChartMetric(new Integer(1));
		aTicketReport.setShowTable(true);
		aTicketReport.setAttributeForDates(new Integer(1));
		
		// The date range settings go on the Report rather than the wrapper; the same trio is
		// repeated for the first five samples, while the sixth sets no date range.
		aReport.setIsDateRangeRelativeBoolean(true);			// Relative
		aReport.setIsDateRoundingEnabledBoolean(true);			// Rounding
		aReport.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));		// This month to now
		
		aReport = createAndInsertReportWithName(ec, "Location status this month", subscriber);
		aReport.setReportGroup(reportGroup);
		
		aTicketReport = new TicketReport(aReport, previewUser, translationDict);
		aTicketReport.setMajorCategory(new StatusTypeCategory());
		aTicketReport.setRepeatCategory(new LocationCategory());
		aTicketReport.setChartType(TicketReport.PIE_CHART);
		aTicketReport.setChartMetric(new Integer(1));
		aTicketReport.setShowTable(true);
		aTicketReport.setAttributeForDates(new Integer(1));

		aReport.setIsDateRangeRelativeBoolean(true);			// Relative
		aReport.setIsDateRoundingEnabledBoolean(true);			// Rounding
		aReport.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));		// This month to now

		aReport = createAndInsertReportWithName(ec, "Average work time this month", subscriber);
		aReport.setReportGroup(reportGroup);

		aTicketReport = new TicketReport(aReport, previewUser, translationDict);
		// These two samples use a minor category instead of a repeat category, giving technician
		// by status bar charts; they differ only in chart metric, 7 versus 5.
		aTicketReport.setMajorCategory(new TechCategory());
		aTicketReport.setMinorCategory(new StatusTypeCategory());
		aTicketReport.setChartType(TicketReport.BAR_CHART);
		aTicketReport.setChartMetric(new Integer(7));
		aTicketReport.setShowTable(true);

		aReport.setIsDateRangeRelativeBoolean(true);			// Relative
		aReport.setIsDateRoundingEnabledBoolean(true);			// Rounding
		aReport.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));		// This month to now

		aTicketReport.setAttributeForDates(new Integer(1));

		aReport = createAndInsertReportWithName(ec, "Average open time this month", subscriber);
		aReport.setReportGroup(reportGroup);
		
		aTicketReport = new TicketReport(aReport, previewUser, translationDict);
		aTicketReport.setMajorCategory(new TechCategory());
		aTicketReport.setMinorCategory(new StatusTypeCategory());
		aTicketReport.setChartType(TicketReport.BAR_CHART);
		aTicketReport.setChartMetric(new Integer(5));
		aTicketReport.setShowTable(true);

		aReport.setIsDateRangeRelativeBoolean(true);			// Relative
		aReport.setIsDateRoundingEnabledBoolean(true);			// Rounding
		aReport.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));		// This month to now

		aTicketReport.setAttributeForDates(new Integer(1));

		aReport = createAndInsertReportWithName(ec, "Closed tickets this month", subscriber);
		aReport.setReportGroup(reportGroup);
		
		aTicketReport = new TicketReport(aReport, previewUser, translationDict);
		aTicketReport.setMajorCategory(new TechCategory());
		aTicketReport.setMinorCategory(new PriorityTypeCategory());
		aTicketReport.setChartType(TicketReport.BAR_CHART);
		aTicketReport.setChartMetric(new Integer(1));
		aTicketReport.setShowTable(true);

		aReport.setIsDateRangeRelativeBoolean(true);			// Relative
		aReport.setIsDateRoundingEnabledBoolean(true);			// Rounding
		aReport.setFromTimePeriod(new MDSTimePeriod(new Integer(0), MDSTimePeriod.MONTHS));		// This month to now

		// Unlike the other samples this one uses date attribute 2, and it keeps only tickets whose
		// status is closed, cancelled or resolved through the inclusive filter added next.
		aTicketReport.setAttributeForDates(new Integer(2));

		aTicketReport.filterSettings().addObject(closedStatusTypesFilterSetting(aReport, previewUser, translationDict));
		
		aReport = createAndInsertReportWithName(ec, "Open tickets by request type", subscriber);
		aReport.setReportGroup(reportGroup);

		aTicketReport = new TicketReport(aReport, previewUser, translationDict);
		aTicketReport.setMajorCategory(new ProblemTypeCategory());
		aTicketReport.setRepeatCategory(new TechCategory());
		aTicketReport.setChartType(TicketReport.PIE_CHART);
		aTicketReport.setChartMetric(new Integer(1));
		aTicketReport.setShowTable(false);
		aTicketReport.setAttributeForDates(new Integer(1));
		// The same closed-status setting is flipped to exclusive, so this report counts only
		// tickets whose status is none of closed, cancelled or resolved.
		CategoryFilterSetting aFilterSetting = closedStatusTypesFilterSetting(aReport, previewUser, translationDict);
		aFilterSetting.setIsInclusiveFilter(false);
		aTicketReport.filterSettings().addObject(aFilterSetting);
	}

	/**
	 * Builds a filter setting on the status type filter that selects the subscriber's closed,
	 * cancelled and resolved status types. It loads all status type category items, keeps those
	 * whose object is one of the three, and stores them in an inclusive setting; callers may flip
	 * it to exclusive to select the remaining statuses instead.
	 */
	public static CategoryFilterSetting closedStatusTypesFilterSetting(Report aReport, HelpdeskUser previewUser, NSDictionary<String, String> translationDict) {
		// The three %@ placeholders are bound in order to the three array entries, and the
		// qualifier is evaluated against each category item's object key.
		EOQualifier closedQual = EOQualifier.qualifierWithQualifierFormat("(object = %@) or (object = %@) or (object = %@)", new NSArray(new StatusType[] {
				aReport.subscriber().preference().statusTypeClosed(),
				aReport.subscriber().preference().statusTypeCancelled(),
				aReport.subscriber().preference().statusTypeResolved()
		}));
		
		StatusTypeCategory statusTypeCat = new StatusTypeCategory();
		statusTypeCat.init(aReport, previewUser, translationDict);
		NSArray closedCatItems = EOQualifier.filteredArrayWithQualifier(statusTypeCat.categoryItems(), closedQual);
		
		CategoryFilterSetting aFilterSetting = new CategoryFilterSetting();
		aFilterSetting.init(aReport, previewUser, translationDict);
		aFilterSetting.setIsInclusiveFilter(true);
		aFilterSetting.setSelectedCategoryItems(closedCatItems);
		
		StatusTypeFilter statusTypeFilter = new StatusTypeFilter();
		statusTypeFilter.init(aReport, previewUser, translationDict);
		aFilterSetting.setProvider(statusTypeFilter);
		
		return aFilterSetting;
	}

	// AbstractReportEngine Methods
	public void updateDataToVersion2_0(Report aReport) {
		_logger.error("Updating report \"" + aReport.name() + "\" to version 2.0...");
		
		// Migration runs without a user; only the report's stored arguments are read and changed.
		TicketReport ticketReport = new TicketReport(aReport, null, translationDict());
		
		// A grouping category becomes the repeat category unless one is already set; in both cases
		// grouping is cleared. For example, grouping by Tech with no repeat yields repeat Tech,
		// while grouping by Tech with repeat Location keeps Location and drops Tech.
		if (ticketReport.groupingCategory() != null) {
			if (ticketReport.repeatCategory() == null) {
				ticketReport.setRepeatCategory(ticketReport.groupingCategory());
			}
			
			ticketReport.setGroupingCategory(null);
		}
		
		// Only charts with no stored showTable argument are touched: the table is hidden when
		// there are no table metrics, and showTable stays unset otherwise.
		if (ticketReport.isChart() && (ticketReport.argForKey("showTable") == null)) {
			NSArray tableMetrics = (NSArray) ticketReport.argForKey("tableMetrics");
			
			if ((tableMetrics == null) || (tableMetrics.count() == 0))
				ticketReport.setShowTable(false);
		}
	}
}
