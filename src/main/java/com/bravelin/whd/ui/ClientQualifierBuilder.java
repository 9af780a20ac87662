/*
 * Builds, runs, saves and deletes client search qualifiers on top of ClientSearch, and keeps its
 * own editing context for qualifier edits. qualifier() lazily picks the working qualifier: the
 * selected saved query itself when the current tech may edit it, or a copy with cloned conditions
 * when not. With no selection it uses the session's last viewed client qualifier, creating a new
 * one and storing it in the session when none exists. Every render clears the cached qualifier and
 * condition descriptor, so both are derived again for the current selection.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.qualifier.descriptor.ClientConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

public class ClientQualifierBuilder extends ClientSearch {

  @Override
  public void appendToResponse( WOResponse r, WOContext c )
  {
    // Clearing both caches before rendering makes qualifier() and conditionDescriptor()
    // re-evaluate against the current selectedQuery and session state.
    _qualifier = null;
    _conditionDescriptor = null;
    // Calling qualifier() here also triggers its lazy creation, so the form fields queryName and
    // allTechs always mirror the working qualifier.
    if ( qualifier() != null ) {
      queryName = qualifier().name();
      allTechs = qualifier().shared();
    }
    super.appendToResponse( r, c );
  }
  
  @Override
  public boolean synchronizesVariablesWithBindings() {
    return true;
  }

  private EOEditingContext _ecCache;

  /**
   * Created on first call and reused for the life of this component; the savedQueryEc override
   * sends ClientSearch's saved-query work to the same context.
   */
  public EOEditingContext qualifierBuilderEc() {
    if ( _ecCache == null ) {
      _ecCache = MDSEditingContext.newEditingContext( "clientQualifierBuilderEc" );
    }
    return _ecCache;
  }
  
  @Override
  protected EOEditingContext savedQueryEc() { return qualifierBuilderEc(); }

  public ClientQualifierBuilder( WOContext context ) {
    super( context );
  }

  public String formName = "SearchForm";
  
  public String queryName;

  public Number allTechs;

  public Qualifier _qualifier;

  private ConditionDescriptor _conditionDescriptor;

  public boolean savedQueriesExist() {
    return ( ( queryDG != null ) && !MDSUtils.isEmptyOrNullArray( queryDG.displayedObjects()));
  }

  public Qualifier qualifier() {
    if ( _qualifier == null ) {
      // An admin, or the tech who created the query, edits it directly; for example, a non-admin
      // opening another tech's query gets a clone, so edits never reach the stored original.
      if ( selectedQuery != null ) {
        if ( currentTech().isAdmin() || currentTechCreatedQualifier( selectedQuery )) {
          _qualifier = selectedQuery;
        } else {
          _qualifier = QualifierHelper.createQualifierWithClonedConditions( selectedQuery );
        }
      } else {
        // The session-held qualifier carries unsaved conditions across visits; a newly created one
        // is stored there so later calls find it.
        _qualifier = ((Session)session()).lastViewedClientSearchQualifier();
        if ( _qualifier == null ) {
          _qualifier = QualifierHelper.createNewQualifier( Qualifier.CLIENT_TYPE, qualifierBuilderEc(), currentTech() );
          ((Session)session()).setLastViewedClientSearchQualifier(_qualifier);
        }
      }
    }
    return _qualifier;
  }

  @Override
  public ConditionDescriptor conditionDescriptor() {
    if ( _conditionDescriptor == null ) {
      _conditionDescriptor = new ClientConditionDescriptor( qualifierBuilderEc(), (Session)session(), translationDict());
    }
    return _conditionDescriptor;
  }

  private boolean currentTechCreatedQualifier( Qualifier qualifier ) {
    Tech techCreator = qualifier.techCreator();
    // A qualifier with no recorded creator counts as created by the current tech.
    return ( techCreator == null ) || MDSUtils.eoEqualsEo( techCreator, currentTech());
  }

  @Override
  public NSArray<Client> queryClients() {
    Qualifier qualifier = qualifier();
    return findClientsMatchingQualifierFilteredForTech( qualifier, currentTech(), conditionDescriptor(), ec());
  }

  public WOComponent resetQualifierBuilder() {
    // Reverting discards unsaved edits in the builder context, and clearing the session qualifier
    // makes the next qualifier() call create a fresh one.
    qualifierBuilderEc().revert();
    _qualifier = null;
    ((Session)session()).setLastViewedClientSearchQualifier(null);
    selectedQuery = null;
    queryName = null;
    allTechs = null;
    return null;
  }

  @Override
  public WOComponent deleteQuery() {
    if ( selectedQuery != null ) {
      if ( selectedQuery.isShared() && !currentTech.isAdmin()) {
        dialogMessageObject().displayErrorMessage( "Only administrators may delete shared queries." );
        return null;
      }
      // Selecting the query first lets deleteSelection remove it from the display group before the
      // qualifier is deleted and saved; the list is then refreshed.
      queryDG.setSelectedObject( selectedQuery );
      queryDG.deleteSelection();
      QualifierHelper.deleteQualifer( ec(), selectedQuery );
      ec().saveChanges();
      queryDG.setSelectedObject( null );
      queryDG.updateDisplayedObjects();
      selectedQuery = null;
    }
    return null;
  }

  public WOComponent saveQuery() {
    // With no name entered nothing is saved.
    if ( queryName == null ) {
      return null;
    }
    Qualifier qualifier = qualifier();
    QualifierHelper.insertQualifer( qualifier, qualifierBuilderEc(), subscriber, currentTech());
    qualifier.setShared( allTechs);
    qualifier.setName( queryName );
    qualifierBuilderEc().saveChanges();
    // Refaulting reloads the cached objects from the saved state, and clearing queryDG makes
    // savedQueriesExist false until the display group is set again.
    qualifierBuilderEc().refaultAllObjects();
    selectedQuery = qualifier;
    queryDG = null;
    return null;
  }

}
