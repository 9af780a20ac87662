/*
 * Contract for one custom field: its owning enterprise object, its definition, a numeric type, a
 * settable value and a settable numeric deleted marker.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEnterpriseObject;

public interface CustomFieldProvider {
	public EOEnterpriseObject handlerEntity();
	public CustomFieldDefinition definition();
	public Number type();
	public Object value();
	public void setValue(Object value);
	public Number deleted();
	public void setDeleted(Number deleted);
	
}
