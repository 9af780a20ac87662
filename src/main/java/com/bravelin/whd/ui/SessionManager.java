package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SessionHistoryEntry;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps one ActiveSession record per web session ID in its own editing context, and writes a
 * SessionHistoryEntry for every record it deletes.
 */
public class SessionManager {

	// CLASS VARIABLES ========================================================
	//=========================================================================

	private static Logger _logger = LoggerUtils.getLogger(SessionManager.class);
	
	// VARIABLES ==============================================================
	//=========================================================================
	/** Stores the reference to the EOObjectStoreCoordinator used during construction */
	private EOObjectStoreCoordinator _osc;
	/** Stores the reference to the EOEditingContext used for interacting with the DB */
	private EOEditingContext _ec = null;
	
	// INITIALIZATION =========================================================
	//=========================================================================

	/**
	 * Standard Constructor.  Obtains an EOEditingContext from the EOObjectStoreCoordinator.
	 * @param osc - EOObjectStoreCoordinator used to obtain an editing context
	 */
	public SessionManager(EOObjectStoreCoordinator osc) {
		_osc = osc;
		// This single editing context is shared by all callers of this manager, which is why saves
		// take _ec.lock() first.
		_ec = MDSEditingContext.newEditingContext(_osc, "session manager ec");
	}
	
	// PUBLIC FUNCTIONALITY ===================================================
	//=========================================================================
	public void lockEcAndSaveChanges() {
		_ec.lock();
		try {
			// A failed save is only logged and not rethrown; the failed changes are reverted so
			// they do not stay pending in the editing context.
			_ec.saveChanges();
		}
		catch(Exception e) {
			_logger.error("Error while attempting to save session info", e);
			_ec.revert();
		}
		finally {
			_ec.unlock();
		}
	}
	

	/**
	 * Creates a new ActiveSession based on the provided Session and inserts it into the EC (but does
	 * not save the EC)
	 * @param session
	 * @return
	 */
	private ActiveSession createActiveSessionForSession(Session session) {
		/*
		 * Don't assume that the ActiveSession doesn't exist already.
		 */
		ActiveSession activeSession = sessionRecordForSession(session);
		// An existing record for the same session ID is reused instead of being duplicated, but
		// its start time and logged-in flag are reset.
		if (activeSession == null) {
			activeSession = new ActiveSession();
			_ec.insertObject(activeSession);
		}
		
		activeSession.setSessionId(session.sessionID());
		activeSession.setStartTime(new NSTimestamp());
		// 0 marks the session as not logged in; setAsLoggedIn changes it to 1.
		activeSession.setUserIsLoggedIn(new Integer(0));
		
		setSubscriberIfAvailable(session, activeSession);
		
		return activeSession;
	}
	
	/**
	 * Sets the subscriber on the active session if the session's subscriber is available.
	 * @param session - the source session's current subscriber, if any, will be used
	 * @param activeSession - the session record to update
	 */
	private void setSubscriberIfAvailable(Session session, ActiveSession activeSession) {
		final Subscriber subscriber = session.subscriber();
		if (subscriber != null) {
			// The subscriber is moved into _ec because the record can only be related to objects
			// in its own editing context.
			final Subscriber subscriberLocalInstance = MDSUtils.localInstanceOfObject(_ec, subscriber);
			activeSession.setSubscriber(subscriberLocalInstance);
		}
	}
	
	/**
	 * Adds the specified session to the active sessions for the specified user
	 * @param session
	 */
	public void addToUserSessions(Session session) {
		
		final HelpdeskUser currentUser = session.currentUser();
		
		// A session without a current user gets no record here.
		if (currentUser != null) {
			_ec.lock();
			try {
				ActiveSession activeSession = createActiveSessionForSession(session);
				
				final HelpdeskUser userLocalInstance = MDSUtils.localInstanceOfObject(_ec, currentUser);
				
				// Any user that is not a Tech must be a Client, or the cast throws
				// ClassCastException.
				if (userLocalInstance instanceof Tech) {
					activeSession.setIsConcurrent(((Tech)userLocalInstance).hasConcurrentSeat());
					activeSession.setTech((Tech)userLocalInstance);
				}
				else {
					activeSession.setClient((Client)userLocalInstance);
				}
				
				_ec.saveChanges();
	
			}
			finally {
				_ec.unlock();
			}
		}
	}
	
	/**
	 * Create a new history record for the session that is terminating, and inserts
	 * it into the provided EC.
	 * @param ec - the EC to insert the history entry into
	 * @param activeSession - the session that is about to terminate
	 */
	private static void createAndInsertHistoryEntryForTerminatingSession(EOEditingContext ec, ActiveSession activeSession) {
		final SessionHistoryEntry historyEntry = createHistoryEntryForTerminatingSession(activeSession);
		ec.insertObject(historyEntry);
	}
	
	/**
	 * Create a new history record with as much information as possible from the 
	 * ActiveSession (all the data, basically).  Note, if the user was logged in, BUT didn't
	 * make a request after that point, the session end time will NOT be correct.
	 * @param activeSession
	 * @return
	 */
	public static SessionHistoryEntry createHistoryEntryForTerminatingSession(ActiveSession activeSession) {
		// The entry is not inserted into any editing context; the caller must insert it.
		final SessionHistoryEntry historyEntry = new SessionHistoryEntry();
		
		historyEntry.setConcurrent(activeSession.concurrent());
		historyEntry.setLoginBlockedCount(activeSession.loginBlockedCount());
		historyEntry.setSessionStartTime(activeSession.startTime());

		/*
		 * The session's end time should only be set to the current time if the session's age is not older than
		 * the session timeout.
		 */
		final NSTimestamp sessionEndTime = getSessionEndTime(activeSession);
		historyEntry.setSessionEndTime(sessionEndTime);
		
		historyEntry.setTech(activeSession.tech());
		historyEntry.setClient(activeSession.client());
		historyEntry.setSubscriber(activeSession.subscriber());
		
		historyEntry.setUserLoggedIn(activeSession.userIsLoggedIn());

		return historyEntry;
	}
	
	/**
	 * Compares the current time to the maximum session end time
	 * @param activeSession - the session to get end time for
	 */
	private static NSTimestamp getSessionEndTime(final ActiveSession activeSession) {
		
		final NSTimestamp maxSessionEndTime = getMaxSessionEndTime(activeSession);

		final NSTimestamp now = new NSTimestamp();
		
		final NSTimestamp sessionEndTime;
		// after() is strict, so when now equals the limit, now is used, which is the same value.
		if (now.after(maxSessionEndTime)) {
			sessionEndTime = maxSessionEndTime;
		}
		else {
			sessionEndTime = now;
		}
		return sessionEndTime;
	}
	
	/**
	 * Determines how long a session of the provided ActiveSession can endure   
	 * 
	 * @param activeSession  -  the session to use to compute the max age
	 */
	private static NSTimestamp getMaxSessionEndTime(final ActiveSession activeSession) {
		
		/** 
		 * The number of minutes that a session is allowed to have no activity
		 */
		final int timeoutMinutes = activeSession.timeoutMinutes();
		
        final Calendar maxEndTimeCal = Calendar.getInstance();
        
        // The limit is counted from the latest request, not the start time, so a session that
        // stays active can run for any length of time.
        maxEndTimeCal.setTime(activeSession.latestRequestTime());
        // Calendar carries the added minutes across hour and day boundaries.
        maxEndTimeCal.add(Calendar.MINUTE, timeoutMinutes);
        
        return new NSTimestamp(maxEndTimeCal.getTime());
	}
	
	/**
	 * If an ActiveSession exists for the provided session, the ActiveSession is deleted.
	 * @param session
	 */
	public void removeFromActiveSessions(final Session session) {
		// The current user is read only for the log message.
		final HelpdeskUser currentUser = session.currentUser();
		
		ActiveSession activeSession = sessionRecordForSession(session);
		if (activeSession != null) {
			_ec.lock();
			
			try {
				// The message is built only when info logging is enabled.
				if (_logger.isInfoEnabled()) {
					String msg = "Terminating session " + session.sessionID();
							
					if (currentUser != null) {
						if (currentUser instanceof Tech) {
							msg += " for Tech " + ((Tech)currentUser).displayNameLoginId() + "...";
						}
						else {
							msg += " for Client " + currentUser.displayName() + "...";
						}
					}
					_logger.info(msg);
				}
				
				deleteActiveSession(_ec, activeSession);
				
				_ec.saveChanges();
				
			}
			finally {
				_ec.unlock();
			}
		}
	}
	
	/**
	 * Attempts to finds old, lingering sessions (havent been used for longer than the session timeout) and removes them
	 * @param subscriber
	 */
	public void removeOldLingeringSessionsForSubscriber(Subscriber subscriber) {
		// A null subscriber does nothing.
		if (subscriber != null) {
			/*
			 * Work with a local instance in the session manager's own editing context.
			 */
			subscriber = MDSUtils.localInstanceOfObject(_ec, subscriber);
			
			final NSDictionary<String, Object> bindings = new NSDictionary<String, Object>(subscriber, "subscriber");
			final NSArray<ActiveSession> allSessions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					_ec, ActiveSession.class, "SessionsForSubscriber", bindings);
			
			if (!MDSUtils.isEmptyOrNullArray(allSessions)) {
				final Preference preference = subscriber.preference();
				// Without a preference record, no sessions are removed, even stale ones.
				if (preference != null) {

					_ec.lock();
					try {
					for (ActiveSession activeSession : allSessions) {
						// Each session is judged by its own timeout, not by a single value for the
						// subscriber.
						final int timeoutMinutes = activeSession.timeoutMinutes();
						if (isStaleSession(activeSession, timeoutMinutes)) {
							_logger.warn("Session " + activeSession.sessionId() + " has not been used for more than " 
									+ timeoutMinutes + " minutes (the session timeout). Removing record...");
							
							deleteActiveSession(_ec, activeSession);
						}
						
						// Ticket-lock and heartbeat cleanup runs only when session heartbeats are
						// enabled.
						if (!AppProperties.isSessionHeartbeatDisabled()) {
							removeStaleTicketLocksForSession(activeSession);
						}
					}
					
					// All deletions from the loop are saved together in one save. If it fails,
					// revert drops the whole batch, including the new history entries.
						_ec.saveChanges();
					}
					catch (EOObjectNotAvailableException e) {
						_logger.warn("Unable to remove old session entries. They were likely already removed by another session.", e);
						_ec.revert();
					}
					catch(Exception e) {
						_logger.error("Unable to remove old session entries", e);
						_ec.revert();
					}
					finally {
						_ec.unlock();
					}
				}
			}	
		}
	}
	
	/**
	 * This method will examine all the ticket heartbeat records for the provided activeSession record.
	 * If no heartbeat request has been made in heartbeatTimeoutSeconds, the lock on the associated ticket
	 * is removed for the activeSession. 
	 * 
	 * If activeSession's latestHeartbeatTime is older than heartbeatTimeoutSeconds,
	 * the activeSession is deleted.
	 * 
	 * @param activeSession
	 */
	private void removeStaleTicketLocksForSession(ActiveSession activeSession) {

		/** 
		 * The number of seconds that must elapse before a ticket's lock is removed after no activity.
		 */
		final int heartbeatTimeoutSeconds = AppProperties.heartbeatTimeoutSeconds();

		// Maps each ticket ID to the time of the last heartbeat received for that ticket in this
		// session.
		final NSDictionary<Number, NSTimestamp> ticketHeartbeatDict = activeSession.ticketHeartbeatDict();
		if (ticketHeartbeatDict != null) {
			final Set<Map.Entry<Number, NSTimestamp>> ticketHeartbeats = ticketHeartbeatDict.entrySet();
			
			for (Map.Entry<Number, NSTimestamp> entry : ticketHeartbeats) {
				final NSTimestamp latestHeartbeatTime = entry.getValue();
				if (heartbeatHasStopped(latestHeartbeatTime, heartbeatTimeoutSeconds)) {
					final Number ticketId = entry.getKey();
					_logger.warn("Ticket " + ticketId + " in session " + activeSession.sessionId() + " has not received a heartbeat request for more than " 
							+ heartbeatTimeoutSeconds + " seconds (the heartbeat timeout). Removing record...");
					
					// Locks are removed through TicketLockManager using the object store
					// coordinator, not _ec, so they do not wait for the save below.
					removeTicketLock(ticketId, activeSession);
				}
			}
		}
		// The session itself is deleted when its own heartbeat stops, even if its latest request
		// falls within the session timeout.
		if (heartbeatHasStopped(activeSession, heartbeatTimeoutSeconds) && !_ec.deletedObjects().containsObject(activeSession)) {
			_logger.warn("Session " + activeSession.sessionId() + " has not received a heartbeat request for more than " 
					+ heartbeatTimeoutSeconds + " seconds (the heartbeat timeout). Removing record...");
					
			deleteActiveSession(_ec, activeSession);
		}
	}

	/**
	 * Removes the lock for the provided ticket ID held by the provided session, logging any failure.
	 * 
	 * @param ticketId  the ID of the ticket to unlock
	 * @param session   the session whose lock of ticketId will be removed.
	 */
	protected void removeTicketLock(Number ticketId, ActiveSession session) {
		try {
			TicketLockManager.removeTicketLockForSession(_osc, session, ticketId);
		}
		catch (Throwable e) {
			_logger.error("Unable to remove lock for ticket " + ticketId, e);
		}
	}
	
	/**
	 * Deletes the provided activeSession, creating a history entry and removing the activeSession
	 * from all the tickets on which it was a lock holder
	 * @param ec - the ec to insert the history entry into
	 * @param session - the session to delete
	 */
	public static void deleteActiveSession(EOEditingContext ec, ActiveSession session) {
		// The history entry is built before the delete so it can still read the session's fields
		// and relationships.
		createAndInsertHistoryEntryForTerminatingSession(ec, session);
		NSArray<JobTicket> tickets = session.tickets();
		if (!MDSUtils.isEmptyOrNullArray(tickets)) {
			for (JobTicket ticket : tickets) {
				// The session is detached from every ticket that lists it before it is deleted.
				ticket.removeFromActiveSessions(session);
			}
		}
		// Nothing is saved here; the caller must save ec.
		session.delete();
	}
	
	/**
	 * Determines whether the latest request time for the provided ActiveSession exceeds the timeout.
	 * 
	 * @param activeSession
	 * @param timeoutMinutes
	 * @return - Returns true if the latest request time for activeSession is older than timeoutMinutes
	 */
	private boolean isStaleSession(ActiveSession activeSession, int timeoutMinutes) {
		final Calendar latestRequestTime = Calendar.getInstance();
		latestRequestTime.setTime(activeSession.latestRequestTime());
		
		final Calendar staleSessionTime = Calendar.getInstance();
		// Example: with a 30-minute timeout and now at 10:40, the threshold is 10:10. A latest
		// request at 10:05 is stale, but one at exactly 10:10 is not, because before() is strict.
		staleSessionTime.add(Calendar.MINUTE, - timeoutMinutes);

		return latestRequestTime.before(staleSessionTime);
	}
	/**
	 * Determines whether the latest heartbeat request time for the provided ActiveSession exceeds the timeout.
	 * 
	 * @param activeSession
	 * @param timeoutSeconds
	 * @return - Returns true if the latest heartbeat request time for the activeSession is older than timeoutSeconds
	 */
	private boolean heartbeatHasStopped(ActiveSession activeSession, int timeoutSeconds) {
		return heartbeatHasStopped(activeSession.latestHeartbeatTime(), timeoutSeconds);
	}
	
	/**
	 * Determines whether the timeout has elapsed since the provided heartbeat time
	 * 
	 * @param latestHeartbeatTime
	 * @param timeoutSeconds
	 * @return - Returns true if the latest heartbeat time is older than timeoutSeconds
	 */
	private boolean heartbeatHasStopped(NSTimestamp latestHeartbeatTime, int timeoutSeconds) {
		// A session or ticket that has never sent a heartbeat is never treated as stopped.
		if (latestHeartbeatTime == null) return false;
		
		final Calendar latestHeartbeatTimeCal = Calendar.getInstance();
		latestHeartbeatTimeCal.setTime(latestHeartbeatTime);
		
		final Calendar staleSessionTime = Calendar.getInstance();
		// Example: with a 90-second timeout and now at 10:00:00, any heartbeat before 09:58:30
		// counts as stopped.
		staleSessionTime.add(Calendar.SECOND, - timeoutSeconds);

		return latestHeartbeatTimeCal.before(staleSessionTime);		
	}
	
	/**
	 * Searches for and returns an ActiveSession associated with the provided session's ID
	 * @param session
	 */
	public ActiveSession sessionRecordForSession(final Session session) {
		final NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>(session.sessionID(), "sessionId");
		ActiveSession activeSession = null;
		
		try {
			// If no record exists for the ID, the exception is suppressed and null is returned, so
			// callers must check for null.
			activeSession = MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(_ec, ActiveSession.class, "SessionForSessionId", bindings);
		}
		catch (EOObjectNotAvailableException ignored) {
			/*
			 * Okay... suppress this
			 */
			activeSession = null;
		}
		return activeSession;
	}
	
	/**
	 * Gets a list of Techs in the provided subscriber that have active concurrent sessions.
	 * @param subscriber - the owner of the techs to examine
	 * @return - Returns an array of Techs
	 */
	public NSArray<Tech> techsWithActiveConcurrentSessions(Subscriber subscriber) {
		if (subscriber != null) {
			final NSDictionary<String, Subscriber> bindings = new NSDictionary<String, Subscriber>(subscriber, "subscriber");
			
			NSArray<Tech> techs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, Tech.class, "TechsWithActiveConcurrentSessions", bindings);
			// A Tech with several concurrent sessions would otherwise appear once per session.
			techs = MDSUtils.distinctEOs(techs);
			return techs;
		}
		return NSArray.emptyArray();
	}
	
	/**
	 * Determines whether the provided user has any active sessions.
	 * @param user - the Tech or Client to examine
	 * @return - Returns true if at least one ActiveSession exists for the user
	 */	
	public boolean hasActiveSession(final HelpdeskUser user) {
		boolean hasActiveSession = false;
		
		if (user != null) {
			final HelpdeskUser localInstanceOfUser = MDSUtils.localInstanceOfObject(_ec, user);
			
			NSArray<ActiveSession> activeSessions = null;
			// A user that is neither a Tech nor a Client leaves activeSessions null, which gives
			// false.
			if (localInstanceOfUser instanceof Tech) {
				final NSDictionary<String, HelpdeskUser> bindings = new NSDictionary<String, HelpdeskUser>(localInstanceOfUser, "tech");
				activeSessions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, 
						ActiveSession.class, "SessionsForTech", bindings);
			}
			else if (localInstanceOfUser instanceof Client) {
				final NSDictionary<String, HelpdeskUser> bindings = new NSDictionary<String, HelpdeskUser>(localInstanceOfUser, "client");
				activeSessions = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, ActiveSession.class, "SessionsForClient", bindings);
			}
			
			hasActiveSession = !MDSUtils.isEmptyOrNullArray(activeSessions);
		}
		return hasActiveSession;
	}
	
	/**
	 * Logs off all of the active sessions for the specified Tech.  If the Tech has no open
	 * sessions, nothing is done.
	 * @param techToLogOff - The tech to log off.  The tech's active sessions are the ones that will be logged off
	 * @param terminator - The Tech that is performing the log off (may be null if being terminated by system)
	 */
	public void logOffSessionsForTech(final Tech techToLogOff, final Tech terminator) {
		if (techToLogOff != null) {
			NSArray<ActiveSession> activeSessions = activeSessionsForTech(techToLogOff);
			
			// "<system>" appears in the log when no terminating Tech is given.
			final String terminatorName = terminator == null ? "<system>" : terminator.displayNameLoginId();
			final String terminatedName = techToLogOff.displayNameLoginId();
			if (activeSessions != null) {
				_ec.lock();
				try {
					for (ActiveSession activeSession : activeSessions) {
						_logger.warn(terminatorName + " is terminating session '" + activeSession.sessionId() + "' belonging to tech " + terminatedName);
						deleteActiveSession(_ec, activeSession);
					}
					_ec.saveChanges();
				}
				finally {
					_ec.unlock();
				}
			}
		}
	}
	
	/**
	 * Returns an array of ActiveSession records for the provided Tech
	 * @param tech
	 */
	public NSArray<ActiveSession> activeSessionsForTech(final Tech tech) {
		final Tech localInstanceOfTech = MDSUtils.localInstanceOfObject(_ec, tech);
		final NSDictionary<String, Tech> bindings = new NSDictionary<String, Tech>(localInstanceOfTech, "tech");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, ActiveSession.class, "SessionsForTech", bindings);
	}
	
	/**
	 * Returns an array of ActiveSession records for the provided Client
	 * @param client
	 */
	public NSArray<ActiveSession> activeSessionsForClient(final Client client) {
		final Client localInstanceOfClient = MDSUtils.localInstanceOfObject(_ec, client);
		final NSDictionary<String, Client> bindings = new NSDictionary<String, Client>(localInstanceOfClient, "client");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, ActiveSession.class, "SessionsForClient", bindings);
	}
	
	/**
	 * Marks the current user of the provided session as logged in in its active session
	 * @param session - the session whose user is marked as logged in
	 */
	public void setAsLoggedIn(final Session session) {
		if (session != null) {
			ActiveSession activeSession  = sessionRecordForSession(session);
			if (activeSession == null) {
				/*
				 * No record of the session exists yet, so add it
				 */
				_logger.warn("ActiveSession is null for user attempting to log in.");
				// The record is fetched again after adding so that activeSession is the instance
				// held in _ec.
				addToUserSessions(session);
				activeSession = sessionRecordForSession(session);
			}
			
			/*
			 * Make sure the session record's subscriber is set
			 */
			setSubscriberIfAvailable(session, activeSession);
			
			final Tech techForSession = session.currentTech();
			// A current Tech takes precedence; the client is checked only when there is no Tech.
			if (techForSession != null) {
				activeSession.setUserIsLoggedIn(new Integer(1));
	
				final Tech techLocalInstance = MDSUtils.localInstanceOfObject(_ec, techForSession);
				activeSession.setTech(techLocalInstance);
				
				// A save happens only when a Tech or Client is found; otherwise the subscriber
				// change stays pending in _ec.
				lockEcAndSaveChanges();
			}
			else {
				final Client clientForSession = session.currentClient();
				if (clientForSession != null) {
					activeSession.setUserIsLoggedIn(new Integer(1));
	
					final Client clientLocalInstance = MDSUtils.localInstanceOfObject(_ec, clientForSession);
					activeSession.setClient(clientLocalInstance);
	
					lockEcAndSaveChanges();
				}
			}
		}
	}

	/**
	 * Increments the Login Blocked count for the active session matching in the provided Session.
	 * @param session The session to get the records for.
	 */
	public void incrementLoginBlockedCount(final Session session) {
		final ActiveSession activeSession  = sessionRecordForSession(session);
		if (activeSession != null) {
			activeSession.incrementLoginBlockedCount();
			lockEcAndSaveChanges();
		}
	}
	
}
