/*
 * Refreshes the client list from LDAP servers as a long-running page. init records the calling
 * page and message holder, and turns either the one given connection or all the subscriber's
 * active connections, sorted by display name, into global IDs. init must run before performAction,
 * which walks those IDs and syncs each one in its own new object store coordinator and editing
 * context. Progress, a stop flag raised by cancelPageForStatus and an accumulated error string are
 * shared across connections. pageForResult reads them to set the outcome message on the calling
 * page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.woextensions.WOLongResponsePage;

import er.extensions.eof.ERXEOControlUtilities;
import er.extensions.eof.ERXObjectStoreCoordinator;

import org.apache.log4j.Logger;

public class SyncWithLDAP extends WOLongResponsePage {
	protected static Logger _logger = LoggerUtils.getLogger(SyncWithLDAP.class);
	
	/**
	 * One synchronizer instance is reused for every connection of a run.
	 */
	public HelpDeskLdapSynchronizer sync = new HelpDeskLdapSynchronizer();
	public MDSProgressStatus progressStatus = new MDSProgressStatus();
	public String titleString = "";
	
	private WOComponent _callingPage = pageWithName("ClientEditor");
	private DialogMessage _dialogMessage = new DialogMessage(this);
	
	private boolean _encounteredError = false;
	private String _cumulativeErrorString = "";
	
	private ObjectWrapper _stopFlagWrapper;
	/**
	 * Global IDs rather than objects, so each connection can be faulted into the separate editing
	 * context built for its sync.
	 */
	private NSArray<EOGlobalID> ldapConnectionGIDs;
	
	public SyncWithLDAP(WOContext context) {
		super(context);
		
		titleString = "Syncing with LDAP Servers";
		progressStatus.setStatus("Preparing to synchronize...");
	}
	
	public void init(WOComponent callingPage, DialogMessage dialogMessage, LdapConnection aLdapConnection) {
		_callingPage = callingPage;
		_dialogMessage = dialogMessage;
		
		if (aLdapConnection == null) {
			NSArray connections = ((Session)session()).aPreference().subscriber().activeLdapConnections();
			connections = EOSortOrdering.sortedArrayUsingKeyOrderArray(connections, new NSArray(new EOSortOrdering("displayName", EOSortOrdering.CompareAscending)));
			// Converted to global IDs here, while the connections' own context is at hand.
			this.ldapConnectionGIDs = ERXEOControlUtilities.globalIDsForObjects(connections);
		} else {
			// A single connection becomes a one-element ID array, taken from the editing context
			// that owns it.
			this.ldapConnectionGIDs = new NSArray(aLdapConnection.editingContext().globalIDForObject(aLdapConnection));
		}
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		setRefreshInterval(3.0);
		super.appendToResponse(aResponse, aContext);
	}
	
	// each sync runs in its own object store coordinator and editing context
	private void syncWithLdapConnection(EOGlobalID aLdapConnectionGID) {
		// A new coordinator per connection keeps this sync's fetched objects apart from other
		// stacks; it is locked before a context is created on it.
		EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
		osc.lock();
		
		try {
			EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "ldapSyncEc");
			// Lock the new context for the whole time it is used by the sync.
			ec.lock();
			
			try {
				// Fault the connection into the new context from its global ID; the title and
				// error text use its display name.
				LdapConnection ldapConnection = (LdapConnection)ec.faultForGlobalID(aLdapConnectionGID, ec);
				
				titleString = "Syncing with " + ldapConnection.displayName();
				progressStatus.setStatus("Preparing to synchronize...");
				
				// A new FALSE flag per connection, so cancelPageForStatus raises the one for the
				// sync in progress.
				_stopFlagWrapper = new ObjectWrapper(Boolean.FALSE);
				
				try {
					sync.refreshClientListWithLdapConnection(ldapConnection, ec, progressStatus, _stopFlagWrapper);
				} catch (Exception e) {
					_encounteredError = true;
					// Each failure appends a break, the connection's display name and the message,
					// so the text lists every failing server after the header.
					_cumulativeErrorString = _cumulativeErrorString + "<br><br>" + ldapConnection.displayName() + ": " + e.getMessage();
					progressStatus.exception = e;
					progressStatus.setStatus(e.getMessage());
					_logger.error(e.toString(), e);
				}
			} finally {
				// Unlock and dispose the context even after an exception, then the coordinator in
				// the outer finally, in reverse order of creation.
				ec.unlock();
				ec.dispose();
			}
		} finally {
			osc.unlock();
			osc.dispose();
			this.ldapConnectionGIDs = null;
			System.gc();
		}
	}
	
	public Object performAction() {
		_encounteredError = false;
		// Reset before looping so a reused page starts with no error and only the header text.
		_cumulativeErrorString = "Encountered error(s) during synchronization:";
		
		for (EOGlobalID ldapConnectionGID : this.ldapConnectionGIDs) {
			this.syncWithLdapConnection(ldapConnectionGID);
		}
		
		return progressStatus;
	}
	
	public WOComponent cancelPageForStatus(Object aStatus) {
		if (_stopFlagWrapper != null) {
			_stopFlagWrapper.setObject(Boolean.TRUE);
		}
		
		_logger.info("LDAP synchronization was stopped.");
		_dialogMessage.displayInfoMessage("LDAP synchronization was stopped.");
		
		return MDSUtils.topComponent(_callingPage);
	}
	
	public WOComponent pageForResult(Object result) {
		// display the result message
		if (_encounteredError) {
			_logger.error("setting message on calling page to " + _cumulativeErrorString);
			_dialogMessage.displayErrorMessage(_cumulativeErrorString);
		} else {
			_dialogMessage.displayInfoMessage("Synchronization successful.");
		}
		
		// Reached after all connections finish; the message chosen above is what the calling page
		// shows.
		return MDSUtils.topComponent(_callingPage);
	}
	
}
