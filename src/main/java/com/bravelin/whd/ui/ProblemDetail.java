/*
 * Editor for one problem type, which the screens label with the translated "request type" text,
 * taken from the selected object of detailItemDG(). save() checks the name, the lead technician
 * and the parent; it unlinks locations and custom fields that the chosen modes no longer use, then
 * saves. After a successful save it invalidates every tech and the type with its parent, clears
 * the session's problem-type caches, updates the subscriber's refresh flag and tells the parent
 * ProblemList to refresh. saveAndReturnToList() and saveAndNew() judge whether save() worked from
 * the dialog's error state. The remaining methods supply picker arrays, mostly as local instances
 * in ec(), and perform a guarded soft delete.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.Company;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.foundation.ERXArrayUtilities;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ProblemDetail extends DetailComponent {

	/*------------------------------------------------------------------------------------*/

	protected static Logger _logger = LoggerUtils.getLogger(ProblemDetail.class);

	/*------------------------------------------------------------------------------------*/

	public ProblemDetail(WOContext context) {
		super(context);
	}
	
	/*------------------------------------------------------------------------------------*/
	
	public Tech aTech;
	public boolean showEditor;
	public boolean isParent;
	public String noParentSelection ;
	public ProblemType aParent;
	public String refreshList;
	public Location aLocation;
	public PriorityType aPriorityType;
	public TechGroup aTechGroup;
	/**
	 * A display group owned by this component instance.
	 */
	public WODisplayGroup listDG = new WODisplayGroup();
	public Survey aSurvey;
	/**
	 * Filled once, when the component is constructed, so types added later are not in it until a
	 * new instance is made.
	 */
	public NSArray allProblemTypesArray = allProblemTypesArray();
	public LocationGroup aLocationGroup;
	public DialogMessage dialogMessage;
	public Department aDepartment;
	public CustomFieldDefinition aCustomFieldDefinition;
	public ApprovalProcess aApprovalProcess;
	public DepartmentGroup aDepartmentGroup;
	public Company aCompany;
	
	/*------------------------------------------------------------------------------------*/
	// Parent component overrides
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		// Only delegates to the superclass.
		super.appendToResponse(aResponse, aContext);

	} // end appendToResponse

	/*------------------------------------------------------------------------------------*/

	public boolean showCustomFieldOptions() {
		
		// True only when specificCustomFields equals SPECIFIC_CUSTOM_FIELDS; a null value gives
		// false.
		return new Integer(ProblemType.SPECIFIC_CUSTOM_FIELDS).equals( aProblemType().specificCustomFields() );
		
	} // end of showCustomFieldOptions



	/*------------------------------------------------------------------------------------*/

	public boolean synchronizesVariablesWithBindings() {
		
		// Returning false turns off automatic syncing of these public fields with the parent's
		// bindings.
		return false;
		
	} // end of synchronizesVariablesWithBindings

	/*------------------------------------------------------------------------------------*/

	public ProblemType aProblemType() {
		
		// Every method here reads the edited type through this, so changing the selection (as
		// saveAndNew does) changes the object they all act on.
		return (ProblemType)detailItemDG().selectedObject();
		
	} // end of aProblemType

	/*------------------------------------------------------------------------------------*/

	public NSArray locationArrayLocalInstance() {
		
		// Returns null instead of an empty array when there is nothing to list.
		if ( !MDSUtils.isEmptyOrNullArray( super.locationArray() ) ) {
		
			// Local instances are needed so the chosen objects can be related to the problem type,
			// which lives in ec().
			return EOUtilities.localInstancesOfObjects( ec(), super.locationArray() ); 
		
		} else {
			
			return null;
			
		}
		
	} // end of locationArrayLocalInstance

	/*------------------------------------------------------------------------------------*/

	public NSArray departmentArrayLocalInstance() {
		
		if ( !MDSUtils.isEmptyOrNullArray( super.departmentArray() ) ) {
		
			// Same approach as locationArrayLocalInstance(): null when empty, otherwise copies
			// local to ec().
			return EOUtilities.localInstancesOfObjects( ec(), super.departmentArray() ); 
		
		} else {
			
			return null;
			
		}
		
	} // end of departmentArrayLocalInstance

	/*------------------------------------------------------------------------------------*/

	public NSArray customFieldDefArray() {
		
		// Takes the ticket custom-field definitions from the preference and returns them as local
		// instances in ec(), or null when there are none.
		NSArray customFieldDefs = aPreference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions();

		if ( !MDSUtils.isEmptyOrNullArray( customFieldDefs ) ) {
		
			return EOUtilities.localInstancesOfObjects( ec(), customFieldDefs ); 
		
		} else {
			
			return null;
			
		}
		
	} // end of customFieldDefArray

	/*------------------------------------------------------------------------------------*/

	@Override
	public WOComponent save() {

		// The label is looked up once and reused in every message below.
		String requestTypeLbl = translationDict().objectForKey("lbl.requestType"); 
		
		// Checked before the trim below, which would otherwise call trim() on null.
		if ( aProblemType().problemTypeName() == null ) {

			dialogMessageObject().displayErrorMessage("You must include a name for the "+requestTypeLbl+".");
			return null;
			
		}
		
		aProblemType().setProblemTypeName( aProblemType().problemTypeName().trim() );
		
		// The lead technician is stored in the client relationship.
		if ( aProblemType().client() == null ) {

			dialogMessageObject().displayErrorMessage("You must assign a lead technician.");
			return null;
			
		}

		// Rejects the type as its own parent.
		if ( MDSUtils.eoEqualsEo( aProblemType(), aProblemType().parent() ) ) {

			dialogMessageObject().displayErrorMessage("You cannot make a "+requestTypeLbl+" a parent of itself.");
			return null;
			
		}

		// When the location mode is not 1 (specific), each location linked to this type drops the
		// type from its problemTypes.
		Enumeration enumerator = aProblemType().locations().objectEnumerator();
		while ( enumerator.hasMoreElements() ) {
			
			Location aLocation = (Location)enumerator.nextElement();
			_logger.debug("ProblemDetail.save(): Found a location: "+aLocation.locationName());
			if ( !new Integer(1).equals( aProblemType().specificLocations() ) ) {  // Not using specific locations!
				aLocation.removeObjectFromPropertyWithKey( aProblemType(), "problemTypes" ); // ...remove this Problem Type from the Location's arrays
			}
			
		}
		
		// Clear the custom field definitions linked to this type
		if ( new Integer(ProblemType.NO_CUSTOM_FIELDS).equals( aProblemType().specificCustomFields() ) ) {
		
			// When the type is set to no custom fields, any linked definitions are removed from
			// both sides of the relationship before saving.
			NSArray<CustomFieldDefinition> customFieldDefs = aProblemType().customFieldDefinitions();
			
			if ( !MDSUtils.isEmptyOrNullArray( customFieldDefs ) ) {
				
				aProblemType().removeObjectsFromBothSidesOfRelationshipWithKey( customFieldDefs, "customFieldDefinitions" );
				
			}
			
		}
		
		try {
			
			// Tech and problem-type invalidation happen only after a successful save, so they
			// refetch the stored data.
			ec().saveChanges();
			
			invalidateTechs();
			invalidateProblemType(aProblemType());
			
		} catch (Exception ex) {
			
			_logger.error( "ERROR while saving problem type: "+ex,ex);
			dialogMessageObject().displayErrorMessage("There was a problem saving the "+requestTypeLbl+": "+ex);
			return null;
			
		} 
		
		((Session)session())._problemTypeArrayForCurrentTech = null;
		((Session)session())._allProblemTypeArray = null;
		((Session)session())._allFAQCategoriesArray = null;
		// The session caches for problem types and FAQ categories are cleared above, so they are
		// rebuilt on next use.
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		dialogMessageObject().displayInfoMessage("The entry was saved successfully.");
		((ProblemList)parent()).refreshList();
		return null;
		
	} // end of save

	/*------------------------------------------------------------------------------------*/
	
	@Override
	public WOComponent saveAndReturnToList () {
		
		_logger.debug("Saving and returning to list...");
		
		// save() always returns null, so success is judged only by whether it left an error
		// message showing.
		save();
		
		// On success, cancel() leaves the editor and returns to the list; on error, the page stays
		// so the user can correct the entry.
		return ( dialogMessageObject().isShowingErrorMessage() ? null : cancel() ); // Stay on the page if we have an error
		
	} // end saveAndReturnToList
	
	/*------------------------------------------------------------------------------------*/
	
	public WOComponent saveAndNew () {

		save();
		
		if ( !dialogMessageObject().isShowingErrorMessage() ) { // Only create a new one if the save succeeded
		
			// The new type is inserted into ec() and selected, so aProblemType() now returns it
			// and the editor shows a blank entry.
			ProblemType newProblem = new ProblemType();
			ec().insertObject(newProblem);
			newProblem.setSubscriber( subscriber() );
			detailItemDG().setSelectedObject(newProblem);

			String requestTypeLbl = translationDict().objectForKey("lbl.requestType"); 
			// Appends to the success message from save() instead of replacing it.
			dialogMessageObject().appendInfoMessage("<br>Editing new "+requestTypeLbl+"."); // Let the user know he's now adding a request type.
			
		}
		
		return null;
		
	} // end saveAndNew
	
	/*------------------------------------------------------------------------------------*/
	
	public WOComponent copySettingsFromParent () {
		
		// Requires a parent to be set, since every line reads aProblemType().parent(); nothing is
		// saved until save() runs.
		aProblemType().setTechgroup( aProblemType().parent().techgroup() );
		aProblemType().setPriorityType( aProblemType().parent().priorityType() );
		aProblemType().setDescriptionRequired( aProblemType().parent().descriptionRequired() );
		aProblemType().setDefaultText( aProblemType().parent().defaultText() );
		aProblemType().setShowClient( aProblemType().parent().showClient() );
		aProblemType().setModelRequired( aProblemType().parent().modelRequired() );
		aProblemType().setSpecificLocations( aProblemType().parent().specificLocations() );
		
		// Locations are copied only when the copied location mode is 1 (specific); mutableClone
		// gives the child its own array instead of the parent's.
		if ( new Integer(1).equals( aProblemType().specificLocations() ) ) { 
			aProblemType().setLocations( aProblemType().parent().locations().mutableClone() );
		}
		
		aProblemType().setSpecificDepartments( aProblemType().parent().specificDepartments() );
		
		// Departments follow the same rule: they are copied as a clone only in mode 1.
		if ( new Integer(1).equals( aProblemType().specificDepartments() ) ) { 
			aProblemType().setDepartments( aProblemType().parent().departments().mutableClone() );
		}
		
		aProblemType().setSpecificCustomFields( aProblemType().parent().specificCustomFields() );
		
		// Custom field definitions are copied only when the copied mode is SPECIFIC_CUSTOM_FIELDS.
		if ( new Integer(ProblemType.SPECIFIC_CUSTOM_FIELDS).equals( aProblemType().specificCustomFields() ) ) { 
			aProblemType().setCustomFieldDefinitions( aProblemType().parent().customFieldDefinitions().mutableClone() );
		}
		
		aProblemType().setClient( aProblemType().parent().client() );
		aProblemType().setSurvey( aProblemType().parent().survey() );
		aProblemType().setHideFromFaqs( aProblemType().parent().hideFromFaqs() );
		aProblemType().setAttachmentsEnabled( aProblemType().parent().attachmentsEnabled() );
		aProblemType().setApprovalProcess(  aProblemType().parent().approvalProcess() );
		aProblemType().setHideSubject( aProblemType().parent().hideSubject() );
		aProblemType().setHideDetail( aProblemType().parent().hideDetail() );
		
		dialogMessageObject().displayWarningMessage("Parent settings copied -- changes not yet saved.");
		
		return null;
		
	} // end copySettingsFromParent
	
	/*------------------------------------------------------------------------------------*/
	
	public void invalidateProblemType(ProblemType aProblemType) {
		
		// Invalidate the type and its parent so they are refetched.
		NSMutableArray objectsToInvalidate = new NSMutableArray();

		// Objects without a global ID are skipped, so only objects ec() can identify are
		// invalidated.
		EOGlobalID objID = ec().globalIDForObject(aProblemType);
		if ( objID != null) { objectsToInvalidate.addObject(objID); }

		// The parent is also invalidated so it refetches its children.
		if (aProblemType.parent() != null) {
			EOGlobalID parentID = ec().globalIDForObject(aProblemType.parent());
			if (parentID != null) { objectsToInvalidate.addObject(parentID); }
		}
		
		ec().invalidateObjectsWithGlobalIDs(objectsToInvalidate);
		
	} // end of invalidateProblemType

	/*------------------------------------------------------------------------------------*/
	
	public void invalidateTechs () {

		// Invalidate all techs so they are refetched.
		NSMutableArray techIDs = new NSMutableArray();

		// Collects global IDs for every tech in techArray(), then invalidates them all in one
		// call.
		Enumeration enumerator = techArray().objectEnumerator();
		while ( enumerator.hasMoreElements() ) {
			Tech aTech = (Tech)enumerator.nextElement();
			EOGlobalID techID = ec().globalIDForObject(aTech);
			if ( techID != null ) { techIDs.addObject(techID); }
		}
		ec().invalidateObjectsWithGlobalIDs(techIDs);
		
	} // end of invalidateTechs
	
	/*------------------------------------------------------------------------------------*/
	
	public WOComponent delete() {


		String requestTypeLbl = translationDict().objectForKey("lbl.requestType");
		String emailAccountLbl = translationDict().objectForKey("lbl.emailAccount");

		// A type that has children cannot be deleted.
		if ( aProblemType().children() != null && aProblemType().children().count() != 0 ) {

			dialogMessageObject().displayErrorMessage("This "+requestTypeLbl+" has children and cannot be deleted.");
			return null;

		}

		EmailAccount emailAccount = aProblemType().emailAccount();
		// A type linked to an email account cannot be deleted.
		if ( emailAccount != null ) {

			dialogMessageObject().displayErrorMessage("This "+requestTypeLbl+" has the "+emailAccountLbl+" '"+emailAccount.displayString()+"' linked to it and cannot be deleted.");
			return null;

		}

		// A soft delete: the type is flagged, then unlinked from its tech group and its parent
		// before saving.
		aProblemType().setDeleted( new Integer(1) );

		if ( aProblemType().techgroup() != null ) {
			// Removes the link on both sides, so the tech group no longer lists this type.
			aProblemType().removeObjectFromBothSidesOfRelationshipWithKey( aProblemType().techgroup(), "techgroup" );
		}

		aProblemType().setParent( null );

		try {
			ec().saveChanges();

			// As in save(), invalidation happens only after a successful save.
			invalidateTechs();
			invalidateProblemType(aProblemType());

		} catch (Exception ex) {

			dialogMessageObject().displayErrorMessage("There was a problem deleting the "+requestTypeLbl+": "+ex);
			return null;
			
		}

		((Session)session())._problemTypeArrayForCurrentTech = null;
		((Session)session())._allProblemTypeArray = null;
		((Session)session())._allFAQCategoriesArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber( subscriber(), false );
		// cancel() leaves the editor after the delete.
		cancel();
		return null;

	} // end of delete

	/*------------------------------------------------------------------------------------*/
	
	public void setShowEditor(boolean newShowEditor) {
		this.showEditor = newShowEditor;
	}

	/*------------------------------------------------------------------------------------*/

	public com.brimemex.foundation.NSMutableArray allActiveSurveys() {

		// Adds Survey.NO_SURVEY() to the subscriber's active surveys before returning them.
		NSMutableArray activeSurveys = ((Session)session()).subscriber().activeSurveys();
		activeSurveys.addObject( Survey.NO_SURVEY() );
		return activeSurveys;

	} // end of allActiveSurveys

	/*------------------------------------------------------------------------------------*/

	@Override
	public NSArray<Location> locationArray() {

        // With mode 1 (specific companies) and at least one company, the choices are the union of
        // the companies' locations; for example, companies with {L1,L2} and {L2,L3} give L1, L2,
        // L3.
        if ( new Integer(1).equals( aProblemType().specificCompanies() ) && aProblemType().companies().count() > 0 ) { // Using specific companies, so base location choices on them

            // Starting from the first company's locations and then looping over all companies adds
            // the first company again, but duplicates are dropped.
            NSArray locations = ERXArrayUtilities.firstObject( aProblemType().companies() ).locations(); // Start with first company
            
            Enumeration companyEnum = aProblemType().companies().objectEnumerator();
            while ( companyEnum.hasMoreElements() ) { // Loop through all companies to create union of arrays
            
                Company aCompany = ( Company)companyEnum.nextElement();
                locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates( locations, aCompany.locations() );
                
            }
            
            // These come through the edited type's relationships, so they are already in ec() and
            // need no local-instance step.
            return locations;
            
	    } else{
	        
	        // Otherwise the choices are the superclass's locations, as local instances in ec().
	        return EOUtilities.localInstancesOfObjects(ec(), super.locationArray());
	        
	    }
		
	} // end of locationArray
	
	/*------------------------------------------------------------------------------------*/
	
	public com.brimemex.foundation.NSArray approvalProcessArray() {

		// Fetches the approval processes that match the bindings() from the superclass.
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "ApprovalProcess","ApprovalProcesses", bindings());

	} // end of approvalProcessArray

	/*------------------------------------------------------------------------------------*/

	public boolean useLocationGroup() {

		// Location mode 2 means a location group and mode 1 means specific locations; any other
		// value, including null, selects neither.
		return new Integer(2).equals( aProblemType().specificLocations() );

	} // end of useLocationGroup

	/*------------------------------------------------------------------------------------*/

	public boolean useSpecificLocations() {

		return new Integer(1).equals( aProblemType().specificLocations() );

	} // end of useSpecificLocations

	/*------------------------------------------------------------------------------------*/

	public boolean useDepartmentGroup() {

		// Department modes follow the same codes: 2 for a group, 1 for specific departments.
		return new Integer(2).equals( aProblemType().specificDepartments() );

	} // end of useDepartmentGroup

	/*------------------------------------------------------------------------------------*/

	public boolean useSpecificDepartments() {

		return new Integer(1).equals( aProblemType().specificDepartments() );

	} // end of useSpecificDepartments

	/*------------------------------------------------------------------------------------*/

} //  end of class ProblemDetail

// end of file: ProblemDetail.java
