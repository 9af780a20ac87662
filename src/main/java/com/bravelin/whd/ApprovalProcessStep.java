/*
 * Enterprise-object record for one step of an approval process. approverType holds one of four
 * codes, and that code decides which of the client, CAB, location-approver-type or
 * department-approver-type relationships applies. New steps default to a client approver. Saving
 * replaces a null or empty name and nulls the relationships the current type does not use.
 * cabClientsForTicket narrows a CAB's members by the ticket's location or department, and two
 * display methods build labels from the same type switch.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

/*!
	@class ApprovalProcessStep
    @abstract
    @discussion Represents an approval step (actual) for an approval process (type).

*/

public class ApprovalProcessStep extends MDSGenericRecord {

	protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcessStep.class);

	/**
	 * Values stored in approverType. Each switch below maps them to the matching relationship, and
	 * any other value falls through to null or leaves the relationships unchanged.
	 */
	public static final int CLIENT_APPROVER = 1;
	public static final int CAB_APPROVER = 2;
	public static final int LOCATION_APPROVER = 3;
	public static final int DEPARTMENT_APPROVER = 4;

	private boolean _isNew = false;

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
		// Setting the type here means inserted steps always have an approverType. The switches in
		// this class call approverType().intValue() and so depend on it being set.
		setApproverType(Integer.valueOf(CLIENT_APPROVER)); // default to CLIENT approver
        _isNew = true;
    }

    public void validateForSave() {
	 	super.validateForSave();
		// Both null and "" are replaced, so a cleared form field never saves as an empty name.
		if (name() == null || "".equals(name())) setName("Undefined");
		// Runs on every save, so only the relationship matching the current type persists. For
		// example, a step switched from CAB_APPROVER to CLIENT_APPROVER loses its CAB.
		clearUnusedRelationships();
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public Number stepNumber() {
        return (Number)storedValueForKey("stepNumber");
    }

    public void setStepNumber(Number value) {
        takeStoredValueForKey(value, "stepNumber");
    }

    public Number deleted() {
        // A null stored value reads as 0, so callers always get a Number.
        return (Number)storedValueForKey("deleted") == null ? new Integer(0) : (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public ApprovalProcess approvalProcess() {
        return (ApprovalProcess)storedValueForKey("approvalProcess");
    }

    public void setApprovalProcess(ApprovalProcess value) {
        takeStoredValueForKey(value, "approvalProcess");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public CAB cab() {
        return (CAB)storedValueForKey("cab");
    }

    public void setCAB(CAB value) {
        takeStoredValueForKey(value, "cab");
    }

    /**
     * Returns null when the step has no CAB, and all CAB clients when no filter applies. A
     * ticket's location takes precedence. Department filtering is considered only when there is no
     * location, the preference enables departments and the ticket has a department. For example, a
     * client with useSpecificCabLocations 1 and cabLocations [A] is kept for a ticket at A, but
     * dropped for one at B.
     */
    public NSArray<Client> cabClientsForTicket(JobTicket ticket) {
		NSArray<Client> cabClients = null;
		CAB cab = cab();
		if (cab != null) {
			EOQualifier qualifier;
			if (ticket.location() != null) 
				qualifier = ERXQ.isNull("useSpecificCabLocations")
								.or(ERXQ.equals("useSpecificCabLocations", Integer.valueOf(0)))
								.or(ERXQ.has("cabLocations", new NSArray(ticket.location())));
			else if (ticket.preference().useDepartmentsBoolean() && (ticket.department() != null))
				qualifier = ERXQ.isNull("useSpecificCabDepartments")
								.or(ERXQ.equals("useSpecificCabDepartments", Integer.valueOf(0)))
								.or(ERXQ.has("cabDepartments", new NSArray(ticket.department())));
			else
				qualifier = null;
			if (qualifier == null) cabClients = cab.clients();
			else cabClients = ERXQ.filtered(cab.clients(), qualifier);
			}
		return cabClients;
		}
	
    public Number approverType() {
        return (Number)storedValueForKey("approverType");
    }

    public void setApproverType(Number value) {
        takeStoredValueForKey(value, "approverType");
    }

    public LocationApproverType locationApproverType() {
        return (LocationApproverType)storedValueForKey("locationApproverType");
    }

    public void setLocationApproverType(LocationApproverType value) {
        takeStoredValueForKey(value, "locationApproverType");
    }

    public DepartmentApproverType departmentApproverType() {
        return (DepartmentApproverType)storedValueForKey("departmentApproverType");
    }

    public void setDepartmentApproverType(DepartmentApproverType value) {
        takeStoredValueForKey(value, "departmentApproverType");
    }

    public String approverDisplayString() {
		String display;
		// Returns null when the type's relationship is empty or the type is unknown. A CAB named
		// "Change Board", for example, gives "CAB: Change Board".
		switch (approverType().intValue()) {
			case CLIENT_APPROVER :
				display = client() == null ? null : client().displayName();
				break;
			case CAB_APPROVER :
				display = cab() == null ? null : "CAB: " + cab().name();
				break;
			case LOCATION_APPROVER :
				// Location and department steps have no single approver object, so the type label
				// stands in as the display text.
				display = approverTypeString();
				break;
			case DEPARTMENT_APPROVER :
				display = approverTypeString();
				break;
			default : display = null;
			}
		return display;
		}

    public String approverTypeString() {
		String display;
		switch (approverType().intValue()) {
			case CLIENT_APPROVER :
				display = "Client";
				break;
			case CAB_APPROVER :
				display = "CAB";
				break;
			case LOCATION_APPROVER :
				// Null when the type is set but its location approver type is not; otherwise
				// "Location " is prefixed to the name.
				display = locationApproverType() == null ? null : "Location " + locationApproverType().name();
				break;
			case DEPARTMENT_APPROVER :
				display = departmentApproverType() == null ? null : "Department " + departmentApproverType().name();
				break;
			default : display = null;
			}
		return display;
		}

    private void clearUnusedRelationships() {
		// The switch has no default, so an approverType outside 1–4 leaves every relationship as
		// it is.
		switch (approverType().intValue()) {
			case CLIENT_APPROVER :
				setCAB(null);
				setLocationApproverType(null);
				setDepartmentApproverType(null);
				break;
			case CAB_APPROVER :
				setLocationApproverType(null);
				setDepartmentApproverType(null);
				setClient(null);
				break;
			case LOCATION_APPROVER :
				setDepartmentApproverType(null);
				setClient(null);
				setCAB(null);
				break;
			case DEPARTMENT_APPROVER :
				setLocationApproverType(null);
				setClient(null);
				setCAB(null);
				break;
			}
		}

	public String emailGreeting() {
		return (String)storedValueForKey("emailGreeting");
		}

	public void setEmailGreeting(String value) {
		takeStoredValueForKey(value, "emailGreeting");
		}

}
