package com.bravelin.util;

import java.awt.Font;

import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.TableOrder;
import org.jfree.data.category.CategoryDataset;

/**
 * Chart builders that JFreeChart's ChartFactory lacks in the form the reports need: the chart
 * theme is given by the caller rather than taken from ChartFactory, and no tool tips or URLs are
 * generated (the charts are drawn into images and PDFs).
 */
public class MDSChartFactory {

	private MDSChartFactory() {
	}

	/**
	 * A chart with one 3D pie per row (or column) of the dataset, each titled with its row (or
	 * column) key below it.
	 *
	 * @param theme
	 *            applied to the new chart (and, through the plot, to its pies); null applies none
	 * @param title
	 *            the chart title, or null for none
	 * @param dataset
	 *            the values; may be null (the plot then shows its no-data message)
	 * @param order
	 *            TableOrder.BY_ROW makes a pie of each row, BY_COLUMN of each column
	 * @param legend
	 *            whether the chart has a legend (of the pie sections)
	 */
	@SuppressWarnings("deprecation")
	public static JFreeChart createMultiplePieChart3D(ChartTheme theme, String title, CategoryDataset dataset, TableOrder order, boolean legend) {
		if (order == null) {
			throw new IllegalArgumentException("Null 'order' argument.");
		}
		MultiplePiePlot plot = new MultiplePiePlot(dataset);
		plot.setDataExtractOrder(order);
		plot.setBackgroundPaint(null);
		plot.setOutlineStroke(null);

		// The sub-chart drawn for each pie; MultiplePiePlot sets its title text to the pie's key.
		JFreeChart pieChart = new JFreeChart(new PiePlot3D(null));
		TextTitle seriesTitle = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
		seriesTitle.setPosition(RectangleEdge.BOTTOM);
		pieChart.setTitle(seriesTitle);
		pieChart.removeLegend();
		pieChart.setBackgroundPaint(null);
		plot.setPieChart(pieChart);

		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		if (theme != null) {
			theme.apply(chart);
		}
		return chart;
	}
}
