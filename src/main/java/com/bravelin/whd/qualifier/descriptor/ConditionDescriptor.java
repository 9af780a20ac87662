/*
 * Declares what a condition type provides: a head argument descriptor, qualifiers built before and
 * after fetching, and the marker for array key paths.
 */
package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.whd.QualifierCondition;
import com.brimemex.eocontrol.EOQualifier;

public interface ConditionDescriptor {
	public static final String ARRAY_PROPERTY_IDENTIFIER = "[array]";
	
	public ConditionArgDescriptor headConditionArgDescriptor();
	
	public EOQualifier preFetchQualifierForCondition(QualifierCondition condition);
	
	public EOQualifier postFetchQualifierForCondition(QualifierCondition condition);
}
