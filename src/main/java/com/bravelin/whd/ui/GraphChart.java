/*
 * Renders a pie or bar chart as an image. On each response it reads the title, subtitle, chart
 * kind, legend width, labels and values from bindings. It formats each value as a short string and
 * passes everything to a Chart. The Chart returns the image bytes plus an image-map tag and its
 * HTML, which the accessors expose. Those fields hold results from the most recent
 * appendToResponse and are null before the first one. Width, height, minimum label width and the
 * percentage total are read from bindings each time they are asked for.
 */
package com.bravelin.whd.ui;

import com.bravelin.widgets.Chart;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSNumberFormatter;

import er.extensions.components.ERXComponent;

import java.awt.Color;

/**
 * Component that renders a pie or bar chart from label and value bindings.
 */

public class GraphChart extends ERXComponent {

	private String _title;
	private String _subTitle;
	private Boolean _isPieChart; // true if displaying a pie chart
	private Number _legendTextWidth;
	private NSArray _labels;
	private NSArray _values;

	/**
	 * Set by _generateChart from the Chart that produced the current image, together with
	 * _imageMapHTML and _imageData.
	 */
	private String _imageMapTag; // reference to the <img usemap= tag
	private String _imageMapHTML; // html for the image map

	private NSData _imageData; // raw data for the chart image
	
	protected ChartItem aChartItem;

	public GraphChart(WOContext context) {
		super(context);
	}

	/**
	 * Returning false stops automatic syncing of fields with bindings, so every value is pulled
	 * explicitly with valueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public boolean showTable() {
		return (Boolean.TRUE.equals(valueForBinding("showTable")));
	}

	/**
	 * A missing binding gives 0, and a binding that is not a Number throws ClassCastException;
	 * height and minLabelWidth follow the same rule.
	 */
	public int width() {
		int width = 0;
		Number widthBinding = (Number)valueForBinding("width");
		if (widthBinding != null) {
			width = widthBinding.intValue();
		}
		return width;
	}

	public int height() {
		int height = 0;
		Number binding = (Number)valueForBinding("height");
		if (binding != null) {
			height = binding.intValue();
		}
		return height;
	}

	public int minLabelWidth() {
		int width = 0;
		Number widthBinding = (Number)valueForBinding("minLabelWidth");
		if (widthBinding != null) {
			width = widthBinding.intValue();
		}
		return width;
	}

	/***
	 * Generates the chart.
	 * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_title = (String)valueForBinding("title");
		_subTitle = (String)valueForBinding("subTitle");
		_isPieChart = (Boolean)valueForBinding("isPieChart");
		// Without this default, unboxing _isPieChart in _generateChart would throw
		// NullPointerException, so a missing binding means a bar chart.
		if (_isPieChart == null) {
			_isPieChart = new Boolean(false);
		}
		_legendTextWidth = (Number)valueForBinding("legendTextWidth");
		if (_legendTextWidth == null) {
			_legendTextWidth = new Integer(0);
		}
		_labels = (NSArray)valueForBinding("labels");
		_values = (NSArray)valueForBinding("values");
		// The chart must be built before super.appendToResponse so the template's bindings read
		// this request's image and map rather than the previous ones.
		_generateChart();
		super.appendToResponse(aResponse, aContext);
	}

	protected class ChartItem {
		String label;
		float value;
	}
	
	/**
	 * Labels and values are paired by index, so values needs at least as many entries as labels
	 * and each must be a Float, or the cast fails. A new list is built on every call.
	 */
	public NSArray chartItems() {
		NSMutableArray chartItems = new NSMutableArray();
		for (int i=0; i<_labels.count(); i++) {
			ChartItem aChartItem = new ChartItem();
			aChartItem.label = (String)_labels.objectAtIndex(i);
			aChartItem.value = ((Float)_values.objectAtIndex(i)).floatValue();
			chartItems.addObject(aChartItem);
		}
		return chartItems;
	}

	public String subTitle() {
		return _subTitle;
	}
	
	public String title() {
		return _title;
	}
	
	public NSData imageData() {
		return _imageData;
	}

	public String imageMapTag() {
		return _imageMapTag;
	}

	public String imageMapHTML() {
		return _imageMapHTML;
	}

	/**
	 * May be null when unbound; it is passed unchanged to both chart kinds.
	 */
	public Number totalForPercentages() {
		return (Number)valueForBinding("totalForPercentages");
	}

	private void _generateChart()
	{
		NSMutableArray stringValues = new NSMutableArray();

		// The pattern keeps at most one decimal digit, so 5.0 is shown as "5".
		NSNumberFormatter valueFormatter = new NSNumberFormatter("0.#");
		for (int i=0; i<_values.count(); i++){
			String stringValue = valueFormatter.stringForObjectValue((Number)_values.objectAtIndex(i));
			stringValues.addObject(stringValue);
		}

		if (_isPieChart) {
			Chart chart = new Chart();
			_imageData = chart.generatePieChart(width(), height(),
												_title,
												_legendTextWidth.intValue(),
												_labels, stringValues, colors, null, totalForPercentages());
			_imageMapHTML = chart.getMapHTML();
			_imageMapTag = chart.getImageMapTag();
		} else {
			Chart chart = new Chart();
			// The bar chart uses two fixed colours and the minimum label width in place of the
			// legend width; neither chart kind receives the subtitle.
			_imageData = chart.generateBarChartWithMinimumLabelWidth(width(), height(), minLabelWidth(),
					_title, _labels, stringValues, new Color(23, 120, 217), new Color(107, 176, 246), totalForPercentages());
			_imageMapHTML = chart.getMapHTML();
			_imageMapTag = chart.getImageMapTag();
		}
	}

	/**
	 * Default colors for a pie chart
	 */
	private NSArray colors = new NSArray(new Color[]{
			new Color(174, 148, 225), // Purple
			new Color(109, 148, 235), // Blue
			new Color(182, 180, 176), // Silver
			new Color(142, 174, 198), // Light Blue
			new Color(117, 176, 134), // Green
			new Color(113, 134, 178), // Slate Blue
			new Color(143, 151, 100), // Olive
			new Color(224, 185, 214)});
}
