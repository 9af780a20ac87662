/*
 * Marks scheduled messages whose close date has passed as deleted, on an interval read from
 * configuration.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Message;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class MessageCloserDaemon extends DaemonTask {
   /** Define a static logger for this class. */
   protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.messagecloser");
   
   protected static final int DEFAULT_INTERVAL = 5; // minutes
   protected static final int MIN_INTERVAL = DEFAULT_INTERVAL;
   
   public MessageCloserDaemon() {
      super("MessageCloserDaemon");
   }
   
   /**
    * Reads WHDMessageCloserInterval in minutes, raises anything below 5 to 5 and returns seconds.
    * For example, '3' gives 5 * 60 = 300 and '10' gives 600. A non-numeric value makes parseInt
    * throw NumberFormatException.
    */
   public static int interval() {
      int interval = DEFAULT_INTERVAL;

      String intervalStr = AppProperties.getProperty("WHDMessageCloserInterval");
      if (intervalStr != null) {
         interval = Integer.parseInt(intervalStr);
      }

      if (interval < MIN_INTERVAL)
         interval = MIN_INTERVAL;

      //convert from minutes to seconds
      return interval * 60;
   }
   
   public void startDaemonTask(EOEditingContext ec) {

      NSArray<Message> messagesArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            ec, 
            Message.class, 
            "ScheduledMessages", 
            addBindingsForSubscriberRange(null));

      boolean isSaveChangesNeeded = false;
      for (Message aMessage : messagesArray) {
         // A fresh timestamp is taken for each message, and a message closes only when its close
         // date is strictly earlier.
         if (aMessage.scheduledCloseDate().before(new NSTimestamp())) {
            aMessage.setDeleted(new Integer(1));
            _logger.info("Deleting message with text: " + aMessage.text());
            isSaveChangesNeeded = true;
         }
      }

      // One save covers all closures, and a save error is only logged.
      if (isSaveChangesNeeded) {
         try {
            ec.saveChanges();
         }
         catch (Exception ex) {
             _logger.error("Error saving messages to be deleted " + ex);
         }
      }
   }
}
