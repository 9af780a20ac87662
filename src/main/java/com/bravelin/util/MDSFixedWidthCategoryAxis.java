/*
 * A JFreeChart category axis that controls how wide its tick labels are. Label widths are either
 * clamped into a min/max range or all taken from one reference label. At the start of each layout
 * pass, reserveSpace clears the cached reference block. createLabel rebuilds that block on the
 * first label it wraps, and calculateTextBlockWidth then measures it in place of the label it is
 * given.
 */
package com.bravelin.util;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.plot.Plot;
import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextUtilities;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

public class MDSFixedWidthCategoryAxis extends CategoryAxis implements Cloneable, Serializable
{
	/**
	 * This class defines a CategoryAxis that maintains a custom width or
	 * between a range (a minimum and maximum).
	 */
	
	private static final long serialVersionUID = 1L;
	private double _minWidth;
	private double _maxWidth;
	/**
	 * Null means no reference label is used; the constructor taking this label leaves both widths
	 * at 0.0.
	 */
	private String _longestCategoryLabel;


	// Constructors
	public MDSFixedWidthCategoryAxis()
	{
		this((String)null);
	}
	
	public MDSFixedWidthCategoryAxis(String sLabel)
	{
		// With no width given, min and max both default to 100.0.
		this(sLabel, 100.0);
	}
	
	public MDSFixedWidthCategoryAxis(String sLabel, String sLongestCategoryLabel)
	{
		super(sLabel);
		_longestCategoryLabel = sLongestCategoryLabel;
	}

	public MDSFixedWidthCategoryAxis(String sLabel, double iWidth)
	{
		this(sLabel, iWidth, iWidth);
	}
	
	public MDSFixedWidthCategoryAxis(String sLabel, double iMinWidth, double iMaxWidth)
	{
		super(sLabel);
		_minWidth = iMinWidth;
		_maxWidth = iMaxWidth;
	}
	
	// The Setters
	public void setWidth(double iWidth)
	{
		setMinWidth(iWidth);
		setMaxWidth(iWidth);
	}
	
	public void setMinWidth(double iWidth)
	{
		_minWidth = iWidth;
	}
	
	public void setMaxWidth(double iWidth)
	{
		_maxWidth = iWidth;
	}
	
	// The Getters
	public double getWidth()
	{
		// Only the minimum is reported, which matches the maximum only after setWidth or a
		// single-width constructor.
		return getMinWidth();
	}
	
	public double getMinWidth()
	{
		return _minWidth;
	}
	
	public double getMaxWidth()
	{
		return _maxWidth;
	}
	
	private TextBlock _longestCategoryLabelBlock = null;
	
	public AxisSpace reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea, RectangleEdge edge, AxisSpace space) {
		// Clearing forces the reference block to be rewrapped with this pass's width, font and
		// Graphics2D, so a block sized for an earlier layout is not reused.
		_longestCategoryLabelBlock = null;
		return super.reserveSpace(g2, plot, plotArea, edge, space);
	}

	// Width of a category label: that of the longest label if one is set, otherwise clamped to the min/max range
	protected double calculateTextBlockWidth(TextBlock block, CategoryLabelPosition position, Graphics2D g2)
	{
		if(_longestCategoryLabelBlock != null) {
			return super.calculateTextBlockWidth(_longestCategoryLabelBlock, position, g2);
		}
		
		double dCalculatedWidth = super.calculateTextBlockWidth(block, position, g2);
		// Example with min 50 and max 100: a measured 130 becomes 100, and a measured 30 becomes
		// 50.
		return Math.max(_minWidth, Math.min(_maxWidth, dCalculatedWidth));
	}
	
	protected TextBlock createLabel(Comparable category, float width, RectangleEdge edge, Graphics2D g2) {
		// The block is built once per pass, using the font, paint and wrap width of whichever
		// category is labelled first.
		if(_longestCategoryLabel != null && _longestCategoryLabelBlock == null) {
			_longestCategoryLabelBlock = TextUtilities.createTextBlock(
					_longestCategoryLabel,
	                getTickLabelFont(category),
	                getTickLabelPaint(category),
	                width,
	                getMaximumCategoryLabelLines(),
	                new G2TextMeasurer(g2)
	        );
		}
		
		// Without a reference label, text wraps at _maxWidth instead of the width the axis passes
		// in.
		TextBlock label = TextUtilities.createTextBlock(
				category.toString(),
                getTickLabelFont(category),
                getTickLabelPaint(category),
                _longestCategoryLabel != null ? width : (float)_maxWidth,
                getMaximumCategoryLabelLines(),
                new G2TextMeasurer(g2)
        );		

		label.setLineAlignment(HorizontalAlignment.RIGHT);
		return label;
	}
}
