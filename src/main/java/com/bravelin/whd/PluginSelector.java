/*
 * Declares the accessors a plugin selector record must offer: its plugin descriptor, name and new
 * flag, its owning subscriber, and settable deleted flag and plugin id.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.PluginRegistry;

/**
 * Protocol for plugin selector records. 
 */
public interface PluginSelector { 

	public PluginRegistry.PluginDescriptor descriptor(); 
	public String name(); 
	public boolean isNew(); 

	// attributes 
	public Subscriber subscriber();
	public Number deleted(); 
	public void setDeleted(Number number); 
	public Number pluginId(); 
	public void setPluginId(Number number); 

}
