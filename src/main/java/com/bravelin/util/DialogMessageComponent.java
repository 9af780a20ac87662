/*
 * Renders the dialog for the DialogMessage read from the dialogMessageObject binding, choosing its
 * icon and its back and close buttons from that object's fields. When the request is not an Ajax
 * update, takeValuesFromRequest keeps a copy of the back selector and clears any message shown
 * without an OK button, so such a message appears for one render only. appendToResponse sets a
 * flag in the response userInfo so that only the first such component in a response is rendered.
 * DialogMessage reads the same flag to decide whether to add its update script.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.appserver.ajax.ERXAjaxApplication;
import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Base component for displaying dialog messages.
 */
public class DialogMessageComponent extends ERXComponent {
  
  private static Logger _logger = LoggerUtils.getLogger( DialogMessageComponent.class );

  public WordBreakerFormatter wordBreakerFormatter;
  /** Key in response userInfo dict used to store whether or not JS and HTML for this component is already included */
  public static final String HAS_DISPLAYED_DIALOG_MESSAGE_COMPONENT_THIS_RESPONSE_KEY = "HasDisplayedDialogMessageComponentThisResponse";
  
  /** Input for which dialogMessage object should be used to display messages. */
  private static final String _DIALOG_MESSAGE_KEY = "dialogMessageObject";
  /** Optional binding with back action */
  private static final String _BACK_ACTION_KEY = "backAction";
  /** Optional binding with tooltip for back button */
  private static final String _BACK_BUTTON_TOOLTIP = "backButtonToolTip";
  
  private boolean hasBackAction = false;
  /** Selector for back action captured during <T.V.F.R.> */
  private MDSSelector backActionSelector = null;
  public String dummy;

  public DialogMessageComponent(WOContext context) {
    super( context );
    
    this.wordBreakerFormatter = new WordBreakerFormatter( 50 );
  }

  /**
   * Returning false means bindings are read on demand through valueForBinding, as dialogMessage(),
   * backAction() and backButtonTooltip() do, instead of being pushed into fields.
   */
  public boolean synchronizesVariablesWithBindings(){
    return false;
  }
  
  public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
    super.takeValuesFromRequest( aRequest, aContext );

    // Retain backActionSelector until next render...
    boolean isAjaxUpdate = ERXAjaxApplication.isAjaxUpdate( aContext.request() );
    if ( !(isAjaxUpdate) ) {
      // The selector is copied before the clearMessage call below, which sets the DialogMessage's
      // own selector to null; backAction() then uses this copy.
      this.backActionSelector = this.dialogMessage().backActionSelector();
      
      // A message that has an OK button survives the submit and stays until closeDialog clears it.
      if ( !this.showCloseButton() ) {
        this.dialogMessage().clearMessage();
      }
    } else {
      _logger.debug( "DalogMessageComponent: appendToResponse() in Ajax update...");
    }
  }
  
  public WOActionResults invokeAction( WORequest aRequest, WOContext aContext ){
    WOActionResults results = super.invokeAction( aRequest, aContext );
    
    return results;
  }
  
  DialogMessage _dialogMessage = null;
  
  public DialogMessage dialogMessage() {
    // The binding is read once and then cached; if it gives null, it is read again on the next
    // call.
    if ( this._dialogMessage == null ) {
      this._dialogMessage = (DialogMessage)this.valueForBinding( _DIALOG_MESSAGE_KEY );
    }

    return this._dialogMessage;
  }
  
  public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
    // Only the first DialogMessageComponent in a response is rendered; later ones are skipped.
    boolean anotherDialogComponentHasAlreadyBeenDisplayed = ( aResponse.userInfo() != null ) && 
      aResponse.userInfo().objectForKey( HAS_DISPLAYED_DIALOG_MESSAGE_COMPONENT_THIS_RESPONSE_KEY ) != null;
    if ( anotherDialogComponentHasAlreadyBeenDisplayed ) {
      if ( AppProperties.isTestMode() ) {
        _logger.warn( "Attempt to include a second DialogMessageComponent on the page has been blocked.", new Exception( "STACK TRACE" ) );
      }
    } else {
      super.appendToResponse( aResponse, aContext );
  
      NSDictionary userInfo = aResponse.userInfo();
      // The existing userInfo is cloned into a mutable dictionary and set back on the response,
      // because it is not edited in place.
      NSMutableDictionary mutableUserInfo = userInfo == null ? new NSMutableDictionary() : userInfo.mutableClone();
      mutableUserInfo.setObjectForKey( Boolean.TRUE, HAS_DISPLAYED_DIALOG_MESSAGE_COMPONENT_THIS_RESPONSE_KEY );
      aResponse.setUserInfo( mutableUserInfo );
    }
  }
  
  public String icon() {
    String icon = null;
    // Type 3 gives the stop icon and 2 the warning icon; 1 and any other value give the info icon.
    switch ( this.dialogMessage().messageType ) {
      case 1 :
        icon = "info_icon_small.gif";
        break;
      case 2 : 
        icon = "warning_icon_small.gif";
        break;
      case 3 :
        icon = "stop_icon_small.gif";
        break;
      default :
        icon = "info_icon_small.gif";
        break;
    }
    return icon;
  }
  
  public String iconPath() {
    return "/helpdesk/widgets/" + this.icon();
  }
  
  public WOComponent backAction() {
    _logger.debug( "In DialogMessageComponent.backAction()..." );
    
    WOComponent results = null;
    
    // The selector captured during takeValuesFromRequest takes priority, and the backAction
    // binding is used only when none was captured.
    if ( this.backActionSelector != null ) {
      results = (WOComponent) this.backActionSelector.invoke();
    } else {
      results = (WOComponent)this.valueForBinding( _BACK_ACTION_KEY );
    }
    
    return results;
  }
  
  public WOComponent closeDialog() {
    this.dialogMessage().clearMessage();
    
    // Returning null keeps the user on the current page after the message is cleared.
    return null;
  }
  
  public boolean showBackButton() {
    // A selector on the DialogMessage shows the button for any message type, but a bound
    // backAction shows it only for info messages (type 1).
    return this.dialogMessage().hasBackAction() ||
     ( this.dialogMessage().messageType == 1 && this.hasBinding( _BACK_ACTION_KEY ) );
  }
  
  public boolean showCloseButton() {
    return this.dialogMessage().showButton; 
  }
  
  public String backButtonTooltip() {
    String tooltip;
    if ( this.dialogMessage().hasBackAction() ) {
      tooltip = this.dialogMessage().backActionToolTip();
    } else {
      tooltip = (String)this.valueForBinding( _BACK_BUTTON_TOOLTIP );
    }
    
    // If neither the DialogMessage nor the binding supplies a tooltip, a default text is used.
    if ( tooltip == null ) {
      tooltip = "Return to list view";
    }
    
    return tooltip;
  }
}
