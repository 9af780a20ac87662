package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Subscriber;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class LocationLocator
{
 	protected static Logger _logger = LoggerUtils.getLogger(LocationLocator.class);
  
  /**
   * Builds the location without inserting it; the caller inserts and saves. Both the relationship
   * and the raw subscriber id are set, and deleted and hasParts start at 0.
   */
  private static Location _createLocationWithName(EOEditingContext ec, String locationName, Subscriber subscriber)
  {
    Location loc = new Location();
    loc.setLocationName(locationName);
    loc.setSubscriber(subscriber);
    loc.setSubscriberId(subscriber.id());
    loc.setDeleted(new Integer(0));
    loc.setHasParts(new Integer(0));
    return loc;
  }
  
  
  /** 
   <p> 
   This method locates a location with the specified name and subscriber.
   If a location with the specified name is not found one will be created.
   </p>
   * @param ec The editing context used to perform the data access.
   * @param locationName The name of the location to locate.
   * @param subscriber The subscriber to relate this location to.
   * @return The found or newly created location, or null if an error occurred.
   */

  public static Location locateOrCreateLocationWithName(EOEditingContext ec, String locationName, Subscriber subscriber)
  {
    // Moves the subscriber into ec so the new location's relationship stays within one editing
    // context.
    subscriber = MDSUtils.localInstanceOfObject(ec, subscriber);
    Location location = null;
    
    NSMutableDictionary bindings = new NSMutableDictionary();
    bindings.setObjectForKey(subscriber.id(), "subscriberId");
    bindings.setObjectForKey(locationName, "locationName");
    
    try
    {
      NSArray locations = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Location", "Locations", bindings);
      if (locations.count() > 0)
      {
        // If several locations share the name, the first one fetched is used.
        location = (Location)locations.objectAtIndex(0);
      }
      else
      {
        location = _createLocationWithName(ec, locationName, subscriber);
        ec.insertObject(location);
        ec.saveChanges();
      }
    }
    catch (Exception e)
    {
      // Failures are logged, not thrown, and null is returned. An unsaved new location is
      // removed from ec.
      _logger.error("Error locating/creating location \"" + locationName + "\": " + e, e);
      if (location != null && ec.insertedObjects().containsObject(location))
      {
        ec.deleteObject(location);
      }
      location = null;
    }
    
    return location;
  }
}
