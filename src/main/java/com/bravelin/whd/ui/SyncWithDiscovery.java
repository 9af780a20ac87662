/*
 * Runs asset synchronization as a long-running page that refreshes while it works. The target is
 * either the one discovery connection set beforehand or, when none was set, every active
 * connection of the session's subscriber in name order. performAction drives syncWithConnection
 * for each connection, and each run shares progressStatus for the on-screen status, a fresh stop
 * flag that cancelPageForStatus can raise, and an error flag plus an HTML error string.
 * pageForResult turns those into a message on the calling page. Callers that need a specific
 * connection, page or message holder set them through the setters before the action starts.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.Session;
import com.bravelin.whd.discovery.AssetSynchronizer;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.woextensions.WOLongResponsePage;

import java.util.Iterator;

import org.apache.log4j.Logger;

// *** This is the logic for the WOD component "SyncWithDiscovery" ***
public class SyncWithDiscovery extends WOLongResponsePage {
	protected static Logger _logger = LoggerUtils.getLogger(SyncWithDiscovery.class);
	
	/**
	 * Session editing context, used only to fetch the subscriber's active connections when no
	 * single connection was given.
	 */
	public EOEditingContext ec = (((Session)session()).defaultEditingContext());
	public MDSProgressStatus progressStatus = new MDSProgressStatus();
	
	public String titleString = "";
	
	/**
	 * Page returned to when the work ends or is stopped, unless setCallingComponent replaces it.
	 */
	private WOComponent _callingPage = pageWithName("AssetDiscoveryList");
	private DialogMessage _dialogMessage = new DialogMessage(this);
	private DiscoveryConnection _connection = null;
	private boolean _encounteredError = false;
	private String _cumulativeErrorString = "";
	
	/**
	 * The synchronizer receives this same wrapper, so setting it to TRUE from cancelPageForStatus
	 * is how a stop is requested; null until the first connection starts.
	 */
	private ObjectWrapper _stopFlagWrapper;
	
	public SyncWithDiscovery(WOContext context) {
		super(context);
		
		titleString = "Synchronizing assets";
		progressStatus.setStatus("Preparing to synchronize...");
	}
	
	public void setCallingComponent(WOComponent callingPage) {
		_callingPage = callingPage;
	}
	
	public void setDialogMessage(DialogMessage dialogMessage) {
		_dialogMessage = dialogMessage;
	}
	
	public void setDiscoveryConnection(DiscoveryConnection aDiscoveryConnection) {
		_connection = aDiscoveryConnection;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Refresh every 3 seconds so the shared progress status is shown again while the work
		// runs.
		setRefreshInterval(3.0);
		super.appendToResponse(aResponse, aContext);
	}
		
	// connection must be editing context local
	private void syncWithConnection(DiscoveryConnection connection) {
		titleString = "Syncing with " + connection.displayName();
		progressStatus.setStatus("Preparing to synchronize...");
		
		// Each connection gets a new FALSE flag, and cancelPageForStatus raises only whichever
		// flag is current.
		_stopFlagWrapper = new ObjectWrapper(Boolean.FALSE);
		
		try {
			AssetSynchronizer synchronizer = new AssetSynchronizer(connection, progressStatus, _stopFlagWrapper);
			synchronizer.synchronize();
		} catch (Exception e) {
			_encounteredError = true;
			// Errors accumulate rather than replace: each failure adds a break and its message,
			// and the connection name is prefixed only in the all-connections case, e.g. the
			// header, then "A: msg", then "B: msg".
			_cumulativeErrorString = _cumulativeErrorString + "<br><br>" + (_connection == null ? (connection.displayName() + ": ") : "") + e.getMessage();
			progressStatus.exception = e;
			progressStatus.setStatus(e.getMessage());
			_logger.error(e.toString(), e);
		}
	}
	
	public Object performAction() {
		// Reset before any sync so a reused page starts with no error and only the header text.
		_encounteredError = false;
		_cumulativeErrorString = "Encountered error(s) during synchronization:";
		
		if (_connection != null) {
			// Discovery sync for the current connection only
			syncWithConnection(_connection);
		} else {
			NSArray connections = DiscoveryConnection.activeDiscoveryConnectionsForSubscriber(ec, ((Session)session()).subscriber());
			// Sort by name ascending so connections are synced, and their errors listed, in
			// alphabetical order.
			connections = EOSortOrdering.sortedArrayUsingKeyOrderArray(connections, new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareAscending)));
			Iterator connectionsIterator = connections.iterator();
			while (connectionsIterator.hasNext()) {
				DiscoveryConnection connection = (DiscoveryConnection)connectionsIterator.next();
				
				syncWithConnection(connection);
			}
		}
		
		// The status object is returned as the result; pageForResult reads the error fields rather
		// than this value.
		return progressStatus;
	}
	
	public WOComponent cancelPageForStatus(Object aStatus) {
		// Null when no sync has started yet, so there is no flag to raise.
		if (_stopFlagWrapper != null) {
			_stopFlagWrapper.setObject(Boolean.TRUE);
		}
		
		_logger.info("Asset synchronization was stopped.");
		_dialogMessage.displayInfoMessage("Asset synchronization was stopped.");
		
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
		
		return MDSUtils.topComponent(_callingPage);
	}

}
