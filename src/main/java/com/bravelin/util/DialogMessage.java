package com.bravelin.util;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.ajax.AjaxUtils;

import org.apache.log4j.Logger;

/**
 * MessageDisplayer implementation that can be bound to the DialogMessageComponent's
 * dialogMessageObject binding to display messages in a DialogMessageComponent instance.
 */
public class DialogMessage implements MessageDisplayer {
  /** Key in response userInfo dict used to mark whether or not JS to update message div automatically is already included */
  private static final String UPDATE_SCRIPT_INCLUDED_KEY = "UpdateScriptIncluded";

  private static Logger _logger = LoggerUtils.getLogger( DialogMessage.class );
  
  /**
   * The view binds to these fields directly. messageType is 1 (info), 2 (warning) or 3 (error);
   * DialogMessageComponent.icon() maps any other value to the info icon.
   */
  public String  message;
  public int messageType;
  public boolean showButton;
  public boolean showMessage; 
  
  /** Optional back action for display inside dialog message. */
  private MDSSelector backActionSelector;
  
  /** Optional tooltip for back action button. */
  private String backActionToolTip;
  
  /** Caller component */
  public WOComponent component;
  
  /**
   * Create a DialogMessage without a component; no update script is added when a message is displayed.
   */
  public DialogMessage() {
    // With no component, context() returns null, so displaying a message changes state only and
    // never adds a script to the response.
    this( null );
  }
  /**
   * Create a DialogMessage.
   * @param component  The component to cache so we can add JS after displaying the message, if necessary.
   */
  public DialogMessage( WOComponent component ) {
    this.component = component;
    
    // Starts in the cleared state: empty message, type 1, no button, hidden, no back action.
    this.clearMessage();
  }
  
  /**
   * Convenience method to return the context of the component.
   */
  private WOContext context() {
    return this.component == null ? null : this.component.context();
  }

  public String message() {
    return this.message;
  }
  
  /**
   * Is a message currently available to display. 
   */
  public boolean showMessage() {
    // The flag alone is not enough; a null or empty message is never reported as showable.
    return this.showMessage && (!MDSUtils.isEmptyOrNullString( this.message ));
  }
  
  /**
   * Is an error message currently being displayed.
   */
  public boolean isShowingErrorMessage() {
    // Unlike showMessage(), this does not check that the message text is non-empty.
    return this.showMessage && this.messageType == 3;
  }
  
  /**
   * @return Whether or not back action has been specified.
   */
  public boolean hasBackAction() {
    return this.backActionSelector != null;
  }
  
  /**
   * Binding to a a back action selector
   * 
   * @return MDSSelector for backAction.
   */
  public MDSSelector backActionSelector() {
    return this.backActionSelector;
  }
  
  /**
   * Binding to a back action tooltip to dislay on button.
   * @return tooltip string, or null, if not specified.
   */
  public String backActionToolTip() {
    return this.backActionToolTip;
  }
  
  /**
   * For consistency.
   * @return result of invoking the back action.
   */
  public WOComponent backAction() {
    // Only valid after hasBackAction() returns true; with no selector set this dereferences null.
    return (WOComponent)this.backActionSelector.invoke();
  }
  
  /**
   * Display information message.
   * @param message  Message to display.
   * @param backActionSelector  Selector invoked by back action button.
   * @param backActionToolTip  Tooltip for back action button.
   */
  public void displayInfoMessage( String message, MDSSelector backActionSelector, String backActionToolTip ) {
    // The selector and tooltip are stored even when the message is empty and displayMessage
    // returns without showing anything.
    this.backActionSelector = backActionSelector;
    this.backActionToolTip = backActionToolTip;
    this.displayMessage( message, 1, false );
  }

  /**
   * Does not clear a back action stored by an earlier call; only clearMessage() does.
   */
  public void displayInfoMessage( String message ) {
    this.displayMessage( message, 1, false );
  }

  public void displayWarningMessage( String message ) {
    this.displayMessage( message, 2, false );
  }

  public void displayErrorMessage( String message ) {
    this.displayMessage( message, 3, false );
  }

  public void displayErrorMessage( Throwable t ) {
    this.displayErrorMessage( MDSUtils.beautifiedMessageForThrowable( t ) );
  }

  public void displayInfoMessageWithButtons( String message ) {
    this.displayMessage( message, 1, true );
  }
  
  /**
   * This is the root display method. All other display methods ultimately call this one.
   * 
   * @param message  Message to display.
   * @param messageType  Type of message - *one* of 1 (info), 2 (warning), 3 (error).
   * @param showButton  Whether or not to show an OK button.
   */
  public void displayMessage( String message, int messageType, boolean showButton ) {
    // Null or empty messages are ignored entirely, so the previous message, type and button
    // setting stay as they were.
    if ( MDSUtils.isEmptyOrNullString( message ) ) { return; }

    this.message = message;
    this.messageType = messageType;
    this.showButton = showButton;
    this.showMessage = true;
    
    // Text set earlier is replaced, not appended. The script is only added when a component was
    // passed to the constructor.
    this.addUpdateScriptToContextIfNecessary( this.context() );
  }
  
  /**
   * Adds client-side script so the dialog container is refreshed after a message is set. A marker
   * key in the response userInfo limits this to once per response.
   */
  private void addUpdateScriptToContextIfNecessary( WOContext context ) {
    if ( context == null ) { return; }
    
    // Have these components been appended to the response yet?
    NSDictionary userInfo = context.response() == null ? null : context.response().userInfo();

    if ( 
        AjaxUtils.isAjaxRequest( context.request() ) &&
        ( userInfo == null ||
          userInfo.objectForKey( UPDATE_SCRIPT_INCLUDED_KEY ) == null
        )
    ) {
      // The response's userInfo may be immutable, so the marker goes into a mutable copy that
      // replaces it.
      NSMutableDictionary mutableUserInfo = userInfo == null ? new NSMutableDictionary() : userInfo.mutableClone();
      mutableUserInfo.setObjectForKey( Boolean.TRUE, UPDATE_SCRIPT_INCLUDED_KEY );
      // With no response the marker cannot be stored, so later calls in the same request pass the
      // check again.
      if ( context.response() != null ) {
        context.response().setUserInfo( mutableUserInfo );
        userInfo = mutableUserInfo;
      }
      
      AjaxUtils.appendScript( context, "<script>DialogMessageUpdateContainerUpdate();</script>" );
    }

    // If the dialog component has already been drawn in this response, add the update call to the page head
    // so that it runs once the document is ready.
    if ( userInfo != null ) {
      // This key must match
      // DialogMessageComponent.HAS_DISPLAYED_DIALOG_MESSAGE_COMPONENT_THIS_RESPONSE_KEY, which is
      // set only after the component has rendered. userInfo here includes any marker stored by the
      // block above.
      boolean isComponentAlreadyDrawn = Boolean.TRUE.equals( userInfo.objectForKey("HasDisplayedDialogMessageComponentThisResponse" ) );
      if ( isComponentAlreadyDrawn && userInfo.objectForKey( UPDATE_SCRIPT_INCLUDED_KEY ) == null ) {
        NSMutableDictionary mutableUserInfo = userInfo.mutableClone();
        mutableUserInfo.setObjectForKey( Boolean.TRUE, UPDATE_SCRIPT_INCLUDED_KEY );
        context.response().setUserInfo( mutableUserInfo );
      
        // jQuery is added to the head ahead of the ready handler that uses it. noConflict() hands
        // the $ name back to any other library on the page.
        AjaxUtils.addScriptResourceInHead( context, context.response(), "/helpdesk/js/jquery.min.js" );
        AjaxUtils.addScriptCodeInHead( context.response(), context, "jQuery.noConflict(); jQuery(document).ready( function() { " +
        		"DialogMessageUpdateContainerUpdate(); } );" );
      }
    }
  }
  
  /**
   * Append an information message to the currently displayed message.
   * @param message  Message to append to output.
   */
  public void appendInfoMessage( String message ) {
    this.appendMessage( message, 1, false );
  }

  /**
   * Append an information message with back action to the currently displayed message.
   * @param message  Message to append to output.
   * @param backActionSelector  Selector invoked by back action button.
   * @param backActionToolTip  Tooltip for back action button.
   */
  public void appendInfoMessage( String message, MDSSelector backActionSelector, String backActionToolTip ) {
    this.backActionSelector = backActionSelector;
    this.backActionToolTip = backActionToolTip;
    this.appendMessage( message, 1, false );
  }

  /**
   * Root append method. All other append methods ultimately call this one.
   * 
   * Since we have only one showButton boolean, it only makes sense to call this with showButton == true
   * if all appended instances are also using showButton == true. 
   * @param message  Message to append to output.
   * @param messageType  Message type. One of 1 (info), 2 (warning) or 3 (error).
   * @param showButton  Whether to show an OK button.
   */
  public void appendMessage( String message, int messageType, boolean showButton ) {
    if ( MDSUtils.isEmptyOrNullString( message ) ) { return; }

    // A null message is treated as empty, so the first appended message gets no leading separator.
    if ( this.message == null ) { this.message = ""; }
    
    // For example, appending "A" and then "B" after clearMessage() gives "A<br/><br/>B".
    this.message = this.message + ( "".equals( this.message ) ? "" : "<br/><br/>" ) + message;
    // Severity only escalates: an error followed by an info message stays type 3 until
    // clearMessage() resets it to 1.
    this.messageType = Math.max( this.messageType, messageType );
    // The last appended call decides whether the OK button is shown.
    this.showButton = showButton;
    this.showMessage = true;

    this.addUpdateScriptToContextIfNecessary( this.context() );
  }

  public void appendWarningMessage( String message ) {
    this.appendMessage( message, 2, false );
  }

  public void appendErrorMessage( String message ) {
    this.appendMessage( message, 3, false );
  }
  
  public void appendInfoMessageWithButtons( String message ) {
    this.appendMessage( message, 1, true );
  }
  
  /**
   * Also drops any back action, so later messages start with no back button and type 1.
   */
  public void clearMessage() {
    this.message = "";
    this.showButton = false;
    this.messageType = 1;
    this.showMessage = false;
    this.backActionToolTip = null;
    this.backActionSelector = null;
  }
  
}
