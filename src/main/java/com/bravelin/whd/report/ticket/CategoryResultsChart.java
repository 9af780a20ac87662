/*
 * Turns a category results container into one or more JFreeChart bar or pie charts and renders
 * each one as PNG or SVG bytes. generateImages walks the repeat containers under the root. For
 * each one, the groups, majors and, where present, minors fill a DefaultCategoryDataset, and a bar
 * chart with too many majors is cut into several split charts. Once every chart exists,
 * _normalizeAxes gives all bar charts the same value range and domain axis width. Only then are
 * the images drawn, at a size estimated from each chart's dataset. The four-slot category array,
 * read through _ChartInfo, decides which chart shape every step builds.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.FontManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSChartFactory;
import com.bravelin.util.MDSFixedWidthCategoryAxis;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.ui.TextAnchor;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

/**
 * Holds one chart request: the container, the four category slots and the pie or bar choice, all
 * fixed at construction. Each generateImages call builds fresh JFreeChart objects from them.
 */
public class CategoryResultsChart {
    private static Logger _logger = LoggerUtils.getLogger(CategoryResultsChart.class);

    /**
     * Gap fraction passed to SubCategoryAxis.setCategoryMargin for grouped bar charts only; other
     * chart types keep the axis default.
     */
    private final static float _CATEGORY_MARGIN = 0.2f;
    // The maximum number of major categories on each bar chart.  If more
    // than this number are present, multiple charts will be generated.
    private final static int _MAX_MAJOR_LABELS_PER_CHART = 18;
    /**
     * Nominal bar thickness in pixels, used only to estimate image height in
     * _dimensionForJFreeChart. A sixth of it (5 pixels, by integer division) is added as spacing
     * when there are ten or fewer columns.
     */
    private final static int _BAR_WIDTH = 32;

    private CategoryResultsContainer _resultsContainer;
    /**
     * Index 0 is minor, 1 major, 2 group and 3 repeat; a null slot means that level is absent.
     */
    private CategoryProvider[] _categories;
    /**
     * Built from the same container and categories; every is...Chart test in this class goes
     * through it.
     */
    private _ChartInfo _chartInfo;
    private boolean _isPieChart;
    private Report _report;
    private NSDictionary<String,String> _translationDict;

    /**
     * Keeps a built chart together with the dataset and group map it came from, because image
     * sizing reads column, row and group counts from these rather than from the chart.
     */
    public static class JFreeChartInfo {
        public JFreeChart chart;
        public boolean isSplitChart;
        public CategoryDataset dataset;
        public KeyToGroupMap groupMap;
    }

    /**
     * Answers which category levels exist by testing fixed slots of the four-element array. It
     * does no bounds check itself and relies on the length check in the enclosing constructor.
     */
    private static class _ChartInfo {
        private CategoryProvider[] _categories;
        private CategoryResultsContainer _resultsContainer;
        private CategoryResultsCategoryAccessor _accessor;

        public _ChartInfo(CategoryResultsContainer container, CategoryProvider[] categories) {
            _resultsContainer = container;
            _categories = categories;
            // Built once with false as its second argument and reused for the minor titles, major
            // titles and hasMinors queries during chart building and sizing.
            _accessor = new CategoryResultsCategoryAccessor(container, false);
        }

        public CategoryResultsCategoryAccessor accessor() {
            return _accessor;
        }
        public boolean isRepeatChart() {
            return _categories[3] != null;
        }
        public boolean isGroupChart() {
            return _categories[2] != null;
        }
        public boolean isMajorCatChart() {
            return _categories[1] != null;
        }
        public boolean isMinorCatChart() {
            return _categories[0] != null;
        }
        public CategoryProvider repeatCategory() {
            return _categories[3];
        }
        public CategoryProvider groupCategory() {
            return _categories[2];
        }
        public CategoryProvider majorCategory() {
            return _categories[1];
        }
        public CategoryProvider minorCategory() {
            return _categories[0];
        }
    } // _ChartInfo

    //	======================================================================
    //	Construction
    //	----------------------------------------------------------------------

    /**
     *  Creates a <code>CategoryResultsChart</code> instance from the specified
     *  results container.  The <code>categories</code> array must contain four
     *  elements: the minor, major, group, and repeat categories, any of which
     *  may be null.
     *
     * @param report        The report to contain the chart.
     * @param container     The results container for which to generate a chart.
     * @param categories    The minor, major, group, and repeat categories used.
     * @param isPieChart    <code>true</code> to generate pie charts; bar charts otherwise.
     * @param translationDict	A dictionary from IDs to translated strings.
     **/
    @SuppressWarnings({ "unchecked", "unchecked" })
    public CategoryResultsChart(Report report, CategoryResultsContainer container, CategoryProvider[] categories, boolean isPieChart, NSDictionary<String,String> translationDict) {
        // The fields and _ChartInfo are set before the array is checked. A null array, or one
        // whose length is not four, then throws, so no instance is returned in that case.
        _report = report;
        _resultsContainer = container;
        _categories = categories;
        _chartInfo = new _ChartInfo(container, categories);
        _isPieChart = isPieChart;
        _translationDict = translationDict;
        if(categories != null && categories.length == 4) {
            return;
        } else {
            throw new RuntimeException("INTERNAL ERROR: Invalid CategoryProviders array; must contain four elements (repeat, group, major, minor).");
        }
    }

    /**
     * Produces PNG data using the translation dictionary given at construction.
     */
    public NSArray generateImages() {
        // Generate PNG bitmap images.
        return generateImages(false, _translationDict);
    }

    @SuppressWarnings("unchecked")
    private void _normalizeAxes(NSArray charts, NumberFormat valueFormat) {
        // Pie charts have no category plot or numeric range axis, so there is nothing to align.
        if (_isPieChart) {
            return;
        }
        // First pass: find the largest range upper bound and the longest category label, by
        // character count, over every chart. Example: upper bounds of 42 and 87 give 87 for all
        // charts.
        double maxRangeUpperBound = 0.0;
        String longestCategoryLabel = "";
        Enumeration objEnum = charts.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            JFreeChart chart = (JFreeChart)objEnum.nextElement();
            CategoryPlot plot = chart.getCategoryPlot();
            NumberAxis rangeAxis = ((NumberAxis)plot.getRangeAxis());
            double rangeUpperBound = rangeAxis.getRange().getUpperBound();
            if (rangeUpperBound > maxRangeUpperBound) {
                maxRangeUpperBound = rangeUpperBound;
            }
            List categories = plot.getCategories();
            Iterator iterator = categories.iterator();
            while (iterator.hasNext()) {
                Comparable category = (Comparable)iterator.next();
                if (category.toString().length() > longestCategoryLabel.length()) {
                    longestCategoryLabel = category.toString();
                }
            }
        }
        // Second pass applies the shared bound and label to every chart in place.
        Enumeration chartEnum = charts.objectEnumerator();
        while (chartEnum.hasMoreElements()) {
            JFreeChart chart = (JFreeChart)chartEnum.nextElement();
            CategoryPlot plot = chart.getCategoryPlot();
            NumberAxis rangeAxis = ((NumberAxis)plot.getRangeAxis());
            // The floor of 10 stops small charts from getting a tiny axis: if every chart tops out
            // at 3, all of them get 0 to 10.
            rangeAxis.setRange(0, Math.max(10.0, maxRangeUpperBound));
            // Passed the raw maximum, not the clamped one, so tick spacing follows the data.
            _setValueItemFormatForBarRenderingPlot(maxRangeUpperBound, valueFormat, plot);

            // And here's where we fix the required width of the domain axis.
            CategoryAxis domainAxis = plot.getDomainAxis();
            // The new axis is sized from the longest label across all charts, so each split
            // chart's plot area starts at the same offset. Fonts are copied over because they were
            // set on the axis being replaced. A grouped chart keeps its subcategory axis.
            if (!(domainAxis instanceof SubCategoryAxis)) {
                CategoryAxis newDomainAxis = new MDSFixedWidthCategoryAxis(domainAxis.getLabel(), longestCategoryLabel);
                newDomainAxis.setMaximumCategoryLabelLines(2);
                newDomainAxis.setLabelFont(domainAxis.getLabelFont());
                newDomainAxis.setTickLabelFont(domainAxis.getTickLabelFont());
                plot.setDomainAxis(newDomainAxis);
            }
        }
    }

    // Generates as many images as we have JFreeChartInfo objects in the
    // passed in array, using SVG if indicated.
    public NSArray _generateImagesFromJFreeChartInfoObjects(NSArray jFreeChartInfoObjects, boolean useSvg) {
        // The result keeps the input order and length. A chart that fails to render contributes an
        // empty NSData, because both render helpers log the error and return their initial empty
        // value.
        NSMutableArray images = new NSMutableArray();
		Enumeration enumObj = jFreeChartInfoObjects.objectEnumerator();
        while (enumObj.hasMoreElements()) {
            JFreeChartInfo info = (JFreeChartInfo)enumObj.nextElement();
			NSData image = useSvg ? _svgDataForJFreeChart(info) : _imageDataForJFreeChart(info);
			images.addObject(image);
        }
        return images;
    }

    /**
     *	Generates the image data for this results chart.
     *
     * @param useSvg if <code>true</code>, return SVG images; PNG otherwise
     * @param translationDict	A dictionary from IDs to translated strings.
     * @return an array of <code>NSData</code> objects representing the chart images
     **/
    @SuppressWarnings("unchecked")
    public NSArray generateImages(boolean useSvg, NSDictionary<String,String> translationDict) {
        NSMutableArray jFreeChartInfoObjects = new NSMutableArray();
        // The root must be a subcategory container whose children are the repeat containers;
        // otherwise the cast throws ClassCastException.
        CategoryResultsSubcategoryContainer rootContainer = (CategoryResultsSubcategoryContainer)_resultsContainer;
        Enumeration objEnum = rootContainer.subCategoryContainers().objectEnumerator();
        while (objEnum.hasMoreElements()) {
            CategoryResultsSubcategoryContainer repeatContainer = (CategoryResultsSubcategoryContainer)objEnum.nextElement();
            // A repeat container may contribute several infos when its bar chart is split.
            jFreeChartInfoObjects.addObjectsFromArray(_generateJFreeChartInfoObjectsForRepeatCatContainer(repeatContainer, translationDict));
        }
        // Runs over the charts of all repeat containers together, and before any drawing, because
        // it changes their axes in place. The value format comes from the root's statistics.
        if (jFreeChartInfoObjects.count() > 0) {
            _normalizeAxes((NSArray)jFreeChartInfoObjects.valueForKey("chart"), rootContainer.statistics().valueFormatForChart());
        }
        return _generateImagesFromJFreeChartInfoObjects(jFreeChartInfoObjects, useSvg);
    }

    /**
     * DefaultCategoryDataset replaces a value already stored under the same series and category
     * pair. Duplicate labels therefore collapse into one cell holding the last value.
     */
    private void _addData(DefaultCategoryDataset dataset, Number value, Comparable series, Comparable category) {
        dataset.addValue(value, series, category);
        _logger.debug("Added value " + value + " to series '" + series + "', cat '" + category + "'");
    }

    // Returns JFreeChartInfo objects, one per chart or split chart.
    @SuppressWarnings({ "unchecked" })
    public NSArray _generateJFreeChartInfoObjectsForRepeatCatContainer(CategoryResultsSubcategoryContainer repeatCatContainer, NSDictionary<String,String> translationDict) {
        // Fills the data from groups, then majors, then minors for minor charts. A bar chart's
        // dataset is flushed into a JFreeChartInfo whenever the major count passes the limit, and
        // whatever remains at the end becomes the last chart.
        NSMutableArray infoObjects = new NSMutableArray();

        // The dataset and group map persist across the groups of this repeat container; only a
        // split replaces them.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        KeyToGroupMap groupMap = null;

        boolean isSplitChart = false;
        NSMutableArray majorLabels = null;

        Enumeration groupEnum = repeatCatContainer.subCategoryContainers().objectEnumerator();
        while(groupEnum.hasMoreElements()) {
            CategoryResultsSubcategoryContainer groupCatContainer = (CategoryResultsSubcategoryContainer)groupEnum.nextElement();
            String groupName = (groupCatContainer.categoryItem() == null) ? "" : groupCatContainer.categoryItem().label();

            // Recreated for every group, and the major label count below restarts per group too.
            majorLabels = new NSMutableArray();
            // Count the major categories added so that we know when to start a new chart.
            int majorLabelCount = 0;
            int adjustedMaxMajorLabelsPerChart = _MAX_MAJOR_LABELS_PER_CHART;
            if(_chartInfo.isMinorCatChart()) {
                // Reduce the number of major categories if the minor
                // category has a large number of items in it.
                int minorTitlesCount = _chartInfo.accessor().minorTitles().count();
                // Integer division is used. With 20 minor titles, (20-8)/2 = 6 is removed, leaving
                // 12 majors per chart. Nine or fewer titles remove nothing, since the result is 0
                // or negative and is clamped to 0. With 40 titles, 18-16 = 2 is raised to the
                // floor of 4. Titles are counted over the whole container.
                adjustedMaxMajorLabelsPerChart -= Math.max(0, (minorTitlesCount - 8) / 2);
                // At least four.
                adjustedMaxMajorLabelsPerChart = Math.max(4, adjustedMaxMajorLabelsPerChart);
            }

            Enumeration majorEnum = groupCatContainer.subCategoryContainers().objectEnumerator();
            while(majorEnum.hasMoreElements()) {
                CategoryResultsSubcategoryContainer majorCatContainer = (CategoryResultsSubcategoryContainer)majorEnum.nextElement();
                String majorCatName = (majorCatContainer.categoryItem() == null) ? "" : majorCatContainer.categoryItem().label();
                majorLabelCount++;

                // If a bar chart has too many major categories, then we need to start a new
                // "split chart".
                if ((!_isPieChart) && (majorLabelCount > adjustedMaxMajorLabelsPerChart)) {
                    // Generate a subchart now and prepare to process further items.
                    isSplitChart = true;
                    // Example with a limit of 18 and 20 majors: the 19th major pushes the count to
                    // 19, so the first 18 are flushed as one chart. The count restarts at 1 for
                    // the 19th, and the final chart ends with 2 majors. Pie charts never split.
                    majorLabelCount = 1;
                    // The group map, the dataset and the labels all start fresh, so each split
                    // chart of a repeat container has its own map.
                    infoObjects.addObject(_jFreeChartInfoForValues(repeatCatContainer, majorLabels, dataset, groupMap, isSplitChart, translationDict));
                    majorLabels = new NSMutableArray();
                    dataset = new DefaultCategoryDataset();
                    groupMap = null;
                }
                // Accumulate the set of major categories for this chart or subchart.
                majorLabels.addObject(majorCatName);

                String key = null;
                String series = null;
                String cat = null;

                // Created on the first major of a group chart, with that major's name as the map's
                // default group. After a split it is created again for the next chart's first
                // major.
                if ((groupMap == null) && (_chartInfo.isGroupChart())) {
                    groupMap = new KeyToGroupMap(majorCatName);
                }

                // Values come from the major container itself when there is no minor level. For
                // pie charts they come from the majors even when minors exist. Otherwise the minor
                // branch below is used.
                if (_chartInfo.isMajorCatChart() && (_isPieChart || (!_chartInfo.isMinorCatChart()))) {
                    // Major category values only.
                    Number value = majorCatContainer.statistics().valueForChart();
                    if (!_chartInfo.isGroupChart()) {
                        // Plain major chart: a single series named after the major category, with
                        // one column per major.
                        series = _chartInfo.majorCategory().name();
                        cat = majorCatName;
                        _addData(dataset, value, series, cat);
                    } else {
                        // Prepare to render a group chart.
                        key = majorCatName;
                        // Group chart: each major becomes a row key under a column named after the
                        // group. The row is mapped to a group of its own name, so the grouped
                        // renderer stacks it separately.
                        cat = groupName;
                        // For a pie chart, we just swap the roles of subjects and groups.
                        if (_isPieChart) {
                            // After the swap the group name is the row key and the major is the
                            // column. The multiple-pie chart, built by row, then draws one pie per
                            // group with a section per major.
                            String temp = key; key = cat; cat = temp;
                        }
                        _addData(dataset, value, key, cat);
                        groupMap.mapKeyToGroup(key, majorCatName);
                        _logger.debug("Added key '" + key + "' to group '" + majorCatName);
                    }
                } else if (_chartInfo.isMinorCatChart()) {
                    // Minor category values.
                    Enumeration minorEnum = majorCatContainer.subCategoryContainers().objectEnumerator();
                    while(minorEnum.hasMoreElements()) {
                        // Minor containers are cast to CategoryResultsObjectContainer; the cast
                        // throws if a child of a major is another kind of container.
                        CategoryResultsObjectContainer minorCatContainer = (CategoryResultsObjectContainer)minorEnum.nextElement();
                        String minorCatName = (minorCatContainer.categoryItem() == null) ? "" : minorCatContainer.categoryItem().label();
                        Number value = minorCatContainer.statistics().valueForChart();
                        if(!_chartInfo.isGroupChart()) {
                            // Without groups each minor is its own series, so it becomes a stacked
                            // segment with its own legend entry. The column is the major name, or
                            // the minor category's name when there is no major level, which puts
                            // every minor in one bar.
                            series = minorCatName;
                            cat = (_chartInfo.isMajorCatChart() ? majorCatName : _chartInfo.minorCategory().name());
                            _addData(dataset, value, series, cat);
                        } else {
                            // With groups the series key joins the major and minor names, so major
                            // A and minor x give "A x". This keeps the same minor distinct under
                            // different majors. The key is mapped to its major's group, so the
                            // minors of one major stack together.
                            series = ((_chartInfo.isMajorCatChart() ? majorCatName + " " : "") + minorCatName);
                            cat = groupName;
                            _addData(dataset, value, series, cat);
                            groupMap.mapKeyToGroup(series, majorCatName);
                            _logger.debug("Added key '" + series + "' to group '" + majorCatName + "'");
                        }
                    }
                }
            }
        }
        // Generate the final chart unless this is a repeat chart without a category item.
        boolean isEmptyRepeatChart = _chartInfo.isRepeatChart() && (repeatCatContainer.categoryItem() == null);
        // With a repeat category in use, a repeat container without a category item adds no final
        // chart. Charts already flushed by a split are still returned.
        if(!isEmptyRepeatChart) {
            infoObjects.addObject(_jFreeChartInfoForValues(repeatCatContainer, majorLabels, dataset, groupMap, isSplitChart, translationDict));
        }

        return infoObjects;
    }

    private JFreeChartInfo _jFreeChartInfoForValues(CategoryResultsSubcategoryContainer repeatCatContainer, NSArray majorLabels, DefaultCategoryDataset dataset, KeyToGroupMap groupMap, boolean isSplitChart, NSDictionary<String,String> translationDict) {
        // The axis label is the major category's name, else the minor's, else empty. A group
        // category is put in front of it, giving the form "G / M".
        String catLabel = _chartInfo.isMajorCatChart() ? _chartInfo.majorCategory().name() : (_chartInfo.isMinorCatChart() ?  _chartInfo.minorCategory().name() : "");
        if (_chartInfo.isGroupChart()) {
            catLabel =_chartInfo.groupCategory().name() + " / " + catLabel;
        }
        String valueLabel = repeatCatContainer.statistics().valueLabelForChart(translationDict);
        NumberFormat valueFormat = repeatCatContainer.statistics().valueFormatForChart();
        // Only a repeat chart whose container has an item gets that item's label in front of the
        // value label.
        String chartTitle = _chartInfo.isRepeatChart() && repeatCatContainer.categoryItem() != null ?
                repeatCatContainer.categoryItem().label() + " " + valueLabel : valueLabel;

        JFreeChartInfo info = new JFreeChartInfo();
        info.isSplitChart = isSplitChart;
        // The chart is built now from the data collected so far. Later steps, _normalizeAxes and
        // sizing, work on this object and on the dataset and map stored alongside it.
        info.chart = _createChartForDataset(chartTitle, catLabel, valueLabel, valueFormat, dataset, groupMap, majorLabels);
        info.dataset = dataset;
        info.groupMap = groupMap;
        return info;
    }

    /**
     * Sums each column over all rows and returns the largest sum, or 0 for an empty dataset.
     * Example: one column holding 2 and 3 and another holding 4 and 4 give 5 and 8, so 8 is
     * returned.
     */
    private double _getMaxColumnTotal(CategoryDataset dataset) {
	    List rowKeys = dataset.getRowKeys();
	    List columnKeys = dataset.getColumnKeys();
	    Iterator colIter;
	    Iterator rowIter;
	    Comparable rowKey;
	    Comparable colKey;
	    double colTotal;
	    double datasetMax = 0;

	    colIter = columnKeys.iterator();
	    while(colIter.hasNext()) {
	        colKey = (Comparable)colIter.next();
	        colTotal = 0;
	        rowIter = rowKeys.iterator();
	        while(rowIter.hasNext()) {
	            rowKey = (Comparable)rowIter.next();
	            colTotal += (double)(dataset.getValue(rowKey, colKey).floatValue());
	        }
	        if(colTotal > datasetMax) {
	            datasetMax = colTotal;
	        }
	    }
	    return datasetMax;
    }

    @SuppressWarnings("unchecked")
    private Dimension _dimensionForJFreeChart(JFreeChartInfo info) {
        // Stays 0 by 0 and is returned as such for a group chart that has no group map.
        Dimension dim = new Dimension(0, 0);
        float numColumns = info.dataset.getColumnCount();
        // Group charts count one extra slot per column for each group. Example: 3 columns and 2
        // groups give (3+1)*2 = 8 column slots.
        if(_chartInfo.isGroupChart()) {
            // No group map: return an empty dimension.
            if(info.groupMap == null) {
                return dim;
            }
            // Get the number of columns by multiplying by the number of groups, plus
            // one extra column per group.
            numColumns = ((numColumns + 1) * info.groupMap.getGroupCount());
        }
        // Rows are the dataset's series. They only size pie charts, whose height uses half the row
        // count rounded up.
        int numRows = info.dataset.getRowKeys().size();

        // Reserve room for the legend items.
        int legendHeight = 0;
        // Legend space is reserved under the same conditions that make _createChartForDataset
        // include a legend. Each item is allowed 15 pixels, so 4 items add 60.
        if(!_isPieChart && _chartInfo.isMinorCatChart() && _chartInfo.accessor().hasMinors()) {
            LegendTitle legendTitle = info.chart.getLegend();
            LegendItemSource[] sources = legendTitle.getSources();
            int totalItems = 0;
            for (int i = 0; i < sources.length; i++) {
                LegendItemSource source = sources[i];
                totalItems += source.getLegendItems().getItemCount();
            }

            legendHeight = totalItems * 15;
            _logger.debug("  chart.getLegend().getItemContainer().getHeight() = " + ((int)(info.chart.getLegend().getItemContainer().getHeight())));

        }
        _logger.debug("CategoryResultsChart._imageDataForJFreeChart(): legendHeight: " + legendHeight + " numRows: " + numRows + " numColumns: " + numColumns);
        _logger.debug("   CategoryDataset.getColumnCount() = " + info.dataset.getColumnCount());
        _logger.debug("   KeyToGroupMap.getGroupCount() = " + (info.groupMap == null ? "N/A" : ("" + info.groupMap.getGroupCount())));

        // Now get the height.
        final int _BAR_SPACING = _BAR_WIDTH / 6;
        int numPieRows = (int)Math.ceil(numRows / 2.0);
        _logger.debug("   numRows = " + numRows + " numPieRows = " + numPieRows);
        // Width is fixed at 600 pixels; the bars run horizontally, so only height grows with the
        // data.
        int width = 600;
        int height;
        if (_isPieChart) {
            // Example: 3 rows give ceil(1.5) = 2 bands of 300 pixels, so 600 plus the legend
            // height.
            height = (300 * numPieRows) + legendHeight;
        }
        else {
            // Example: 5 columns give (1+5)*(32+5) = 222. Twelve columns drop the spacing, giving
            // 13*32 = 416. Anything under 100 is raised to 100 before the legend height is added.
            height = Math.max(100, (int) ( (1 + numColumns) * (_BAR_WIDTH + (numColumns > 10 ? 0 : _BAR_SPACING)))) + legendHeight;
        }
        return new Dimension(width, height);
    }

    private NSData _svgDataForJFreeChart(JFreeChartInfo info) {
        //Generate SVG image
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NSData data  = new NSData();
        // Sized by the same estimate as the PNG path, so both formats share a layout.
        Dimension dim = _dimensionForJFreeChart(info);
        try {
            Properties props = new Properties();

            // Creates an SVG graphics object
            VectorGraphics g = new SVGGraphics2D(bos, dim);
            // Drawing must happen between startExport and endExport; the stream holds the finished
            // document only after endExport.
            g.startExport();

            // Write out the chart in VectorGraphics
            info.chart.draw(g, new Rectangle2D.Double(0, 0, dim.getWidth(), dim.getHeight()), null);

            //Signal the VectorGraphics object that you are finished
            g.endExport();
            // Decoded with the platform default charset, and getBytes below encodes with that same
            // default.
            String svg = bos.toString();
            // Strip out the <desc> element.
            int startIdx = svg.indexOf("<desc");
            int endIdx = svg.indexOf("</desc>") + "</desc>".length();
            // Cuts from the first opening desc tag through the end of its closing tag.
            svg = svg.substring(0, startIdx) + svg.substring(endIdx);
            // The XML declaration and DOCTYPE go too: the SVG is embedded in the report's XSL-FO.
            svg = svg.substring(svg.indexOf("<svg"));
            data = new NSData(svg.getBytes());
        } catch (Exception e) {
            // On any failure, data stays the empty NSData created above, and that is what the
            // caller receives.
            _logger.error("ERROR: " + e, e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                _logger.error("ERROR while closing output stream: " + e, e);
            }
        }
        return data;
    }

    private NSData _imageDataForJFreeChart(JFreeChartInfo info) {
        //Generate PNG image
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        NSData data  = new NSData();
        Dimension dim = _dimensionForJFreeChart(info);
        try {
            // Renders into memory at the estimated pixel size; NSData is built from the bytes only
            // when rendering succeeds.
            ChartUtilities.writeChartAsPNG(bos, info.chart, (int)dim.getWidth(), (int)dim.getHeight());
            data = new NSData(bos.toByteArray());
        } catch (Exception e) {
            _logger.error("ERROR: " + e, e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                _logger.error("ERROR while closing output stream: " + e, e);
            }
        }
        return data;
    }

    // Generates colors with hues spread at regular intervals; with more than
    // seven colors, every other color has a lower saturation.
    public static class ColorGenerator {
        /**
         * Static, so each new ColorGenerator replaces the list seen through every instance;
         * colorForItem returns colors from the latest construction.
         */
        private static NSMutableArray<Color> colors;

        public ColorGenerator(int numColors) {
			colors = new NSMutableArray();
			for(int i = 0; i < numColors; i++) {
				// Hue starts at 0.6 and steps by 1/numColors, and getHSBColor uses only its
				// fractional part. For 4 colors the hues are 0.6, 0.85, 0.1 and 0.35. Above seven
				// colors, odd indices get saturation 0.5; brightness is always 1.
				colors.addObject(Color.getHSBColor((float)i / (float)numColors + 0.6f, (numColors <= 7) ? 1 : (i % 2 == 0) ? 1 : 0.5f, 1));
			}
        }

        public Color colorForItem(int itemNumber) {
            // The index must be below the count passed to the latest constructor.
            return colors.objectAtIndex(itemNumber);
        }
    } // ColorGenerator

    /**
     * Called from _normalizeAxes after the range is set. It replaces the label generator installed
     * at chart creation with one that uses the same value format.
     */
    private static void _setValueItemFormatForBarRenderingPlot(double maxValue, NumberFormat valueFormat, CategoryPlot plot) {
        // Set the value label style on the plot.
        BarRenderer renderer = (BarRenderer)plot.getRenderer();
        renderer.setBaseItemLabelGenerator(valueFormat == null ? (new StandardCategoryItemLabelGenerator()) : (new StandardCategoryItemLabelGenerator("{2}", valueFormat)));

        NumberAxis rangeAxis = ((NumberAxis)plot.getRangeAxis());
        rangeAxis.setNumberFormatOverride(valueFormat);

        if(valueFormat != null) {
            // Aims at about eight ticks, rounded up to a whole multiple of 60 with a minimum of
            // 60. A maximum of 1000 gives 125, and ceil(125/60) = 3 makes 180. A maximum of 100
            // gives 12, and so 60. Without a value format the axis keeps its own tick choice.
            int tickUnit = (int)(maxValue / 8);
            _logger.debug("CategoryResultsChart: tickUnit before aligning to hour: " + tickUnit);
            // Round to the hour.
            tickUnit = Math.max(1, (int)Math.ceil(((float)tickUnit / (float)(60)))) * 60;
            _logger.debug("CategoryResultsChart: tickUnit after aligning to hour: " + tickUnit);

            rangeAxis.setTickUnit(new NumberTickUnit(tickUnit, valueFormat));
        }
    }

    /**
     * The theme belongs to ChartFactory and is shared globally, so these fonts apply to every
     * chart later created through it. It runs before each chart is built, so the factory calls
     * below pick the fonts up.
     */
    private void _intializeStandardChartThemeWithUnicodeFont() {
        // Use the Arial Unicode MS font everywhere if we're running
        // under the standard chart theme.
        ChartTheme theme = ChartFactory.getChartTheme();
        if (theme instanceof StandardChartTheme) {
            StandardChartTheme stdTheme = (StandardChartTheme)theme;
            Font arialUnicodeFont = FontManager.sharedFontManager().getFont("ArialUnicodeMS");
            stdTheme.setSmallFont(arialUnicodeFont.deriveFont(10f));
            stdTheme.setRegularFont(arialUnicodeFont.deriveFont(11f));
            stdTheme.setLargeFont(arialUnicodeFont.deriveFont(16f));
            stdTheme.setExtraLargeFont(arialUnicodeFont.deriveFont(22f));
        }
    }

    @SuppressWarnings("unchecked")
    private JFreeChart _createChartForDataset(String chartTitle, String majorCatLabel, String valueLabel, NumberFormat valueFormat, CategoryDataset dataset, KeyToGroupMap groupMap, NSArray majorLabels) {
        _intializeStandardChartThemeWithUnicodeFont();
        JFreeChart chart;
        // Show the legend for a bar graph with minor category items.
        boolean includeLegend = (_chartInfo.isMinorCatChart() && (_chartInfo.accessor().hasMinors()) && !_isPieChart);
        // includeLegend, computed just above, is true only for bar charts whose minor level exists
        // and has items.
        Font arialUnicodeFont = FontManager.sharedFontManager().getFont("ArialUnicodeMS");

        if(_isPieChart) {
            Plot plot;
            PiePlot piePlot;
            if(_chartInfo.isGroupChart()) {
                //  Generate and customize the chart.
                chart = MDSChartFactory.createMultiplePieChart3D(ChartFactory.getChartTheme(), null, dataset, TableOrder.BY_ROW, includeLegend);
                plot = chart.getPlot();
                plot.setBackgroundAlpha(0);
                plot.setBackgroundPaint(Color.white);

                // The settings below go to the plot's template pie chart, which MultiplePiePlot
                // uses to draw every pie.
                JFreeChart subchart = ((MultiplePiePlot)plot).getPieChart();
                piePlot = (PiePlot)subchart.getPlot();
            } else {
                // The single pie is built from row 0, one section per column. Sections under 5% of
                // the total are then merged into one "Other" section when at least three of them
                // fall below that share.
                PieDataset pieDataset = new CategoryToPieDataset(dataset, TableOrder.BY_ROW, 0);
                // Consolidate small sections into "Other".
                pieDataset = DatasetUtilities.createConsolidatedPieDataset(pieDataset, "Other", 0.05, 3);
                chart = ChartFactory.createPieChart3D(null, pieDataset, includeLegend, true, false);
                plot = chart.getPlot();
                plot.setBackgroundAlpha(0);
                plot.setBackgroundPaint(Color.white);
                piePlot = (PiePlot)plot;
            }
            // Do the pie chart "catch-all" settings.
            plot.setForegroundAlpha(0.6f);
            plot.setOutlinePaint(null);
            piePlot.setCircular(true);
            // Labels show key, value and percentage. With a value format, the value uses that
            // format and the percentage uses the default percent format, split over two lines.
            piePlot.setLabelGenerator(valueFormat == null ? (new StandardPieSectionLabelGenerator("{0}: {1} ({2})")) : (new StandardPieSectionLabelGenerator("{0}:\n{1} ({2})", valueFormat, NumberFormat.getPercentInstance())));
            piePlot.setLabelOutlinePaint(null);
            piePlot.setLabelBackgroundPaint(null);
            piePlot.setLabelShadowPaint(null);
            piePlot.setShadowXOffset(5);
            piePlot.setShadowYOffset(3);
            piePlot.setLabelFont(arialUnicodeFont);
            piePlot.setLabelPaint(new Color(0, 0, 0, 0.5f));
            piePlot.setLabelLinkPaint(new Color(0, 0, 0, 0.5f));
            piePlot.setInteriorGap(_chartInfo.isGroupChart() ? 0.3 : 0.05);
            piePlot.setLabelGap(0.01);
            piePlot.setIgnoreNullValues(true);
            piePlot.setIgnoreZeroValues(true);
            piePlot.setMinimumArcAngleToDraw(0.01);
            piePlot.setInsets(new RectangleInsets(20, 10, 10, 10));
            if(!_chartInfo.isGroupChart()) {
                piePlot.setOutlinePaint(null);
            }
            piePlot.setStartAngle(290);
            piePlot.setDirection(Rotation.CLOCKWISE);
            piePlot.setForegroundAlpha(0.5f);
            if (piePlot instanceof PiePlot3D) ((PiePlot3D)piePlot).setDepthFactor(0.035);
            piePlot.setNoDataMessage("None.");

            // Section colors are set by index: one per row for minor charts, one per column
            // otherwise.
            int numSeries;
            if (_chartInfo.isMinorCatChart()) {
                numSeries = dataset.getRowKeys().size();
            }
            else {
                numSeries = dataset.getColumnKeys().size();
            }
            ColorGenerator colorGenerator = new ColorGenerator(numSeries);
            for(int i=0;i<numSeries;i++) {
                piePlot.setSectionPaint(i, colorGenerator.colorForItem(i));
            }
        } else {
            // Make a bar chart.
            if(!_chartInfo.isGroupChart()) {
                chart = ChartFactory.createStackedBarChart3D(null, majorCatLabel, null, dataset, PlotOrientation.VERTICAL, includeLegend, true, false);
                CategoryPlot plot = chart.getCategoryPlot();

                plot.setBackgroundPaint(Color.white);
                plot.setDomainGridlinesVisible(false);
                plot.setRangeGridlinesVisible(true);
                plot.setRangeGridlinePaint(Color.lightGray);

                plot.setForegroundAlpha(0.6f);
                // Created vertical and then turned horizontal, so categories run down the left and
                // bars grow to the right; the image height estimate depends on this.
                plot.setOrientation(PlotOrientation.HORIZONTAL);

                // Set up the actual bar rendering.
                BarRenderer3D renderer = new StackedBarRenderer3D( 5, 3 );

                renderer.setDrawBarOutline(true);
                renderer.setMaximumBarWidth(0.67);
                renderer.setBaseItemLabelsVisible(true);	// Setting for the individual items.
                renderer.setWallPaint(new Color(0.9f, 0.9f, 0.9f, 0.5f));
                renderer.setBaseOutlinePaint(new Color(0.2f, 0.2f, 0.2f, 0.2f));
                String valueLabelFormatSpec = "{2}";
                // _normalizeAxes later installs a generator with the same "{2}" pattern, using the
                // root container's value format instead of this repeat container's.
                renderer.setBaseItemLabelGenerator(valueFormat == null ? (new StandardCategoryItemLabelGenerator()) : (new StandardCategoryItemLabelGenerator(valueLabelFormatSpec, valueFormat)));

                renderer.setBaseItemLabelsVisible(true);
                renderer.setBaseItemLabelPaint(Color.white);
                renderer.setBaseItemLabelFont(arialUnicodeFont.deriveFont(Font.BOLD, BarRenderer3D.DEFAULT_VALUE_LABEL_FONT.getSize()));
                ((StackedBarRenderer3D)renderer).setIgnoreZeroValues(true);
                renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));
                renderer.setBaseFillPaint(Color.BLACK);

                // Series colors: one per minor row when there is a minor level, otherwise one
                // index per column.
                int numSeries = dataset.getRowKeys().size();
                if (_chartInfo.isMinorCatChart()) {
                    numSeries = dataset.getRowKeys().size();
                }
                else {
                    numSeries = dataset.getColumnKeys().size();
                }
                ColorGenerator colorGenerator = new ColorGenerator(numSeries);
                for(int i=0;i<numSeries;i++) {
                    renderer.setSeriesPaint(i, colorGenerator.colorForItem(i));
                    renderer.setSeriesItemLabelFont(i, arialUnicodeFont);
                }

                plot.setRenderer(renderer);

                NumberAxis avis = ((NumberAxis)plot.getRangeAxis());
                avis.setLabelFont(arialUnicodeFont);

                CategoryAxis daxis = plot.getDomainAxis();
                daxis.setLabelFont(arialUnicodeFont.deriveFont(14f));
                daxis.setTickLabelFont(arialUnicodeFont);

                NumberAxis rangeAxis = ((NumberAxis)plot.getRangeAxis());

                // Integer ticks stay in effect unless _setValueItemFormatForBarRenderingPlot sets
                // a fixed tick unit because a value format exists.
                rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                rangeAxis.setTickLabelFont(arialUnicodeFont.deriveFont(9f));
            } else {
                // Make a grouped bar chart.
                chart = ChartFactory.createStackedBarChart(null, majorCatLabel, null, dataset, PlotOrientation.VERTICAL, includeLegend, true, false);
                CategoryPlot plot = chart.getCategoryPlot();

                plot.setBackgroundPaint(Color.white);
                plot.setDomainGridlinesVisible(false);
                plot.setRangeGridlinesVisible(true);
                plot.setRangeGridlinePaint(Color.lightGray);

                plot.setForegroundAlpha(0.6f);
                plot.setOrientation(PlotOrientation.HORIZONTAL);

                // Set up the actual bar rendering.
                GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
                // Each row key's group, recorded while the dataset was filled, decides which bars
                // stack together.
                renderer.setSeriesToGroupMap(groupMap);

                renderer.setDrawBarOutline(true);
                renderer.setBaseItemLabelsVisible(true);	// Setting for the individual items.
                renderer.setBaseOutlinePaint(new Color(0.2f, 0.2f, 0.2f, 0.2f));
                renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());

                renderer.setBaseItemLabelsVisible(true);
                renderer.setBaseItemLabelPaint(Color.white);
                renderer.setBaseItemLabelFont(arialUnicodeFont.deriveFont(Font.BOLD, GroupedStackedBarRenderer.DEFAULT_VALUE_LABEL_FONT.getSize()));
                renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));

                // And here's the color setup code: each minor category gets the same
                // color across all major categories.
                int numMajorCats = _chartInfo.isMajorCatChart() ? _chartInfo.accessor().majorTitles().count() : 1;
                // Both counts come from the accessor's titles for the whole container, not from
                // this chart's dataset, so colors stay the same across split charts.
                int numMinorCats = _chartInfo.isMinorCatChart() ? _chartInfo.accessor().minorTitles().count() : 1;

                ColorGenerator colorGenerator = new ColorGenerator(numMinorCats);

                for(int minorCatIdx = 0;minorCatIdx<numMinorCats;minorCatIdx++) {
                    for(int majorCatIdx = 0;majorCatIdx<numMajorCats;majorCatIdx++) {
                        // This index matches a dataset row only when rows were added major by
                        // major, each major listing the same minors in the same order. With 3
                        // minors, major 2 and minor 1 is series 7, which gets minor color 1.
                        renderer.setSeriesPaint(majorCatIdx * numMinorCats + minorCatIdx, colorGenerator.colorForItem(minorCatIdx));
                    }
                }
                plot.setRenderer(renderer);

                NumberAxis valueAxis = ((NumberAxis)plot.getRangeAxis());
                valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                valueAxis.setTickLabelFont(arialUnicodeFont.deriveFont(9f));

                // Replaces the plain domain axis. _normalizeAxes skips a SubCategoryAxis, so these
                // subcategory labels survive normalization.
                SubCategoryAxis subaxis = new SubCategoryAxis(majorCatLabel);
                subaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

                subaxis.setLabelFont(arialUnicodeFont.deriveFont(14f));
                subaxis.setCategoryMargin(_CATEGORY_MARGIN);
                // Subcategories are the major labels collected for this chart, placed under each
                // group column.
                Enumeration objEnum = majorLabels.objectEnumerator();
                while (objEnum.hasMoreElements()) {
                    String label = (String)objEnum.nextElement();
                    _logger.debug("CategoryResultsChart._createChartForDataset(): Adding subcategory '" + label + "'...");
                    // Pad each subcategory label with trailing spaces.
                    subaxis.addSubCategory((label + "  "));
                }
                plot.setDomainAxis(subaxis);

                if (includeLegend) {
                    // Fixed items are needed because the automatic legend would list every
                    // combined "major minor" series key. These are built with the same color count
                    // as the bars, so minor i shows the same color in both.
                    plot.setFixedLegendItems(_createGroupChartLegendItems(_chartInfo.accessor().minorTitles()));
                }
            }
        }

        // Create the appropriate chart title and style.
        if(chart.getTitle() != null) {
            chart.getTitle().setFont(arialUnicodeFont.deriveFont(16f));
        }
        // Example: title T and axis label M give the subtitle "T by M". The charts are created
        // with a null main title, so this subtitle carries the heading.
        chart.addSubtitle(new TextTitle(chartTitle + " by " + majorCatLabel, arialUnicodeFont.deriveFont(16f)));
        chart.setBackgroundPaint(Color.white);

        // Format the legend.
        if(includeLegend) {
            LegendTitle legend = chart.getLegend();
            legend.setFrame(BlockBorder.NONE);
            // Adds 7 pixels above the legend to separate it from the plot.
            legend.setMargin(7.0, 0, 0, 0);
            legend.setItemLabelPadding(new RectangleInsets(0, 3, 0, 8));
        }

        return chart;
    }

    private LegendItemCollection _createGroupChartLegendItems(NSArray categoryTitles) {
        // One entry per minor title, using the default legend box shape; with no titles the
        // collection is empty.
        LegendItemCollection result = new LegendItemCollection();
        int count = categoryTitles.count();
        ColorGenerator colorGenerator = new ColorGenerator(count);
        for (int i = 0; i < count; i++) {
            String title = (String)categoryTitles.objectAtIndex(i);
            LegendItem item = new LegendItem(title, null, null, null, Plot.DEFAULT_LEGEND_ITEM_BOX, colorGenerator.colorForItem(i));
            result.add(item);
        }
        return result;
    }
}
