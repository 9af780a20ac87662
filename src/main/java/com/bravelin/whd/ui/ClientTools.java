/*
 * A portal page that decides which client sub-page to embed and tracks its tab state and message
 * banner. The constructor chooses the first sub-page for the session's current client. A
 * support-license error or an unauthenticated client leads to the profile, and pending client
 * messages lead to the messages viewer. Otherwise the preference's client module option decides.
 * Each go action reverts the shared editing context, stores a sub-page name, clears the tab flags,
 * sets one flag, and returns null so the same page is redrawn. Preference, client permission and
 * license error are cached per response and dropped in appendToResponse.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.helper.ClientHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSData;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

public class ClientTools extends ERXComponent implements DialogMessageObjectHolder {

  public ClientTools( WOContext context ) {
    super( context );
    // The client must be set first because the license check below reads its support key.
    setAClient( ((Session)session()).currentClient() );
    String supportLicenseErrorMsg = errorMessageForInvalidSupportLicense();
    if ( MDSUtils.isEmptyOrNullString( supportLicenseErrorMsg )) {
      if ( aClient.isAuthenticated()) {
        // The module option applies only when no ticket id is waiting to be viewed and no client
        // messages are pending.
        if (( ((Session)session()).viewTicketId == null ) && !((Session)session()).clientMessagesNeedViewing()) {
          switch( preference().clientModuleOption().intValue()) {
          case Preference.CLIENT_HELP_REQUEST:
            // A client who cannot create web tickets falls back to the help history.
            if ( aClient().createWebTickets()) {
              goRequestHelp();
            } else {
              goHelpHistory();
            }
            break;
          case Preference.CLIENT_HELP_HISTORY:
            goHelpHistory();
            break;
          case Preference.CLIENT_FAQS:
            goFaqViewer();
            break;
          case Preference.CLIENT_PROFILE:
            goUserProfile();
            break;
          case Preference.CLIENT_ASSETS:
            // With asset search disabled for this client, the assets option falls back to the help
            // request page.
            if ( aClient().assetSearchEnabled()) {
              goAssets();
            } else {
              goRequestHelp();
            }
            break;
          default:
            goRequestHelp();
            break;
          }
        } else if ( ((Session)session()).clientMessagesNeedViewing() ) {
          goMessagesViewer();
          ((Session)session()).clientMessagesViewed = true;
        } else {
          // Reached when a ticket id is waiting to be viewed, so the history list is shown.
          goHelpHistory();
        }
      } else {
        goUserProfile();
      }
    } else {
      // A license error is shown in the dialog, and the client is limited to the profile page.
      dialogMessageObject().displayErrorMessage( supportLicenseErrorMsg );
      goUserProfile();
    }
  }

  /**
   * Java runs field initializers after super(context) and before the constructor body, so the go
   * actions called from the constructor can already revert this context.
   */
  public EOEditingContext ec = ((Session)session()).defaultEditingContext();

  public Client aClient;

  public String button1;

  public String button2;

  public String button3;

  public String button4;

  public boolean showMessage;

  public String message;
      
  public int messageType;
      
  public boolean showButton;
  
  public boolean helpRequestSelected;
  
  public boolean historySelected;
  
  public boolean approvalsSelected;
  
  public boolean assetsSelected;
  
  public boolean faqsSelected;
  
  public boolean profileSelected;
  
  public boolean messagesSelected;
  
  public MDSUtils.BrowserInfo browserInfo;
  
  public Number newTicketId;
  
  private String _errorMessageForInvalidSupportLicense;
  
  @Override
  public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
    // Cleared before rendering so the license check is recomputed for every response.
    _errorMessageForInvalidSupportLicense = null;
    browserInfo = MDSUtils.browserInfo( aContext.request() );
    super.appendToResponse( aResponse, aContext );
    // Dropped after rendering so the next request reads fresh values from the session.
    _preference = null;
    _clientPermission = null;
    AjaxUtils.addScriptResourceInHead( aContext, aResponse, "Ajax", "prototype.js" );
  } 
  
  public void clearMessage() {
    showMessage = false;
  }
  
  /**
   * Turns the banner on with text, a type code, and whether a button is offered. awake clears it
   * again on the next request.
   */
  public void displayMessage( String message, int type, boolean showButton ) {
    showMessage = true;
    this.message = message;
    this.messageType = type;
    this.showButton = showButton;
  }
  
  public String errorMessageForInvalidSupportLicense() {
    // Only a null result triggers a new lookup. An empty-string result, meaning a valid license,
    // stays cached until appendToResponse clears it.
    if ( _errorMessageForInvalidSupportLicense == null ) {
      _errorMessageForInvalidSupportLicense = ClientHelper.errorMessageForInvalidSupportLicense( aClient().supportKey() );
    }
    return _errorMessageForInvalidSupportLicense;
  }

  private Preference _preference = null;

  public Preference preference() {
    if ( _preference == null ) {
      _preference = ((Session)session()).aPreference();
    }
    return _preference;
  }
  
  private ClientPermission _clientPermission;
  
  public ClientPermission clientPermission() {
    if ( _clientPermission == null ) {
      _clientPermission = preference().clientPermission();
    }
    return _clientPermission;
  }

  public String componentName;

  public String componentName() { return componentName; }

  public void setComponentName( String newComponentName ) {
    componentName = newComponentName;
  }

  @Override
  public void awake() {
    // The message banner lasts one request cycle unless displayMessage is called again during it.
    showMessage = false;
  }

  public Boolean defaultAction;

  public Boolean defaultAction() { return defaultAction; }

  public void setDefaultAction( Boolean newDefaultAction ) {
    defaultAction = newDefaultAction;
  }

  public Boolean trueBoolean = new Boolean( true );

  public Boolean falseBoolean = new Boolean( false );

	public boolean eligibleForSupport() {
    String errorMessageForInvalidSupportLicense = errorMessageForInvalidSupportLicense();
    // True when the helper returned null or an empty string, the same test the constructor uses.
    boolean eligibleForSupport = MDSUtils.isEmptyOrNullString( errorMessageForInvalidSupportLicense );
		return eligibleForSupport;
	}

  public WOComponent goRequestHelp() {
    ec.revert();
    // Need to send them to the profile page if
    // required client information is missing
    try {
      // Checks that the current user has supplied the fields the client permission requires, using
      // the session's translation dictionary.
      clientPermission().validateRequiredFields( ((Session)session()).currentUser(), aClient, ((Session)session()).translationDict() );
    } catch ( Permission.RequiredAttributeNotProvidedException RAe ) {
      // goUserProfile already sets the sub-page and tab flags, so the method returns here without
      // selecting the help request tab.
      goUserProfile();
      return null;
    }
    setComponentName( "HelpRequest" );
    resetButtons();
    helpRequestSelected = true;
    // Boolean objects are used because the defaultAction property holds a Boolean and not a
    // primitive.
    setDefaultAction( trueBoolean );
    return null;
  }

  public Client aClient() { return aClient; }

  public void setAClient( Client newAClient ) {
    aClient = newAClient;
  }

  public WOComponent finalizeTicket() {
    setComponentName( "FinalizeTicket" );
    resetButtons();
    setDefaultAction( trueBoolean );
    return null;
  }

  public String button1() { return button1; }

  public void setButton1( String newButton1 ) {
    button1 = newButton1;
  }

  public String button2() { return button2; }

  public void setButton2( String newButton2 ) {
    button2 = newButton2;
  }

  public String button3() { return button3; }

  public void setButton3( String newButton3 ) {
    button3 = newButton3;
  }

  public String button4() { return button4; }

  public void setButton4( String newButton4 ) {
    button4 = newButton4;
  }

  /**
   * Maps a button number to its pressed image path. A number other than 1 to 4 only clears the tab
   * flags.
   */
  public void selectedButton( int button ) {
    resetButtons();
    switch( button ) {
      case 1:
        setButton1( "/helpdesk/client/request_down.gif" );
        break;
      case 2:
        setButton2( "/helpdesk/client/history_down.gif" );
        break;
      case 3:
        setButton3( "/helpdesk/client/faqs_down.gif" );
        break;
      case 4:
        setButton4( "/helpdesk/client/profile_down.gif" );
        break;
    }
  }

  /**
   * Only the tab selection flags are cleared. The button image fields keep their values.
   */
  public void resetButtons() {
    profileSelected      = false;
    messagesSelected     = false;
    faqsSelected         = false;
    assetsSelected       = false;
    approvalsSelected    = false;
    historySelected      = false;
    helpRequestSelected  = false;
  }

  /**
   * Like the other go actions, this returns null so the current page is redisplayed with the new
   * sub-page.
   */
  public WOComponent goHelpHistory() {
    ec.revert();
    setComponentName( "HelpHistory" );
    resetButtons();
    historySelected = true;
    setDefaultAction( trueBoolean );
    return null;
  }

  public WOComponent goUserProfile() {
    ec.revert();
    setComponentName( "UserProfile" );
    resetButtons();
    profileSelected = true;
    setDefaultAction( trueBoolean );
    return null;
  }

  public WOComponent goFaqViewer() {
    ec.revert();
    setComponentName( "FaqViewer" );
    resetButtons();
    faqsSelected = true;
    setDefaultAction( trueBoolean );
    return null;
  }

  public WOComponent goAssets() {
    ec.revert();
    setComponentName( "ClientAssetSearch" );
    resetButtons();
    assetsSelected = true;
    setDefaultAction( trueBoolean );
    return null;
  }

  public WOComponent goMessagesViewer() {
    ec.revert();
    setComponentName( "ClientMessagesViewer" );
    resetButtons();
    messagesSelected = true;
    setDefaultAction( trueBoolean );
    return null;
  }

  public WOComponent logout() {
    NSData imageData = null;
    // Creates a separate logout page and hands it the session's preference directly, bypassing the
    // cached value.
    LogoutPage nextPage = (LogoutPage)pageWithName( "LogoutPage" );
    nextPage.preference = ((Session)session()).aPreference();
    return nextPage;
  }

  public WOComponent goApprovals() {
    ec.revert();
    setComponentName( "ClientApprovalsList" );
    resetButtons();
    approvalsSelected = true;
    setDefaultAction( trueBoolean );
    return null;
  }
  
  private DialogMessage _dialogMessageObject = null;

  @Override
  public DialogMessage dialogMessageObject() { 
    // Created lazily and tied to this component, so the constructor can report a license error
    // before anything else has used it.
    if ( _dialogMessageObject == null ) {
      _dialogMessageObject = new DialogMessage( this );
    }
    return _dialogMessageObject;
  }

}
