/*
 * Shows the client attached to a job ticket and lets the user search for a client, create a new
 * one, or detach the current one. The parent passes the ticket, edit mode, first-view flags and
 * several actions through bindings, and every binding is read on demand. Before each render,
 * appendToResponse refreshes the script flags and resets the search form if the parent asks for
 * it. A search builds an AND of qualifiers, fetches clients into clientDG and assigns the client
 * at once if exactly one matches. Assigning or inserting a client copies its location, room and
 * department onto the ticket, unless an attached asset already supplies them.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.bravelin.whd.util.TicketLockManager;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

/***************************************************************************************************
 * 
 * ClientPart.java -- Displays the Client information; allows the
 *                    Client to be viewed and edited. This component
 *                    provides searching and also allows a new 
 *                    Client to be entered.
 *  
 **************************************************************************************************/
public class ClientPart extends DetailComponent {

	public boolean clientEdit;
	public WODisplayGroup clientDG = new WODisplayGroup();
	public boolean clientResults;
	public Client aClient;
	public boolean setupDefault;
	public String hideMessage;
	public String lastName;
	public Room selectedRoom;
	/**
	 * Read from the session once, when the component is built, not on each request.
	 */
	public NSMutableDictionary bindings = ((Session) session()).bindings();
	public String email;
	public String secondaryEmail;
	public boolean newClientEditor;
	public Client aNewClient;
	public Location aLocation;
	public Room aRoom;
	public Department aDepartment;
	public NSArray roomArray = new NSArray();
	public boolean newClientButtonVisible;
	public boolean locationVisible;
	public boolean addressVisible;
	public String firstName;
	public String userName;
	public String phone;
	public Location selectedLocation;
	public Department selectedDepartment;
	public boolean lastNameScript = false;
	public boolean emailScript = false;
	public boolean newClientScript = false;

	public EOQualifier customFieldsQualifier;
	public NSArray customSearchFields;
	public boolean clearCustomSearchFields;

	public ColumnSelectionsHandler columnSelectionsHandler;
	
	public boolean fetchLimitReached = false;
    public boolean resetOpenTickets;
    public BulkActionSelector bulkActionSelectorInstance;
    public BulkActionSelector quickTicketSelectorInstance;
    public String formSubmitActionMethodName;
    
    public GenericAttachment aGenericAttachment;
    public Company aCompany;
    public Company selectedCompany;
    
    /**
     * Binding names shared with the parent. The parent must bind these keys for the accessors
     * below to return values.
     */
    private static final String _JOB_TICKET_KEY     = "aJobTicket";
    private static final String _EDIT_MODE_KEY      = "editMode";
    private static final String _INITIAL_TECH_NOTE_KEY = "initialTechNote";
    private static final String _CLIENT_FIRST_VIEW_KEY = "clientFirstView";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";
    private static final String _DETAIL_FIRST_VIEW_KEY   = "detailFirstView";
    private static final String _QUICK_TICKET_ARRAY_KEY = "quickTicketArray";
    private static final String _SHOW_QUICK_TICKET_ACTION_KEY = "showQuickTicketAction";
    private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance";

    public ClientPart(WOContext context) {
        super(context);

        // The list panel shares clientDG, so whatever clientSearch loads into the display group is
        // what the panel lists.
        listPanel = new ListPanel("ClientInfoList", 
                currentTech(), clientDG, (Session)session());
    }
	
	public void appendToResponse(WOResponse r, WOContext c) {
		// The New Client button is offered only while the ticket has no reporting client.
		newClientButtonVisible = aJobTicket().clientReporter()==null;
		// Sets the editMode field. Because bindings are not synchronized, the editMode() accessor
		// still reads the binding itself.
		if (aJobTicket().isNew()) editMode = true;
		checkScript();
		checkFirstView(); /* Close the search panel if defined as 'true' from the parent. */
		// Cleared before every render, so formSubmitAction acts only on a method name submitted
		// with the same form request.
		formSubmitActionMethodName = null;
		// Rebuilt on every render from the ticket preference's client custom field definitions and
		// the "clientColumnPrefs" setting.
		columnSelectionsHandler = new ColumnSelectionsHandler(
		        aJobTicket().preference().customFieldDefinitionAccessors().clientDefsAccessor(), 
		        currentTech, "clientColumnPrefs", 4);
		rowColorGenerator.setStartRowShaded(false);
		// Dropping the cached note makes initialTechNote() read the binding again on the next
		// request.
		_initialTechNote = null;
		super.appendToResponse(r, c);
	}
	
	/** Acts as a proxy for the normally invisible form submit button on the client's
	 * search form. This allows the form to get submitted (such as from the Key Press event
	 * of a field) and call one of the BulkActionSelector's actions.
	 */
	public WOComponent formSubmitAction() { 
	    // Both values are needed: the selector to call into and the name of the action to run on
	    // it.
	    if(quickTicketSelectorInstance != null && formSubmitActionMethodName != null) {
	        WOComponent nextPage;
	        try {
	            // Key-value coding runs the selector method named by formSubmitActionMethodName.
	            // Its returned component, possibly null, becomes the next page.
	            nextPage = (WOComponent)quickTicketSelectorInstance.valueForKey(formSubmitActionMethodName);
	        } catch(NSKeyValueCoding.UnknownKeyException e) {
	            throw new RuntimeException("Attempt to call non-existent method: " 
	                    + formSubmitActionMethodName + "() in BulkActionSelector.java.", e);
	        }
	        return nextPage; // or null
	    } else {
	        // With nothing to call, the request only logs and falls through to return null, which
	        // keeps the current page.
	        System.out.println("ClientPart.formSubmitAction(): Could not determine which method to call.");
	    }
	    return null;
	}
	
	public static NSArray columnSelectionKeys = new NSArray(new String[] {
        "department"
    });
	
	public WOComponent refreshTicketInfo() {
	    return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
	}
	
	/**
	 * Returning false means no field is pushed to or pulled from the parent automatically. Every
	 * accessor below calls valueForBinding or setValueForBinding explicitly.
	 */
	public boolean synchronizesVariablesWithBindings() {return false;}
	
	public JobTicket aJobTicket() {
		return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
	}

	/**
	 * The value is unboxed, so the editMode binding must hold a non-null Boolean.
	 */
	public boolean editMode() {
		return ((Boolean) valueForBinding(_EDIT_MODE_KEY)).booleanValue();
	}
	
	/**
	 * Caches the bound note for the rest of the request. A null binding value is never cached, so
	 * it is looked up again on each call.
	 */
	TechNote _initialTechNote = null;
	public TechNote initialTechNote() {
	    if(_initialTechNote == null)
	        _initialTechNote = (TechNote)valueForBinding(_INITIAL_TECH_NOTE_KEY);
	    return _initialTechNote;
	}
	
	public void checkFirstView() {
		// Unboxed in the test below, so the parent must bind a non-null Boolean.
		Boolean _clientFirstView = (Boolean) valueForBinding(_CLIENT_FIRST_VIEW_KEY);
		if (_clientFirstView) {
        	/* Determine whether the location / address selection controls should be closed */
            if (aJobTicket().clientReporter() != null) {
                // The location and address panels start open only when the current client has a
                // value to show in them.
                locationVisible = (aJobTicket().clientReporter().location()  != null);
                addressVisible = (aJobTicket().clientReporter().address() != null);
            }
            /* Reset the search fields */
            phone = null;
            secondaryEmail = null;
            email = null;
            userName = null;
            lastName = null; 
            firstName = null; 
            selectedLocation = null;
            selectedDepartment = null;
            selectedCompany = null;
            // Signals the custom-field search part to clear its own inputs.
            clearCustomSearchFields = true;
            clientResults = false;
            resetOpenTickets = true;
            // Writing false back means the reset runs once for each time the parent, or
            // removeClient, sets the flag to true.
            setValueForBinding(Boolean.FALSE, _CLIENT_FIRST_VIEW_KEY);
		}
	}

    public WOComponent resetSearchForm() {
        /* Global reset method that is used by the Search Form so that the same reset function is 
         * used to blank out the entry fields everyplace it is used. */
        phone = null;
        secondaryEmail = null;
        email = null;
        userName = null; 
        lastName = null; 
        firstName = null; 
        selectedLocation = null;
        selectedDepartment = null;
        clientResults = false;
        resetOpenTickets = true; /* Determines the displaying of open/closed tickets */
        clearCustomSearchFields = true;
        selectedCompany = null;
        return null; 
    }

    public NSArray quickTicketArray() {
        return (NSArray)valueForBinding(_QUICK_TICKET_ARRAY_KEY);
    }
    
    public WOComponent showQuickTicketAction() {
        _logger.debug("ClientPart.showQuickTicketAction(): ec = " + ec());
        return (WOComponent)valueForBinding(_SHOW_QUICK_TICKET_ACTION_KEY);
    }
    
    public BulkActionSelector bulkActionSelectorInstance() {
        // Also stored in the public field, so the template and other code see the instance most
        // recently read from the parent.
        bulkActionSelectorInstance = (BulkActionSelector)valueForBinding(_BULK_ACTION_SELECTOR_INSTANCE_KEY);
        return bulkActionSelectorInstance;
    }
	
    public void checkScript() {
		// All three flags are cleared first, so at most one of them is true after a call.
		newClientScript = false;
		emailScript = false;
		lastNameScript = false;

		// Example: no client yet, no results showing, clientLookupByEmail equal to 1, in edit
		// mode, gives emailScript. Any other lookup value, including null, gives lastNameScript.
		// The new-client branch is reached only when neither of these matches.
		if (aJobTicket().clientReporter()==null && clientResults==false && new Integer(1).equals(((Session) session()).aPreference().clientLookupByEmail()) && editMode()) {
			emailScript = true;
			return; /* Results in lastNameScript being blocked */
		} else if (aJobTicket().clientReporter()==null && clientResults==false && !new Integer(1).equals(((Session) session()).aPreference().clientLookupByEmail()) && editMode()) { 
			lastNameScript = true;
			return;
		} else if (newClientEditor == true && aNewClient.location() == null) {
			newClientScript = true;
		}
	}

	public boolean clientEdit() {return clientEdit;}
	public void setClientEdit(boolean newClientEdit) {clientEdit = newClientEdit;}

	public boolean clientResults() {return clientResults;}
	public void setClientResults(boolean newClientResults) {clientResults = newClientResults;}

	public Client aClient() {return aClient;}
	public void setAClient(Client newAClient) {aClient = newAClient;}

	public WOComponent toggleClientEdit() {
		if (clientEdit) {setClientEdit(false);}
		else setClientEdit(true);
		return null;
	}

	public WOComponent removeClient() {
		// Detaches the client from the ticket first. An unsaved new client is also deleted from
		// the editing context, so a later save does not store it.
		aJobTicket().setClientReporter(null);
		if (aNewClient != null) {
			ec().deleteObject(aNewClient);
		}
		// Forces a full reset of the search form, exactly as on the first view.
		setValueForBinding(Boolean.TRUE, _CLIENT_FIRST_VIEW_KEY);
		checkFirstView();
		return null;
	}

	public WOComponent clientSearch() {
		fetchLimitReached = false;
		
        /* This flag is used to determine whether to allow results to be displayed, or whether to 
         * allow the search form to be displayed. */
		clientResults = true;
		// Started fresh for each search. The inherited add...ToArray helpers append to this array.
		qualifierArray = new NSMutableArray();

        /* Do not select clients outside of the subscriber's domain. */
		addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());

        /* Qualify only non-deleted client rows */
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat(
                "(deleted=0) or (deleted=nil)", null);
		// A null flag counts as not deleted. New clients get deleted=0, so they match as well.
		qualifierArray.addObject(notDeletedQual);

        /* Qualify only non-inactive client rows. */
		EOQualifier activeQual = EOQualifier.qualifierWithQualifierFormat(
                "(inactive=0) or (inactive=nil)", null);
		qualifierArray.addObject(activeQual);

		// Each search field adds a condition only when the user filled it in. An empty form still
		// returns every active client of the subscriber.
		if(lastName != null) {
			addEqualsOrLikeQualifierToArray("lastName", lastName);
		}

		if(email != null) {
			// ERXQ.contains matches when the value appears anywhere within the address.
			qualifierArray.addObject(ERXQ.contains("email", email));
		}

		if(secondaryEmail != null) {
			qualifierArray.addObject(ERXQ.contains("secondaryEmail", secondaryEmail));
		}

		if(firstName != null) {
			addEqualsOrLikeQualifierToArray("firstName", firstName);
		}
		
		if(userName   != null) {
			addEqualsOrLikeQualifierToArray("userName", userName);
		}
		
		if(phone != null) {
            String asteriskedPhone = MDSUtils.wrapWithAsterisks(phone);
			addEqualsOrLikeQualifierToArray("phone", asteriskedPhone); 
		}

		if(selectedLocation != null) {
			addEqualsQualifierToArray("location", selectedLocation);
		} else if(selectedLocation == null) {
		    // If no location was picked, a user limited by location group or company sees only
		    // clients in their own locations.
		    if(currentUser.locationGroupLimitBoolean() || currentUser.companyLimitBoolean()) {
		        addOrQualifierUsingArrayAndAttribute(currentUser.locations(), "location");
		    } 
		}
		
		if(selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		} else if(selectedDepartment == null && currentUser.departmentGroupLimitBoolean()) {
			addOrQualifierUsingArrayAndAttribute(currentUser.departments(), "department");
		}
		
		if(selectedCompany != null) {
		    addEqualsQualifierToArray("company", selectedCompany);
		}

		if(customFieldsQualifier != null) {
		    qualifierArray.addObject(customFieldsQualifier);
		}
		
		// All collected conditions must hold together.
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

		NSMutableArray orderings = new NSMutableArray();

		// Results are sorted by last name, then by first name, both ignoring case.
		EOSortOrdering lastNameOrdering = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
		orderings.addObject(lastNameOrdering);

        EOSortOrdering firstNameOrdering = new EOSortOrdering("firstName", EOSortOrdering.CompareCaseInsensitiveAscending);
        orderings.addObject(firstNameOrdering);
        
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Client",fetchQualifier, orderings);

		Number fetchLimit = ((Session) session()).aPreference().maxFetchResults();
		// With no maxFetchResults preference set, the fetch is unlimited.
		if(fetchLimit != null) {
	        fetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		
		NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);
		// Example: limit 200 with 200 rows returned sets the flag, even if exactly 200 clients
		// matched. Fewer than 200 rows leaves it false.
		if(fetchLimit != null && fetchResults != null 
		        && fetchLimit.intValue() == fetchResults.count()) {
		    fetchLimitReached = true;
		}

        /* Apply the custom field filter conditions to the fetched rows */
        NSArray<InlineCustomFieldsSearch.CustomSearchField> searchFields 
        	= CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec(), fetchQualifier);
        // Custom-field conditions are applied again, in memory, to the fetched rows. The list can
        // end up shorter than the fetch limit even when fetchLimitReached is set.
        fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(
                    fetchResults, fetchQualifier, searchFields);
		
		clientDG.setObjectArray(fetchResults);		
		// The result list is shown 25 clients per batch.
		clientDG.setNumberOfObjectsPerBatch(25);
		
		// Exactly one match skips the list: that client is assigned straight away, and
		// assignClient hides the results.
		if(clientDG.allObjects().count() == 1) {
		    aClient = (Client) clientDG.allObjects().objectAtIndex(0);
            assignClient();
		}
		rowColorGenerator.setStartRowShaded(false);
		return null;
	}

	public WOComponent assignClient() {
	    /* Set the bindings in the JobTicket */
		aJobTicket().setClientReporter(aClient);
		/* Setup the work dispatch data based upon the client information specified */
		setClientTicketValues();
		setClientResults(false);
		setClientEdit(false);
		setShowMessage(false);
		newClientEditor = false;
        /* Determine whether the location / address selection controls should be closed */ 
        locationVisible =  (aJobTicket().clientReporter().location()  != null);
        addressVisible = (aJobTicket().clientReporter().address() != null);
		return null;
	}
	
	public void updateClientTicketValues() {
	    // Copies the client values only when the ticket is flagged as getting a new entity.
	    // Clearing the flag afterwards makes this happen once per flag.
	    if(Boolean.TRUE.equals(aJobTicket().assigningNewEntity())) {
	        setClientTicketValues();
	        aJobTicket().setAssigningNewEntity(Boolean.FALSE);
	    }
	}

	public void setClientTicketValues() {
		if(aJobTicket().clientReporter() != null) {
			/* If the location had been set from the asset being selected,
			 *  a reset won't occur */
			if(aJobTicket().clientReporter().location() != null 
	                && (aJobTicket().asset() == null 
	                    || (aJobTicket().asset() != null 
	                            && aJobTicket().asset().location() == null))
	                            ) {
				aJobTicket().setLocation(aJobTicket().clientReporter().location());
				
				TechNote initialTechNote = initialTechNote();

				// The billing rate is copied only onto the initial note of a new ticket that has
				// no id yet, so notes of saved tickets keep their rates.
				boolean hasInitialBillingRate = (initialTechNote != null) && aJobTicket().isNew() && 
				        (aJobTicket().jobTicketId() == null);
				/* Only set the billing rate on the initial note of a new, unsaved ticket */
                if(hasInitialBillingRate && aJobTicket().location().billingRate() != null) {
                    // The Exception passed in only records the call path in the log. It is never
                    // thrown.
                    if(_logger.isInfoEnabled()) {
                        _logger.info("Note: #" + initialTechNote().id() 
                            + " of ticket #" + aJobTicket().jobTicketId() + ": Billing rate set to the billing rate of " +
                                "the client's (" + aJobTicket().clientReporter().lastFirstLoginId() 
                                + ") location (" + aJobTicket().location().locationName() 
                                + "): " + aJobTicket().location().billingRate(), 
                                new Exception("STACK_TRACE")
                       );
                    }
                    initialTechNote().setBillingRate(aJobTicket().location().billingRate());
                }
				// Priority follows the location whenever the client's location is copied onto the
				// ticket.
				aJobTicket().setPrioritytype(aJobTicket().location().priorityType());
			}
	        /* Determine what value to set for the member variable 'room' */
			if(aJobTicket().clientReporter().room() != null 
			        && ((Session) session()).aPreference.roomType().intValue() == 2 
	                && (aJobTicket().asset() == null 
	                    || (aJobTicket().asset() != null 
	                            && aJobTicket().asset().room() == null))) {
				aJobTicket().setRoom(aJobTicket().clientReporter().room().roomName());
			} else if(aJobTicket().clientReporter().room() != null && ((Session) session()).aPreference.roomType().intValue() == 1 
	                && (aJobTicket().asset() == null 
	                    || (aJobTicket().asset() != null 
	                            && aJobTicket().asset().room() == null))) {
				selectedRoom = aJobTicket().clientReporter().room();
				aJobTicket().setRoom(aJobTicket().clientReporter().room().roomName());
			}
	        /* Determine what value to set for the member variable 'department' */
			if(aJobTicket().clientReporter().department() != null 
	                && (aJobTicket().asset() == null 
		                || (aJobTicket().asset() != null 
	                            && aJobTicket().asset().department() == null))) {
				aJobTicket().setDepartment(aJobTicket().clientReporter().department());
			}
		}
		/* This is used in the 'Detail Part' subcomponents...it is being set after all is completed. */
		setValueForBinding(Boolean.TRUE, _DETAIL_FIRST_VIEW_KEY);
	}

    public boolean setupDefault() {return setupDefault;}

    public void setSetupDefault(boolean newSetupDefault) {
        setupDefault = newSetupDefault;
        // Turning the default setup on or off opens or closes the client editor to match.
        if (setupDefault) {
            setClientEdit(true);
        } else {
            setClientEdit(false);
        }
    }

    public PrintView printView() {
        // The print page gets the same ticket this component is showing.
        PrintView nextPage = (PrintView) pageWithName("PrintView");
        nextPage.setAJobTicket(aJobTicket());
        return nextPage;
    }

	public WOComponent makeItHot() {
		// Any non-null flag counts as hot, since makeItCool clears the flag to null.
		if (aJobTicket().isHot() != null) {
			displayMessage("This is already a hot ticket!", 3, false);
			return null;
		}
		aJobTicket().setIsHot(new Integer(1));
		// saveChanges commits every pending change in the editing context, not just the hot flag.
		ec().saveChanges();
		return null;
	}

	public WOComponent filter() {
		/* Retrieve the corresponding rooms for the selected location. */
		roomArray = aNewClient.location() != null ? aNewClient.location().sortedRooms() : new NSArray();
		return null;
	}

	public WOComponent insertClient() {
        // A password is generated only for a client with an email. It is passed through
        // MD5.encrypt before being stored.
        if(aNewClient.email() != null) {
            aNewClient.setPassword(MD5.encrypt(HelpdeskPasswordGenerator.passwordForUserAndPreference(aNewClient, aNewClient.subscriber().preference())));
        }

        ClientPermission clientPermission = aNewClient.subscriber().preference().clientPermission();
        // Validation failures return null before the client is attached. The editor stays open and
        // aNewClient remains inserted, so the user can correct it or cancel.
        try {
            clientPermission.validateRequiredFields(((Session)session()).currentTech(), aNewClient, ((Session)session()).translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            displayMessage(e.getMessage(), 3, false);
            return null;
        }

		if (ClientValidator.isErrorWhileHandlingUserValidation(aNewClient, this, 
		        ((Session) session()).translationDict())) {return null;}

		aJobTicket().setClientReporter(aNewClient);
		
		// Here the billing rate is copied to the initial note whenever the location has one,
		// without the new-ticket check used in setClientTicketValues.
		if (aNewClient.location() != null) {
		    aJobTicket().setLocation(aNewClient.location());
		    if(aJobTicket().location().billingRate() != null)
		        initialTechNote().setBillingRate(aJobTicket().location().billingRate());
		}
		
        // Same room rules as setClientTicketValues, but no asset is checked, because the new
        // client's room is always used.
        if (aNewClient.room() != null && ((Session) session()).aPreference.roomType().intValue() == 2) {
            aJobTicket().setRoom(aNewClient.room().roomName());
        } else if (aNewClient.room() != null && ((Session) session()).aPreference.roomType().intValue() == 1) {
            selectedRoom = aNewClient.room();
            aJobTicket().setRoom(aNewClient.room().roomName());
        }	
		
		setClientResults(false);
		setClientEdit(false);
		newClientEditor = false;
		showMessage = false;
		return null;
	}

	public WOComponent cancelNewClient() {
		// Removes the object that showNewClient inserted, so it is not saved with later changes to
		// the editing context.
		ec().deleteObject(aNewClient);
		newClientEditor = false;
		return null;
	}

	public WOComponent showNewClient() {
		/* aNewClient is instantiated in this fashion so that a Client does not get added when checkFirstView gets called
		initially and each time thereafter unless the New Client button happens to be clicked.
		 */
		aNewClient = new Client();
		// Inserted into the editing context at once, so form values bind to a tracked object and
		// are saved along with the ticket.
		ec().insertObject(aNewClient);

		aNewClient.setSubscriber(((Session) session()).subscriber());
		// Zero flags let the new client pass the not-deleted filter in later searches.
		aNewClient.setDeleted(new Integer(0));
		aNewClient.setLocked(new Integer(0));
        // The editor opens with location controls shown and address controls hidden. Setting
        // newClientEditor enables the newClientScript check.
        locationVisible = true;
        addressVisible  = false;
        newClientEditor = true;
		return null;
	}

	/* Shows or hides the location selection controls. */
	public WOComponent toggleLocation() {
		locationVisible = !locationVisible;
		return null;
	}

    /* Shows or hides the address selection controls. */
	public WOComponent toggleAddress() {
		addressVisible = !addressVisible;
		return null;
	}
	
	public WOComponent makeItCool() {
		/* Find all children and remove their relationship to this ticket and the hot ticket itself */
		aJobTicket().setIsHot(null);
		NSArray children = aJobTicket().childTickets();
		for (Enumeration enumerator = children.objectEnumerator(); enumerator.hasMoreElements();) {
			JobTicket aChildTicket = (JobTicket)enumerator.nextElement();
			// Each child is unlinked on both sides: it is removed from this ticket's childTickets
			// and its parent is cleared.
			aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
			aChildTicket.setParent(null);
		}
		ec().saveChanges();
		return null;
	}
    
    /**
     * @see com.bravelin.whd.ui.DetailComponent#save()
     */
    public WOComponent save() {
        // Saving is handled entirely by the inherited parentSave.
        return parentSave();
    }
    /**
     * Saves the information and starts editing a new ticket.
     * @return WOComponent
     */
    public WOComponent saveAndNew() {
        save();        
        // The follow-up steps run only when the save left no error message. Otherwise the user
        // stays on the current ticket to see the error.
        if(!dialogMessageObject().isShowingErrorMessage()) {
            removeTicketLock();
            // Clearing the selection, then returning the parent's refresh action, sets up a fresh
            // ticket for editing.
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
        }
        return null;
    }
    
    /**
     * Removes lock information for ticket. 
     */
    protected void removeTicketLock() {
        JobTicket jobTicket = aJobTicket();
        if(jobTicket != null) {
            try {
                // remove the lock from the ticket
                TicketLockManager.removeTicketLockForSession((EOObjectStoreCoordinator)ec().rootObjectStore(),
                        ((Session)session()).activeSessionRecord(), ((Session)session()).currentTicket());
                ((Session)session()).setCurrentTicket(null);
            } catch (Throwable e) {
                // Any failure is logged and swallowed, so saveAndNew still moves on to a new
                // ticket.
                _logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e);
            }
        }
    }        
}
