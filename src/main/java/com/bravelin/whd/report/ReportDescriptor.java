/*
 * Report-specific plugin descriptor type; it adds nothing to PluginRegistry.PluginDescriptor.
 */
package com.bravelin.whd.report;

import com.bravelin.whd.util.PluginRegistry;

public class ReportDescriptor extends PluginRegistry.PluginDescriptor {

}
