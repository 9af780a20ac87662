/*
 * Renders horizontal bar charts and pie charts into JPEG bytes through an MDSGraphicsProvider, and
 * builds an HTML image map with a tooltip area for each bar or slice. Each chart method first
 * measures labels and values with the label font, derives the canvas size and layout from those
 * widths, then sizes the canvas and draws the title, shapes, values and labels. Map markup is
 * collected as a string while drawing and is stored in _mapHTML only when JPEG encoding succeeds,
 * so getMapHTML reflects the last chart that encoded. Values arrive as numeric strings parsed with
 * Double.valueOf, and an optional totalForPercentages switches bars and slices to fractions of
 * that total.
 */
package com.bravelin.widgets;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import javax.swing.ImageIcon;

/**
 * Holds per-instance styling and the last image map; one instance can draw several charts, each
 * successful call replacing _mapHTML, and all charts from one instance share the same map name.
 */
public class Chart {

    /** holds the font of labels on the chart */
    protected String _labelFont;

    /** holds the font of the title on the chart */
    protected String _titleFont;

    /** holds the color of labels on the chart */
    protected Color _labelColor;

    /** holds the color of the background of the chart */
    protected Color _backgroundColor;

    /** if an image map was generated, holds the HTML for it */
    protected String _mapHTML;
    
    /** holds the filename of the gif to use for progress bars ("" if none) */
    protected String _progressBarGifFilename;
    
    /** some pointless info to make sure every map has a unique name */
    protected int _mapInstanceNumber;
    
    /** some pointless info to make sure every map has a unique name */
    protected static int _mapInstanceCount = 0;

    /**
     * Defaults to black labels on white, no progress-bar image and an empty map; each instance
     * takes the next value of the static counter as its map number. The counter wraps: the
     * instance that receives 999999 pushes it to 1000000, which resets it to 0, so numbers stay
     * within 0 to 999999.
     */
    public Chart() {
        super();

        _labelFont = "Lucida Grande";
        _titleFont = "Lucida Grande";
        _labelColor = Color.black;
        _backgroundColor = Color.white;
        _mapHTML = "";
        _progressBarGifFilename = "";
        _mapInstanceNumber = _mapInstanceCount++;
        if (_mapInstanceCount > 999999) {
            _mapInstanceCount = 0;
        }
    }
    
    /**
     * An empty string turns the texture off; any other value is loaded as an image file by the bar
     * chart, and bars fall back to the gradient when the image reports no positive size.
     */
    public void setProgressBarGifFilename(String filename) {
        _progressBarGifFilename = filename;
    }

    public void setLabelFont(String font) {
        _labelFont = font;
    }
    
    public void setLabelColor(Color color) {
        _labelColor = color;
    }
    
    public void setBackgroundColor(Color color) {
        _backgroundColor = color;
    }
    
    public String imageMapTag() {
        return "";
    }
    
    /**
     * Builds the name from the instance number, e.g. graphImageMap42; the MAP NAME in generated
     * markup and getImageMapTag both use it, so they match.
     */
    public String imageMapName() {
        return "graphImageMap"+_mapInstanceNumber;
    }

    /**
     * Wraps each pie legend label to a pixel width and totals the legend height: splitLabels holds
     * one array of line strings per label, and height counts one text row per line plus
     * labelSpacing between labels. The legend drawing loop must advance by the same textHeight,
     * lineSpacing and labelSpacing for its rows to fit that height.
     */
    private class LegendAttributes {
        int width, height, numLines, labelSpacing, lineSpacing, textHeight;
        NSArray labels; // raw labels (whole)
        NSArray splitLabels; // split labels (array of array of string)
        public LegendAttributes(NSArray labels, int legendWidth, FontMetrics fontMetrics) {
            super();

            // Row height is max ascent plus max descent; the gap between labels is half of that,
            // e.g. 14 gives 7.
            textHeight = fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent();
            labelSpacing = textHeight / 2;
            lineSpacing = 0;

            // starting values for width of legend and height of legend
            width = legendWidth;
            height = 0;

            NSMutableArray splitLabels = new NSMutableArray();
            
            int count = labels.count();
            for (int i=0;i<count;i++) {
                String curLine = "";
                int curLineWidth = 0;

                int breakIdx = 0;
                int curIdx = 0;
                String labelRemaining = (String)labels.objectAtIndex(i);
                
                NSMutableArray splitLabelLines = new NSMutableArray();

                // Scans characters and measures the prefix before curIdx; once that prefix is
                // wider than legendWidth the label is cut, at the last space seen or, with no
                // space, at curIdx with a hyphen, and scanning continues on the rest.
                while (curIdx < labelRemaining.length()) {
                    curLine = labelRemaining.substring(0,curIdx);

                    curLineWidth = fontMetrics.stringWidth(curLine);
                    if (curLineWidth > legendWidth) {
                        // always increment numLines
                        numLines++;

                        // if didn't find a break point, break in middle of word
                        if (breakIdx == 0) {
                            // No space in the current line: the cut keeps the whole measured
                            // prefix plus a hyphen, and the remainder restarts at index 0.
                            String splitLabelLine = labelRemaining.substring(0,curIdx)+"-";
                            splitLabelLines.addObject(splitLabelLine);

                            labelRemaining = labelRemaining.substring(curIdx);
                            
                            // reset the index
                            curIdx = 0;
                        } else {
                            // Cut at the space, dropping it; curIdx is shifted by breakIdx+1 so it
                            // points at the same character in the shorter remainder, e.g. space at
                            // 5 and curIdx 9 give curIdx 3 in the remainder that starts after the
                            // space.
                            String splitLabelLine = labelRemaining.substring(0,breakIdx);
                            splitLabelLines.addObject(splitLabelLine);
                            labelRemaining = labelRemaining.substring(breakIdx+1);
                            
                            // adjust the index
                            curIdx = curIdx-breakIdx-1;

                            breakIdx = 0;
                        }

                        // each wrapped line adds an entire row to the height
                        height += textHeight + lineSpacing;
                    }

                    // The character at curIdx always exists here: after either cut the remainder
                    // is longer than the adjusted index.
                    char curChar = labelRemaining.charAt(curIdx);
                    // track whitespace as break point
                    if (curChar == ' ') {
                        breakIdx = curIdx;
                    }

                    curIdx++;
                }
                // Whatever is left becomes the final line; an empty label never enters the scan,
                // so it gets no lines and adds only labelSpacing.
                if (curIdx > 0) {
                    String splitLabelLine = labelRemaining;
                    splitLabelLines.addObject(splitLabelLine);
                    
                    // add one last line for the last wrapped line
                    height += textHeight + lineSpacing;
                }
                
                splitLabels.addObject(splitLabelLines);
                // labelSpacing is added after every label, including the last; the trailing gap is
                // removed below.
                height += labelSpacing;
            }
            this.labels = labels;
            this.splitLabels = new NSArray(splitLabels);

            int textHeight = fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent();

            // since always added an extra label, need to remove last one
            if (height > 0) {
                // Removes the trailing gap so height covers the rows and inner gaps only, e.g. two
                // one-line labels with textHeight 14 give 21 + 21 - 7 = 35.
                height -= labelSpacing + lineSpacing;
            }
        }
    }
    /**
     * Bar chart with no minimum label width and no percentage total; a height of 0 sizes the
     * canvas from the rows.
     */
    public NSData generateBarChart(int width, int height, String title, NSArray labels, NSArray values, Color color1, Color color2) {
        return generateBarChartWithMinimumLabelWidth(width, height, 0, title, labels, values, color1, color2, null);
    }

    /**
     * Appends the percentage of the total to a numeric string, e.g. "25" with total 100 gives "25
     * (25%)" in the default locale's percent format; a null or zero total, or a zero value,
     * returns the string unchanged.
     */
    private static String _formattedValue(String valueStr, Number totalForPercentages) {
        if (totalForPercentages != null && totalForPercentages.doubleValue() != 0) {
            double value = Double.valueOf(valueStr).doubleValue();
            if (value != 0) {
                String percentStr = NumberFormat.getPercentInstance().format(value/totalForPercentages.doubleValue());
                valueStr = valueStr+" ("+percentStr+")";
            }
        }
        return valueStr;
    }

    /**
     * Replaces the five characters that could end or break a quoted HTML attribute with entities,
     * so a label can sit in the single-quoted ALT or the double-quoted TITLE.
     */
    private static String _escapeHTMLAttribute(String text) {
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Draws one horizontal bar per label, with labels right-aligned in a left column, bars
     * starting at a vertical axis and the formatted value after each bar. Throws
     * IllegalArgumentException when labels or values is null or their counts differ; every value
     * string must parse as a double. minLabelWidth widens the label column, and a height of 0
     * makes row height follow the text.
     */
    public NSData generateBarChartWithMinimumLabelWidth(int width, int height, int minLabelWidth, String title, NSArray labels, NSArray values, Color color1, Color color2, Number totalForPercentages) {
        String map = "<MAP NAME='"+imageMapName()+"'>";
        
        if (labels == null || values == null || labels.count() != values.count()) {
            throw new IllegalArgumentException("ERROR: not same number of labels and values");
        }
        
        if (title == null) {
            title = "";
        }

        MDSGraphicsProvider mdsGraphics = MDSGraphics.newDefaultGraphicsProvider();
        Graphics2D graphics = mdsGraphics.graphics();

        Font labelFont = new Font(_labelFont, Font.PLAIN, 10);
        Font titleFont = new Font(_labelFont, Font.PLAIN, 12);
                
        int maxLabelLength = 0;
        int maxValueLength = 0;
        double maxValue = 0.0d;
        double totalValue = 0.0d;
                
        FontMetrics fontMetrics = graphics.getFontMetrics(labelFont);
        
        int numLabels = labels==null?0:labels.count();
        for (int i=0;i<numLabels;i++) {
            // First pass gathers the sum and the largest value; the largest fills the whole grid
            // width when no percentage total applies.
            double value = Double.valueOf((String)values.objectAtIndex(i)).doubleValue();
            totalValue += value;
            if (value > maxValue) {
                maxValue = value;
            }
        }
        // A supplied total of 0 means use the sum of the values, so percentages then split the
        // chart's own total.
        if (totalForPercentages != null && totalForPercentages.doubleValue() == 0.0d) {
            totalForPercentages = new Double(totalValue);
        }

        for (int i=0;i<numLabels;i++) {
            String label = (String)labels.objectAtIndex(i);
            int labelLength = fontMetrics.stringWidth(label);
            if (labelLength > maxLabelLength) {
                maxLabelLength = labelLength;
            }
            
            // The value column is measured on the formatted text, including any percentage suffix.
            int valueLength = fontMetrics.stringWidth(_formattedValue((String)values.objectAtIndex(i),totalForPercentages));
            if (valueLength > maxValueLength) {
                maxValueLength = valueLength;
            }
        }
        
        if (minLabelWidth > maxLabelLength) {
            maxLabelLength = minLabelWidth;
        }

        if (totalForPercentages != null && totalForPercentages.doubleValue() != 0.0d) {
            // room for a six-digit value followed by its percentage
            maxValueLength = fontMetrics.stringWidth("000000 (100%)");
        }

        FontMetrics titleFontMetrics = graphics.getFontMetrics(titleFont);
        int titleFontHeight = 0;
        if (!"".equals(title)) {
            titleFontHeight = titleFontMetrics.getMaxAscent()+titleFontMetrics.getMaxDescent();
        }
        int titleFontWidth = titleFontMetrics.stringWidth(title);
        // A title wider than the requested width widens the whole canvas to the title.
        if (titleFontWidth > width) {
            width = titleFontWidth;
        }

        // The chart body starts below the title with 20% extra room, e.g. title height 15 gives
        // 18; no title gives 0.
        int chartOriginY = (int)(1.2d*titleFontHeight);
                
        int textHeight = fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent();
        int spacerWidth = fontMetrics.stringWidth("X");
        // The grid is what remains after the label column, the value column and two spacer widths;
        // bars scale into this width.
        int gridWidth = width - maxLabelLength - maxValueLength - 2*spacerWidth;
        
        int barHeight = 0;
        int barLeft = maxLabelLength + spacerWidth;
        
        int labelHeight = 0;
        // A fixed height is split evenly among rows below the title, bars taking 80%: height 218,
        // title 18 and 5 labels give rows of 40 and bars of 32. Height 0 instead uses rows of 1.25
        // text heights with bars a quarter text height shorter, e.g. text 12 gives rows 15 and
        // bars 12.
        if (height != 0) {
            labelHeight = numLabels == 0 ? 0 : (height-chartOriginY) / numLabels;
            barHeight = (int)(0.80d*labelHeight);
        } else {
            labelHeight = (int)(1.25d*textHeight);
            height = chartOriginY + numLabels*labelHeight;
            barHeight = labelHeight - (int)(0.25d*textHeight);
        }
        // Metrics above come from the provider's first context, before the size is known; drawing
        // uses the context fetched after the canvas is sized.
        mdsGraphics.setCanvasSize(new Dimension(width, height));
        graphics = mdsGraphics.graphics();

        graphics.setBackground(_backgroundColor);
        
        graphics.setFont(titleFont);
        graphics.setColor(_labelColor);
        if (!"".equals(title)) {
            // Centres the title horizontally, and vertically within the band above chartOriginY,
            // using the ascent to place the baseline.
            graphics.drawString(title, (width - titleFontWidth) / 2, (chartOriginY-titleFontHeight)/2 + titleFontMetrics.getMaxAscent());
        }
        
        Image img = null;
        ImageIcon imgIcon = null;
        int imgWidth = 0, imgHeight = 0;
        double magnify = 0.0d;
        BufferedImage textureImage = null;
        boolean usingGif = false;
        
        // An image that loads with a positive size is copied into an RGB buffer and used as a
        // tile; magnify scales one tile to barHeight, e.g. bar 12 and image 6 give 2.0.
        if (!"".equals(_progressBarGifFilename)) {
            img = Toolkit.getDefaultToolkit().getImage(_progressBarGifFilename);
            imgIcon = new ImageIcon(img);
            imgWidth = imgIcon.getIconWidth();
            imgHeight = imgIcon.getIconHeight();
            if (imgWidth > 0 && imgHeight > 0) {
                magnify = (double)barHeight / (double)imgHeight;
                textureImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
                textureImage.createGraphics().drawImage(img,0,0,null);
                usingGif = true;
            }
        }

        for (int i=0;i<numLabels;i++) {
            String valueStr = (String)values.objectAtIndex(i);
            double value = Double.valueOf(valueStr).doubleValue();
            
            int barWidth;
            if (totalForPercentages != null && totalForPercentages.doubleValue() != 0.0d) {
                // Bars scale to the percentage total, or else to the largest value, e.g. value 30,
                // grid 200 and max 60 give 100. With all values 0, the division is 0/0 and the int
                // cast of NaN yields 0.
                barWidth = (int)(value*gridWidth/totalForPercentages.doubleValue());
            } else {
                barWidth = (int)(value*gridWidth/maxValue);
            }
            // Each bar is centred vertically within its row.
            int barTop = chartOriginY + i*labelHeight + (labelHeight-barHeight)/2;
                
            if (value != 0) {
                Rectangle2D rect = new Rectangle2D.Double(barLeft, barTop, barWidth, barHeight);

                if (!usingGif) {
                    graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

                    // Cyclic gradient from color1 at a quarter of the bar height to color2 at 90%,
                    // cycling between the two outside that span.
                    GradientPaint gp = new GradientPaint(barLeft,barTop+(int)(0.25d*barHeight),color1, barLeft,barTop+(int)(0.9d*barHeight), color2, true);
                    graphics.setPaint(gp);
                    graphics.fill(rect);
                } else {
                    // The tile is anchored at the bar's top-left, so every bar starts its pattern
                    // at the same point; the anchor size is the image scaled by magnify.
                    TexturePaint texturePaint = new TexturePaint(textureImage, new Rectangle(barLeft,barTop,(int)((double)imgWidth*magnify),(int)((double)imgHeight*magnify)));
                    graphics.setPaint(texturePaint);
                    graphics.fill(rect);
                }
            }
            
            String label = (String)labels.objectAtIndex(i);

            // Tooltip is label and raw value, plus "/total (percent)" when a percentage total
            // applies, e.g. "Apples: 25/100 (25%)".
            String mapTitle = label+": "+valueStr;
            if (totalForPercentages != null && totalForPercentages.doubleValue() != 0.0d) {
                String percentStr = NumberFormat.getPercentInstance().format(value/totalForPercentages.doubleValue());
                mapTitle = mapTitle+"/"+NumberFormat.getIntegerInstance().format(totalForPercentages.doubleValue());
                mapTitle = mapTitle+" ("+percentStr+")";
            }
            // Each bar gets a rectangle area matching the filled rectangle, including zero values,
            // whose area has width 0.
            map = map+"<AREA NOHREF ALT='"+_escapeHTMLAttribute(label)+"' TITLE=\""+_escapeHTMLAttribute(mapTitle)+"\" SHAPE=RECT COORDS='";
            map = map+barLeft+","+barTop+","+(barLeft+barWidth)+","+(barTop+barHeight);
            map = map+"'>";

            graphics.setColor(_labelColor);

            graphics.setFont(labelFont);
            // Value text starts one spacer past the bar end, with its baseline set so the text is
            // centred vertically in the row.
            graphics.drawString(_formattedValue(valueStr,totalForPercentages), barLeft+barWidth+spacerWidth,
                            chartOriginY + i*labelHeight + labelHeight/2 - textHeight/2 + fontMetrics.getMaxAscent());
        }
        graphics.setColor(_labelColor);
        // Axis along the bars' left edge, from the top of the chart body to the bottom of the
        // canvas.
        graphics.drawLine(maxLabelLength+spacerWidth, chartOriginY, maxLabelLength+spacerWidth, height);
        
        graphics.setColor(_labelColor);

        graphics.setFont(labelFont);
        
        for (int i=0;i<numLabels;i++) {
            String label = (String)labels.objectAtIndex(i);
            int labelLength = fontMetrics.stringWidth(label);
            // Right-aligns each label against the right edge of the label column.
            graphics.drawString(label, maxLabelLength - labelLength,
                                chartOriginY + i*labelHeight + labelHeight/2 - textHeight/2 + fontMetrics.getMaxAscent());
        }
        
        map = map+"</map>";
        
        // If JPEG encoding fails, the error is printed and an empty NSData is returned, and
        // _mapHTML keeps the previous map.
        NSData data = new NSData();

        try {
            data = new NSData(mdsGraphics.generateJpegImage());
            _mapHTML = map;
        } catch (MDSGraphicsException e) {
            System.out.println(e.toString());
        }

        return data;
    }
    
    /**
     * Attribute text for an img tag that points to the map named by imageMapName; callers insert
     * it into their own markup.
     */
    public String getImageMapTag() {
        return "ismap useMap='#"+imageMapName()+"'";
    }

    public String getMapHTML() {
        return _mapHTML;
    }

    /**
     * Pie chart with no label width override and no percentage total.
     */
    public NSData generatePieChart(int width, int height, String title, NSArray labels, NSArray values, NSArray colors, String emptyMsg) {
        return generatePieChart(width, height, title, 0, labels, values, colors, emptyMsg);
    }

    public NSData generatePieChart(int width, int height, String title, int maxLabelWidth, NSArray labels, NSArray values, NSArray colors, String emptyMsg) {
        return generatePieChart(width, height, title, maxLabelWidth, labels, values, colors, emptyMsg, null);
    }

    /**
     * Draws a pie on the right and a wrapped colour legend on the left, value text around each
     * slice, separator lines, an outline and a polygon map area per non-zero slice. Throws
     * IllegalArgumentException on null or unequal labels and values; value strings must parse as
     * doubles. Colours repeat in order when there are more labels than colours, and emptyMsg
     * appears at the centre when the total is 0.
     */
    public NSData generatePieChart(int width, int height, String title, int maxLabelWidth, NSArray labels, NSArray values, NSArray colors, String emptyMsg, Number totalForPercentages) {
        NSData data;

        if (labels == null || values == null || labels.count() != values.count()) {
            throw new IllegalArgumentException("ERROR: Illegal arguments for labels and values");
        }

        if (emptyMsg == null) {
            emptyMsg = "All values are 0.";
        }
        
        if (title == null) {
            title = "";
        }

        // Eight default slice colours are used when none are passed.
        if (colors == null) {
            Color[] colorArr = new Color[] {
                new Color(174,148,225),
                new Color(109,148,235),
                new Color(182,180,176),
                new Color(142,174,198),
                new Color(117,176,134),
                new Color(113,134,178),
                new Color(143,151,100),
                new Color(224,185,214)
            };
            colors = new NSArray(colorArr);
        }
        
        String map = "<MAP NAME='"+imageMapName()+"'>";

        MDSGraphicsProvider mdsGraphics = MDSGraphics.newDefaultGraphicsProvider();
        Graphics2D graphics = mdsGraphics.graphics();

        Font labelFont = new Font(_labelFont, Font.PLAIN, 11);
        Font titleFont = new Font(_labelFont, Font.PLAIN, 13);
                
        int maxLabelLength = 0;
        int maxValueLength = 0;
        double totalValue = 0.0d;
                
        FontMetrics fontMetrics = graphics.getFontMetrics(labelFont);
        
        int numLabels = labels == null ? 0 : labels.count();
        // A non-zero percentage total replaces the sum as the denominator, so slices are fractions
        // of that total and may leave part of the circle empty.
        if (totalForPercentages != null && totalForPercentages.doubleValue() != 0.0d) {
            totalValue = totalForPercentages.doubleValue();
        } else {
            for (int i = 0; i < numLabels; i++) {
                double value = Double.valueOf((String) values.objectAtIndex(i)).doubleValue();
                totalValue += value;
            }
        }

        // only mark entire value independently on pie chart if total value does not match total for percentages
        boolean valuesTotalEqualsPercentageTotal = true;
        if (totalForPercentages != null && totalForPercentages.doubleValue() != 0.0d) {
            double valuesSum = 0.0d;
            for (int i = 0; i < numLabels; i++) {
                valuesSum += Double.valueOf((String) values.objectAtIndex(i)).doubleValue();
            }
            // Double.equals is true only for another Double with the same value, so a total given
            // as any other Number type leaves this false; when false, the last slice is not
            // stretched to close the circle and separator lines are drawn.
            valuesTotalEqualsPercentageTotal = new Double(valuesSum).equals(totalForPercentages);
        }

        for (int i=0;i<numLabels;i++) {
            String label = (String)labels.objectAtIndex(i);
            int labelLength = fontMetrics.stringWidth(label);
            if (labelLength > maxLabelLength) {
                maxLabelLength = labelLength;
            }
            
            int valueLength = fontMetrics.stringWidth((String)values.objectAtIndex(i));
            if (valueLength > maxValueLength) {
                maxValueLength = valueLength;
            }
        }
        
        // A non-zero maxLabelWidth replaces the measured widest label and becomes the legend's
        // wrap width.
        if (maxLabelWidth != 0) {
            maxLabelLength = maxLabelWidth;
        }

        LegendAttributes legendAttrs = new LegendAttributes(labels, maxLabelLength, fontMetrics);

        int spacerWidth = fontMetrics.stringWidth("X");
        int gridWidth = width - maxLabelLength - maxValueLength - 2*spacerWidth;
        
        int textHeight = fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent();

        FontMetrics titleFontMetrics = graphics.getFontMetrics(titleFont);
        int titleFontHeight = 0;
        if (!"".equals(title)) {
            titleFontHeight = titleFontMetrics.getMaxAscent()+titleFontMetrics.getMaxDescent();
        }
        int titleFontWidth = titleFontMetrics.stringWidth(title);
                
        int chartOriginY = titleFontHeight;

        int colorChipHeight = textHeight;
        int colorChipWidth = colorChipHeight;

// TODO: figure out what height and width should be (legend requires height, labels require width)
        int legendWidth = spacerWidth + colorChipWidth + spacerWidth + legendAttrs.width + spacerWidth;
        // The legend is chip plus wrapped text with a spacer on each side; the pie takes the rest
        // of the requested width to its right.
        int legendHeight = spacerWidth + legendAttrs.height + spacerWidth;
            
        int pieLeft = legendWidth;
        int pieRight = width;
        int pieWidth = pieRight - pieLeft;
        
        if (height == 0) {
            // Height 0 makes the canvas tall enough both for the legend below the title and for a
            // square pie area.
            height = Math.max(chartOriginY+legendHeight, pieWidth);
        }
        
        // need to compute some stuff before widening, since width is needed in computations before drawing anything
        if (titleFontWidth > pieWidth) {
            // A title wider than the pie area widens the canvas by the overflow; pieLeft, pieRight
            // and pieWidth keep their earlier values.
            width = width + (titleFontWidth-pieWidth);
        }
        mdsGraphics.setCanvasSize(new Dimension(width, height));
        graphics = mdsGraphics.graphics();

        graphics.setBackground(_backgroundColor);
        
        // The legend starts below the title, shifted down by 20% of the spare height, e.g. height
        // 200, legend 100 and title 15 give 35.
        int legendOriginY = chartOriginY + (int)(0.20d*((double)height-(double)legendHeight));
        int legendOriginX = 0;
        int curLineHeight;
            
        curLineHeight = legendOriginY + spacerWidth;
        for (int i = 0; i < numLabels; i++) {
            // Each chip is centred on the first text row of its label; colours are picked by index
            // modulo the colour count.
            Color chipColor = (Color) colors.objectAtIndex(i%colors.count());
            graphics.setColor(chipColor);
            graphics.fill3DRect(legendOriginX + spacerWidth, (curLineHeight + legendAttrs.textHeight / 2 - colorChipHeight / 2), colorChipWidth, colorChipHeight, true);

            NSArray labelLines = (NSArray) legendAttrs.splitLabels.objectAtIndex(i);
            
            graphics.setColor(_labelColor);
            graphics.setFont(labelFont);
            int count = labelLines.count();
            for (int j = 0; j < count; j++) {
                String labelLine = (String) labelLines.objectAtIndex(j);
                graphics.drawString(labelLine, legendOriginX + spacerWidth
                    + colorChipWidth + spacerWidth,
                    curLineHeight + fontMetrics.getMaxAscent());
                // Advances by the same amounts LegendAttributes used to compute height, so the
                // rows fit the height it reported.
                curLineHeight += legendAttrs.textHeight + legendAttrs.lineSpacing;
            }
            curLineHeight += legendAttrs.labelSpacing;
        }

        int pieHeight = height-chartOriginY;
        // The formatted total, e.g. "100.0 (100%)", is taken as the widest value text, and the
        // radius leaves that width plus a spacer around the pie for value labels.
        int maxValueWidth = fontMetrics.stringWidth(_formattedValue("" + totalValue, new Double(totalValue)));
        int pieRadius = Math.min(pieHeight, pieWidth) / 2 - (maxValueWidth + spacerWidth);

        // Value text centres sit halfway through that margin; the centre's y places the pie near
        // the top of its area rather than centred vertically.
        int valueRadius = pieRadius + spacerWidth + maxValueWidth/2;
        int pieCenterX = pieLeft + pieWidth / 2;
        int pieCenterY = chartOriginY + valueRadius + spacerWidth;

        graphics.setColor(_labelColor);

        if (!"".equals(title)) {
            graphics.setFont(titleFont);
            graphics.drawString(title, pieLeft+(pieRight-pieLeft - titleFontWidth) / 2, 
                    (chartOriginY-titleFontHeight) / 2 + titleFontMetrics.getMaxAscent());
        }
        
        // -1 stays as the offset when no slice sets it.
        int initialAngleOffset = -1;
        boolean initialAngleOffsetSet = false;
        int lastAngle = 0, pieAngle = 0;

        boolean onlySlice = true;
            // exclude any zero values at end
        int indexOfLastNonZeroValue = values.count()-1;
        
        // Trailing zero values get no slice, so the last non-zero index is the slice that
        // completes the circle; the scan stops at index 0, and an empty values array leaves -1 so
        // every slice loop below is skipped.
        while (indexOfLastNonZeroValue > 0 && Double.valueOf((String)values.objectAtIndex(indexOfLastNonZeroValue)).doubleValue() == 0.0d) {
            indexOfLastNonZeroValue--;
        }

        for (int i=0; i <= indexOfLastNonZeroValue; i++) {
            String rawValueStr = (String) values.objectAtIndex(i);
            double value = Double.valueOf(rawValueStr).doubleValue();
            String valueStr = _formattedValue(rawValueStr, new Double(totalValue));
    
            if (value == 0.0d) {
                pieAngle = 0;
            } else {
                if (value < totalValue) {
                    onlySlice = false;
                }
                // Angles are truncated to whole degrees, and the last non-zero slice takes the
                // remainder when totals match so truncation leaves no gap: values 1, 1, 2 give 90,
                // 90 and 360 - 180 = 180.
                pieAngle = // make sure that pie is completed
                    (i==indexOfLastNonZeroValue && valuesTotalEqualsPercentageTotal) ?
                    (360 - lastAngle) : (int)(value*360.0D/totalValue);
                
                // first time through loop initialize offset so that
                // first slice is centred at 135 degrees
                if (!initialAngleOffsetSet) {
                    // Rotates the pie so the middle of the first non-zero slice is at 135 degrees,
                    // e.g. a 90-degree first slice gives offset 90 and spans 90 to 180.
                    initialAngleOffset = 135 - pieAngle/2;
                    initialAngleOffsetSet = true;
                }
    
                graphics.setColor((Color)colors.objectAtIndex(i%colors.count()));

    // TODO: probably need initial -offset when initial pie is large
                // fillarc's angle start parameter has 0 degrees at east and increasing degrees going counterclockwise
                graphics.fillArc(pieCenterX - pieRadius, pieCenterY - pieRadius, 
                                 pieRadius * 2, pieRadius * 2, lastAngle+initialAngleOffset, pieAngle);
                
                // Value text is centred on the slice's middle angle at valueRadius; y subtracts
                // the sine because screen y grows downward.
                int valueAngle = (initialAngleOffset+lastAngle+pieAngle/2);
                int valueCenterX = pieCenterX + (int)(valueRadius * Math.cos(Math.toRadians(valueAngle)));
                int valueCenterY = pieCenterY - (int)(valueRadius * Math.sin(Math.toRadians(valueAngle)));
                int labelLength = fontMetrics.stringWidth(valueStr);
    
                graphics.setColor(_labelColor);
                graphics.setFont(labelFont);
                graphics.drawString(valueStr, valueCenterX - labelLength/2, valueCenterY - textHeight/2 + fontMetrics.getMaxAscent());
            
                String label = (String)labels.objectAtIndex(i);

                String mapTitle = label+": "+rawValueStr;
                if (totalForPercentages != null && totalForPercentages.doubleValue() != 0.0d) {
                    String percentStr = NumberFormat.getPercentInstance().format(value/totalForPercentages.doubleValue());
                    mapTitle = mapTitle+"/"+NumberFormat.getIntegerInstance().format(totalForPercentages.doubleValue());
                    mapTitle = mapTitle+" ("+percentStr+")";
                    // A value equal to the percentage total sets onlySlice back to true; a later
                    // smaller non-zero value clears it again.
                    if (value == totalForPercentages.doubleValue()) {
                        onlySlice = true;
                    }
                }
                map = map+"<AREA NOHREF ALT='"+_escapeHTMLAttribute(label)+"' TITLE=\""+_escapeHTMLAttribute(mapTitle)+"\" SHAPE=POLY COORDS='";
                map = map+pieCenterX+","+pieCenterY+",";
                // The map polygon runs from the centre along the arc in 5-degree steps and ends at
                // the exact end angle, e.g. a 12-degree slice adds points at 0, 5, 10 and 12
                // degrees past its start.
                for (int mapAngle = lastAngle;mapAngle<lastAngle+pieAngle;mapAngle+=5) {
                        int mapPerimeterX = pieCenterX + (int)(pieRadius * Math.cos(Math.toRadians(mapAngle+initialAngleOffset)));
                        int mapPerimeterY = pieCenterY - (int)(pieRadius * Math.sin(Math.toRadians(mapAngle+initialAngleOffset)));
                        map = map+mapPerimeterX+","+mapPerimeterY+",";
                }
                int mapPerimeterX = pieCenterX + (int)(pieRadius * Math.cos(Math.toRadians(lastAngle+pieAngle+initialAngleOffset)));
                int mapPerimeterY = pieCenterY - (int)(pieRadius * Math.sin(Math.toRadians(lastAngle+pieAngle+initialAngleOffset)));
                map = map+mapPerimeterX+","+mapPerimeterY;
                    
                map = map+"'>";
            }
            // lastAngle also advances for zero values, by 0, so each slice starts where the
            // previous one ended.
            lastAngle += pieAngle;
        }
        
        // Reset so the first separator is drawn even if a previous chart ended on the same angle.
        _lastAngle = -1;

        // Separators are skipped only for a lone full slice whose total matches; otherwise one
        // line marks the start and one marks each cumulative slice end.
        if (!onlySlice || !valuesTotalEqualsPercentageTotal) {
            // show the start
            _drawLineAtAngle(graphics, pieCenterX, pieCenterY, initialAngleOffset, pieRadius);

            // draw the lines now
            pieAngle = 0;
            for (int sliceIndex=0; sliceIndex <= indexOfLastNonZeroValue;sliceIndex++) {
                String rawValueStr = (String) values.objectAtIndex(sliceIndex);
                double value = Double.valueOf(rawValueStr).doubleValue();
                // Recomputes the drawing loop's cumulative angles; pieAngle holds the running sum
                // here, so the last term 360 - pieAngle brings it to exactly 360.
                pieAngle +=
                    (sliceIndex==indexOfLastNonZeroValue && valuesTotalEqualsPercentageTotal) ?
                    (360 - pieAngle) : (int)(value*360.0D/totalValue);
        
                // Zero-value slices repeat the previous angle, which _drawLineAtAngle skips.
                _drawLineAtAngle(graphics, pieCenterX, pieCenterY, pieAngle+initialAngleOffset, pieRadius);
            }
        }
        graphics.setColor(_labelColor);
        // The outline is drawn after slices and separators, so it sits on top of them.
        graphics.drawOval(pieCenterX - pieRadius, pieCenterY - pieRadius, pieRadius * 2, pieRadius * 2);

        // With a total of 0 no slice is drawn, so the message fills the empty circle.
        if (totalValue == 0.0d) {
            graphics.setColor(_labelColor);

            graphics.setFont(labelFont);
            graphics.drawString(emptyMsg, pieCenterX - fontMetrics.stringWidth(emptyMsg)/2, pieCenterY - textHeight/2 + fontMetrics.getMaxAscent());
        }
        
        map = map+"</map>";
        
        data = new NSData();

        // As in the bar chart, an encoding failure is printed, leaves _mapHTML unchanged and
        // returns empty NSData.
        try {
            data = new NSData(mdsGraphics.generateJpegImage());
            _mapHTML = map;
        } catch (MDSGraphicsException e) {
            System.out.println(e.toString());
        }

        return data;
    }
    
    /**
     * Draws a radius in the label colour at the given angle in degrees, 0 at east and
     * counterclockwise, unless it equals the last angle drawn, so zero-width slices do not draw
     * the same line twice.
     */
    private void _drawLineAtAngle(Graphics2D graphics, int pieCenterX, int pieCenterY, int pieAngle, int pieRadius) {
        if(pieAngle != _lastAngle) {
            int perimeterX = pieCenterX + (int)(pieRadius * Math.cos(Math.toRadians(pieAngle)));
            int perimeterY = pieCenterY - (int)(pieRadius * Math.sin(Math.toRadians(pieAngle)));

            Color color = _colors[_colorIdx++%_colors.length];

            // use same color for all lines, looks cleaner
            graphics.setColor(_labelColor);
            graphics.drawLine(pieCenterX, pieCenterY, perimeterX, perimeterY);

            _lastAngle = pieAngle;
        }
    }

    /**
     * Angle of the last separator drawn, or -1 before any.
     */
    private int _lastAngle = -1;
    private Color[] _colors = new Color[] {
        Color.RED, Color.ORANGE, Color.YELLOW, Color.BLUE, Color.GREEN
     };

    private int _colorIdx;
}
