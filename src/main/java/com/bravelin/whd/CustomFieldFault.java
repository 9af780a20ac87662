package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.ui.DisplayStyle;
import com.brimemex.eocontrol.EOEnterpriseObject;

import org.apache.commons.lang.ObjectUtils;

/** I stand in for a CustomField that doesn't exist yet. I hold a
  * transient value, which defaults to whatever is appropriate for the
  * display style of my {@link CustomFieldDefinition}. Setting my value
  * doesn't write anything to the db.
  */
public class CustomFieldFault implements CustomFieldProvider {




	private CustomFieldDefinition definition;
	private Object value = null;
	/**
	 * Zero means not deleted. CustomFieldHandler.permanentlyStripInvalidFields drops providers
	 * whose deleted is 1.
	 */
	private static final Number NOT_DELETED = new Integer(0);
	private Number deleted = NOT_DELETED;
	private EOEnterpriseObject handlerEntity;




	public CustomFieldFault (CustomFieldDefinition definition, EOEnterpriseObject handlerEntity) {
		this.definition = definition;
		this.handlerEntity = handlerEntity;
	}



// My Interface




	public CustomFieldDefinition definition () {return definition;}
	public Number type () {return definition.type();}
	public EOEnterpriseObject handlerEntity () {return handlerEntity;}
	public Number deleted () {return deleted;}
	public void setDeleted (Number value) {deleted = value;}




	/** Set my transient value. <i>Doesn't write to db.</i>
	 */
	public void setValue (Object value) {this.value = value;}




	/** When no value has been set, I use the default value for
	 *  my definition's display style.
	 */
	public Object value () {
		// A null default is not cached, so DATE, NUMBER and similar styles recompute it on every
		// read. Setting null brings back the default on the next read.
		if(value == null) {
			value = defaultValueForDisplayStyle(definition().displayStyle());
		}
		return value;
	}




// Utilities
	/** @return default value for a <code>displayStyle</code>. For instance,
	  * the default value for <code>TIME_PERIOD</code> is
	  * <code>MDSTimePeriod.never()</code>.
	  */
	private Object defaultValueForDisplayStyle (DisplayStyle displayStyle) {
		Object value;
		switch(displayStyle) {
			case TIME_PERIOD:
				value = MDSTimePeriod.never();
				break;
			case TEXT:
			case CHECKBOX:
			case RADIO_BUTTON:
			case POPUP:
				// The empty string still counts as empty for CustomFieldUtils.isEmptyOrNull.
				value = "";
				break;
			default:
			// DATE, DATE_TIME, NUMBER, CURRENCY, and unknown types:
				value = null;
				break;
		}
		return value;
	}




	@Override
	public String toString() {
		// ObjectUtils.toString gives "" for null, so null defaults print as the empty string.
		return ObjectUtils.toString(value());
	}
}
