package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOCustomObject;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Business logic class for conditions used in alert definitions.
 */
public class Condition extends MDSGenericRecord {

  /** Logging facility for this class. */
  private static Logger _logger = LoggerUtils.getLogger(Condition.class);
  
  
  /**
   * These codes are also indexes into _conditionTypeLabels, so they must stay 1, 2 and 3.
   */
  public static final int NOT_ASSIGNED = 1;
  public static final int NOT_UPDATED = 2;
  public static final int NOT_COMPLETED = 3;

  /**
   * Stopwatch-style timer; labeled "After Creation", or "Since Last Update"
   * for the not-updated condition type.
   * 
   * <p><b>Refers To:</b> {@link Condition#timerType()}</p>
   */
  public static final Integer STOPWATCH_TIMER = new Integer(0);
  
  /**
   * Countdown-style timer measured before the ticket's due date.
   * 
   * <p><b>Refers To:</b> {@link Condition#timerType()}</p>
   */
  public static final Integer COUNTDOWN_TIMER = new Integer(1);
  
  /**
   * Stopwatch-style timer measured after the ticket's due date.
   * 
   * <p><b>Refers To:</b> {@link Condition#timerType()}</p>
   */
  public static final Integer STOPWATCH_TIMER_FROM_DUE_DATE = new Integer(2);
  
  /**
   * Stopwatch-style timer measured from the ticket's creation time.
   * Only offered for the not-updated condition type.
   * 
   * <p><b>Refers To:</b> {@link Condition#timerType()}</p>
   */
  public static final Integer STOPWATCH_TIMER_FROM_CREATION = new Integer(3);
  
  /**
   * Index 0 is a blank placeholder, so each label sits at the index of its condition type code.
   */
  private static final NSArray _conditionTypeLabels = new NSArray(new String[] { "", "Not Assigned", "Not Updated", "Not Completed" });
  
  /**
   * Parallel to _timerTypeLabels: each value and label must share an index and keep the same
   * length.
   */
  private static final NSArray _timerTypeValues = new NSArray(new Integer[] { Condition.STOPWATCH_TIMER, Condition.COUNTDOWN_TIMER, Condition.STOPWATCH_TIMER_FROM_DUE_DATE });
  private static final NSArray _timerTypeLabels = new NSArray(new String[] { "After Creation", "Before Due Date", "After Due Date" });
  
  /**
   * The not-updated list adds STOPWATCH_TIMER_FROM_CREATION as "After Creation" and relabels
   * STOPWATCH_TIMER as "Since Last Update". It must stay parallel to the next array.
   */
  private static final NSArray _timerTypeValuesForUpdateCondition = new NSArray(new Integer[] { Condition.STOPWATCH_TIMER_FROM_CREATION, Condition.STOPWATCH_TIMER, Condition.COUNTDOWN_TIMER, Condition.STOPWATCH_TIMER_FROM_DUE_DATE });
  private static final NSArray _timerTypeLabelsForUpdateCondition = new NSArray(new String[] { "After Creation", "Since Last Update", "Before Due Date", "After Due Date" });
  
  /**
   * Caches the condition provider for this condition.
   */
  private ConditionProvider _provider;

  /**
   * Returns a label to represent the given condition type.
   */
  public static String labelForConditionType(Number conditionType) {
    String label = "";
    if (conditionType != null) {
      // Null gives "", but a code outside 0..3 makes objectAtIndex throw.
      label = (String)_conditionTypeLabels.objectAtIndex(conditionType.intValue());
    }
    return label;
  }

  /**
   * Returns the condition provider for this condition.
   */
  public ConditionProvider provider() {
    // The provider is created once and cached. Changing conditionType afterwards does not replace
    // it, and a null conditionType fails here.
    if (_provider == null) {
      switch (conditionType().intValue()) {
        case NOT_ASSIGNED:
          _provider = new NotAssignedConditionProvider(this);
          break;
          
        case NOT_UPDATED:
          _provider = new NotUpdatedConditionProvider(this);
          break;
          
        case NOT_COMPLETED:
          _provider = new NotCompletedConditionProvider(this);
          break;

        default:
          throw new RuntimeException("ERROR: Unsupported condition type '" + conditionType() + "'");
      }
    }
    
    return _provider;
  }
  
  /**
   * Returns true if this condition references the same record as the given object.
   * 
   * @param obj  an object
   * @return  true if the object references the same record as this condition
   */
  public boolean gidEqualsGidForObject(EOCustomObject obj) {
    boolean isEqual = false;
    if (obj != null && obj instanceof Condition) {
      EOEditingContext ec = this.editingContext();
      // Each global ID comes from its own object's editing context, so records held in different
      // contexts are compared by identity of the stored row.
      isEqual = ec.globalIDForObject(this).equals(((Condition)obj).editingContext().globalIDForObject((Condition)obj));
    }
    return isEqual;
  }
  
  /**
   * Returns the most critical condition of the ticket at the given time.
   *
   * @param aJobTicket  a job ticket
   * @param time  the time to check
   * @return  the condition for this ticket at the given time, or null if the ticket is closed, canceled, or its status type has reminders disabled
   */
  public static Condition conditionOfTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {

    // Each guard returns null without looking at any alerts. Closed or cancelled tickets, and
    // status types with reminders off, never have a condition.
    if (aJobTicket == null) {
      return null;
    }
    
    if (time == null) {
      return null;
    }
    
    if (aJobTicket.isClosedOrCancelled()) {
      return null;
    }
    
    if (aJobTicket.statustype().reminderEnabledBoolean() == false) {
      return null;
    }

    Condition ticketCondition = null;
    // The first condition that tests true wins. The order of reverseSortedAlerts and
    // reverseSortedConditions therefore decides which condition is reported.
    NSArray alerts = aJobTicket.prioritytype().reverseSortedAlerts();
    
    l1: for (Enumeration alertsEnum = alerts.objectEnumerator(); alertsEnum.hasMoreElements(); )
    {
      Alert anAlert = (Alert)alertsEnum.nextElement();
      
      for (Enumeration conditions = anAlert.reverseSortedConditions().objectEnumerator(); conditions.hasMoreElements(); )
      {
        Condition aCondition = (Condition)conditions.nextElement();
        
        boolean result = ConditionProviderUtils.conditionIsTrueForTicketAtTime(aCondition.provider(), aJobTicket, time);
        if (result)
        {
          // found one, that's all we need
          ticketCondition = aCondition;
          // The labeled break leaves both loops at once. A plain break would only move on to the
          // next alert.
          break l1;
        }
      }
      
    }
    
    return ticketCondition; 
  }
  
  /**
   * Returns true if this condition is more critical than the given condition.
   * 
   * This method compares the sort weighting of the two conditions, where 
   * this weighting is first based on the display order of the priority type to which each condition's 
   * alert is assigned, then the level of each condition's alert, then the display order of the condition itself.
   * A higher value is more critical.
   * 
   * @param condition  the condition to compare this condition against
   * @return  true if this condition is more critical than the given condition
   */
  public boolean isMoreCriticalThanCondition(Condition condition) {
    // A null argument counts as less critical than any condition.
    boolean isMoreCritical = false;
    
    if (condition == null) {
      isMoreCritical = true;
    }
    else {
      int thisPriorityTypeLevel = alert().priorityType().displayOrder().intValue();
      int thisAlertLevel = alert().level().intValue();
      int thisConditionLevel = this.displayOrder().intValue();
      
      int otherPriorityTypeLevel = condition.alert().priorityType().displayOrder().intValue();
      int otherAlertLevel = condition.alert().level().intValue();
      int otherConditionLevel = condition.displayOrder().intValue();

      // Compares lexicographically on priority type displayOrder, then alert level, then condition
      // displayOrder. Example: (2, 1, 5) against (2, 3, 0) is not more critical, because 1 < 3
      // decides before displayOrder is checked. Fully equal triples also give false.
      if (thisPriorityTypeLevel > otherPriorityTypeLevel) {
        isMoreCritical = true;
      }
      else if (thisPriorityTypeLevel == otherPriorityTypeLevel) {
        if (thisAlertLevel > otherAlertLevel) {
          isMoreCritical = true;
        }
        else if (thisAlertLevel == otherAlertLevel) {
          if (thisConditionLevel > otherConditionLevel) {
            isMoreCritical = true;
          }
        }
      }
    }
    
    return isMoreCritical;
  }
  
  /**
   * Returns the techs who should receive a reminder from this condition
   * for the given ticket.
   * 
   * @param aJobTicket  the ticket to check
   * @return  the list of recipients
   */
  public NSArray<Tech> recipientsForTicket(JobTicket aJobTicket) {
    // The tech section runs first on an empty list, so only the later sections need to check for
    // duplicates.
    NSMutableArray<Tech> recipients = new NSMutableArray<Tech>();
    
    //------------------
    // Ticket Technician Notifications
    //------------------
    if (this.notifyTechBoolean() && this.provider().supportsTechEmail()) {
      
      // If the ticket is assigned to a technician, send that technician a reminder
      if (aJobTicket.clientTech() != null) {
        recipients.addObject(aJobTicket.clientTech());
      }
      // If the ticket is assigned to a tech level within a tech group, send the individual techs 
      // within that tech level a reminder
      else if (aJobTicket.clientTech() == null && aJobTicket.techGroupLevel() != null) {
        recipients.addObjectsFromArray(aJobTicket.filteredTechGroupLevelTechs());
      }
      // If the ticket is assigned to a group, send that group's manager a reminder
      else if (aJobTicket.groupManager() != null) {
        recipients.addObject(aJobTicket.groupManager());
      }      
    }

    //------------------
    // Ticket Supervisor Notifications
    //------------------
    if (this.notifySupervisorBoolean() && this.provider().supportsSupervisorEmail()) {

      // If the ticket is assigned to a technician, send that technician's supervisor a reminder
      if (aJobTicket.clientTech() != null && aJobTicket.clientTech().supervisor() != null) {
        // A tech with no supervisor falls through to the group-manager branch, then to the problem
        // type's client.
        if (!recipients.containsObject(aJobTicket.clientTech().supervisor())) {
          recipients.addObject(aJobTicket.clientTech().supervisor());
        }
      }
      // If the ticket is assigned to a group, send that group's manager a reminder
      else if (aJobTicket.groupManager() != null) {
        if (!recipients.containsObject(aJobTicket.groupManager())) {
          recipients.addObject(aJobTicket.groupManager());
        }
      }
      // Otherwise, send the problem type's assigned tech a reminder
      else if (aJobTicket.problemtype().client() != null) {
        if (!recipients.containsObject(aJobTicket.problemtype().client())) {
          recipients.addObject(aJobTicket.problemtype().client());
        }
      }
    }
    
    //------------------
    // Group Manager Notifications
    //------------------
    if (this.notifyGroupMgrBoolean() && this.provider().supportsGroupMgrEmail()) {
      // If the ticket is assigned to a group, send that group's manager a reminder
      if (aJobTicket.groupManager() != null) {
        if (!recipients.containsObject(aJobTicket.groupManager())) {
          recipients.addObject(aJobTicket.groupManager());
        }
      }
    }
    
    return recipients;
  }

  /**
   * Overridden to serialize the arguments dictionary into the args data.
   * 
   * @see com.brimemex.eocontrol.EOCustomObject#validateForSave()
   */
  @Override
  public void validateForSave() throws NSValidation.ValidationException {
    super.validateForSave();
    
    // Serializing only a loaded dictionary avoids writing empty args over stored data that was
    // never read.
    if (_argsDict != null) {
      // only bother updating if the dictionary exists
      // otherwise, there's no point in serializing an empty dictionary since
      // nothing will change
      this.setArgs(MDSDictionaryConverter.dataForSerializableObject(_argsDict));
      
      // Updating the snapshot here stops argsDict() from reloading the data that was just written.
      this._argsSnapshot = this.args();
    }
    
  }
  
  private transient NSMutableDictionary _argsDict = null;
  private transient NSData _argsSnapshot = null;
  
  /**
   * Returns a dictionary of the arguments for this condition, reloading it
   * from the stored data when that data has changed.
   */
  public NSMutableDictionary argsDict() {
    // Reloads on first use, or when the stored args differ from the last snapshot. Null args never
    // trigger a reload once the dictionary exists.
    if (_argsDict == null || (args() != null && !args().equals(_argsSnapshot))) {
      NSDictionary dictFromDb = null;
        
      try {
        dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(args());
      } 
      catch (Exception e) {
        EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName());
        String msg = "Error encountered while attempting to deserialize arguments for " + entity.externalName() + " record with " + MDSDatabaseUtils.pkColumnNameForEntity(entity) + " = " + MDSDatabaseUtils.primaryKeyForObject(this) + " (args = " + args() + "): " + MDSUtils.beautifiedMessageForThrowable(e);
        _logger.error(msg, e);
        // The log message and the exception carry the table, key column and key, so the bad row
        // can be found. The error is always rethrown after logging.
        throw new RuntimeException(msg, e);
      }
      this._argsSnapshot = this.args();
      if (_argsDict == null) {
        _argsDict = new NSMutableDictionary();
      }
      // Entries are merged into the existing dictionary, so keys absent from the new data keep
      // their old values.
      _argsDict.addEntriesFromDictionary(dictFromDb);
    }
    // Called on every access, including reads, because callers may change the returned dictionary
    // in place. This marks the record as changed so validateForSave writes the arguments back.
    this.willChange();
    return _argsDict;
  }
  
  
  
  public String label() {
    return (String)storedValueForKey("label");
  }
  
  
  public void setLabel(String value) {
    takeStoredValueForKey(value, "label");
  }
  
  
  /**
   * Returns a flag indicating whether or not this condition is enabled.
   */
  public boolean isEnabled() {
    return this.provider().isEnabled();
  }

  public Number conditionType() {
    return (Number)storedValueForKey("conditionType");
  }
  
  public void setConditionType(Number value) {
    takeStoredValueForKey(value, "conditionType");
  }
  
  
  public NSData args() {
    return (NSData)storedValueForKey("args");
  }
  
  
  public void setArgs(NSData value) {
    takeStoredValueForKey(value, "args");
  }
  
  
  public Number notifyTech() {
    return (Number)storedValueForKey("notifyTech");
  }
  public void setNotifyTech(Number value) {
    takeStoredValueForKey(value, "notifyTech");
  }
  public boolean notifyTechBoolean() {
    // Only an Integer equal to 1 counts as true. Null, 0, or a Long 1 all give false.
    return new Integer(1).equals(this.notifyTech());
  }
  public void setNotifyTechBoolean(boolean value) {
    this.setNotifyTech(new Integer(value ? 1 : 0));
  }
  
  
  public Number notifySupervisor() {
    return (Number)storedValueForKey("notifySupervisor");
  }
  public void setNotifySupervisor(Number value) {
    takeStoredValueForKey(value, "notifySupervisor");
  }
  public boolean notifySupervisorBoolean() {
    return new Integer(1).equals(this.notifySupervisor());
  }
  public void setNotifySupervisorBoolean(boolean value) {
    this.setNotifySupervisor(new Integer(value ? 1 : 0));
  }
  
  
  public Number notifyGroupMgr() {
    return (Number)storedValueForKey("notifyGroupMgr");
  }
  public void setNotifyGroupMgr(Number value) {
    takeStoredValueForKey(value, "notifyGroupMgr");
  }
  public boolean notifyGroupMgrBoolean() {
    return new Integer(1).equals(this.notifyGroupMgr());
  }
  public void setNotifyGroupMgrBoolean(boolean value) {
    this.setNotifyGroupMgr(new Integer(value ? 1 : 0));
  }
  
  
  public Number displayOrder() {
    return (Number)storedValueForKey("displayOrder");
  }
  public void setDisplayOrder(Number value) {
    takeStoredValueForKey(value, "displayOrder");
  }
  
  
  public Alert alert() {
    return (Alert)storedValueForKey("alert");
  }
  public void setAlert(Alert value) {
    takeStoredValueForKey(value, "alert");
  }
  
  
  /**
   * Returns the timer type to use for this condition.  
   * Defaults to STOPWATCH_TIMER if unspecified.
   * 
   * @see Condition#STOPWATCH_TIMER
   * @see Condition#COUNTDOWN_TIMER
   * @see Condition#STOPWATCH_TIMER_FROM_DUE_DATE
   * @see Condition#STOPWATCH_TIMER_FROM_CREATION
   */
  public Number timerType() {
    Number timerType = (Number)this.argsDict().objectForKey("timerType");
    // A missing key reads as STOPWATCH_TIMER (0), but that default is not written into the
    // dictionary.
    return timerType == null ? Condition.STOPWATCH_TIMER : timerType;
  }
  
  
  /**
   * Sets the timer type value for this condition.
   * 
   * @param value  a timer type value
   */
  public void setTimerType(Number value) {
    // Changes only the in-memory dictionary. The stored args are updated by validateForSave.
    this.argsDict().setObjectForKey(value, "timerType");
  }
  
  
  /**
   * Returns a list of possible timer type values to use for this condition.
   */
  public NSArray timerTypeValues() {
    return _timerTypeValues;
  }
  
  
  /**
   * Returns a list of possible timer type labels to use for this condition.
   */
  public NSArray timerTypeLabels() {
    return _timerTypeLabels;
  }
  
  public NSArray timerTypeValuesForUpdateCondition() {
    return _timerTypeValuesForUpdateCondition;
  }
  
  public NSArray timerTypeLabelsForUpdateCondition() {
    return _timerTypeLabelsForUpdateCondition;
  }
  
}
