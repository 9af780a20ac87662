/*
 * Holds the settings of one ticket report as named arguments, read and written through argForKey
 * and setArgForKey, with defaults filled in when a key is absent. Chart type, chart metric, table
 * metrics, the four category slots, the per-category zero-item flags and the category filter
 * settings are all kept this way. Several getters depend on one another: tableMetrics follows
 * chartType and showTable, minorCategory is hidden for pie charts, and the validity and category
 * helpers build on both. Filtering produces EOQualifier objects: basic date, subscriber and
 * not-deleted terms, plus filter-setting terms split by each category's SQL fetch priority into a
 * fetch-time set and a post-fetch set. Label helpers turn metric codes, category indexes and date
 * choices into display strings, using translationDict for the tickets label.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.AbstractReport;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketReport extends AbstractReport
{
    //************************************************************************
    // Static definitions
    //************************************************************************
    private static Logger _logger = LoggerUtils.getLogger(TicketReport.class);
    
    //************************************************************************
    // Constants
    //************************************************************************
    // Charting
    public static final Number NO_CHART  = new Integer(0);
    /**
     * These are compared with equals in isPieChart, isBarChart, isChart and chartTypeLabel, so a
     * stored chart type matches only when it is an Integer of the same value. NO_CHART (0) means
     * table only.
     */
    public static final Number PIE_CHART = new Integer(1);
    public static final Number BAR_CHART = new Integer(2);
    
    // Fetch stages
    public static final int FETCH = 1;
    /**
     * Modes for qualifierForFilterSettings. FETCH collects the qualifiers of settings whose
     * category has a positive SQL fetch priority, and POST_FETCH collects those whose priority is
     * zero.
     */
    public static final int POST_FETCH = 2;
    
    // Dates on which filtering can occur
    public static final int DATE_OPENED = 1;
    /**
     * Values stored under attributeForDates. attributeNameForDates maps DATE_OPENED, DATE_CLOSED
     * and DATE_SCHEDULED to ticket attributes. DATE_UPDATED, which is the default, and any unknown
     * value fall through to technotes.date.
     */
    public static final int DATE_CLOSED = 2;
    public static final int DATE_SCHEDULED = 3;
    public static final int DATE_UPDATED = 4;
    
    /**
     * Metric codes accepted by metricLabel and metricShortLabel, which throw on any other value.
     * METRIC_COUNT is the default chart metric, and it is the only one tableTitle shows without
     * the hours:minutes suffix.
     */
    public static final int METRIC_COUNT = 1;
    public static final int METRIC_FIRST_RESPONSE_TIME = 2;
    public static final int METRIC_AVG_FIRST_RESPONSE_TIME = 3;
    public static final int METRIC_OPEN_TIME = 4;
    public static final int METRIC_AVG_OPEN_TIME = 5;
    public static final int METRIC_WORK_TIME = 6;
    public static final int METRIC_AVG_WORK_TIME = 7;
    /**
     * Built on the first call to allMetrics and then shared by every instance. Its element order,
     * time metrics first and count last, is the order callers receive.
     */
    private static NSArray _allMetrics;
    
    //************************************************************************
    // Misc. utility methods
    //************************************************************************
    /**
     * Returns a label for the currently defined chart metric.
     */
    public String chartMetricLabel()
    {
        // chartMetric falls back to METRIC_COUNT, so with no stored chart metric this returns the
        // translated tickets label.
        return metricLabel(chartMetric().intValue(), translationDict());
    }
    
    /**
     * Gives the compact form of each metric label. Only METRIC_COUNT uses the translation; the
     * other labels are fixed English. The tickets label is looked up before the switch, so
     * translationDict must be non-null even for time metrics. An unknown code throws a
     * RuntimeException.
     */
    public static String metricShortLabel(int metric,
                                          NSDictionary<String,String> translationDict)
    {
        String label;
        String ticketsLbl = translationDict.objectForKey("lbl.tickets");
        switch (metric)
        {
            case METRIC_COUNT:                          label = ticketsLbl; break;
            case METRIC_FIRST_RESPONSE_TIME:            label = "1st Resp"; break;
            case METRIC_AVG_FIRST_RESPONSE_TIME:        label = "Avg 1st Resp"; break;
            case METRIC_OPEN_TIME:                      label = "Open Time"; break;
            case METRIC_AVG_OPEN_TIME:                  label = "Avg Open Time"; break;
            case METRIC_WORK_TIME:                      label = "Work Time"; break;
            case METRIC_AVG_WORK_TIME:                  label = "Avg Work Time"; break;
            default:
                throw new RuntimeException("INTERNAL ERROR: Unrecognized "
                    + "metric (" + metric + ").");
        }
        
        return label;
    }
    
    /**
     * Full-length counterpart of metricShortLabel, covering the same codes with the same rules:
     * METRIC_COUNT is translated, the rest are fixed text, and an unknown code throws.
     */
    public static String metricLabel(int metric, NSDictionary<String,String> translationDict)
    {
        String label;
        String ticketsLbl = translationDict.objectForKey("lbl.tickets");
        switch (metric)
        {
            case METRIC_COUNT:                          label = ticketsLbl; break;
            case METRIC_FIRST_RESPONSE_TIME:            label = "1st Response Time"; break;
            case METRIC_AVG_FIRST_RESPONSE_TIME:        label = "Avg. 1st Response Time"; break;
            case METRIC_OPEN_TIME:                      label = "Open Time"; break;
            case METRIC_AVG_OPEN_TIME:                  label = "Avg. Open Time"; break;
            case METRIC_WORK_TIME:                      label = "Work Time"; break;
            case METRIC_AVG_WORK_TIME:                  label = "Avg. Work Time"; break;
            default:
                throw new RuntimeException("INTERNAL ERROR: Unrecognized "
                    + "metric (" + metric + ").");
        }
        
        return label;
    }
    
    /**
     * Returns a string title to be displayed with the ticket report table.
     * Returns an empty string if no title is needed.
     */
    public String tableTitle()
    {
        String title = "";
        
        // A title is built only when there is exactly one table metric, and zero or several
        // metrics give an empty string. For example, a single METRIC_AVG_WORK_TIME (5) yields
        // "Avg. Work Time (Hrs:Mins)", while a single METRIC_COUNT yields just the tickets label.
        if (tableMetrics().count() == 1)
        {
            int metric = ((Number)tableMetrics().objectAtIndex(0)).intValue();
            title = metricLabel(metric, translationDict());
            if (metric != METRIC_COUNT)
            {
                title += " (Hrs:Mins)";
            }
        }
        
        return title;
    }
    
    /**
     * Returns a string subtitle to be displayed with the ticket report table.
     * Currently always an empty string.
     */
    public String tableSubtitle()
    {
        String subtitle = "";
        
        return subtitle;
    }
    
    /**
     * Validates the current categories, making sure that there is
     * a major category selected.  If no major category is defined,
     * then the grouping category is used as the major category and
     * the grouping category is set to null.
     */
    public void validateCategories()
    {
        // Promotes the grouping category only when the major slot is empty. For example, major
        // null and grouping X becomes major X and grouping null. When both are null, or a major
        // already exists, nothing changes.
        if (majorCategory() == null && groupingCategory() != null)
        {
            setMajorCategory(groupingCategory());
            setGroupingCategory(null);
        }
    }
    
    //************************************************************************
    // Creation and initialization
    //************************************************************************
    public TicketReport(Report anArgsOwner, HelpdeskUser user,
                        NSDictionary<String,String> translationDict)
    {
        super(anArgsOwner, user, translationDict);
    }
    
    //************************************************************************
    // Accessors for chart metric
    //************************************************************************
    public Number chartMetric() {
        // With nothing stored this defaults to METRIC_COUNT. A stored value is not checked against
        // the known codes, so an unknown code surfaces only when a label is requested.
        Number value = (Number)argForKey("chartMetric");
        if (value == null) {
            value = new Integer(METRIC_COUNT);
        }
        
        return value;
    }
    public void setChartMetric(Number value) {
        setArgForKey(value, "chartMetric");
    }
    
    //************************************************************************
    // Accessors for table metric
    //************************************************************************
    public NSArray tableMetrics() {
        NSArray value;
        // For any chart, the table shows only the chart metric, or nothing when showTable is
        // false, and the stored tableMetrics list is ignored. That list is read only when
        // chartType is NO_CHART. For example, a bar chart with chartMetric 3 and showTable true
        // gives [3].
        if (isChart())
        {
            value = (showTable()) ? new NSArray(chartMetric()) : NSArray.EmptyArray;
        }
        else {
            value = (NSArray)argForKey("tableMetrics");
            if (value == null) {
                value = NSArray.EmptyArray;
            }
        }
        
        return value;
    }
    
    public boolean hasTableMetrics() {
        return (tableMetrics().count() > 0);
    }
    
    public void setTableMetrics(NSArray value) {
        setArgForKey(value, "tableMetrics");
    }
    
    //************************************************************************
    // Accessors for report metrics
    //************************************************************************
    public NSArray allMetrics()
    {
        // Lazily filled static cache, so later calls return the same array instance.
        if (_allMetrics == null) {
            _allMetrics = new NSArray(
                new Number[] {
                    new Integer(METRIC_OPEN_TIME),
                    new Integer(METRIC_AVG_OPEN_TIME),
                    new Integer(METRIC_WORK_TIME),
                    new Integer(METRIC_AVG_WORK_TIME),
                    new Integer(METRIC_FIRST_RESPONSE_TIME),
                    new Integer(METRIC_AVG_FIRST_RESPONSE_TIME),
                    new Integer(METRIC_COUNT)
                });
        }
        return _allMetrics;
    }
    
    //************************************************************************
    // Accessors for report categories
    //************************************************************************
    /**
     * Returns true if the combination of selected categories
     * for this ticket report is valid, false if not.
     *
     */
    public boolean isCategorySelectionValid()
    {
        // minorCategory returns null for every pie chart, so in both branches a pie chart needs a
        // major, grouping or repeat category. Any other chart type, including table only, is valid
        // with any one of the four categories set.
        boolean isPieChartWithoutTable = (isPieChart()) && (!hasTableMetrics());
        boolean hasNonMinorCategory = (majorCategory() != null)
                    || (groupingCategory() != null) || (repeatCategory() != null);
        boolean hasMinorCategory = (minorCategory() != null);
        
        boolean isValid = (isPieChartWithoutTable) ?
                    hasNonMinorCategory : hasMinorCategory || hasNonMinorCategory;
        
        return isValid;
    }
    
    public boolean isMajorCategoryFilteredToNonZeroItems() {
        boolean isFiltered = false;
        // A missing key, or any value other than Boolean.TRUE, reads as false. The minor, grouping
        // and repeat flag accessors below follow the same pattern, each with its own key.
        Boolean value = (Boolean)argForKey("isMajorCategoryFilteredToNonZeroItems");
        if (Boolean.TRUE.equals(value)) {
            isFiltered = true;
        }
        
        return isFiltered;
    }
    
    public void setIsMajorCategoryFilteredToNonZeroItems(boolean isFiltered) {
        Boolean value = new Boolean(isFiltered);
        setArgForKey(value, "isMajorCategoryFilteredToNonZeroItems");
    }
    
    public boolean isMinorCategoryFilteredToNonZeroItems() {
        boolean isFiltered = false;
        Boolean value = (Boolean)argForKey("isMinorCategoryFilteredToNonZeroItems");
        if (Boolean.TRUE.equals(value)) {
            isFiltered = true;
        }
        
        return isFiltered;
    }
    
    public void setIsMinorCategoryFilteredToNonZeroItems(boolean isFiltered) {
        Boolean value = new Boolean(isFiltered);
        setArgForKey(value, "isMinorCategoryFilteredToNonZeroItems");
    }
    
    public boolean isGroupingCategoryFilteredToNonZeroItems() {
        boolean isFiltered = false;
        Boolean value = (Boolean)argForKey("isGroupingCategoryFilteredToNonZeroItems");
        if (Boolean.TRUE.equals(value)) {
            isFiltered = true;
        }
        
        return isFiltered;
    }
    
    public void setIsGroupingCategoryFilteredToNonZeroItems(boolean isFiltered) {
        Boolean value = new Boolean(isFiltered);
        setArgForKey(value, "isGroupingCategoryFilteredToNonZeroItems");
    }
    
    public boolean isRepeatCategoryFilteredToNonZeroItems() {
        boolean isFiltered = false;
        Boolean value = (Boolean)argForKey("isRepeatCategoryFilteredToNonZeroItems");
        if (Boolean.TRUE.equals(value)) {
            isFiltered = true;
        }
        
        return isFiltered;
    }
    
    public void setIsRepeatCategoryFilteredToNonZeroItems(boolean isFiltered) {
        Boolean value = new Boolean(isFiltered);
        setArgForKey(value, "isRepeatCategoryFilteredToNonZeroItems");
    }
    
    /**
     * Returns the major category, or null if none is set or the stored
     * value is not a category provider.
     */
    public CategoryProvider majorCategory() {
        
        Object storedValue = argForKey("majorCategory");
        // The argument is read here only for the debug log. It is read again for the cast, so a
        // stored value of the wrong type is logged before the cast fails.
        _logger.debug("TicketReport.majorCategory() object = " + storedValue);
        CategoryProvider cat;
        
        try {
            // Unlike the other category getters, a stored value that is not a CategoryProvider is
            // logged and treated as no major category instead of throwing. This keeps
            // validateCategories, isCategorySelectionValid and categories working.
            cat = (CategoryProvider)argForKey("majorCategory");
        }
        catch (ClassCastException e) {
            _logger.warn("ERROR: ClassCastException while retrieving "
                + "TicketReport.majorCategory (will be ignored): "
                + MDSUtils.beautifiedMessageForThrowable(e), e);
            cat = null;
        }
        _logger.debug("TicketReport.majorCategory() = " + cat);
        return cat;
    }
    
    public void setMajorCategory(CategoryProvider value) {
        setArgForKey(value, "majorCategory");
    }
    
    /**
     * Returns the optional minor category; always null for pie charts.
     */
    public CategoryProvider minorCategory() {
        
        // The cast happens before the pie check, so a wrong-typed value throws even for pie
        // charts. For pie charts the stored value is kept but hidden, and it reappears once the
        // chart type changes.
        CategoryProvider value = (CategoryProvider)argForKey("minorCategory");
        return isPieChart() ? null : value;
    }
    
    public void setMinorCategory(CategoryProvider value) {
        setArgForKey(value, "minorCategory");
    }
    
    /**
     * Returns the optional grouping category, an additional depth of
     * categories beyond major and minor.
     */
    public CategoryProvider groupingCategory() {
        
        return (CategoryProvider)argForKey("groupingCategory");
    }
    
    public void setGroupingCategory(CategoryProvider value) {
        setArgForKey(value, "groupingCategory");
    }
    
    /**
     * Returns the optional repetition category.
     */
    public CategoryProvider repeatCategory() {
        
        return (CategoryProvider)argForKey("repeatCategory");
    }
    
    public void setRepeatCategory(CategoryProvider value) {
        setArgForKey(value, "repeatCategory");
    }
    
    /**
     * Returns the label for a category index.  Valid indexes are 0 to 3;
     * any other value is a programmer error and throws an
     * IllegalArgumentException.
     */
    public static String labelForCategoryIndex(int i)
    {
        // Indexes match the array positions built by categories(): 0 is minor, 1 major, 2 grouping
        // and 3 repeat.
        String label = "";
        switch(i)
        {
            case 0: label = "Minor Category"; break;
            case 1: label = "Major Category"; break;
            case 2: label = "Grouping Category"; break;
            case 3: label = "Repetition Category"; break;
            default: throw new IllegalArgumentException(
                    "Unrecognized category index " + i);
        }
        return label;
    }
    
    /**
     * Convenience method that returns all categories associated with this
     * report and initializes them so that they are ready for use.
     */
    public CategoryProvider[] categories()
    {
        // Slot order must stay in step with labelForCategoryIndex. A slot can be null, for example
        // the minor slot for pie charts. Each call builds a new array and passes it through
        // initCategories again.
        CategoryProvider[] categories = {
            minorCategory(),
            majorCategory(),
            groupingCategory(),
            repeatCategory()
        };
        
        CategoryProviderUtils.initCategories(categories, report(), currentUser(), translationDict());
        return categories;
        
    }
    
    //************************************************************************
    // Accessors for chart type
    //************************************************************************
    public String chartTypeLabel() {
        // Anything other than PIE_CHART or BAR_CHART, including NO_CHART and unknown numbers,
        // shows as "Table only". Because chartType defaults to BAR_CHART, an unset report shows
        // "Bar chart".
        String label = "Table only";
        if (PIE_CHART.equals(chartType())) {
            label = "Pie chart";
        }
        else if (BAR_CHART.equals(chartType())) {
            label = "Bar chart";
        }
        return label;
    }
    
    public Number chartType() {
        Number value = (Number)argForKey("chartType");
        if (value == null) {
            // An unset chart type means a bar chart, not table only.
            value = BAR_CHART;
        }
        
        return value;
    }
    
    public void setChartType(Number value) {
        setArgForKey(value, "chartType");
    }
    
    public boolean isPieChart() {
        return PIE_CHART.equals(chartType());
    }
    
    public boolean isBarChart() {
        return BAR_CHART.equals(chartType());
    }
    
    public boolean isChart() {
        // True for every stored value except NO_CHART, including unknown numbers, and also for the
        // bar-chart default when nothing is stored.
        return !NO_CHART.equals(chartType());
    }

    //************************************************************************
    // Accessors for table visibility
    //************************************************************************    
    public boolean showTable() {
        // Defaults to showing the table. The Boolean is unboxed on return.
        Boolean value = (Boolean)argForKey("showTable");
        if (value == null) {
            value = Boolean.TRUE;
        }
        
        return value;
    }
    
    public void setShowTable(boolean value) {
        setArgForKey(new Boolean(value), "showTable");
    }
    
    //************************************************************************
    // Filtering support
    //************************************************************************
    /**
     * Adds the basic date, subscriber and deleted filters to an existing qualifier.
     */
    public EOQualifier addBasicQualifiers(EOQualifier qual)
    {
        EOQualifier newQual = qual;
        
        // basicQualifiers always contains at least the subscriber and not-deleted terms, so the
        // result is always an EOAndQualifier. The caller's qualifier is appended after the basic
        // terms, and a null qualifier is simply left out.
        NSMutableArray qualifiers = basicQualifiers().mutableClone();
        if (qualifiers.count() > 0)
        {
            if (qual != null)
            {
                qualifiers.addObject(qual);
            }
            newQual = new EOAndQualifier(qualifiers);
        }
        
        return newQual;
    }
    
    /**
     * Returns an array of fetch qualifiers for the date range (if set),
     * the subscriber and non-deleted tickets.
     */
    public NSArray basicQualifiers()
    {
        NSMutableArray qualifiers = new NSMutableArray();
        
        // Each date bound is optional and inclusive, and it applies to whichever attribute
        // attributeNameForDates selects. For example, DATE_CLOSED with only a start date gives
        // "closeDate >= start".
        if (report().startDate() != null)
        {
            qualifiers.addObject(EOQualifier.qualifierWithQualifierFormat(
                    attributeNameForDates() + " >= %@",
                    new NSArray(report().startDate())));
        }
        if (report().endDate() != null)
        {
            qualifiers.addObject(EOQualifier.qualifierWithQualifierFormat(
                    attributeNameForDates() + " <= %@",
                    new NSArray(report().endDate())));
        }
        // Every result is limited to the report's subscriber. The id is written into the format
        // string itself rather than passed as a %@ argument.
        qualifiers.addObject(EOQualifier.qualifierWithQualifierFormat("subscriberId = "
                + report().subscriberId(), null));
        
        // A ticket whose deleted attribute is unset (nil) counts as not deleted.
        qualifiers.addObject(EOQualifier.qualifierWithQualifierFormat(
            "((deleted = 0) or (deleted = nil))", null));
        
        return qualifiers;
    }
    
    public EOQualifier fetchQualifierForFilterSettings()
    {
        return qualifierForFilterSettings(FETCH);
    }
    
    public EOQualifier postFetchQualifierForFilterSettings()
    {
        return qualifierForFilterSettings(POST_FETCH);
    }
    
    public EOQualifier qualifierForFilterSettings(int mode)
    {
        EOQualifier qual = null;
        
        NSMutableArray filterSettingQuals = new NSMutableArray();
        // initializedFilterSettings also initializes each setting and drops those with no provider
        // or with no selected items (unless locked to the user). It also prunes the stored list.
        Enumeration iter = initializedFilterSettings(currentUser()).objectEnumerator();
        while (iter.hasMoreElements())
        {
            CategoryFilterSetting filterSetting = (CategoryFilterSetting)iter.nextElement();
            EOQualifier filterSettingQual = (filterSetting == null) ? null : filterSetting.qualifier();
            if (filterSettingQual != null) {
                
                _logger.debug("  filterSettingQual = " + filterSettingQual);
                
                _logger.debug("TicketReport.qualifierForFilterSettings(): filterSetting = "
                        + filterSetting + " filterSettingQual = " + filterSettingQual);
                _logger.debug("TicketReport.qualifierForFilterSettings(): filterSetting.provider = "
                        + filterSetting.provider());
                _logger.debug("TicketReport.qualifierForFilterSettings(): filterSetting.provider.category = "
                        + filterSetting.provider().category());
                // A positive priority puts the setting in the FETCH qualifier and zero puts it in
                // POST_FETCH, so a negative priority matches neither mode. For example, with
                // settings of priority 2 and 0, FETCH gets the first and POST_FETCH the second.
                int fetchPriority = filterSetting.provider().category().sqlFetchPriority();
                _logger.debug("TicketReport.qualifierForFilterSettings(): fetchPriority = "
                    + fetchPriority);
                
                if ((fetchPriority > 0) && (mode == FETCH))
                {
                    filterSettingQuals.addObject(filterSettingQual);
                }
                else if ((fetchPriority == 0) && (mode == POST_FETCH))
                {
                    filterSettingQuals.addObject(filterSettingQual);
                }
                
                _logger.debug("  filterSetting.qualifier() = "
                        + filterSettingQual);
            }
        }
        
        // Returns null when no setting matches the mode, so callers must treat null as no filter.
        // Several matches are ANDed together.
        if (filterSettingQuals.count() > 0)
        {
            qual = new EOAndQualifier(filterSettingQuals);
        }
        
        _logger.debug("TicketReport.qualifierForFilterSettings( "
            + ((mode == FETCH) ? "FETCH" : "POST_FETCH") + " ) = " + qual );
        return qual;
    }
    
    public NSMutableArray initializedFilterSettings(HelpdeskUser currentUser)
    {
        // This is the live stored list, so the removals below persist in the report arguments and
        // affect later calls to filterSettings.
        NSMutableArray filters = filterSettings();
        _logger.debug("TicketReport.initializedFilterSettings(): filterSettings before init: "
            + filters);
        // Iterates over an immutable copy because settings are removed from filters inside the
        // loop.
        Enumeration objEnum = filters.immutableClone().objectEnumerator();
        while (objEnum.hasMoreElements())
        {
            CategoryFilterSetting filterSetting = (CategoryFilterSetting)objEnum.nextElement();
            // Null entries are only logged and stay in the list. qualifierForFilterSettings and
            // isUserDependent skip them.
            if (filterSetting == null)
            {
                _logger.warn("Null filterSetting encountered in TicketReport.initializedFilterSettings()...");
            }
            else
            {
                // Each setting is initialized before its provider and selected items are
                // inspected.
                filterSetting.init(report(), currentUser, translationDict());
                
                if (filterSetting.provider() == null)
                {
                    // If there is no associated provider,
                    // remove the filter setting.
                    _logger.debug("Filter setting has no provider: " + filterSetting);
                    filters.removeObject(filterSetting);
                    
                }
                else if ( (!filterSetting.isLockedToUser()) && (filterSetting.selectedCategoryItems().count() == 0) )
                {
                    // If no category items are selected,
                    // remove the filter setting.
                    _logger.debug("Filter setting has no selected category items: " + filterSetting);
                    filters.removeObject(filterSetting);
                }
            }
        }
        
        _logger.debug("TicketReport.initializedFilterSettings(): " + filters);
        return filters;
    }
    
    public NSMutableArray<CategoryFilterSetting> filterSettings()
    {
        NSMutableArray<CategoryFilterSetting> filters
                = (NSMutableArray)argForKey("filterSettings");
        // On first access an empty list is created and stored. The returned array is the live
        // stored list, which addFilterSetting and deleteFilterSetting change in place.
        if (filters == null)
        {
            filters = new NSMutableArray();
            setArgForKey(filters, "filterSettings");
        }
        _logger.debug("TicketReport.filterSettings(): " + filters);
        return filters;
    }
    
    public boolean isUserDependent()
    {
        boolean isDependent = false;
        // Reads the stored settings without initializing them, and returns true at the first
        // setting locked to the user.
        Enumeration filterSettingsIter = filterSettings().objectEnumerator();
        while (filterSettingsIter.hasMoreElements())
        {
            CategoryFilterSetting aFilterSetting = (CategoryFilterSetting)filterSettingsIter.nextElement();
            if (aFilterSetting != null && aFilterSetting.isLockedToUser())
            {
                isDependent = true;
                break;
            }
        }
        
        return isDependent;
    }
    
    public void addFilterSetting(CategoryFilterSetting setting)
    {
        _logger.debug("Adding filter setting: " + setting);
        filterSettings().addObject(setting);
    }

    public void deleteFilterSetting(CategoryFilterSetting setting)
    {
        filterSettings().removeObject(setting);
    }
    
    public Number attributeForDates() {
        Number value = (Number)argForKey("attributeForDates");
        // With nothing stored, dates are filtered on the "updated" choice, which
        // attributeNameForDates maps to technotes.date.
        if (value == null) {
            value = new Integer(DATE_UPDATED);
        }
        
        return value;
    }
    
    public void setAttributeForDates(Number value) {
        setArgForKey(value, "attributeForDates");
    }
    
    public String attributeNameForDates()
    {
        String name = "";
        // Must stay in step with friendlyAttributeNameForDates, which uses the same cases and the
        // same default.
        switch(attributeForDates().intValue())
        {
            case DATE_OPENED:
                name = "reportDate";
                break;
            case DATE_CLOSED:
                name = "closeDate";
                break;
            case DATE_SCHEDULED:
                name = "workStartDate";
                break;
            default:
                name = "technotes.date";
                break;
        }
        return name;
    }
    
    public String friendlyAttributeNameForDates()
    {
        String name = "";
        // Gives display wording for the date attribute chosen in attributeNameForDates.
        // dateRangeString lowercases it.
        switch(attributeForDates().intValue())
        {
            case DATE_OPENED:
                name = "Opened";
                break;
            case DATE_CLOSED:
                name = "Closed";
                break;
            case DATE_SCHEDULED:
                name = "Scheduled";
                break;
            default:
                name = "Worked On";
                break;
        }
        return name;
    }
    
    public String dateRangeString()
    {
        String dateRangeStr = "";
        String startDateStr = report().startDateString();
        String endDateStr = report().endDateString();
        // "Past" and "Present" mark open ends and count as missing bounds. For example, a start of
        // "Past", an end date E and DATE_CLOSED give "<tickets> closed before E".
        if ("Past".equals(startDateStr)) {
            startDateStr = null;
        }
        if ("Present".equals(endDateStr)) {
            endDateStr = null;
        }
        
        String ticketsLbl = translationDict().objectForKey("lbl.tickets");
        
        // When both ends are open the result is an empty string. Otherwise the wording is
        // "before", "after" or "between", depending on which end is set.
        if ( (startDateStr != null) || (endDateStr != null) )
        {
            if (startDateStr == null) {
                dateRangeStr = ticketsLbl + " " + friendlyAttributeNameForDates().toLowerCase()
                    + " before " + endDateStr;
            }
            else if (endDateStr == null) {
                dateRangeStr = ticketsLbl + " " + friendlyAttributeNameForDates().toLowerCase()
                    + " after " + startDateStr;
            }
            else {
                dateRangeStr = ticketsLbl + " " + friendlyAttributeNameForDates().toLowerCase()
                    + " between " + startDateStr + " and " + endDateStr;
            }
        }
        
        return dateRangeStr;
    }
    
}
