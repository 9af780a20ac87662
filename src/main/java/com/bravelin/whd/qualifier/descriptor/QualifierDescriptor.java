package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.whd.QualifierCondition;
import com.brimemex.foundation.NSArray;

/**
 * Represents the ways to view and edit a qualifier.  Each QualifierDescriptor
 * generates a condition (<code>com.bravelin.whd.QualifierCondition</code>)
 * accompanied by a list of condition descriptors (<code>ConditionDescriptor</code>).
 * <br /><br />
 * @see com.bravelin.whd.qualifier.descriptor.ConditionDescriptor
 *
 */
public interface QualifierDescriptor {

    /**
     * Creates a new condition which reflects the conditions presented by this descriptor.
     * <br /><br />
     * @return a new condition representing the state presented by this descriptor
     */
    public QualifierCondition createNewCondition();

    /**
     * Returns a list of ConditionDescriptors which describe and label the components required
     * to edit a qualifier condition.
     * <br /><br />
     * @return an ordered list of the condition descriptors
     */
    public NSArray<ConditionDescriptor> conditionDescriptors();

}
