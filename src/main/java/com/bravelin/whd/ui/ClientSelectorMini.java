/*
 * Small client picker that searches clients by last and first name and hands the chosen client
 * back to its parent through bindings. Because it does not synchronize with bindings, it pulls
 * each bound value on demand and caches it in a field: editing context, dialog message, column-two
 * label and key path, and required permission. appendToResponse clears most of these caches so
 * changed bindings are seen on the next render. lookupClient fills clientDG and opens the result
 * list, addClient closes the lookup and pushes aClientToAdd into the selectedClient binding, and
 * cancelLookup clears the search state.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.util.ClientLookupUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class ClientSelectorMini extends DetailComponent {

  protected static Logger _logger = LoggerUtils.getLogger( ClientSelectorMini.class );

  private static final String _EC_KEY = "ec";
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  private static final String _SELECTED_CLIENT_KEY = "selectedClient";
  private static final String _ADD_CLIENT_ACTION_KEY = "addClientAction";
  private static final String _LBL_FOR_COL_2_KEY = "lblForCol2";
  private static final String _keyPathForCol2AttrKey = "keyPathForCol2Attr";
  private static final String _SEARCH_PANEL_DIV_KEY = "searchPanelDiv";
  private static final String _LIST_UPDATE_DIV_KEY = "listUpdateDiv";
  private static final String _REQUIRED_PERMISSION_KEY = "requiredPermissionForClientAdmins";

  public ClientSelectorMini( WOContext context ) {
    super( context );
  }

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
    // The dialog message cache is not cleared here, so the same DialogMessage stays in use across
    // renders.
    _ecCache = null;
    _lblForCol2 = null;
    _keyPathForCol2Attr = null;
    _requiredPermissionForClientAdmins = null;
    super.appendToResponse( aResponse, aContext );
  }

  @Override
  public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
    super.takeValuesFromRequest( aRequest, aContext );
  }

  private EOEditingContext _ecCache = null;

  @Override
  public EOEditingContext ec() {
    // When the parent binds no editing context, the session's default one is used and the fallback
    // is logged at debug level.
    if ( _ecCache == null ) {
      _ecCache = (EOEditingContext)valueForBinding( _EC_KEY );
      if ( _ecCache == null ) {
        _logger.debug( "ClientSelectorMini: No '" + _EC_KEY + "' binding provided; using session-default editing context." );
        _ecCache = session().defaultEditingContext();
      }
    }
    return _ecCache;
  }

  DialogMessage _dialogMessageObjectCache = null;

  @Override
  public DialogMessage dialogMessageObject() {
    // A parent that binds no dialog message gets a private DialogMessage owned by this component.
    if ( _dialogMessageObjectCache == null ) {
      _dialogMessageObjectCache = (DialogMessage)valueForBinding( _DIALOG_MESSAGE_OBJECT_KEY );
      if ( _dialogMessageObjectCache == null ) {
        _dialogMessageObjectCache = new DialogMessage( this );
      }
    }
    return _dialogMessageObjectCache;
  }

  private String _lblForCol2 = null;

  public String lblForCol2() {
    if ( _lblForCol2 == null ) {
      _lblForCol2 = (String)valueForBinding( _LBL_FOR_COL_2_KEY );
    }
    return _lblForCol2;
  }

  private String _keyPathForCol2Attr = null;

  public String keyPathForCol2Attr() {
    if ( _keyPathForCol2Attr == null ) {
      _keyPathForCol2Attr = (String)valueForBinding( _keyPathForCol2AttrKey );
    }
    return _keyPathForCol2Attr;
  }

  private String _requiredPermissionForClientAdmins = null;

  public String requiredPermissionForClientAdmins() {
    if ( _requiredPermissionForClientAdmins == null ) {
      _requiredPermissionForClientAdmins = stringValueForBinding( _REQUIRED_PERMISSION_KEY );
    }
    return _requiredPermissionForClientAdmins;
  }

  public boolean clientLookup;

  public WODisplayGroup clientDG = new WODisplayGroup();

  public String lastName;

  public String firstName;

  public Client aClientToAdd;

  private static final int _MAX_SEARCH_RESULTS = 100;

  /**
   * Evaluated per result row with aClientToAdd as the current item; a null attribute value renders
   * as an empty string.
   */
  public String attributeForCol2() {
    Object attributeForCol2 = aClientToAdd.valueForKeyPath( keyPathForCol2Attr() );
    return ( attributeForCol2 == null ) ? "" : attributeForCol2.toString();
  }

  public WOComponent lookupClient() {
    clientLookup = true;
    ClientLookupUtils.ClientSearchCriteria criteria = new ClientLookupUtils.ClientSearchCriteria( subscriber(), lastName, firstName, null, false, false );
    // The search runs as the logged-in client when there is one, otherwise as the current tech.
    HelpdeskUser currentUser = ( currentClient == null ) ? currentTech : currentClient;
    NSArray<Client> clients = ClientLookupUtils.lookupClients( ec(), currentUser, criteria, requiredPermissionForClientAdmins() );
    clientDG.setObjectArray( clients );
    // Results are shown in pages of at most 100 clients.
    clientDG.setNumberOfObjectsPerBatch( _MAX_SEARCH_RESULTS );
    // Row shading restarts unshaded for each new result list.
    rowColorGenerator.setStartRowShaded( false );
    return null;
  }

  public WOComponent addClient() {
    // cancelLookup runs first so the result list closes and the name fields are cleared before the
    // selection reaches the parent.
    cancelLookup();
    setValueForBinding( aClientToAdd, _SELECTED_CLIENT_KEY );
    // Returns whatever the parent bound as addClientAction, which may be null to stay on the page.
    return (WOComponent)valueForBinding( _ADD_CLIENT_ACTION_KEY );
  }

  public WOComponent cancelLookup() {
    clientLookup = false;
    // Removing the name entries from queryMatch keeps a stale name filter from remaining in the
    // display group.
    clientDG.queryMatch().removeObjectForKey("lastName" );
    clientDG.queryMatch().removeObjectForKey("firstName" );
    lastName = null;
    firstName = null;
    return null;
  }

  public String clientSelectorMiniSearchDiv() {
    // Falls back to a fixed div id when the parent binds none; the same pattern gives the list div
    // its default.
    return ( valueForBinding( _SEARCH_PANEL_DIV_KEY ) == null ) ? "ClientSelectorMiniSearchDiv" : (String)valueForBinding( _SEARCH_PANEL_DIV_KEY );
  }

  public String clientSelectorMiniListDiv() {
    return ( valueForBinding( _LIST_UPDATE_DIV_KEY ) == null ) ? "ClientSelectorMiniListDiv" : (String)valueForBinding( _LIST_UPDATE_DIV_KEY );
  }

  private void _resetSubcomponentBindings() {
    clientDG = new WODisplayGroup();
    clientLookup = false;
    lastName = null;
    firstName = null;
  }

}
