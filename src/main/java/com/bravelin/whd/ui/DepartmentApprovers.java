/*
 * Departments component reused unchanged, plus one public DepartmentApproverTypeDepartment field
 * that the component's template can bind to.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.DepartmentApproverTypeDepartment;
import com.brimemex.appserver.WOContext;

public class DepartmentApprovers extends Departments {

    public DepartmentApproverTypeDepartment aDepartmentApproverTypeDepartment;

    public DepartmentApprovers(WOContext aContext) {
        super(aContext);
    }
    
}
