/*
 * Marks a type that exposes a CustomFieldHandler for its custom fields.
 */
package com.bravelin.whd;

public interface CustomFieldsContainer {
	public CustomFieldHandler customFieldHandler();
	
}
