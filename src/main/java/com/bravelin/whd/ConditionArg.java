package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXEnterpriseObject;
import er.extensions.eof.ERXQ;

import java.math.BigDecimal;

/**
 * Business logic class for arguments to conditions.
 */
public class ConditionArg extends MDSGenericRecord {

  public QualifierCondition condition() {
     return (QualifierCondition)storedValueForKey("condition");
  }
  public void setCondition(QualifierCondition value) {
     takeStoredValueForKey(value, "condition");
  }

  public Number displayIndex()
  {
    return (Number)storedObjectForKey("displayIndex");
  }
  
  /**
   * The displayIndex is the position of this argument within its condition.
   */
  public void setDisplayIndex(Number i)
  {
    takeStoredValueForKey(i, "displayIndex");
  }
  
  /** Returns the condition argument with the next displayIndex value. */
  public ConditionArg nextConditionArg()
  {
    // Assumes display indexes are consecutive within the condition, and fails if displayIndex is
    // null. toString relies on a null result once the end is reached.
    int nextIndex = displayIndex().intValue() + 1;
    return condition().conditionArgWithDisplayIndex(nextIndex); 
  }
  
  /** Returns the condition argument with the previous displayIndex value. */
  public ConditionArg previousConditionArg()
  {
    int prevIndex = displayIndex().intValue() - 1;
    // Index 0 is the first argument, so no lookup is done below it.
    if (prevIndex >= 0) {
      return condition().conditionArgWithDisplayIndex(prevIndex); 
    }
    else {
      return null;
    }
  }
  
  
  public String textValue() {
    return (String)storedValueForKey("textValue");
  }
  
  public void setTextValue(String value) {
    takeStoredValueForKey(value, "textValue");
  }
  
  public NSTimestamp dateValue() {
    return (NSTimestamp)storedValueForKey("dateValue");
  }
  
  
  public void setDateValue(NSTimestamp value) {
    takeStoredValueForKey(value, "dateValue");
  }
    
  public BigDecimal decimalValue()
  {
    BigDecimal value = (BigDecimal)storedValueForKey("decimalValue");
    
	return value;
  }
  
  public void setDecimalValue(BigDecimal value)
  {
    takeStoredValueForKey(value, "decimalValue");
  }
  
  public Number numberValue() {
    return (Number)storedValueForKey("numberValue");
  }
  public void setNumberValue(Number value) {
    takeStoredValueForKey(value, "numberValue");
  }
  
  public Number numberValue2() {
    return (Number)storedValueForKey("numberValue2");
  }
  public void setNumberValue2(Number value) {
    takeStoredValueForKey(value, "numberValue2");
  }
  
  /**
   * Returns the arguments as a MDSTimePeriod.
   */
  public MDSTimePeriod timePeriod()
  {
    // The casts require Integer values, so another Number subclass throws here.
    Integer numberValue = (Integer)this.numberValue();
    Integer numberValue2 = (Integer)this.numberValue2();
    // With both fields null, the period gets the DAYS unit and a null amount. With only an amount
    // set, the unit stays null.
    if (numberValue2 == null && numberValue == null) {
      numberValue2 = this.defaultUnit();
    }
   
    return new MDSTimePeriod(numberValue, numberValue2);
  }
  
  private Integer defaultUnit()
  {
    return MDSTimePeriod.DAYS;
  }
  
  public void setTimePeriod(MDSTimePeriod value)
  {
    if (value == null) {
      this.setNumberValue(null);
      this.setNumberValue2(null);
    }
    else {
      this.setNumberValue(value.amount());
      this.setNumberValue2(value.unit());
    }
  }

  public Number entityPk() {
    return (Number)storedValueForKey("entityPk");
  }
  public void setEntityPk(Number value) {
    takeStoredValueForKey(value, "entityPk");
  }
  
  /**
   * Kept in memory only. Changing entityPk directly does not clear it, so a cached value outlives
   * a new key.
   */
  private ERXEnterpriseObject _entityValue;
  
  /**
   * Returns the entity value based on the entity PK (@see #entityPk).  If
   * entity PK is undefined, the return value is undefined.<br>
   * 
   * If the entity value has already been retrieved (i.e., this method or 
   * #setEntityValue has been called), the value returned is immediately returned.
   * 
   * @param entityType  a class representing the type of entity to look up
   * @param primaryKeyName  the class-specific primary key name of the entity to look up
   * 
   * @return  the entity value, or null if not yet defined
   */
  public <T extends ERXEnterpriseObject> T entityValue(Class<T> entityType, String primaryKeyName) {
    if (_entityValue == null) {
      Number pk = entityPk();
      if (pk != null) {
        // Matches only records of the same subscriber as the condition's qualifier, not marked
        // deleted (0 or null), with the given key.
        EOQualifier qualifier = ERXQ.and(
            ERXQ.equals("subscriber", this.condition().qualifier().subscriber()),
            ERXQ.or(
                ERXQ.equals("deleted", 0),
                ERXQ.isNull("deleted")),
            ERXQ.equals(primaryKeyName, pk));
        NSArray<T> matchingObjects = MDSDatabaseUtils.objectsMatchingQualifier(this.editingContext(), entityType, qualifier);
        // Of several matches the last is kept. No match leaves null, which is not cached, so the
        // query runs again on the next call.
        _entityValue = matchingObjects.lastObject();    
      }
    }
    
    return (T)_entityValue;
  }
  
  /**
   * Sets the entity value.
   * <p><b>NOTE:</b> Use of this method guarantees that when {@link #entityValue} is called, 
   * that exact reference that was set here will always be returned for that record.
   * @param value
   */
  public void setEntityValue(ERXEnterpriseObject value) {
    _entityValue = value;
    // The key string is parsed as an Integer, so a non-numeric primary key throws
    // NumberFormatException.
    this.setEntityPk(value == null ? null : new Integer(value.primaryKey()));
    
  }
  
  /**
   * Returns this argument's arbitrary value.
   */
  public Object value() {
    // Precedence is text, then date, then decimal, then number. A non-null numberValue2 turns the
    // number into a time period. entityPk is never returned here.
    Object value = this.textValue();

    if (value == null) {
      value = this.dateValue();
      
      if (value == null) {
        value = this.decimalValue();
         
        if (value == null) {
          value = this.numberValue();
        
          Number timePeriodUnit = this.numberValue2();
          if (timePeriodUnit != null) {
            value = this.timePeriod();
          }
        }
      }
    }
   
    return value;
  }
  
  /**
   * Sets the value to the argument, which can be a variety of types.  
   * Resets all properties that as not as specific as the given type.  
   * For example, when given an MDSTimePeriod, both numberValue and
   * numberValue2 will be set correctly; however, all of the other properties 
   * will be reset to null.
   * 
   * @param value  a value of one of the following types:
   * <ul>
   *   <li><em><b>textValue:</b></em> <tt>String</tt></li>
   *   <li><em><b>dateValue:</b></em> <tt>NSTimestamp</tt></li>
   *   <li><em><b>decimalValue:</b></em> <tt>BigDecimal</tt></li>
   *   <li><em><b>numberValue:</b></em> <tt>Number</tt> (any type other than BigDecimal)</li>
   *   <li><em><b>numberValue(s):</b></em> <tt>MDSTimePeriod</tt></li>
   *   <li><em><b>entityPk:</b></em> <tt>ERXEnterpriseObject</tt></li>
   *   
   * </ul>
   * 
   * @throws IllegalArgumentException  if the value is of an unknown type
   */
  public void setValue(Object value) {

    // Every slot is cleared first, so at most one kind of value is stored afterwards.
    // setEntityValue(null) also drops the cached entity.
    this.setTextValue(null);    
    this.setDateValue(null);    
    this.setNumberValue(null);
    this.setDecimalValue(null);
    this.setTimePeriod(null);
    this.setEntityValue(null);
    
    if (value != null) {
  
      if (value instanceof String) {
        this.setTextValue((String)value);
        
      }
      else if (value instanceof NSTimestamp) {
          this.setDateValue((NSTimestamp)value);
        
      }
      else if (value instanceof java.math.BigDecimal || value instanceof com.ibm.icu.math.BigDecimal) {
        BigDecimal decimalValue = NumberHelper.objectToBigDecimal(value);
          this.setDecimalValue(decimalValue);
      }
      else if (value instanceof Number) {
          this.setNumberValue((Number)value);
        
      }
      else if (value instanceof MDSTimePeriod) {
          this.setTimePeriod((MDSTimePeriod)value);
        
      }
      else if (value instanceof ERXEnterpriseObject) {
        this.setEntityValue((ERXEnterpriseObject)value);
      }
      else {
          throw new IllegalArgumentException("Received value of unknown type: " + value.getClass().getName());
      }
      
    }
  }
  
  @Override
  public String toString() 
  {
    String str = String.valueOf(this.value());
    
    // Recurses through the following arguments, so three arguments print as "a -> b -> c".
    ConditionArg nextConditionArg = this.nextConditionArg();
    if (nextConditionArg != null) {
      str += " -> " + nextConditionArg;
    }

    return str;
  }

}
