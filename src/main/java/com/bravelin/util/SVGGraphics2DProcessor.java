package com.bravelin.util;

import com.brimemex.foundation.NSData;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.svg.SVGGraphics2D;

public class SVGGraphics2DProcessor {
  private static Logger _logger = LoggerUtils.getLogger(SVGGraphics2DProcessor.class);

  /**
   * Callback interface for drawing a graphic
   */
  public abstract static class Graphics2DDrawer {
    public abstract void draw(java.awt.Graphics2D g) throws Exception;
  }


  /**
   * Creates a Graphics2D instance and returns the SVG as an NSData.  The graphic will be drawn via the callback
   * provided by the `drawer' argument.
   */
  public static NSData svgDataForGraphis2DDrawer(Dimension dim, Graphics2DDrawer drawer) throws Exception {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    NSData data = new NSData();

    Properties p = new Properties();

    VectorGraphics g = new SVGGraphics2D(bos, dim);
    // startExport must precede drawing, and endExport writes the rest of the document into bos
    // before it is read.
    g.startExport();

    // Do some drawing
    drawer.draw(g);

    // Finish drawing

    g.endExport();

    // Decoded and re-encoded below with the platform default charset, so both steps use the same
    // encoding.
    String svg = bos.toString();

    // Strip out the <desc> element
    int startIdx = svg.indexOf("<desc");
    // Only the first desc element is removed. The exported text must contain one, because a
    // missing tag makes substring throw.
    int endIdx = svg.indexOf("</desc>") + "</desc>".length();
    svg = svg.substring(0, startIdx) + svg.substring(endIdx);

    data = new NSData(svg.getBytes());

    return data;
  }

}
