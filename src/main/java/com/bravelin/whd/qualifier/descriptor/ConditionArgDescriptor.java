package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.whd.ConditionArg;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

/**
 * Describes one selectable condition argument: what component to show, what value it stores, and
 * how it becomes a qualifier.
 */
public interface ConditionArgDescriptor {
	/*
	 * Whether this descriptor is the one chosen by default for a new condition
	 */
	public boolean isDefaultDescriptor();
	
	/*
	 * The types of components we should create for this descriptor
	 */
	public static enum ComponentType {
		/**
		 * conditionArgValueKey names the ConditionArg field the component edits. DECIMAL and
		 * CURRENCY share decimalValue, and both time-period kinds share timePeriod.
		 * INTERNAL_VALUE, ENTITY and MULTISELECT have null, so users of the key must handle null.
		 */
		POPUP ("value"), TEXT_FIELD("textValue"), INTEGER("numberValue"), DECIMAL("decimalValue"), 
		CURRENCY("decimalValue"), DATE("dateValue"), TIME_PERIOD("timePeriod"), TIME_PERIOD_BUSINESS_TIME("timePeriod"),
		INTERNAL_VALUE(null), ENTITY (null), MULTISELECT(null);
		
		public String conditionArgValueKey;
		
		ComponentType(String conditionArgValueKey) {
			this.conditionArgValueKey = conditionArgValueKey;
		}
	}
	
	public ComponentType componentType();

	/*
	 * A word or phrase prefixing the component for this descriptor
	 */
	public String prefix();
	
	/*
	 * A word or phrase following the component for this descriptor
	 */
	public String suffix();
	
	/*
	 * A list of values for populating any popups that will be included in the component for this descriptor
	 */
	public NSArray<? extends ConditionArgDescriptor> popupList();
	
	/*
	 * The display name of the popup
	 */
	public String popupDisplayString();
	
	/*
	 * The storable value to be set if this is a stored popup component
	 */
	public Object storablePopupValue();
	
	public ConditionArgDescriptor childDescriptorForValue(Object descendantValue);
	
	public NSArray<ConditionArgDescriptor> childDescriptorsForDelimitedStr(String qualifierKey);
	
	/*
	 * The qualifier for the given condition argument
	 */
	public EOQualifier qualifierForConditionArg(ConditionArg condition);
	
	/*
	 * Any qualifier that should only be checked after prefetching the object
	 */
	public EOQualifier postFetchQualifierForConditionArg(ConditionArg condition);
	
	/*
	 * Whether this descriptor is based on a custom field
	 */
	public Boolean isForCustomField();
	
	/*
	 * Calculates the scale for numeric types
	 */
	public int scaleForNumberType();
	
	//Whether the other descriptor takes the same kind of value as this one
	public boolean acceptsSameValueType(ConditionArgDescriptor anotherDesc);
	
	public String additionalInfo();
	
	
}
