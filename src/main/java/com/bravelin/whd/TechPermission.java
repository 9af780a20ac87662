/*
 * Holds one record of named access flags for techs, plus links to a subscriber and to the techs it
 * applies to, all read and written through key-value coding on the record's own keys. Each getter
 * in the access section turns a missing stored value into a fixed default, _NO for some flags and
 * _YES for others, so those getters never return null. Insertion gives the record a placeholder
 * name and marks it new until it passes validation for save. The company and location-group limits
 * are kept apart by their setters, so setting either one to 1 clears the other.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import org.apache.log4j.Logger;

public class TechPermission extends MDSGenericRecord
{
	protected static transient Logger _logger = LoggerUtils.getLogger(TechPermission.class);
	
	/**
	 * Defaults returned by the flag getters when nothing is stored. companyLimitBoolean also
	 * compares against _YES, so only a stored value equal to Integer 1 reads as true there.
	 */
	private static final Integer _NO = new Integer(0);
  private static final Integer _YES = new Integer(1);
  
  public void willRevert()
  {
  	// Only delegates to super. _isNew is not reset here, so a reverted new record still reports
  	// isNew() true until validateForSave runs or setIsNew is called.
  	super.willRevert();
  }
  
  /**
   * Plain in-memory field, not a stored key. It is true from insertion until validateForSave gets
   * past super, and it is false for any record fetched from the database.
   */
  private boolean _isNew = false;
  
  public void awakeFromInsertion( EOEditingContext ec )
  {
  	super.awakeFromInsertion( ec );
    _isNew = true;
    // The placeholder gives every inserted record a non-null name before anyone sets one.
    this.setName("New Tech Permission");
  }
  
  public void validateForSave()
  {
  	super.validateForSave();
  	// This runs after super, so if super throws a validation exception the flag is not cleared and
  	// a record that failed validation still counts as new.
  	_isNew = false;
  }
	
	public boolean isNew()
	{
		return _isNew;
	}
  
  public void setIsNew(boolean newIsNew)
  {
  	// Sets the flag directly, outside the insert and validate cycle that normally drives it.
  	_isNew = newIsNew;
  }
	
	//==========================================================================================
  
	public Subscriber subscriber()
  {
    return (Subscriber)storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value)
  {
    takeStoredValueForKey(value, "subscriber");
  }

	
	//=========================================================================================

	public Number locked()
	{
		// Unlike the access flags below, locked has no default, so this can return null and
		// callers must check it.
		return (Number)storedValueForKey("locked");
	}
	
	public void setLocked(Number value)
	{
		takeStoredValueForKey(value, "locked");
	}
	
	//=========================================================================================
	
	public String name()
	{
		return (String)storedValueForKey("name");
	}
	
	public void setName(String value)
	{
		takeStoredValueForKey(value, "name");
	}
	
	
	//=========================================================================================
  
	public NSArray<Tech> techs()
  {
    // Sorts the stored techs by lastName, then drops every tech whose deleted key equals 1. A tech
    // with a null deleted value stays in. The result is a separate filtered array, so changes must
    // go through setTechs, addToTechs or removeFromTechs to reach the relationship.
    return ERXQ.filtered(ERXArrayUtilities.sortedArraySortedWithKey((NSArray) this.storedValueForKey("techs"),"lastName"), ERXQ.not(ERXQ.equals("deleted", new Integer(1))));
  }

  public void setTechs(NSArray value)
  {
    takeStoredValueForKey(value, "techs");
  }

  public void addToTechs(Tech object)
  {
    // Changes the techs relationship through key-value coding. techs() shows the added tech only
    // if its deleted value is not 1.
    includeObjectIntoPropertyWithKey(object, "techs");
  }
 
  public void removeFromTechs(Tech object)
  {
    excludeObjectFromPropertyWithKey(object, "techs");
  }

	//=========================================================================================
	//========================Access Permissions===============================================
	//=========================================================================================
	
	
	//=========================================================================================
  
	public Number approvedFaqEdit()
  {
    // A missing value reads as _NO, so the right is granted only once 1 is stored. The stored
    // value is read twice, once for the null test and once to return it, and every getter below
    // uses the same pattern except faqApprove.
    return ( (Number)this.storedValueForKey("approvedFaqEdit") == null) ? _NO : (Number)this.storedValueForKey("approvedFaqEdit");
  }

  public void setApprovedFaqEdit(Number value)
  {
    // Each setter stores its value as given, including null, and the getter then reports null as
    // its default. Example: after setApprovedFaqEdit(null), approvedFaqEdit() returns 0.
    takeStoredValueForKey(value, "approvedFaqEdit");
  }
	
	//=========================================================================================
  
	public Number assetAttachmentEdit()
  {
    // A missing value reads as _YES, so this flag is on until a 0 is stored.
    return ( (Number)this.storedValueForKey("assetAttachmentEdit") == null) ? _YES : (Number)this.storedValueForKey("assetAttachmentEdit");
  }

  public void setAssetAttachmentEdit(Number value)
  {
    takeStoredValueForKey(value, "assetAttachmentEdit");
  }

	//=========================================================================================
   
	public Number assetCreate()
  {
    // Also defaults to _YES, so a fresh record with nothing stored returns 1 here.
    return ( (Number)this.storedValueForKey("assetCreate") == null) ? _YES : (Number)this.storedValueForKey("assetCreate");
  }
 
  public void setAssetCreate(Number value)
  {
    takeStoredValueForKey(value, "assetCreate");
  }

	//=========================================================================================
   
	public Number assetDelete()
  {
    // Defaults to _NO, unlike the create, edit and view asset flags around it. An unset record
    // returns 0 here but 1 from assetEdit.
    return ( (Number)this.storedValueForKey("assetDelete") == null) ? _NO : (Number)this.storedValueForKey("assetDelete");
  }
 
  public void setAssetDelete(Number value)
  {
    takeStoredValueForKey(value, "assetDelete");
  }

	//=========================================================================================
	 
	public Number assetEdit()
  {
    return ( (Number)this.storedValueForKey("assetEdit") == null) ? _YES : (Number)this.storedValueForKey("assetEdit");
  }
 
  public void setAssetEdit(Number value)
  {
    takeStoredValueForKey(value, "assetEdit");
  }

	//=========================================================================================
   
	public Number assetImport()
  {
    // Defaults to _NO, as do the other import flags (clientImport, faqImport, locationImport,
    // poImport, ticketImport).
    return ( (Number)this.storedValueForKey("assetImport") == null) ? _NO : (Number)this.storedValueForKey("assetImport");
  }
 
  public void setAssetImport(Number value)
  {
    takeStoredValueForKey(value, "assetImport");
  }

	//=========================================================================================
   
	public Number assetView()
  {
    // Defaults to _YES, the same default as assetCreate and assetEdit.
    return ( (Number)this.storedValueForKey("assetView") == null) ? _YES : (Number)this.storedValueForKey("assetView");
  }
 
  public void setAssetView(Number value)
  {
    takeStoredValueForKey(value, "assetView");
  }

	//=========================================================================================

	public Number assignmentOverride()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("assignmentOverride") == null) ? _YES : (Number)this.storedValueForKey("assignmentOverride");
  }

  public void setAssignmentOverride(Number value)
  {
    takeStoredValueForKey(value, "assignmentOverride");
  }

	//=========================================================================================

	public Number clientDelete()
  {
    // Defaults to _NO, while clientEdit and clientView default to _YES.
    return ( (Number)this.storedValueForKey("clientDelete") == null) ? _NO : (Number)this.storedValueForKey("clientDelete");
  }

  public void setClientDelete(Number value)
  {
    takeStoredValueForKey(value, "clientDelete");
  }
	
	//=========================================================================================
	
	public Number clientEdit()
  {
    // Defaults to _YES, so an unset record returns 1 here and 0 from clientDelete.
    return ( (Number)this.storedValueForKey("clientEdit") == null) ? _YES : (Number)this.storedValueForKey("clientEdit");
  }

  public void setClientEdit(Number value)
  {
    takeStoredValueForKey(value, "clientEdit");
  }

  //=========================================================================================
	 
	public Number clientImport()
  {
    return ( (Number)this.storedValueForKey("clientImport") == null) ? _NO : (Number)this.storedValueForKey("clientImport");
  }

  public void setClientImport(Number value)
  {
    takeStoredValueForKey(value, "clientImport");
  }
  
	//=========================================================================================
	
	public Number clientNoteEdit()
  {
    // Defaults to _NO, unlike clientEdit, so note editing must be stored as 1 explicitly.
    return ( (Number)this.storedValueForKey("clientNoteEdit") == null) ? _NO : (Number)this.storedValueForKey("clientNoteEdit");
  }

  public void setClientNoteEdit(Number value)
  {
    takeStoredValueForKey(value, "clientNoteEdit");
  }
	
	//=========================================================================================
  
	public Number clientTsvDownload()
  {
    // Defaults to _NO when unset.
    return ( (Number)this.storedValueForKey("clientTsvDownload") == null) ? _NO : (Number)this.storedValueForKey("clientTsvDownload");
  }

  public void setClientTsvDownload(Number value)
  {
    takeStoredValueForKey(value, "clientTsvDownload");
  }
	
	//=========================================================================================
  
	public Number clientView()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("clientView") == null) ? _YES : (Number)this.storedValueForKey("clientView");
  }

  public void setClientView(Number value)
  {
    takeStoredValueForKey(value, "clientView");
  }
	
	//=========================================================================================
  
	public Number closeDateEdit()
  {
    // Defaults to _NO, as do openDateEdit and dueDateEdit. noteDateEdit is the only date flag that
    // defaults to _YES.
    return ( (Number)this.storedValueForKey("closeDateEdit") == null) ? _NO : (Number)this.storedValueForKey("closeDateEdit");
  }

  public void setCloseDateEdit(Number value)
  {
    takeStoredValueForKey(value, "closeDateEdit");
  }
	
	//=========================================================================================
	
	public Number departmentEdit()
  {
    // Defaults to _YES, while departmentGroupEdit below defaults to _NO.
    return ( (Number)this.storedValueForKey("departmentEdit") == null) ? _YES : (Number)this.storedValueForKey("departmentEdit");
  }

  public void setDepartmentEdit(Number value)
  {
    takeStoredValueForKey(value, "departmentEdit");
  }

  //=========================================================================================
  
  public Number departmentGroupEdit()
  {
    return ( (Number)this.storedValueForKey("departmentGroupEdit") == null) ? _NO : (Number)this.storedValueForKey("departmentGroupEdit");
  }

  public void setDepartmentGroupEdit(Number value)
  {
    takeStoredValueForKey(value, "departmentGroupEdit");
  }
	
	//=========================================================================================
	
	public Number departmentGroupLimit()
  {
    // Defaults to _NO. Unlike locationGroupLimit and companyLimit, its setter does not clear any
    // other limit.
    return ( (Number)this.storedValueForKey("departmentGroupLimit") == null) ? _NO : (Number)this.storedValueForKey("departmentGroupLimit");
  }

  public void setDepartmentGroupLimit(Number value)
  {
    takeStoredValueForKey(value, "departmentGroupLimit");
  }

	//=========================================================================================
	
	public Number dueDateEdit()
  {
    // Defaults to _NO when unset.
    return ( (Number)this.storedValueForKey("dueDateEdit") == null) ? _NO : (Number)this.storedValueForKey("dueDateEdit");
  }

  public void setDueDateEdit(Number value)
  {
    takeStoredValueForKey(value, "dueDateEdit");
  }
	
	//=========================================================================================
	
	public Number faqApprove()
  {
    Number value = (Number)this.storedValueForKey("faqApprove");
    // Reads the stored value once into a local. The result matches the two-read form used by the
    // other getters.
    return (value == null) ? _NO : value;
  }

  public void setFaqApprove(Number value)
  {
    takeStoredValueForKey(value, "faqApprove");
  }
	
	//=========================================================================================
	
	public Number faqEdit()
  {
    // Defaults to _YES, while faqApprove and approvedFaqEdit default to _NO.
    return ( (Number)this.storedValueForKey("faqEdit") == null) ? _YES : (Number)this.storedValueForKey("faqEdit");
  }

  public void setFaqEdit(Number value)
  {
    takeStoredValueForKey(value, "faqEdit");
  }
	
	//=========================================================================================
	
	public Number faqImport()
  {
    return ( (Number)this.storedValueForKey("faqImport") == null) ? _NO : (Number)this.storedValueForKey("faqImport");
  }

  public void setFaqImport(Number value)
  {
    takeStoredValueForKey(value, "faqImport");
  }
	
	//=========================================================================================
  
	public Number helpRequestEdit()
  {
    // Defaults to _NO when unset.
    return ( (Number)this.storedValueForKey("helpRequestEdit") == null) ? _NO : (Number)this.storedValueForKey("helpRequestEdit");
  }

  public void setHelpRequestEdit(Number value)
  {
    takeStoredValueForKey(value, "helpRequestEdit");
  }
	
	//=========================================================================================
	
	public Number locationEdit()
  {
    // Defaults to _YES, while locationGroupEdit below defaults to _NO.
    return ( (Number)this.storedValueForKey("locationEdit") == null) ? _YES : (Number)this.storedValueForKey("locationEdit");
  }

  public void setLocationEdit(Number value)
  {
    takeStoredValueForKey(value, "locationEdit");
  }

  //=========================================================================================
  
  public Number locationGroupEdit()
  {
    return ( (Number)this.storedValueForKey("locationGroupEdit") == null) ? _NO : (Number)this.storedValueForKey("locationGroupEdit");
  }

  public void setLocationGroupEdit(Number value)
  {
    takeStoredValueForKey(value, "locationGroupEdit");
  }
	
	//=========================================================================================
	
	public Number locationGroupLimit()
  {
    // Defaults to _NO. It is paired with companyLimit through the two setters so that both are
    // never 1 together.
    return ( (Number)this.storedValueForKey("locationGroupLimit") == null) ? _NO : (Number)this.storedValueForKey("locationGroupLimit");
  }

  public void setLocationGroupLimit(Number value)
  {
    // Setting this limit to Integer 1 first clears companyLimit to 0. setCompanyLimit(_NO) does
    // not call back here, because 0 is not equal to 1, so the mutual calls stop after one step.
    // Any other value, including null or a Long 1 under Integer.equals, leaves companyLimit
    // untouched.
    if(new Integer(1).equals(value))
    {
      this.setCompanyLimit(_NO);
    }
    takeStoredValueForKey(value, "locationGroupLimit");
  }

	//=========================================================================================
	
	public Number locationImport()
  {
    return ( (Number)this.storedValueForKey("locationImport") == null) ? _NO : (Number)this.storedValueForKey("locationImport");
  }

  public void setLocationImport(Number value)
  {
    takeStoredValueForKey(value, "locationImport");
  }
	
	//=========================================================================================
  
	public Number otherGroupTicketCreate()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("otherGroupTicketCreate") == null) ? _YES : (Number)this.storedValueForKey("otherGroupTicketCreate");
  }

  public void setOtherGroupTicketCreate(Number value)
  {
    takeStoredValueForKey(value, "otherGroupTicketCreate");
  }
	
	//=========================================================================================
	
	public Number modelEdit()
  {
    // Defaults to _YES, while partEdit defaults to _NO.
    return ( (Number)this.storedValueForKey("modelEdit") == null) ? _YES : (Number)this.storedValueForKey("modelEdit");
  }

  public void setModelEdit(Number value)
  {
    takeStoredValueForKey(value, "modelEdit");
  }
	
	//=========================================================================================
	
	public Number noteDateEdit()
  {
    // Defaults to _YES, the only date-edit flag here that does.
    return ( (Number)this.storedValueForKey("noteDateEdit") == null) ? _YES : (Number)this.storedValueForKey("noteDateEdit");
  }

  public void setNoteDateEdit(Number value)
  {
    takeStoredValueForKey(value, "noteDateEdit");
  }
	
	//=========================================================================================
	
	public Number openDateEdit()
  {
    // Defaults to _NO when unset.
    return ( (Number)this.storedValueForKey("openDateEdit") == null) ? _NO : (Number)this.storedValueForKey("openDateEdit");
  }

  public void setOpenDateEdit(Number value)
  {
    takeStoredValueForKey(value, "openDateEdit");
  }
	
	//=========================================================================================
	
	public Number partEdit()
  {
    return ( (Number)this.storedValueForKey("partEdit") == null) ? _NO : (Number)this.storedValueForKey("partEdit");
  }

  public void setPartEdit(Number value)
  {
    takeStoredValueForKey(value, "partEdit");
  }
	
	//=========================================================================================
	
	public Number poEdit()
  {
    // Defaults to _NO, as does poImport.
    return ( (Number)this.storedValueForKey("poEdit") == null) ? _NO : (Number)this.storedValueForKey("poEdit");
  }

  public void setPoEdit(Number value)
  {
    takeStoredValueForKey(value, "poEdit");
  }
	
	//=========================================================================================
	
	public Number poImport()
  {
    return ( (Number)this.storedValueForKey("poImport") == null) ? _NO : (Number)this.storedValueForKey("poImport");
  }

  public void setPoImport(Number value)
  {
    takeStoredValueForKey(value, "poImport");
  }
	
	//=========================================================================================
	
	public Number publicMessageCreate()
  {
    // Defaults to _NO, while techMessageCreate defaults to _YES.
    return ( (Number)this.storedValueForKey("publicMessageCreate") == null) ? _NO : (Number)this.storedValueForKey("publicMessageCreate");
  }

  public void setPublicMessageCreate(Number value)
  {
    takeStoredValueForKey(value, "publicMessageCreate");
  }
	
	//=========================================================================================
  
	public Number reportEdit()
  {
    // Defaults to _NO.
    return ( (Number)this.storedValueForKey("reportEdit") == null) ? _NO : (Number)this.storedValueForKey("reportEdit");
  }

  public void setReportEdit(Number value)
  {
    takeStoredValueForKey(value, "reportEdit");
  }
	//=========================================================================================
	
	public Number reportView()
  {
    // Defaults to _YES, so an unset record returns 1 here but 0 from reportEdit.
    return ( (Number)this.storedValueForKey("reportView") == null) ? _YES : (Number)this.storedValueForKey("reportView");
  }

  public void setReportView(Number value)
  {
    takeStoredValueForKey(value, "reportView");
  }
	
	//=========================================================================================
	
	public Number requestTypeEdit()
  {
    // Defaults to _NO, like the other type and survey edit flags.
    return ( (Number)this.storedValueForKey("requestTypeEdit") == null) ? _NO : (Number)this.storedValueForKey("requestTypeEdit");
  }

  public void setRequestTypeEdit(Number value)
  {
    takeStoredValueForKey(value, "requestTypeEdit");
  }
	
	//=========================================================================================
	
	public Number surveyEdit()
  {
    return ( (Number)this.storedValueForKey("surveyEdit") == null) ? _NO : (Number)this.storedValueForKey("surveyEdit");
  }

  public void setSurveyEdit(Number value)
  {
    takeStoredValueForKey(value, "surveyEdit");
  }
	
	//=========================================================================================
	
	public Number surveyResultsView()
  {
    // Defaults to _NO when unset.
    return ( (Number)this.storedValueForKey("surveyResultsView") == null) ? _NO : (Number)this.storedValueForKey("surveyResultsView");
  }

  public void setSurveyResultsView(Number value)
  {
    takeStoredValueForKey(value, "surveyResultsView");
  }
	
	//=========================================================================================
  
	public Number taskEdit()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("taskEdit") == null) ? _YES : (Number)this.storedValueForKey("taskEdit");
  }

  public void setTaskEdit(Number value)
  {
    takeStoredValueForKey(value, "taskEdit");
  }
	
	//=========================================================================================
  
	public Number techEdit()
  {
    // Defaults to _NO, while techView, techReassign and techMessageCreate default to _YES.
    return ( (Number)this.storedValueForKey("techEdit") == null) ? _NO : (Number)this.storedValueForKey("techEdit");
  }

  public void setTechEdit(Number value)
  {
    takeStoredValueForKey(value, "techEdit");
  }
	
	//=========================================================================================
	
	public Number techGroupLimit()
  {
    // Defaults to _NO. Its setter stores the value without touching the company or location-group
    // limits.
    return ( (Number)this.storedValueForKey("techGroupLimit") == null) ? _NO : (Number)this.storedValueForKey("techGroupLimit");
  }

  public void setTechGroupLimit(Number value)
  {
    takeStoredValueForKey(value, "techGroupLimit");
  }
	
	//=========================================================================================
	
	public Number techMessageCreate()
  {
    return ( (Number)this.storedValueForKey("techMessageCreate") == null) ? _YES : (Number)this.storedValueForKey("techMessageCreate");
  }

  public void setTechMessageCreate(Number value)
  {
    takeStoredValueForKey(value, "techMessageCreate");
  }
	
	//=========================================================================================
	
	public Number techReassign()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("techReassign") == null) ? _YES : (Number)this.storedValueForKey("techReassign");
  }

  public void setTechReassign(Number value)
  {
    takeStoredValueForKey(value, "techReassign");
  }
	
	//=========================================================================================
  
	public Number techView()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("techView") == null) ? _YES : (Number)this.storedValueForKey("techView");
  }

  public void setTechView(Number value)
  {
    takeStoredValueForKey(value, "techView");
  }
	
	//=========================================================================================
	
	public Number ticketClose()
  {
    // Defaults to _YES, while ticketDelete below defaults to _NO.
    return ( (Number)this.storedValueForKey("ticketClose") == null) ? _YES : (Number)this.storedValueForKey("ticketClose");
  }

  public void setTicketClose(Number value)
  {
    takeStoredValueForKey(value, "ticketClose");
  }
	
	//=========================================================================================
  
	public Number ticketDelete()
  {
    return ( (Number)this.storedValueForKey("ticketDelete") == null) ? _NO : (Number)this.storedValueForKey("ticketDelete");
  }

  public void setTicketDelete(Number value)
  {
    takeStoredValueForKey(value, "ticketDelete");
  }
	
	//=========================================================================================
  
	public Number ticketImport()
  {
    // Defaults to _NO when unset.
    return ( (Number)this.storedValueForKey("ticketImport") == null) ? _NO : (Number)this.storedValueForKey("ticketImport");
  }

  public void setTicketImport(Number value)
  {
    takeStoredValueForKey(value, "ticketImport");
  }
	
	//=========================================================================================
	
	public Number ticketPriority()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("ticketPriority") == null) ? _YES : (Number)this.storedValueForKey("ticketPriority");
  }

  public void setTicketPriority(Number value)
  {
    takeStoredValueForKey(value, "ticketPriority");
  }
	
	//=========================================================================================
	
	public Number unassignedTicketEdit()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("unassignedTicketEdit") == null) ? _YES : (Number)this.storedValueForKey("unassignedTicketEdit");
  }

  public void setUnassignedTicketEdit(Number value)
  {
    takeStoredValueForKey(value, "unassignedTicketEdit");
  }
  
	//=========================================================================================
  
	public Number vacationEdit()
  {
    // Defaults to _YES when unset.
    return ( (Number)this.storedValueForKey("vacationEdit") == null) ? _YES : (Number)this.storedValueForKey("vacationEdit");
  }

  public void setVacationEdit(Number value)
  {
    takeStoredValueForKey(value, "vacationEdit");
  }

  //=========================================================================================
	
	public Number manageAssetReservations()
  {
    // Defaults to _NO, like assetImport and assetDelete.
    return ( (Number)this.storedValueForKey("manageAssetReservations") == null) ? _NO : (Number)this.storedValueForKey("manageAssetReservations");
  }

  public void setManageAssetReservations(Number value)
  {
    takeStoredValueForKey(value, "manageAssetReservations");
  }
	
	//=========================================================================================
	
  public Number companyLimit()
  {
    // Defaults to _NO. It is paired with locationGroupLimit, and either setter clears the other
    // when given Integer 1.
    return ( (Number)this.storedValueForKey("companyLimit") == null) ? _NO : (Number)this.storedValueForKey("companyLimit");
  }
  
  public boolean companyLimitBoolean()
  {
    // True only when the value equals Integer 1. An unset record reads as _NO and gives false. A
    // stored number of another class, such as a Long 1, compares unequal under Integer.equals.
    return _YES.equals(companyLimit());
  }

  public void setCompanyLimit(Number value)
  {
    // Mirrors setLocationGroupLimit. Example: with locationGroupLimit at 1, setCompanyLimit(1)
    // calls setLocationGroupLimit(0), which skips its own branch and stores 0, and then
    // companyLimit is stored as 1.
    if(new Integer(1).equals(value))
    {
      this.setLocationGroupLimit(_NO);
    }
    takeStoredValueForKey(value, "companyLimit");
  }
}
