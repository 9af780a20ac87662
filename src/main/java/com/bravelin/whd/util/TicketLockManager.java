/*
 * Records and clears which active sessions hold edit locks on tickets, kept as a two-sided
 * relationship between JobTicket and ActiveSession. Each operation runs in an editing context
 * supplied for the given coordinator, localizes the passed objects into it, updates both sides of
 * the relationship and saves. Removing locks also clears the session's heartbeat time for that
 * ticket, or all of its heartbeat times. Locking only logs a warning when the session is already
 * linked to the ticket.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.JobTicket;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class TicketLockManager {
	private static Logger _logger = LoggerUtils.getLogger(TicketLockManager.class);

	public static void lockTicketForEditing(final EOObjectStoreCoordinator osc, final JobTicket ticket,
																					final ActiveSession activeSession) throws Throwable {
		// The callback gets its own editing context, so the caller's objects must be localized
		// into it before they are changed.
		TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
			@Override
			public void executeWithEditingContext(final EOEditingContext ec) throws Throwable {
				final JobTicket localTicket = MDSUtils.localInstanceOfObject(ec, ticket);
				final ActiveSession localSession = MDSUtils.localInstanceOfObject(ec, activeSession);
				
				// Skip adding the current session to the ticket if it already exists
				final NSArray<ActiveSession> activeSessions = localTicket.activeSessions();
				
				if(!activeSessions.containsObject(localSession)) {		
					// Now add the reference to the ActiveSession to the DB that will show which
					// user currently has ticket locked for event editing
					localTicket.addToActiveSessions(localSession);
					// Both sides are set so each object's array reflects the link before saving.
					localSession.addToTickets(localTicket);
					// Saving happens only when a link was added; the already-locked path writes
					// nothing.
					ec.saveChanges();
				}
				else {
		    	_logger.warn("Ticket " + localTicket.jobTicketId() +
		    	" already has an ActiveSession for " + localSession.tech().displayNameLoginId() +
		    	" skipping...");
				}

			}
		});
	}
	
	/**
	 * A null ticket makes this a no-op; otherwise it delegates by id.
	 */
	public static void removeTicketLockForSession(final EOObjectStoreCoordinator osc,
																								final ActiveSession activeSession,
																								final JobTicket ticket) throws Throwable {
		if(ticket != null) {
			removeTicketLockForSession(osc, activeSession, ticket.jobTicketId());
		}
	}
	
	/**
	 * Works from the ticket id alone; a null id or a null session does nothing.
	 */
	public static void removeTicketLockForSession(final EOObjectStoreCoordinator osc,
																								final ActiveSession activeSession,
																								final Number ticketId) throws Throwable {
		if(ticketId != null) {
			TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
				@Override
				public void executeWithEditingContext(final EOEditingContext ec) throws Throwable {
					if(activeSession != null) {
						final ActiveSession localSession = MDSUtils.localInstanceOfObject(ec, activeSession);
						NSArray<JobTicket> tickets = localSession.tickets();
						// With no linked tickets there is nothing to unlink, so all heartbeat
						// times are cleared instead.
						if(MDSUtils.isEmptyOrNullArray(tickets)) {
							localSession.setLatestTicketHeartbeatTimes(null);
							ec.saveChanges();
						}
						else {
							// Keeps only the linked tickets whose jobTicketId equals ticketId;
							// normally this leaves zero or one.
							tickets = ERXQ.filtered(tickets, ERXQ.equals("jobTicketId", ticketId));
							
							if(tickets.count() > 1) {
								_logger.warn("More than one ticket #" + ticketId + " found in session for user " + localSession.tech().displayNameLoginId());
							}
							// If the session is not linked to this ticket, only its heartbeat time
							// for this id is cleared.
							if(tickets.count() == 0) {
								_logger.warn("No ticket #" + ticketId + " found in session for user " + localSession.tech().displayNameLoginId());
								localSession.setLatestHeartbeatTimeForTicket(null, ticketId);
								ec.saveChanges();
							}
							else {
								// When more than one ticket matched, only the first is unlinked
								// and the others stay linked.
								final JobTicket ticket = tickets.objectAtIndex(0);
								ticket.removeFromActiveSessions(localSession);
								localSession.removeFromTickets(ticket);
								localSession.setLatestHeartbeatTimeForTicket(null, ticketId);
								ec.saveChanges();
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Unlinks the session from every ticket and clears all heartbeat times; a session with no
	 * tickets saves nothing and keeps its heartbeat times.
	 */
	public static void removeAllTicketLocksForSession(final EOObjectStoreCoordinator osc, final ActiveSession activeSession) throws Throwable {
		TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
			@Override
			public void executeWithEditingContext(final EOEditingContext ec) throws Throwable {
				if(activeSession != null) {
					final ActiveSession localSession = MDSUtils.localInstanceOfObject(ec, activeSession);

					NSArray<JobTicket> tickets = localSession.tickets();
					if(!MDSUtils.isEmptyOrNullArray(tickets)) {
						// Iterate over a copy since the relationship is modified in the loop
						tickets = tickets.immutableClone();
						for(final JobTicket ticket : tickets) {
							ticket.removeFromActiveSessions(localSession);
							localSession.removeFromTickets(ticket);
						}
						localSession.setLatestTicketHeartbeatTimes(null); 
						ec.saveChanges();
					}
				}
			}
		});
	}

}
