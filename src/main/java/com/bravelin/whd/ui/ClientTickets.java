/*
 * Lists the job tickets reported by a bound client, narrowed by the current tech's group limits,
 * in a display group shared with a ListPanel. On each render ticketsFirstView() reads the
 * ticketsFirstView binding; when it is true the list is fetched and the binding set to false, so
 * later renders keep the existing list. editTicket selects the clicked ticket, stores the display
 * group in the session and asks the parent to run the action named by the showTicket binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSMutableArray;

public class ClientTickets extends DetailComponent {

  public ClientTickets( WOContext context ) {
    super( context );
    // Field initializers run before this line, so listDG is already created when it is handed to
    // the ListPanel.
    listPanel = new ListPanel( "ClientTickets", currentTech, listDG, (Session)session() );
  }
  
  public WODisplayGroup listDG = new WODisplayGroup();
  
  public JobTicket aJobTicket;
  
  private static final String _CLIENT_KEY = "aClient";
  private static final String _TICKETS_FIRST_VIEW_KEY = "ticketsFirstView";
  private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
  private static final String _SHOW_TICKET_KEY = "showTicket";
  private static final String _CANCEL_ACTION_KEY = "cancelAction";
  
  private Boolean _ticketsFirstView;

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse( WOResponse r, WOContext c ) {
    ticketsFirstView();
    super.appendToResponse( r, c );
  }

  public Client aClient() { 
    return (Client)valueForBinding( _CLIENT_KEY );
  }

  public Boolean ticketsFirstView() {
    // Read fresh on every call with no caching, so the parent's reset of the binding takes effect
    // immediately.
    _ticketsFirstView = (Boolean)valueForBinding( _TICKETS_FIRST_VIEW_KEY );
    if ( Boolean.TRUE.equals( _ticketsFirstView )) {
      getTicketList();
      setValueForBinding( Boolean.FALSE, _TICKETS_FIRST_VIEW_KEY );
    }
    return _ticketsFirstView;
  }

  public WOComponent editTicket() {
    listDG.setSelectedObject( aJobTicket );
    ((Session)session()).setListDG( listDG );
    performParentAction( showTicket());
    return null;
  }

  public String showTicket() {
    return (String)valueForBinding( _SHOW_TICKET_KEY );
  }

  /**
   * Builds an AND of conditions: reporter equals the bound client, optional OR groups, and not
   * deleted; for example, a tech limited to two departments with no other limits gets AND(client,
   * OR(dept1, dept2), not deleted).
   */
  public void getTicketList() {
    qualifierArray = new NSMutableArray();
    addEqualsQualifierToArray( "clientReporter", aClient());
    // Unlike the location and department checks, this one has no count test on the tech's problem
    // types.
    if ( currentTech().techGroupLimitBoolean()) {
      addOrQualifierUsingArrayAndAttribute( currentTech.problemTypes(), "problemtype" );
    }
    if ( currentTech().locationGroupLimitBoolean() && currentTech().locations().count() > 0 ) {
      addOrQualifierUsingArrayAndAttribute( currentTech.locations(), "location" );
    }
    if ( currentTech().departmentGroupLimitBoolean() && currentTech().departments().count() > 0 ) {
      addOrQualifierUsingArrayAndAttribute( currentTech().departments(), "department" );
    }
    // A ticket with a nil deleted value counts as not deleted.
    EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat( "(deleted=0) or (deleted=nil)", null );
    qualifierArray.addObject( notDeletedQual );
    EOAndQualifier fetchQualifier = new EOAndQualifier( qualifierArray );
    EOFetchSpecification ticketFetchSpec = new EOFetchSpecification( "JobTicket",
                                                                     fetchQualifier, 
                                                                     null,
                                                                     false, 
                                                                     false, 
                                                                     null );
    // Refetched objects are refreshed so changes made elsewhere show in the list.
    ticketFetchSpec.setRefreshesRefetchedObjects( true );
    listDG.setObjectArray( ec().objectsWithFetchSpecification( ticketFetchSpec ));
    listDG.setNumberOfObjectsPerBatch( 25 );
  }

  @Override
  public String cancelAction() {
    return (String)valueForBinding( _CANCEL_ACTION_KEY );
  }
  
  public Boolean searchResultsHandledExternally() {
    return (Boolean)valueForBinding( _SEARCH_RESULTS_EXTERNAL_KEY );
  }

}
