/*
 * Models a department record whose stored attributes and relationships are read and written by key
 * through storedValueForKey and takeStoredValueForKey. Its to-many helpers edit the stored array
 * in place after willChange. Several numeric flags read as a default when unset and are turned
 * into booleans or display strings. A transient _isNew flag runs from insertion to the next save
 * validation, and a custom-field handler is built once from the subscriber's preferences. It also
 * derives lists such as techs and admin contacts sorted by last name, and the approver types not
 * yet linked to the department.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

public class Department extends  MDSGenericRecord implements CustomFieldsContainer {
    
    /**
     * Held only on this instance, not through the key-value store, so it is not one of the stored
     * attributes; openTotal() and setOpenTotal() read and write it.
     */
    public String openTotal;
    
    private CustomFieldHandler _customFieldHandler = null;

    /**
     * Return a <CODE>CustomFieldHandler</CODE> for this object.
     */
    public CustomFieldHandler customFieldHandler() {
        // Built on the first call and then cached; subscriber() and its preference chain must be
        // set at that time, and later changes to the subscriber do not rebuild the handler.
        if (_customFieldHandler == null) {
            _customFieldHandler = new CustomFieldHandler(this, subscriber().preference().customFieldDefinitionAccessors().departmentDefsAccessor());
        }
        return _customFieldHandler;
    }
    
    
    /**
     * True from awakeFromInsertion until the next validateForSave; kept in memory only, so a
     * record fetched later starts as false.
     */
    private boolean _isNew = false;
    
    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        
        // A freshly inserted department starts with deleted set to 0.
        setDeleted(new Integer(0));
        
        _isNew = true;
    }

    @Override
    public void validateForSave() {
        super.validateForSave();
        
        // Only a null name is replaced; an empty string is saved as it is.
        if (name() == null)
            setName("Undefined");
        
        // Reached only if super.validateForSave() returns without throwing, so a failed validation
        // leaves isNew() true.
        _isNew = false;
    }
    
    public boolean isNew() {
        return _isNew;
    }
    
    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }


    // Attribute Methods

    public String name() {
        return (String) storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public String phone() {
        return (String) storedValueForKey("phone");
    }

    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }



    // Relationship Methods

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray jobtickets() {
        return (NSArray) storedValueForKey("jobtickets");
    }

    public void setJobtickets(NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }

    public void addToJobtickets(JobTicket object) {
        // The stored array must be an NSMutableArray or the cast throws ClassCastException;
        // willChange() is sent before the in-place add because the array is changed without going
        // through takeStoredValueForKey. The other addTo and removeFrom helpers of this shape work
        // the same way.
        NSMutableArray array = (NSMutableArray) jobtickets();
        willChange();
        array.addObject(object);
    }

    public void removeFromJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobtickets();
        willChange();
        array.removeObject(object);
    }

    public NSArray assets() {
        return (NSArray) storedValueForKey("assets");
    }

    public void setAssets(NSMutableArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        NSMutableArray array = (NSMutableArray) assets();
        willChange();
        array.addObject(object);
    }

    public void removeFromAssets(Asset object) {
        NSMutableArray array = (NSMutableArray) assets();
        willChange();
        array.removeObject(object);
    }

    public NSArray legacyTechs() {
        return (NSArray) storedValueForKey("legacyTechs");
    }


    public NSArray techs() {
        return (NSArray) storedValueForKey("techs");
    }
    
    public NSArray sortedTechs() {
        // Returns a new array ordered by lastName ascending; the stored techs array keeps its own
        // order.
        EOSortOrdering nameOrder =
            EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), orderings);
    }

    public NSArray clients() {
        return (NSArray) storedValueForKey("clients");
    }

    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }

    public void addToClients(Client object) {
        NSMutableArray array = (NSMutableArray) clients();
        willChange();
        array.addObject(object);
    }

    public void removeFromClients(Client object) {
        NSMutableArray array = (NSMutableArray) clients();
        willChange();
        array.removeObject(object);
    }  
    
    public void setOpenTotal(String newOpenTotal) {
    	this.openTotal = newOpenTotal;
    }
    
    public String openTotal() {
    	return this.openTotal;
    }


      
    public Client billingContact() {
        return (Client) storedValueForKey("billingContact");
    }

    public void setBillingContact(Client value) {
        takeStoredValueForKey(value, "billingContact");
    }
    
    public boolean showClientDeleteOption() {
    	// True only when a billing contact is set.
    	return this.billingContact() != null;
    	}

    public Number adminTicketEdit() {
        // Reads 0 when unset, so callers never get null.
        return (storedValueForKey("adminTicketEdit") == null) ? new Integer(0) :
        	(Number) storedValueForKey("adminTicketEdit");
    }

    public void setAdminTicketEdit(Number value) {
        takeStoredValueForKey(value, "adminTicketEdit");
    }
    
    
    public String adminTicketEditString() {
    	// Integer.equals matches only an Integer of value 1, so 1 gives "Edit", while 0, an unset
    	// value (read as 0) or any other value gives "View".
    	return (new Integer(1).equals(this.adminTicketEdit()) ? "Edit" : "View");
    }
    
    public boolean sendSupervisorTktUpdatesBoolean() {
    	// True only when the stored flag equals Integer 1; an unset flag reads as 0 and so gives
    	// false.
    	return new Integer(1).equals(this.sendSupervisorTktUpdates());
    }
    
    public void setSendSupervisorTktUpdates(boolean value) {
    	// Stores true as 1 and false as 0, the same encoding sendSupervisorTktUpdatesBoolean reads
    	// back.
    	this.setSendSupervisorTktUpdates((value ? new Integer(1) : new Integer(0)));
    }
    
    public Number sendSupervisorTktUpdates() {
    	// Null reads as 0, so an unset flag counts as off.
    	return (storedValueForKey("sendSupervisorTktUpdates") == null) ? new Integer(0) :
    		(Number) storedValueForKey("sendSupervisorTktUpdates");
    }

    public void setSendSupervisorTktUpdates(Number value) {
        takeStoredValueForKey(value, "sendSupervisorTktUpdates");
    }
    
    public String sendSupervisorTktUpdatesString() {
    	// Display form of the same flag: 1 gives Yes, anything else No.
    	return this.sendSupervisorTktUpdatesBoolean() ? "Yes" : "No";
    	}      
    
    public NSArray adminContacts() {
        return (NSArray) storedValueForKey("adminContacts");
    }

    public void setAdminContacts(NSMutableArray value) {
        takeStoredValueForKey(value, "adminContacts");
    }

    public void addToAdminContacts(Client object) {
        NSMutableArray array = (NSMutableArray) adminContacts();
        willChange();
        array.addObject(object);
    }

    public void removeFromAdminContacts(Client object) {
        NSMutableArray array = (NSMutableArray) adminContacts();
        willChange();
        array.removeObject(object);
    }
    public NSArray sortedAdminContacts() {
        EOSortOrdering nameOrder =
            EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(adminContacts(), orderings);
    }
    
    public Client adminContact() {
    	// Picks the admin contact whose lastName sorts first, for example Adams before Baker;
    	// returns null when the sorted list is null or empty. Each call to sortedAdminContacts()
    	// sorts the array again.
    	if ((sortedAdminContacts() != null && sortedAdminContacts().count() > 0)) {
    		return (Client)sortedAdminContacts().objectAtIndex(0);
    	}
    	else {
    		return null;
    	}
    }
    
    public NSArray faqs() {
        return (NSArray) storedValueForKey("faqs");
    }
    
    public Number adminReportForOthers() {
        return (storedValueForKey("adminReportForOthers") == null) ? new Integer(0) :
        	(Number) storedValueForKey("adminReportForOthers");
    }
    
    public void setAdminReportForOthers(Number value) {
        takeStoredValueForKey(value, "adminReportForOthers");
    }
    
    public DepartmentGroup departmentGroup() {
        return (DepartmentGroup) storedValueForKey("departmentGroup");
    }

    public void setDepartmentGroup(DepartmentGroup value) {
        takeStoredValueForKey(value, "departmentGroup");
    }
    
    public boolean hasDepartmentGroup() {
    	return (departmentGroup() != null);
    }
    
    public Number costVisible() {
        // Unlike the other flags, an unset value reads as 1, so cost is visible by default.
        return (storedValueForKey("costVisible") == null) ? new Integer(1) :
        	(Number) storedValueForKey("costVisible");
    }
    
    public void setCostVisible(Number value) {
        takeStoredValueForKey(value, "costVisible");
    }
    
    public NSArray<DepartmentApproverTypeDepartment> departmentApproverTypeDepartments() {
    	return (NSArray) storedValueForKey("departmentApproverTypeDepartments");
    	}

    public void setDepartmentApproverTypeDepartments(NSMutableArray value) {
        takeStoredValueForKey(value, "departmentApproverTypeDepartments");
    }

    public void addToDepartmentApproverTypeDepartments(DepartmentApproverTypeDepartment object) {
        NSMutableArray array = (NSMutableArray) departmentApproverTypeDepartments();
        willChange();
        array.addObject(object);
    }

    public void removeFromDepartmentApproverTypeDepartments(DepartmentApproverTypeDepartment object) {
        NSMutableArray array = (NSMutableArray) departmentApproverTypeDepartments();
        willChange();
        array.removeObject(object);
    }
    
    public NSArray availableDepartmentApproverTypes() {
        // A fresh array is returned, empty when every fetched type is already linked.
        NSMutableArray availableDepartmentApproverTypes = new NSMutableArray();
        
        // Fetches the DepartmentApproverType records through the named fetch specification
        // DepartmentApproverTypes; the binding dictionary maps the key subscriberId to this
        // record's subscriberId value.
        NSArray allDepartmentApproverTypes = EOUtilities.objectsWithFetchSpecificationAndBindings(
                this.editingContext(), "DepartmentApproverType", "DepartmentApproverTypes",
                new NSDictionary(this.subscriberId(), "subscriberId"));
        
        for (Enumeration allApproverTypeEnum = allDepartmentApproverTypes.objectEnumerator(); allApproverTypeEnum.hasMoreElements();) {
            DepartmentApproverType aType = (DepartmentApproverType) allApproverTypeEnum.nextElement();
            // Keeps a type only if it is not already linked to this department, with membership
            // checked by MDSUtils.eoArrayContainsEo; for example, 4 fetched types with 1 linked
            // leave 3, in fetch order.
            if (!MDSUtils.eoArrayContainsEo(this.departmentApproverTypes(), aType))
            	availableDepartmentApproverTypes.addObject(aType);
        }
        
        return availableDepartmentApproverTypes;
    }
    
    /**
     * Read by availableDepartmentApproverTypes to leave out types already linked.
     */
    public NSArray departmentApproverTypes() {
    	return (NSArray) storedValueForKey("departmentApproverTypes");
    }
  
    public NSArray<ClientAdminPermission> clientAdminPermissions()
    {
        return (NSArray<ClientAdminPermission>) storedValueForKey("clientAdminPermissions");
    }
    
    public void setClientAdminPermissions(NSArray<ClientAdminPermission> value)
    {
        takeStoredValueForKey(value, "clientAdminPermissions");
    }
    public void addToClientAdminPermissions(ClientAdminPermission object)
    {
        // Goes through includeObjectIntoPropertyWithKey instead of the in-place array edit with
        // willChange used by the other to-many helpers.
        includeObjectIntoPropertyWithKey(object, "clientAdminPermissions");
    }   
    public void removeFromClientAdminPermissions(ClientAdminPermission object)
    {
        removeObjectFromPropertyWithKey(object, "clientAdminPermissions");
    }
    
    public Number createReservationsForOthers()
    {
    	Number value = (Number) storedValueForKey("createReservationsForOthers");
    	// The stored value is read once, and null reads as 0.
    	return value == null ? new Integer(0) : value;
    	}
    
    public void setCreateReservationsForOthers(Number value)
    {
    	takeStoredValueForKey(value, "createReservationsForOthers");
    	}
    
    public ClientAdminPermission permissionForClient(Client client) {
    	ClientAdminPermission permissionForClient = null;
    	// Linear scan that returns the first permission whose client matches by
    	// MDSUtils.eoEqualsEo, or null when none does; the for-each needs clientAdminPermissions()
    	// to be non-null.
    	for (ClientAdminPermission permission: this.clientAdminPermissions()) {
    		if (MDSUtils.eoEqualsEo(client, permission.client())) {
    			permissionForClient = permission;
    			break;
    		}
    	}
    	return permissionForClient;
    }
}
