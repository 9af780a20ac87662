/*
 * Draws a vertical bar chart for parallel arrays of label and value strings and returns the JPEG
 * bytes as NSData. The labels and values are measured first to lay out the title band, the bar
 * area and the slanted labels under the bars, and then the canvas size is fixed. Bars are filled
 * with a horizontal gradient, or with a rotated tile from _progressBarGifFilename when that image
 * loads. While drawing, an HTML image map with one AREA per bar is built and stored in _mapHTML,
 * so it matches the last chart generated.
 */
package com.bravelin.widgets;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;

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
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * draws a bar graph and outputs a jpg.
 */ 

public class VerticalBarChart extends Chart {

    /**
     * Label slant in degrees. It sets both the rotated label font and the sin/cos terms used to
     * reserve space for the labels.
     */
    protected double _labelAngle = 45;

    public NSArray generateCharts(int width, int height, String title, NSArray labels, NSArray values, 
        Color color1, Color color2, int maxBars) {
        int numBarsLeft = labels.count();
        while (numBarsLeft > 0) {
        }
        return new NSArray();
    }

    /**
     * Given arrays of labels and values, this generate's a vertical bar chart.
     * @param width is the max width of the graphics area. setting this parameter
     * 0 means that the width is to be auto-calculated, depending on the 
     * width of the each label and value.
     * @param height is the max height of the graphics area. The parameter
     * should always have a positive integer value.
     * Labels and values must be non-null arrays of the same size.
     * 
     */    
    public NSData generateChart(int width, int height, String title, NSArray labels, NSArray values, Color color1, Color color2) {
        // At the default 45 degrees, sin and cos are both about 0.707.
        double sin = Math.sin(Math.toRadians(_labelAngle));
        double cos = Math.cos(Math.toRadians(_labelAngle));

        // One AREA element per bar is appended below, and the element is closed after the label
        // loop.
        String map = "<MAP NAME='"+imageMapName()+"'>";

        // Throws when either array is null or their counts differ, so the later loops can index
        // both arrays by the same i.
        if (!(labels != null && values != null && labels.count() == values.count()))
            throw new IllegalArgumentException("ERROR: not same number of labels and values");
            
        // No title, then make it empty string
        if (title == null) title = "";

        // The first Graphics2D is used only for font metrics, because the canvas size is not known
        // until the layout below is done.
        MDSGraphicsProvider mdsGraphics = MDSGraphics.newDefaultGraphicsProvider();

        Graphics2D graphics = mdsGraphics.graphics();

        // (1) Prepare drawing
        Font labelFont = new Font(_labelFont, Font.PLAIN, 11);
        Font titleFont = new Font(_labelFont, Font.PLAIN, 13);
        
        int maxLabelLength = 0;
        int maxValueLength = 0;
        double maxValue = 0;
        FontMetrics fontMetrics = graphics.getFontMetrics(labelFont);
        int numLabels = labels == null ? 0 : labels.count();
        
        // Finds the widest label, the widest value text and the largest value. Every value must
        // parse as a number, or Double.valueOf throws. maxValue starts at 0, so negative values
        // never raise it.
        for (int i = 0; i < numLabels; i++) {
            String label = (String)labels.objectAtIndex(i);
            int labelLength = fontMetrics.stringWidth(label);
            if (labelLength > maxLabelLength) 
                maxLabelLength = labelLength;
            
            double value = Double.valueOf((String)values.objectAtIndex(i)).doubleValue();
            if (value > maxValue) {
                maxValue = value;
            }
            int valueLength = fontMetrics.stringWidth((String)values.objectAtIndex(i));
            if (valueLength > maxValueLength)
                maxValueLength = valueLength;
        }
        
        FontMetrics titleFontMetrics = graphics.getFontMetrics(titleFont);
        int titleFontHeight = titleFontMetrics.getMaxAscent() + titleFontMetrics.getMaxDescent();
        int titleFontWidth  = titleFontMetrics.stringWidth(title);
        
        // The title band is 1.2 times the title font height, and the chart starts below it.
        int chartOriginY = (int)(1.2 * titleFontHeight);
        int textHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
        // The width of "X" serves as the standard gap between pieces of text.
        int spacerWidth = fontMetrics.stringWidth("X");
            
        // Extent of the longest label once rotated. For example, a 70 px label with 14 px text
        // height at 45 degrees gives (70 + 14) * 0.707, which is 59 px both wide and high.
        int maxLabelWidth = (int) (maxLabelLength * cos + textHeight * sin);
        int maxLabelHeight = (int) (maxLabelLength * sin + textHeight * cos);

        // The left margin equals the rotated label width, because labels slope down and left from
        // their column.
        int chartOriginX = maxLabelWidth;
        int gridwidth = width - chartOriginX;
        
        int barWidth = 0;

        // bottom of bar area
        int barBottom = height - maxLabelHeight - spacerWidth;
        // Leaves room above the tallest bar for its value text plus a gap.
        int gridHeight = barBottom - chartOriginY - textHeight - spacerWidth;
        
        int titleIndent = 0;
        int labelWidth = 0;
        
        if (width != 0) {
            // With a fixed width, the columns share the space right of the label margin equally.
            // An empty labels array leaves the column width at 0.
            labelWidth = numLabels == 0 ? 0 : (width - chartOriginX) / numLabels;
            // Example: width 400, chartOriginX 59 and 5 labels give columns of 341 / 5 = 68 px and
            // bars of 54 px.
            barWidth = (int) (0.8 * labelWidth);
            
            // Centres the title over the grid, so a 100 px title starts at 59 + (341 - 100) / 2 =
            // 179.
            titleIndent = chartOriginX + (width - chartOriginX - titleFontWidth)/2;
        }
        else {
            // Auto width: each column is twice the text height, or the widest value if that is
            // larger. With text height 14, columns are 28 px and bars are 28 - 4 = 24 px.
            labelWidth = 2 * textHeight;
            if (labelWidth < maxValueLength) labelWidth = maxValueLength;
            
            barWidth = 2 * textHeight - (int) (.33 * textHeight);
            
            int chartWidth = numLabels * labelWidth;
            
            // A negative result means the title, centred on the chart, would overhang the left
            // edge. Example: margin 59, 5 columns of 28 (140 px) and a 300 px title give 59 - 80 =
            // -21.
            titleIndent = maxLabelWidth - (titleFontWidth - chartWidth)/2;
            if (titleIndent < 0) {
                width = titleFontWidth;
                titleIndent = 0;
                
                // Continuing the example: (150 - 59) * 2 / 5 = 36, so columns grow to 28 * 36 / 28
                // = 36, which is capped at double width, and the 180 px chart is centred at x =
                // 60.
                int fullSizeLabelWidth = (titleFontWidth/2 - maxLabelWidth) * 2 / numLabels;
                labelWidth = (int)(labelWidth * Math.min(((double)fullSizeLabelWidth)/labelWidth, 2));
                chartWidth = numLabels * labelWidth;
                chartOriginX = (titleFontWidth - chartWidth)/2;
            }
            else
                width = chartOriginX + chartWidth/2 + Math.max(chartWidth, titleFontWidth)/2;
        }
        // Widens the canvas whenever the title is wider than the computed width.
        if (titleFontWidth > width) width += titleFontWidth - width;

        mdsGraphics.setCanvasSize(new Dimension(width, height));
        // The graphics object is fetched again after the resize, so drawing goes to the one
        // obtained for the final canvas size.
        graphics = mdsGraphics.graphics();
                
        // (1) Prepare drawing
        graphics.setBackground(_backgroundColor);

        // (2) Draw chart title
        graphics.setColor(_labelColor);
        graphics.setFont(titleFont);
        
        // Places the title baseline so the text sits vertically centred in the title band.
        graphics.drawString(title, titleIndent, (chartOriginY - titleFontHeight)/2 + titleFontMetrics.getMaxAscent());

                    
        // (3) Value labels and bars
        Image img = null;
        ImageIcon imgIcon = null;
        
        // custom options
        int imgWidth = 0, imgHeight = 0;
        double magnify = 0;
        BufferedImage textureImage = null;
        boolean usingGif = false;
        
        if (!"".equals(_progressBarGifFilename)) {
            img = Toolkit.getDefaultToolkit().getImage(_progressBarGifFilename);
            imgIcon = new ImageIcon(img);
            
            imgWidth = imgIcon.getIconWidth();
            imgHeight = imgIcon.getIconHeight();
            
            // draw the loaded image into a BufferedImage to make the texture
            if (imgWidth > 0 && imgHeight > 0) {
                usingGif = true;
                // After rotation the image's height runs across the bar, so a 10x6 image on a 24
                // px bar gives a magnify of 4.
                magnify = (double)barWidth/imgHeight;
                
                int imgSize = Math.max(imgWidth, imgHeight);
                // The image is drawn into a square of its larger side, so the rotation about the
                // square's centre has room on every side.
                BufferedImage horizImage = new BufferedImage(imgSize, imgSize, BufferedImage.TYPE_INT_RGB);
                horizImage.createGraphics().drawImage(img, 0, 0, null);
                
                // rotate image by 90 degrees and scale according to desired size
                AffineTransform rotate90 = new AffineTransform();
                rotate90.scale((double)imgSize/imgHeight, (double)imgSize/imgWidth);
                rotate90.translate(-(imgSize-imgHeight)/2, -(imgSize-imgWidth)/2);
                // AffineTransform applies the calls in reverse, so the rotation happens first,
                // then the translation and then the scale.
                rotate90.rotate(-Math.PI / 2, imgSize / 2, imgSize / 2);
                
                // The target swaps width and height to hold the rotated image.
                textureImage = new BufferedImage(imgHeight, imgWidth, horizImage.getType());
                AffineTransformOp rotator = new AffineTransformOp(rotate90, AffineTransformOp.TYPE_BILINEAR);
                
                rotator.filter(horizImage, textureImage);
            }
        }
                
        for (int i = 0; i < numLabels; i++) {
            String valueStr = (String)values.objectAtIndex(i);
            double value = Double.valueOf(valueStr).doubleValue();
            // Heights scale linearly against the largest value. For example, value 20 with
            // maxValue 50 and gridHeight 200 gives 80 px.
            int barHeight = (int)(value * gridHeight / maxValue);
            int barTop = barBottom - barHeight;
            
            // Centres the bar in its column, so a 54 px bar in a 68 px column starts 7 px in.
            int barLeft = chartOriginX + i * labelWidth + (labelWidth - barWidth)/2;
            
            // (3.1) Draw value bars
            if (value != 0) {
                Rectangle2D rect = new Rectangle2D.Double(barLeft, barTop, barWidth, barHeight);
                
                if (!usingGif) {
                    graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                    
                    // The gradient is cyclic and runs horizontally from 25% to 90% of the bar
                    // width, so it repeats outside that span.
                    GradientPaint gp = new GradientPaint(barLeft + (int)(0.25 * barWidth), barTop, color1, 
                                                         barLeft + (int)(0.90 * barWidth), barTop, color2, true);
                    graphics.setPaint(gp);
                    graphics.fill(rect);
                }
                else {            
                    // The tile is anchored at the bar's top left and repeats every imgWidth *
                    // magnify px down the bar, which is 40 px in the 10x6 example.
                    TexturePaint texturePaint = new TexturePaint(textureImage, new Rectangle(barLeft, barTop, barWidth, (int)(imgWidth * magnify)));
                    graphics.setPaint(texturePaint);
                    graphics.fill(rect);
                }
            }
            
            // (3.2) Create image map
            String label = (String)labels.objectAtIndex(i);
            // ALT is single-quoted and TITLE is double-quoted, so escapeHtml must escape both
            // kinds of quote.
            map += "<AREA NOHREF ALT='"+escapeHtml(label)+"' TITLE=\""+escapeHtml(label)+": "+escapeHtml(valueStr)+"\" SHAPE=RECT COORDS='";
            // The bottom y equals barBottom, so each area covers exactly the drawn bar.
            map += barLeft                          // upper-left x
                  + "," + barTop                    // upper-left y
                  + "," + (barLeft + barWidth)      // bottom-right x
                  + "," + (barTop + barHeight);     // bottom-right y
            map += "'>";
                    
            // (3.3) Draw value labels at the top of the bar
            graphics.setColor(_labelColor);
            graphics.setFont(labelFont);
            // Centres the value text over its column, with its bottom one spacer above the bar
            // top.
            graphics.drawString(valueStr, chartOriginX + i * labelWidth + 
                                (labelWidth - fontMetrics.stringWidth(valueStr))/2, // left area of label
                                 barTop - spacerWidth - textHeight + 
                                    fontMetrics.getMaxAscent());
        }
        
        // (4) Draw labels at the bottom of each bar for vertical chart
        graphics.setColor(_labelColor);
        // Draws the baseline under all columns, including those with zero values.
        graphics.drawLine(chartOriginX, barBottom, chartOriginX + numLabels * labelWidth, barBottom);
        
        // A negative angle makes the text rise to the right on screen.
        AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(-_labelAngle));
        Font rotatedLabelFont = labelFont.deriveFont(at);
        
        graphics.setFont(rotatedLabelFont);
        graphics.setColor(_labelColor);
        
        for (int i=0; i < numLabels; i++) {
            String label = (String)labels.objectAtIndex(i);
            int labelLength = fontMetrics.stringWidth(label);
            // Extent of this label once rotated, used to shift its start point.
            int labelTextWidth = (int) (labelLength * cos + fontMetrics.getMaxAscent() * sin);
            int labelTextHeight = (int) (labelLength * sin + fontMetrics.getMaxDescent() * cos);
            // Starts the label left of the column centre by its rotated width, so the end of the
            // text lands under the bar.
            int labelX = chartOriginX + i * labelWidth + labelWidth/2 + (int)(fontMetrics.getMaxAscent() * sin) - labelTextWidth;
            // The start baseline is dropped by the rotated height, so the rising text ends near
            // the axis.
            int labelY = barBottom + fontMetrics.getMaxAscent() - (int)(fontMetrics.getMaxDescent() * cos) + labelTextHeight;
            
            graphics.drawString(label, labelX, labelY);
        }
        
        map += "</map>";
        
        // Each call replaces the previously stored map.
        _mapHTML = map;
        
        // If rendering throws MDSGraphicsException, the error is printed and this empty NSData is
        // returned instead.
        NSData data = new NSData();
        
        try {
            // render the image
            data = new NSData(mdsGraphics.generateJpegImage());
        }
        catch (MDSGraphicsException e) {
            System.out.println (e.toString());
        }
        
        return data;
    }

    // escapes text placed into HTML attribute values of the image map
    private static String escapeHtml(String text) {
        // Null input is passed through unchanged.
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example, A&B "x" becomes A&amp;B &quot;x&quot;, while other characters are
            // copied as they are.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
