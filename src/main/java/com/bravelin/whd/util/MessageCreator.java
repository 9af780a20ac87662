/*
 * Creates, updates and soft-deletes Message records aimed at a subscriber's admin-only tech group,
 * all within the caller's editing context. Each public method replaces a null subscriber with the
 * one whose id is 1, and otherwise uses the given subscriber's instance in ec. The two
 * message-writing methods then look up the group through the AdminOnly fetch specification and do
 * nothing if it comes back null. newAdminMessage inserts and saves under an ec lock, while
 * clearMessageOfType and enableAdminMessageOfType only change objects in ec and leave saving to
 * the caller.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TechGroup;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/*
    Class for creating system messages that are shown to the
    subscriber's admin-only tech group.
*/
public class MessageCreator
{
  private static Logger _logger = LoggerUtils.getLogger(MessageCreator.class);
  
  /*
    Create a new admin message.
  */
  public static void newAdminMessage(EOEditingContext ec, Subscriber subscriber,
                                    String msg)
  {
    if (subscriber == null) subscriber = getDefaultSubscriber(ec);
    else subscriber = MDSUtils.localInstanceOfObject(ec, subscriber);

    TechGroup adminOnlyTechGroup = getAdminOnlyTechGroup(ec, subscriber);
    
    if (adminOnlyTechGroup != null)
    {
      // The lock is held from insert through save and released in finally, so an exception from
      // saveChanges still unlocks ec; the inserted message then stays in ec unsaved.
      ec.lock();
      try
      {
        Message aMessage = (Message)EOUtilities.createAndInsertInstance(ec, "Message");
        aMessage.setSubscriber(subscriber);
        aMessage.setText(msg);
        // Clearing first means the admin-only group is added to an empty list.
        aMessage.setTechGroups(NSArray.EmptyArray);
        aMessage.addToTechGroups(adminOnlyTechGroup);
        aMessage.setShowTechs(new Integer(1));
        aMessage.setSpecifyTechGroups(new Integer(1));
        aMessage.setReadTechs(NSArray.EmptyArray);
        aMessage.setDate(new NSTimestamp());
        aMessage.setScheduledStartDate(new NSTimestamp());
        aMessage.setDeleted(new Integer(0));
        ec.saveChanges();
      }
      finally
      {
        ec.unlock();
      }
    }
  }

  /**
   * Flags every message of the given type for the subscriber as deleted by setting the flag to 1;
   * the records are kept, nothing is saved here, and no match leaves ec untouched.
   */
  public static void clearMessageOfType(EOEditingContext ec, Subscriber subscriber, Integer messageType)
  {
    if (subscriber == null) subscriber = getDefaultSubscriber(ec);
    else subscriber = MDSUtils.localInstanceOfObject(ec, subscriber);

    NSMutableDictionary<String, Object> bindings = new NSMutableDictionary();
    bindings.setObjectForKey(subscriber, "subscriber");
    bindings.setObjectForKey(messageType, "messageType");
    
    NSArray<Message> messages = MDSDatabaseUtils.objectsMatchingValues(ec, Message.class, bindings);
    
    for (Message aMessage : messages)
    {
      aMessage.setDeleted(new Integer(1));  
    }
  }
  
  public static void enableAdminMessageOfType(EOEditingContext ec, Subscriber subscriber,
                                             String msg, Integer messageType) throws IllegalStateException
  {
    if (subscriber == null) subscriber = getDefaultSubscriber(ec);
    else subscriber = MDSUtils.localInstanceOfObject(ec, subscriber);
    
    TechGroup adminTechGroup = getAdminOnlyTechGroup(ec, subscriber);

    if (adminTechGroup != null)
    {
      NSMutableDictionary<String, Object> bindings = new NSMutableDictionary();
      bindings.setObjectForKey(subscriber, "subscriber");
      // Without a type only the subscriber filters the fetch, so the first message of any type for
      // that subscriber is reused.
      if (messageType != null) bindings.setObjectForKey(messageType, "messageType");
      NSArray<Message> messages = MDSDatabaseUtils.objectsMatchingValues(ec, Message.class, bindings);
      
      Message aMessage;
      // An existing match is overwritten rather than duplicated; with several matches only the
      // first in fetch order changes.
      if (messages.count() > 0)
      {
        aMessage = messages.objectAtIndex(0);
      }
      else
      {
        // New messages are inserted into ec but not saved here.
        aMessage = (Message)EOUtilities.createAndInsertInstance(ec, "Message");
        aMessage.setSubscriber(subscriber);
        aMessage.setMessageType(messageType);
      }

      aMessage.setText(msg);
      aMessage.setTechGroups(NSArray.EmptyArray);
      aMessage.setReadTechs(NSArray.EmptyArray);
      aMessage.setClosedTechs(NSArray.EmptyArray);
      aMessage.addToTechGroups(getAdminOnlyTechGroup(ec, subscriber));
      aMessage.setShowTechs(new Integer(1));
      aMessage.setSpecifyTechGroups(new Integer(1));
      aMessage.setReadTechs(NSArray.EmptyArray);
      aMessage.setDate(new NSTimestamp());
      aMessage.setScheduledStartDate(new NSTimestamp());  
      // Resetting deleted to 0 revives a matched message that clearMessageOfType had flagged.
      aMessage.setDeleted(new Integer(0));
    }
    
  }
  
  
  /**
   * The fallback is the subscriber with id 1; if none exists a RuntimeException is thrown, so a
   * null subscriber never gets past this point.
   */
  private static Subscriber getDefaultSubscriber(EOEditingContext ec)
  {
    Subscriber subscriber = null;
    
    NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsMatchingValues(ec, Subscriber.class, new NSDictionary(new Integer(1), "id"));
    if (subscribers.count() == 0) throw new RuntimeException("ERROR: Could not get subscriber object.");
    subscriber = subscribers.objectAtIndex(0);
    
    return subscriber;
  }
  
  
  /**
   * Any exception from the fetch is logged and becomes null, which both callers treat as nothing
   * to do.
   */
  private static TechGroup getAdminOnlyTechGroup(EOEditingContext ec, Subscriber subscriber)
  {
    TechGroup adminOnlyTechGroup = null;
    
    try
    {
      adminOnlyTechGroup = (TechGroup)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(subscriber, "subscriber"));
    }
    catch (Exception ex)
    {
      _logger.error("No AdminOnly Tech Group found: " + ex, ex);  
    }
    
    return adminOnlyTechGroup;
  }
}
