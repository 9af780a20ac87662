/*
 * Enterprise object for an admin contact role tied to one subscriber, with to-many links to
 * problem types and clients, each read and written by key. A transient flag, set on insertion and
 * cleared at save, marks an unsaved role. While that flag is set, sortedProblemTypes returns an
 * empty array instead of querying the subscriber's problem types.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class AdminContactRole extends MDSGenericRecord {

   protected static Logger _logger = LoggerUtils.getLogger(AdminContactRole.class);

   
   //  Transient attribute
   private boolean _isNew = false;

   public void awakeFromInsertion(EOEditingContext ec) {
      super.awakeFromInsertion(ec);
      _isNew = true;
   }

   public boolean isNew( ) { return _isNew; }
   public void setIsNew(boolean newIsNew) { _isNew = newIsNew; }

   public Subscriber subscriber() { return (Subscriber)storedValueForKey("subscriber"); }
   public void setSubscriber(Subscriber value) { takeStoredValueForKey(value, "subscriber"); }

   /**
    * Fills a null roleName with "Undefined" before saving and clears the new flag, so later
    * sortedProblemTypes calls query the subscriber's problem types.
    */
   public void validateForSave() {
      super.validateForSave();
      if (roleName() == null)
         setRoleName("Undefined");
      setIsNew(false);
   }

   public String roleName() { return (String)storedValueForKey("roleName"); }
   public void setRoleName(String value) { takeStoredValueForKey(value, "roleName"); }

   public NSArray problemTypes() { return (NSArray)storedValueForKey("problemTypes"); }
   public void setProblemTypes(NSMutableArray value) { takeStoredValueForKey(value, "problemTypes"); }
   public void addToProblemTypes(ProblemType object) {
      NSMutableArray array = (NSMutableArray)problemTypes();
      // Notifies the editing context before the stored array is changed in place, so the
      // relationship edit is tracked.
      willChange();
      array.addObject(object);
   }
   public void removeFromProblemTypes(ProblemType object) {
      NSMutableArray array = (NSMutableArray)problemTypes();
      willChange();
      array.removeObject(object);
   }
   
   public NSArray sortedProblemTypes( ) {
      NSArray problemTypes = null;
      if (!isNew( )) {
         NSDictionary bindings = new NSDictionary(subscriber( ).id( ), "subscriberId");
         EOEditingContext ec = editingContext( );
         NSArray coreArray = ProblemType.problemTypeArrayForSubscriberId(ec, subscriber( ).id( ), false, null);
         NSMutableArray assignedPts = new NSMutableArray( );
         // Keeps only those subscriber problem types whose adminContactRoles include this role.
         problemTypes = ERXQ.filtered(coreArray, ERXQ.containsObject("adminContactRoles", this));
      } else {
         problemTypes = NSArray.EmptyArray;
      }
      return problemTypes;
   }

   public NSArray clients() { return (NSArray)storedValueForKey("clients"); }
   public void setClients(NSMutableArray value) { takeStoredValueForKey(value, "clients"); }
   /**
    * Same order as addToProblemTypes: willChange first, then an in-place add to the clients array.
    */
   public void addToClients(Client object) {
      NSMutableArray array = (NSMutableArray)clients();
      willChange();
      array.addObject(object);
   }
   public void removeFromClients(Client object) {
      NSMutableArray array = (NSMutableArray)clients();
      willChange();
      array.removeObject(object);
   }

}
