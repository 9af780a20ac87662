/*
 * Drives the purchase order list page. searchForPO combines the search-form fields into one AND
 * qualifier, fetches matching orders into the component's own editing context, filters them
 * against custom search fields and loads listDG. The list and detail views share listDG:
 * editThisPurchaseOrder and newPO select an order and hide the list, and hideDetail shows the list
 * again, dropping an unsaved new order. Each render sizes the table colspan from the number of
 * purchase order custom fields.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

public class PurchaseOrderEditor extends ListComponent {
	public PurchaseOrder aPurchaseOrder;
	public Vendor aVendor;
	public NSTimestamp searchDate;
	public String searchDateString;
	public String orderOperator = null;
	public String invoiceOperator = null;
	public PurchaseOrder aPurchaseOrderToEdit;
	public boolean purchaseOrderDefaultAction;
	public String originatorLastName;
	public String deliverToLastName;
	public NSTimestamp orderDate;
	public NSTimestamp invoiceDate;
	public String purchaseOrderNumber;
	public Vendor vendor;
	public int colspan;
	public NSArray customSearchFields;
	public EOQualifier customFieldsQualifier;
	public boolean fetchLimitReached = false;
	public Boolean clearSearchFields = null;
	public MDSUtils.BrowserInfo browserInfo;

    public PurchaseOrderEditor(WOContext aContext) {
        super(aContext);
    }
    
    public void appendToResponse(WOResponse res, WOContext context) {
    	// The ListPanel is built lazily, on the first render where the list is visible.
    	if( listVisible() == true && listPanel == null )
    		listPanel =  new ListPanel("PurchaseOrders", currentTech(), listDG(), (Session)session());
    		
    	colspan = 7;
		NSArray poCustomFields = aPreference.customFieldDefinitionAccessors().poDefsAccessor().definitions();
		// Seven fixed columns plus one per custom field definition; for example, three definitions
		// give a colspan of 10.
		colspan += poCustomFields.count();
	        
    	super.appendToResponse(res, context);
    }

    public void takeValuesFromRequest(WORequest req, WOContext c) {
    	// Browser details are read from each request before the superclass pushes form values into
    	// the fields.
    	browserInfo = MDSUtils.browserInfo(req);
    	super.takeValuesFromRequest(req, c);
    }

    private EOEditingContext _ec = null;
    /**
     * Creates a dedicated editing context on the first call and then reuses it, so fetched and
     * newly inserted orders live in the same context.
     */
    public EOEditingContext ec() {
    	if (_ec == null) {
    		_ec = MDSEditingContext.newEditingContext("purchaseOrderEc");
    	}
    	return _ec;
	}

    public WOActionResults makeSpreadsheet() {
    	// Both spreadsheet actions return null, so the page simply re-renders.
    	return null;
    }
    
    public WOActionResults makeExcelSpreadsheet() {
    	return null;
    }
    
    public WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter) {
    	WOActionResults nextPage;
    	try {
	    	// Exports every object in listDG, not just the visible batch, using the preferred
	    	// charset. An ExporterException is logged and null is returned, which keeps the user
	    	// on the page.
	    	nextPage = exporter.performExport(listDG.allObjects(), context(), aPreference.exporterCharset());
    	}
    	catch(ExporterException e) {
    		_logger.error("Error while exporting purchase order data: " + e);
    		return null;
    	}
    	
		return nextPage;
    }
    
    public WOComponent searchForPO() {
    	// Resets the limit flag and the qualifier list so that no condition from an earlier search
    	// carries over.
    	fetchLimitReached = false;
		qualifierArray = new NSMutableArray();

    	// Need to force the subscriber ID
    	addEqualsQualifierToArray("subscriberId", ((Session)session()).subscriber().id());
    	
    	// If the deleted flag is 1, then this PO has been deleted, so we don't want them to show up
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		// Excludes soft-deleted orders, whose deleted flag is 1.
		qualifierArray.addObject(notDeletedQual);

    	if( orderDate != null ) {
    		// dateQualifier throws IllegalArgumentException when a date is given but its operator
    		// is null or not recognised.
    		qualifierArray.addObject(dateQualifier("orderDate", orderOperator, orderDate));
    	}
    	
    	if( invoiceDate != null ) {
    		qualifierArray.addObject(dateQualifier("invoiceDate", invoiceOperator, invoiceDate));
    	}
    	
    	if( originatorLastName != null ) {
    		addEqualsOrLikeQualifierToArray("originatorclient.lastName", originatorLastName );
    	}
    	
    	if( deliverToLastName != null ) {
    		addEqualsOrLikeQualifierToArray("delivertoclient.lastName", deliverToLastName );
    	}
    	
    	if( purchaseOrderNumber != null ) {
    		addEqualsOrLikeQualifierToArray("purchaseOrderNumber", purchaseOrderNumber );
    	}
    	
    	if( vendor != null ) {
    		addEqualsQualifierToArray("vendor", vendor);
    	}
    	
    	if( customFieldsQualifier != null ) {
        	qualifierArray.addObject(customFieldsQualifier);
        }
    	
    	// All conditions are ANDed, so an empty form still limits results to the subscriber's
    	// non-deleted orders.
    	EOQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
    	EOFetchSpecification fetchSpec = new EOFetchSpecification ("PurchaseOrder", fetchQualifier, null, false, false, null );
    	fetchSpec.setRefreshesRefetchedObjects(true);
    	// The originator and deliver-to clients are fetched together with the orders instead of
    	// one at a time.
    	fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"originatorclient", "delivertoclient"}));
    	EOSortOrdering ordering = EOSortOrdering.sortOrderingWithKey("purchaseOrderNumber", EOSortOrdering.CompareCaseInsensitiveDescending);
    	fetchSpec.setSortOrderings(new NSArray(ordering));
    	// A null preference means no fetch limit and leaves fetchLimitReached false.
    	Number fetchLimit = aPreference.maxFetchResults();
		if( fetchLimit != null )
			fetchSpec.setFetchLimit(fetchLimit.intValue());

    	NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
    	if( fetchLimit != null ) {
	        // The limit is taken as reached when the count equals it exactly; with a limit of 500,
	        // exactly 500 matching orders also set the flag.
	        if( fetchResults != null && fetchLimit.intValue() == fetchResults.count() ) {
	        	fetchLimitReached = true;
	        }
    	}
    	
    	// If there are custom search fields that have conditions for which we want to verify this data, perform that check here
    	NSArray<InlineCustomFieldsSearch.CustomSearchField> searchFields = CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec(), fetchQualifier);
    	// Custom-field filtering runs after the fetch, so the list can hold fewer rows than the
    	// limit even when the flag is set.
    	fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier, searchFields);
    	// Now, set the retrieved objects
    	listDG.setObjectArray(fetchResults);
		listDG.qualifyDisplayGroup();
		listDG.setQualifier(null);  	 // clear the display group qualifier
    	// Because the qualifier was cleared first, the displayed objects are the whole fetched
    	// array.
    	listDG.updateDisplayedObjects();

        // Shows 25 rows per batch and restarts row shading on an unshaded row.
        updateBatching();
        
    	return null;
    }
    
	private static EOQualifier dateQualifier(String key, String operator, NSTimestamp date) {
		// Trims the operator and maps it to a qualifier selector, so " > " yields a greater-than
		// comparison against the date.
		NSSelector selector = (operator == null) ? null : EOQualifier.operatorSelectorForString(operator.trim());
		if( selector == null )
			throw new IllegalArgumentException("Unknown operator: " + operator);
		return new EOKeyValueQualifier(key, selector, date);
	}

	public WOComponent editThisPurchaseOrder() {
		setListVisible(false);
		// Selects the clicked order and hides the list, so the detail view shows that order.
		listDG().setSelectedObject(aPurchaseOrder);
		return null;
	}

	public WOComponent clearForm() {
		// Resets the form fields, though purchaseOrderNumber and customFieldsQualifier keep their
		// values. Setting clearSearchFields to TRUE tells the page to clear its search inputs as
		// well.
		listDG().queryMatch().removeAllObjects();
		deliverToLastName = null;
		originatorLastName = null;
		orderDate = null;
		invoiceDate = null;
		orderOperator = null;
		invoiceOperator = null;
		vendor = null;
		clearSearchFields = Boolean.TRUE;
		return null;
	}
	
	public void updateBatching() {
		listDG().setNumberOfObjectsPerBatch(25);
		rowColorGenerator.setStartRowShaded(false);
	}
	
    public WOComponent newPO() {
    	aPurchaseOrderToEdit = new PurchaseOrder();
    	ec().insertObject(aPurchaseOrderToEdit);
    	// The subscriber is inherited. The new order stays unsaved until the detail page saves it.
    	aPurchaseOrderToEdit.setSubscriber(subscriber);
    	listDG().setSelectedObject(aPurchaseOrderToEdit);
    	setListVisible(false);
        return null;
    }
    
    public WOComponent hideDetail() {
        // An unsaved purchase order is dropped from the display group when its detail is closed
        // (after a delete nothing is selected).
        if( listDG().selectedObject() != null && ((PurchaseOrder)listDG().selectedObject()).isNew()) {
            listDG().deleteSelection();
        }
        // Returning to the list leaves the last search results in listDG unchanged.
        setListVisible(true);
        return null;
    }
    
}
