/*
 * Declares a single-method contract through which implementations supply a TsvExporter.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.TsvExporter;

public interface HelpDeskExporter {
  public TsvExporter exporter();
}
