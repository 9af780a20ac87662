package com.bravelin.whd;

/**
 * A custom field for PurchaseOrders.  Subclass of <code>CustomField</code> for POs.
 * 
 * @see <code>CustomField</code>
 * @see <code>CustomFieldDefinitionAccessor</code>
 */
public class POCustomField extends CustomField {
	
	protected Integer _entityType()
	{
		// Tags these custom fields as purchase-order fields via PO_TYPE.
		return CustomFieldDefinitionAccessor.PO_TYPE;
	}


}
