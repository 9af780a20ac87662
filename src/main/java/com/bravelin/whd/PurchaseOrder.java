package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.math.BigDecimal;

/**
 * Class used to create a runtime representation of a purchase order.
 *
 */
public class PurchaseOrder extends MDSGenericRecord 
implements CustomFieldsContainer {
	
	/** 
	 * Keeps track of if this EO was just created. 
     */
	private boolean _isNew = false; 

	
	/** 
	 * Life cycle method. Sets the default type, marks the EO as not deleted 
	 * and flags it as new. 
	 * 
	 * @param ec Editing context to use for the new EO. 
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec); 
		
		// Drives typeString, where only exactly Integer 1 reads as "Purchase".
		setType(new Integer(1)); 	// 1 = purchase
		setDeleted(new Integer(0)); 

		// Reset in validateForSave, so the flag marks an insert that has not yet passed
		// validation.
		_isNew = true; 
	}

	
	/**
	 * Returns a boolean describing whether or not this EO was just created. 

	 * @return A boolean describing whether or not this EO was just created. 
	 */
	public boolean isNew() {
		return _isNew; 
	}
	
	/** 
	 * Sets the boolean value indicating whether or not this EO is new. This 
	 * is used for interface binding. 
	 * 
	 * @param newIsNew A boolean describing whether this EO is new or not. 
	 */
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew; 
	}


	/**
	 * Custom field handler for this purchase order. 
	 */
	private CustomFieldHandler _customFieldHandler = null; 

	
	/**
	 * Returns the custom field handler for this purchase order. 
	 * 
	 * @return Custom field handler for this purchase order. 
	 */
	public CustomFieldHandler customFieldHandler() {
		// Built once and cached. It needs subscriber() and its preference chain to be non-null at
		// first call, and later subscriber changes do not rebuild it.
		if(_customFieldHandler == null) {
			_customFieldHandler = new CustomFieldHandler(
					this, 
					subscriber().preference().customFieldDefinitionAccessors().poDefsAccessor()); 
		}
		return _customFieldHandler; 
	}

	
	/** 
	 * Life cycle method. 
	 */
	public void validateForSave() {
		super.validateForSave(); 
		
		// Fall back to a placeholder number if none was set.
		if(purchaseOrderNumber() == null) {
			// Only a null number is replaced. An empty string is saved as is.
			setPurchaseOrderNumber("Undefined"); 
		}


		// Cleared only if super.validateForSave did not throw.
		_isNew = false; 
	}

	
	// Core Attributes and relationships. 
	public Number vendorId() { return (Number)storedValueForKey("vendorId"); }
	public void setVendorId(Number aValue) { takeStoredValueForKey(aValue,"vendorId"); }


	/**
	 * Order date of the purchase order. 

	 * @return Order date of the purchase order. 
	 */
	public NSTimestamp orderDate() { return (NSTimestamp)storedValueForKey("orderDate"); }
	public void setOrderDate(NSTimestamp aValue) { takeStoredValueForKey(aValue,"orderDate"); }


	public String purchaseOrderNumber() { return (String)storedValueForKey("purchaseOrderNumber"); }
	public void setPurchaseOrderNumber(String aValue) { takeStoredValueForKey(aValue,"purchaseOrderNumber"); }


	public Number purchaseOrderId() { return (Number)storedValueForKey("purchaseOrderId"); }
	public void setPurchaseOrderId(Number aValue) { takeStoredValueForKey(aValue,"purchaseOrderId"); }


	public NSTimestamp invoiceDate() { return (NSTimestamp)storedValueForKey("invoiceDate"); }
	public void setInvoiceDate(NSTimestamp aValue) { takeStoredValueForKey(aValue,"invoiceDate"); }

	
	public String notes() { return (String)storedValueForKey("notes"); }
	public void setNotes(String aValue) { takeStoredValueForKey(aValue,"notes"); }

	
	public Number type() { return (Number)storedValueForKey("type"); }
	public void setType(Number aValue) { takeStoredValueForKey(aValue,"type"); }
	
	
	public String typeString() { 
		// Any other value, including null or a Long 1, is shown as "Lease".
		return new Integer(1).equals(type()) ? "Purchase" : "Lease"; 
	}

	
	/**
	 * ID for the lease type record for this purchase order. 
	 * 
	 * @return Lease type ID. 
	 */
	public Number leaseTypeId() { return (Number)storedValueForKey("leaseTypeId"); }
	public void setLeaseTypeId(Number aValue) { takeStoredValueForKey(aValue,"leaseTypeId"); }


	public Number deleted() { return (Number)storedValueForKey("deleted"); }
	public void setDeleted(Number aValue) { takeStoredValueForKey(aValue,"deleted"); }

	
	// relationships. 
	public Number subscriberId() { return (Number)storedValueForKey("subscriberId"); }
	public void setSubscriberId(Number aValue) { takeStoredValueForKey(aValue,"subscriberId"); }

	
	public Vendor vendor() { return (Vendor)storedValueForKey("vendor"); }
	public void setVendor(Vendor aValue) { takeStoredValueForKey(aValue,"vendor"); }

	
	public Client originatorclient() { return (Client)storedValueForKey("originatorclient"); }
	public void setOriginatorclient(Client aValue) { takeStoredValueForKey(aValue,"originatorclient"); }

	
	public Client delivertoclient() { return (Client)storedValueForKey("delivertoclient"); }
	public void setDelivertoclient(Client aValue) { takeStoredValueForKey(aValue,"delivertoclient"); }
	
	public LeaseType leasetype() { return (LeaseType)storedValueForKey("leasetype"); }
	public void setLeasetype(LeaseType aValue) { takeStoredValueForKey(aValue,"leasetype"); }


	public Subscriber subscriber() { return (Subscriber)storedValueForKey("subscriber"); }
	public void setSubscriber(Subscriber aValue) { takeStoredValueForKey(aValue,"subscriber"); }


	public NSArray poItems() { return (NSArray)storedValueForKey("poItems"); }
	public void setPoItems(NSMutableArray aValue) { takeStoredValueForKey(aValue,"poItems"); }
	/**
	 * Requires a mutable stored array. willChange precedes the mutation so the editing context
	 * sees it.
	 */
	public void addToPoItems(POItem object) { NSMutableArray array = (NSMutableArray)poItems(); willChange(); array.addObject(object); }
	public void removeFromPoItems(POItem object) { NSMutableArray array = (NSMutableArray)poItems(); willChange(); array.removeObject(object); }

	
	public NSArray assets() { return (NSArray)storedValueForKey("assets"); }
	public void setAssets(NSMutableArray aValue) { takeStoredValueForKey(aValue,"assets"); }
	public void addToAssets(Asset object) { NSMutableArray array = (NSMutableArray)assets(); willChange(); array.addObject(object); }
	public void removeFromAssets(Asset object) { NSMutableArray array = (NSMutableArray)assets(); willChange(); array.removeObject(object); }

	
	public NSArray poAttachments() { return (NSArray)storedValueForKey("poAttachments"); }
	public void setPOAttachments(NSMutableArray aValue) { takeStoredValueForKey(aValue,"poAttachments"); }
	public void addToPOAttachments(POAttachment object) { NSMutableArray array = (NSMutableArray)poAttachments(); willChange(); array.addObject(object); }
	public void removeFromPOAttachments(POAttachment object) { NSMutableArray array = (NSMutableArray)poAttachments(); willChange(); array.removeObject(object); }


	/** 
	 * Convenience method; returns the sum of the line item prices. 
	 * 
	 * @return Line item sum. 
	 */
	public BigDecimal lineItemTotal() { 
		// Sum the POItems prices: 
		return (BigDecimal) poItems().valueForKeyPath("@sum.price");
	}
	
	
	/**
	 * Return a single purchase order for the passed bindings, using the 
	 * passed editing context. 
	 *
	 * @param ec       EditingContext to use for searching.
	 * @param bindings Dictionary containing the bindings for the search.
	 *
	 * @return PurchaseOrder for the specified parameters, or null if none 
	 *         is found. 
	 * 
	 */
	public static PurchaseOrder purchaseOrderForBindings(EOEditingContext ec, NSDictionary bindings) {

		// Get the purchase order.
		PurchaseOrder po = new PurchaseOrder(); 
		try { 
			// Looks up the named fetch specification "PurchaseOrders" on the PurchaseOrder entity
			// with the given bindings.
			po = (PurchaseOrder)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "PurchaseOrder","PurchaseOrders", bindings); 
		}
		
		// If not found, set the purchase order to null. 
		catch(Exception ex) {
			// Every exception, not only a missing record, yields null. Any other failure is printed
			// to standard error so a lookup failure can be told apart from no match.
			if (!(ex instanceof EOObjectNotAvailableException)) ex.printStackTrace(); 
			po = null; 
		}

		return po; 
	}


	/**
	 * EOModel Accessor. Returns the tax on this purchase order. If the 
	 * instance has been stored with null, returns a 0 BigDecimal value. 

	 * @return Tax on the purchase order, or a 0 BigDecimal value. 
	 */
	public BigDecimal tax() {
		// A stored null reads as zero (scale 0) but is not written back. The attribute stays null
		// in the database until set.
		return (BigDecimal) storedValueForKey("tax") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("tax");
	}
	
	
	/**
	 * EOModel Accessor. Sets the tax. 

	 * @param aValue Tax value. 
	 */
	public void setTax(BigDecimal aValue) { takeStoredValueForKey(aValue, "tax"); }


	/**
	 * EOModel Accessor. Returns the shipping on this purchase order. If the 
	 * instance has been stored with null, returns a 0 BigDecimal value. 

	 * @return Shipping on the purchase order, or a 0 BigDecimal value. 
	 */
	public BigDecimal shipping() { 
		// Same null-to-zero rule as tax(). The stored value is left untouched.
		return (BigDecimal) storedValueForKey("shipping") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("shipping"); 
	}
	

	/**
	 * EOModel Accessor. Sets the shipping. 

	 * @param aValue Shipping value. 
	 */
	public void setShipping(BigDecimal aValue) { takeStoredValueForKey(aValue, "shipping"); }
	
	
	/** 
	 * Convenience method. Returns the total cost, which is sum of other cost 
	 * fields (lineItemTotal, tax, shipping). 
	 * 
	 * @return Total cost of the purchase order. 
	 */
	public BigDecimal totalCost() {
		// tax and shipping never return null, so only the line item sum can break the addition.
		// Items 10.00 and 5.50, tax 1.24, null shipping give 16.74.
		return lineItemTotal().add(tax()).add(shipping()); 
	}

	
}
