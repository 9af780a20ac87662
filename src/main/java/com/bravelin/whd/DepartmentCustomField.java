/*
 * Custom field whose entity type is the department type constant.
 */
package com.bravelin.whd;

public class DepartmentCustomField extends CustomField
{
    protected Integer _entityType(){
        return CustomFieldDefinitionAccessor.DEPARTMENT_TYPE;
    }



}
