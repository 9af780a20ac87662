/*
 * Lets a page pick a time zone while the binding carries only the zone's ID string. Before each
 * render, appendToResponse turns the bound ID into a descriptor from a static ID-to-descriptor
 * map, and after request values are taken, the descriptor in selectedTimeZoneDescriptor is turned
 * back into an ID and pushed to the binding. The map and the sorted descriptor list are static, so
 * all instances share them. Each is built on first use and then reused.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.util.TimeZone;

import org.apache.log4j.Logger;

public class TimeZonePicker extends ERXComponent {

    protected static Logger _logger =
                              LoggerUtils.getLogger(TimeZonePicker.class);

    /**
     * Bindings
     */

    /** The ID of the selected time zone. */
    public static final String _TIME_ZONE_ID_KEY = "timeZoneId";

    public TimeZonePicker(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public TimeZoneDescriptor aTimeZoneDescriptor;
    public TimeZoneDescriptor selectedTimeZoneDescriptor;

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// An ID that is not in the map, such as one starting with "US/", which the map leaves out,
    	// gives null, so no zone shows as selected.
    	selectedTimeZoneDescriptor =
    		(TimeZoneDescriptor) _timeZoneDescriptorsKeyedByID().objectForKey(
    	  	  valueForBinding(_TIME_ZONE_ID_KEY));
    	super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	super.takeValuesFromRequest(aRequest, aContext);
    	// This runs after super, so the field already holds the submitted choice. No selection
    	// writes null back to the timeZoneId binding.
    	setValueForBinding(selectedTimeZoneDescriptor == null ? null :
                           selectedTimeZoneDescriptor.tz.getID(), _TIME_ZONE_ID_KEY);
    }

    /*
     * Wraps a time zone for display, named by its raw GMT offset followed by
     * its ID with "_" replaced by spaces.
     */
    public static class TimeZoneDescriptor {

      public TimeZone tz;

      public TimeZoneDescriptor(TimeZone tz) {
        this.tz = tz;
      }

      public String name() {
        // Uses the raw offset, so daylight saving is ignored. For example, -18000000 ms gives
        // minOffset -300, hour -5 and min 0, which yields "(GMT-5:00) America/New York". For
        // -12600000 ms, minOffset is -210, hour truncates to -3 and min is abs(-30), so the prefix
        // is "(GMT-3:30)".
        int minOffset = tz.getRawOffset() / 60000;
        int hour = minOffset / 60;
        int min = Math.abs(minOffset % 60);
        String name = "(GMT" + (hour >= 0 ? "+" : "") + hour + ":" +
                      ((min < 10) ? "0" : "") + min + ") " +
                      tz.getID().replaceAll("_", " ");
        return name;
      }

      public String toString() {
        return (tz == null) ? "null" : name();
      }
    }

    private static NSDictionary _timeZoneDescriptorsKeyedByID = null;
    private static NSDictionary _timeZoneDescriptorsKeyedByID() {
      if ( _timeZoneDescriptorsKeyedByID == null ) {
        NSMutableDictionary timeZoneDescriptorsKeyedByID = new NSMutableDictionary();
        TimeZone aZone;
        NSMutableArray timeZones = new NSMutableArray();
        String[] ids = TimeZone.getAvailableIDs();
        for ( int i=0; i<ids.length; i++ ) {
          String id = ids[i];
          // IDs with these prefixes appear in neither the map nor the picker list.
          if ( id.startsWith("US/") || id.startsWith("SystemV/") ) {
            continue; // skip
          }
          aZone = TimeZone.getTimeZone(id);
          timeZoneDescriptorsKeyedByID.setObjectForKey(new TimeZoneDescriptor(aZone), aZone.getID());
        }
        _timeZoneDescriptorsKeyedByID = timeZoneDescriptorsKeyedByID;
      }
      return _timeZoneDescriptorsKeyedByID;
    }

    private static NSArray _timeZoneDescriptors = null;
    public NSArray timeZoneDescriptors() {
      if ( _timeZoneDescriptors == null ) {
        NSMutableArray sortOrderings = new NSMutableArray();
        EOSortOrdering sortOrdering;
        // Key-value coding calls tz.getRawOffset() and tz.getID(). Zones are ordered by offset,
        // and zones sharing an offset are ordered by ID.
        sortOrdering = new EOSortOrdering("tz.getRawOffset", EOSortOrdering.CompareAscending);
        sortOrderings.addObject(sortOrdering);
        sortOrdering = new EOSortOrdering("tz.getID", EOSortOrdering.CompareAscending);
        sortOrderings.addObject(sortOrdering);
        _timeZoneDescriptors = EOSortOrdering.sortedArrayUsingKeyOrderArray(
                                  _timeZoneDescriptorsKeyedByID().allValues(), sortOrderings);
      }
      return _timeZoneDescriptors;
    }

}
