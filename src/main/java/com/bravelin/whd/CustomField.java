/*
 * Stores one custom field value for an owning record in typed columns: a string with a width-cut
 * short copy, a timestamp, and two decimals. The definition's display style decides which of these
 * columns value() reads and setValue() writes. When no string is stored and the initialized flag
 * is unset, the string getters copy the owner's legacy "custom<N>" value into the new storage and
 * set the flag. validateForSave sets the owner's initializedCustomFields flag. Subclasses supply
 * the entity type through _entityType.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSTimestamp;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public abstract class CustomField extends MDSGenericRecord implements CustomFieldProvider {
	private static Logger _logger = LoggerUtils.getLogger(CustomField.class);

	public void validateForSave() {
		super.validateForSave();

		// Only fields mapped to a legacy numbered column touch the owner, and the flag is written
		// only when it is not already Integer 1, so an owner that is already marked gets no extra
		// change.
		Number oldNumber = definition().oldCustomFieldNumber();
		if (oldNumber != null) {
			_logger.debug("Marking container of custom field '" + definition().label() + "' as initialized...");
			try {
				if (!new Integer(1).equals(handlerEntity().valueForKey("initializedCustomFields"))) {
					handlerEntity().takeValueForKey(new Integer(1), "initializedCustomFields");
				}
			} catch (NSKeyValueCoding.UnknownKeyException ignored) {
				// An owner without this key does not block the save; the exception is only logged
				// at debug level.
				_logger.debug("Custom field container " + handlerEntity().getClass().getName() + " has no 'initializedCustomFields' property: " + ignored, ignored);
			}
		}
	}

	/**
	 * Each concrete subclass returns its own entity type code, which type() exposes instead of a
	 * stored column.
	 */
	protected abstract Integer _entityType();

	/* ========== relationships ========== */

	public EOEnterpriseObject handlerEntity() {return (EOEnterpriseObject) storedValueForKey("handlerEntity");}

	public void setHandlerEntity(EOEnterpriseObject value) {takeStoredValueForKey(value, "handlerEntity");}

	public CustomFieldDefinition definition() {return (CustomFieldDefinition) storedValueForKey("definition");}

	public void setDefinition(CustomFieldDefinition value) {takeStoredValueForKey(value, "definition");}

	public Number type() {return _entityType();}	// denormalized

	/* ========== attributes ========== */

	public Number initialized() {return (Number) storedValueForKey("initialized");}

	public void setInitialized(Number value) {takeStoredValueForKey(value, "initialized");}

	/* ========== persistent value properties ========== */

	public String stringValue() {
		String value = (String) storedValueForKey("stringValue");
		// Migration runs only when both the string and the initialized flag are null. For example,
		// oldCustomFieldNumber 3 reads the owner's "custom3", stores it in both string columns and
		// sets initialized to 1, so a later null value is not migrated again.
		if ((value == null) && (initialized() == null)) {
			Number oldNumber = definition().oldCustomFieldNumber();
			if (oldNumber != null) {
				_logger.debug("Initializing custom field '" + definition().label() + "'...");

				value = (String) handlerEntity().valueForKey("custom" + oldNumber);
				setStringValue(value);	// copy to new storage
				setInitialized(new Integer(1));
			}
		}
		return value;
	}

	public void setStringValue(String value) {
		takeStoredValueForKey(value, "stringValue");
		// The full text stays in stringValue while the short column gets a copy cut to the model
		// width, so both columns always change together.
		takeStoredValueForKey(truncatedIfNecessary(value), CustomFieldDefinition.SHORT_STRING_VALUE_ATTR_NAME);
	}


	/**
	 * Cuts the value to the model width of the short string column.
	 */
	private String truncatedIfNecessary(String value) {
		// Null passes through, so clearing the value clears the short column too.
		if (value == null)
			return value;

		// The width comes from the model entry for this record's own entity, so each subclass
		// entity can declare its own column width.
		String entityName = entityName();
		return MDSDatabaseUtils.stringCutToModelWidth(entityName, CustomFieldDefinition.SHORT_STRING_VALUE_ATTR_NAME, value);
	}

	public String shortStringValue() {
		String value = (String) storedValueForKey(CustomFieldDefinition.SHORT_STRING_VALUE_ATTR_NAME);
		// Same one-time migration as stringValue, so whichever string getter is called first
		// performs it.
		if ((value == null) && (initialized() == null)) {
			Number oldNumber = definition().oldCustomFieldNumber();
			if (oldNumber != null) {
				_logger.debug("Initializing custom field '" + definition().label() + "'...");

				value = (String) handlerEntity().valueForKey("custom" + oldNumber);
				setShortStringValue(value);	// copy to new storage
				setInitialized(new Integer(1));
			}
		}
		return value;
	}

	/**
	 * Writes the full and short columns exactly as setStringValue does, keeping them in step
	 * whichever setter is used.
	 */
	public void setShortStringValue(String value) {
		takeStoredValueForKey(value, "stringValue");
		takeStoredValueForKey(truncatedIfNecessary(value), CustomFieldDefinition.SHORT_STRING_VALUE_ATTR_NAME);
	}

	public NSTimestamp timeValue() {return (NSTimestamp) storedValueForKey("timeValue");}

	public void setTimeValue(NSTimestamp value) {takeStoredValueForKey(value, "timeValue");}

	public BigDecimal numberValue() {return (BigDecimal) storedValueForKey("numberValue");}

	public void setNumberValue(BigDecimal value) {takeStoredValueForKey(value, "numberValue");}

	public BigDecimal numberValue2() {return (BigDecimal) storedValueForKey("numberValue2");}

	public void setNumberValue2(BigDecimal value) {takeStoredValueForKey(value, "numberValue2");}

	/*
	 * non-persistent convenience value accessors
	 */

	public MDSTimePeriod timePeriodValue() {
		// A time period is kept with its amount in numberValue and its unit in numberValue2;
		// intValue drops any fraction, so 2.7 reads back as 2.
		BigDecimal numberValue = numberValue();
		BigDecimal numberValue2 = numberValue2();
		// Each half maps to null on its own, so a period can have an amount without a unit.
		return new MDSTimePeriod(	numberValue == null ? null : Integer.valueOf(numberValue.intValue()),
									numberValue2 == null ? null : Integer.valueOf(numberValue2.intValue()));
	}

	public void setTimePeriodValue(MDSTimePeriod value) {
		if (value == null) {
			setNumberValue(null);
			setNumberValue2(null);
		} else {
			// Reverse of timePeriodValue: amount 5 with unit 2 stores numberValue 5 and
			// numberValue2 2.
			setNumberValue(value.amount() == null ? null : new BigDecimal(value.amount().intValue()));
			setNumberValue2(value.unit() == null ? null : new BigDecimal(value.unit().intValue()));
		}
	}

	public Object value() {
		Object value;
		// NUMBER and CURRENCY read numberValue, DATE and DATE_TIME read timeValue, TIME_PERIOD
		// reads the two number columns, and every other style reads the string column.
		switch (definition().displayStyle()) {
			case NUMBER:
			case CURRENCY:
				value = numberValue();
				break;
			case DATE:
			case DATE_TIME:
				value = timeValue();
				break;
			case TIME_PERIOD:
				value = timePeriodValue();
				break;
			default:
				// The string is decrypted if it is stored encrypted.
				value = MDSCryptString.decryptIfEncrypted(stringValue());
				break;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("CustomField.value(): PK = " + primaryKey() + " returning " + value + " for custom field: " + definition().label());
		}
		return value;
	}

	public void setValue(Object value) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("CustomField.setValue(): PK = " + primaryKey() + " setting " + definition().label() + " to " + value + "...");

			if (value == null) {
				_logger.info("STRACK TRACE", new Exception());
			}
		}
		// All columns are cleared first, so after the switch only the column for the current style
		// holds a value; setTimePeriodValue(null) clears both number columns.
		setTimePeriodValue(null);
		setTimeValue(null);
		setStringValue(null);
		switch (definition().displayStyle()) {
			case NUMBER:
			case CURRENCY:
				setNumberValue(NumberHelper.objectToBigDecimal(value));
				break;
			case DATE:
			case DATE_TIME:
				// The caller must pass an NSTimestamp here, or the cast throws ClassCastException.
				setTimeValue((NSTimestamp) value);
				break;
			case TIME_PERIOD:
				setTimePeriodValue((MDSTimePeriod) value);
				break;
			case TEXT:
				// Non-null values are stored through toString, so Integer 42 is stored as "42".
				if (value != null) {value = value.toString();}
				// Encryption is applied only for the TEXT style and only when the definition
				// enables it.
				if (definition().useEncryptionBoolean()) {value = MDSCryptString.encryptIfUnencrypted((String) value);}
				setStringValue((String) value);
				break;
			default:
				if (value != null) {value = value.toString();}
				setStringValue((String) value);
				break;
		}
	}

	/**
	 * Goes through value(), so encrypted text is shown decrypted and a null value prints as an
	 * empty string.
	 */
	public String toString() {
		Object value = value();
		if (value == null) {value = "";}
		return value.toString();
	}
	public Number deleted() {return (Number) storedValueForKey("deleted");}
	public void setDeleted(Number value) {takeStoredValueForKey(value, "deleted");}
}
