/*
 * Lists a subscriber's active LDAP connections and hosts the configuration panel for one of them.
 * It creates connections with default settings, saves or reverts the editing context, and opens
 * the sync page for one or all connections. The editing context, dialog message and preference
 * each come from a binding when one is given, else from the session. The subscriber is taken from
 * the preference. Action methods return null to redisplay this page, except the sync actions,
 * which return the sync page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class LdapConfigListPanel extends ERXComponent {
	private static Logger _logger = LoggerUtils.getLogger(LdapConfigListPanel.class);
	/**
	 * When false, saveAction also saves each parent editing context up the chain.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _PREFERENCE_KEY = "aPreference";
	

	public LdapConfigListPanel(WOContext context) {
		super(context);
		showConfigPanel = false;
	}

	/**
	 * Returning false stops automatic push and pull of bindings; values are read only through the
	 * valueForBinding calls in the lazy accessors.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Per-response caches are dropped so bindings and the connection query are read fresh for
		// each rendering. The list display group and the dialog message object are kept.
		_ecCache = null;
		_activeLdapConnections = null;
		_preference = null;
		rowColorGenerator.reset();
		super.appendToResponse(aResponse, aContext);
	}

	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/*
	 * Editing Context
	 */
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			
			if (_ecCache == null) { 
				_logger.debug("LdapConnectionEditor: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}

		}
		return _ecCache;
	}

	/*
	 * Dialog Message Object
	 */
	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	private Preference _preference;
	public Preference preference() {
		if (_preference == null) {
			_preference = (Preference)valueForBinding(_PREFERENCE_KEY);
			if (_preference == null)
				_preference = ((Session)session()).aPreference();
		}
		return _preference;
	}

	public String selectedTabName;
	public Number selectedTabIndex;
	
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	public boolean isFirstView = true;
	public LdapConnection aLdapConnection;
	public boolean showConfigPanel;
	private boolean _isEditMode;
	public void setIsEditMode(boolean value) {
		_isEditMode = value;
	}
	public boolean isEditMode() {
		return _isEditMode;
	}
  /**
   * Counts the subscriber's own active connections rather than the cached query. For example, one
   * connection gives false and two give true.
   */
  public boolean showSyncAll() {
      boolean show = false;
      NSArray activeConnections = _subscriber().activeLdapConnections();
      if (activeConnections != null && activeConnections.count() > 1)
          show = true; 
      return show;
  }
	
	private NSArray _activeLdapConnections = null;
	public NSArray activeLdapConnections() {
		if (_activeLdapConnections == null)
			_activeLdapConnections = LdapConnection.activeLdapConnectionsForSubscriber(ec(), _subscriber());
		return _activeLdapConnections;
	}
    public String syncNowConfirmMessage() {
        String message = "";
        // Only an emailOnAccountCreation equal to 1 selects the will-send text; any other value,
        // including null, selects the will-not text.
        if (new Integer(1).equals(preference().emailOnAccountCreation())) {
            message += "An e-mail will be sent to new clients.";
        }
        else {
            message += "An e-mail will NOT be sent to new clients.";
        }
        message += " Do you wish to continue?";
        
        NSMutableDictionary<String, String> translationDict = ((Session)session()).translationDict();
        String setupLbl = translationDict.objectForKey("lbl.setup");
        String clientsLbl = translationDict.objectForKey("lbl.clients");
        String clientOptionsLbl = translationDict.objectForKey("lbl.clientOptions");
        // The Java escape "\\n" places a backslash and an n in the string, not a newline. A
        // missing translation key is concatenated as "null".
        message += "\\n\\n(You may change this setting in "+setupLbl+"&nbsp;&gt; "+clientsLbl+"&nbsp;&gt; "+clientOptionsLbl+".)";
        return message;
    }

	// ======================================================================
	// List Display group
	// ======================================================================
	private WODisplayGroup _listDG = null;

	/**
	 * Built once and kept until performRefresh, sorted by display name ascending. It queries on
	 * its own, apart from the activeLdapConnections cache.
	 */
	public WODisplayGroup listDG() {
		if (_listDG == null) {
			NSArray activeLdapConnections = LdapConnection.activeLdapConnectionsForSubscriber(ec(), _subscriber());
			_listDG = new WODisplayGroup();
			_listDG.setObjectArray(activeLdapConnections);
			_listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayName", EOSortOrdering.CompareAscending)));
			_listDG.setNumberOfObjectsPerBatch(20); // Used only for batched display groups
		}
		return _listDG;
	}

	public void performRefresh() {
		_logger.debug("Clearing listDG cache...");
		_listDG = null;
		// Refreshes list only. Does not refresh detail panels.
	}

	public WOComponent updatePanelLayout() {
		return null;
	}

	public WOComponent saveAction() {
		return saveAction("Changes have been saved.");
	}

	/**
	 * On failure the message is replaced by the error text and the editing context is reverted.
	 * Either way the resulting message is shown as an info message.
	 */
	public WOComponent saveAction(String msg) {
		try {
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				// Walks upward while the parent store is itself an editing context, saving each
				// one in turn.
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
		}
		catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("LdapConnectionEditor: " + msg, e);
			try {
				ec().revert();
			}
			catch (Exception e2) {
				_logger.error("LdapConnectionEditor: " + "An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}

	/**
	 * Opens the selected connection in view mode; only newLdapConnection starts in edit mode.
	 */
	public WOComponent edit() {
		listDG().setSelectedObject(aLdapConnection);
		setIsEditMode(false);
		showConfigPanel = true;
		isFirstView = true;
		return null;
	}
    public WOComponent saveCallback() {
        saveAction();
        showConfigPanel = true;
        return null;
    }
    public WOComponent cancelCallback() {
        cancelAction();
        showConfigPanel = false;
        return null;
    }
    /**
     * Saves pending changes with a deletion message and hides the panel.
     */
    public WOComponent deleteCallback() {
        saveAction("The LDAP Connection was successfully deleted.");
        showConfigPanel = false;
        return null;
    }
    public WOComponent syncAll() {
        SyncWithLDAP syncPage = (SyncWithLDAP)pageWithName("SyncWithLDAP");
        syncPage.init(this, dialogMessageObject(), null);
        return syncPage;
    }
    /**
     * Passes the row's connection, where syncAll passes null.
     */
    public WOComponent sync() {
        SyncWithLDAP syncPage = (SyncWithLDAP)pageWithName("SyncWithLDAP");
        syncPage.init(this, dialogMessageObject(), aLdapConnection);
        return syncPage;
    }

	public WOComponent newLdapConnection() {
		// Create new LdapConnection
		LdapConnection newConnection = new LdapConnection();
		// Inserted into the editing context before any attribute is set, so every default below is
		// tracked as part of the pending insert.
		ec().insertObject(newConnection);

		newConnection.setSubscriber(_subscriber());
		newConnection.setSubscriberId(_subscriber().id());

		newConnection.setHost("127.0.0.1");
        newConnection.setIsActiveDirectory(new Integer(0));
		newConnection.setSchemaId(new Integer(1));
		newConnection.setSyncDepartments(new Integer(1));
		newConnection.setSyncLocations(new Integer(1));
		newConnection.setSyncRooms(new Integer(1));
		// A minute of day of 180 falls three hours after midnight.
		newConnection.setAutoSyncMinuteOfDay(new Integer(180));
		newConnection.setAutoSyncDaysFlags(new Integer(1));
		newConnection.setBaseDN("dc=company,dc=com");
		newConnection.setMgrUserName("");
		newConnection.setMgrPasswordDES("");
		// 389 is the standard non-SSL LDAP port, matching UseSsl 0.
		newConnection.setPort(new Integer(389));
		newConnection.setDeleted(new Integer(0));
		newConnection.setUseFullNameAttribute(new Integer(0));
		newConnection.setUseSsl(new Integer(0));
		newConnection.setAuthenticationAttribute("");
		newConnection.setDetectSchema(new Integer(1));
        newConnection.setIgnoreBlankValues(new Integer(1));

		// Appended at the end of the list and selected, so the panel opens on the new, still
		// unsaved connection.
		listDG().insertObjectAtIndex(newConnection, listDG().allObjects().count());
		listDG().setSelectedObject(newConnection);

		setIsEditMode(true);
		showConfigPanel = true;
		isFirstView = true;

		return null;
	}
	
	
	// ======================================================================
	// Private convenience methods
	// ======================================================================
	private Subscriber _subscriber() {
		return preference().subscriber();
	}
}
