/*
 * Menu component that navigates by writing a numeric index into the parent's "selectedComponent"
 * binding along with a refresh flag, and shows ticket badge counts cached in int fields. Each
 * count starts at -1, meaning not yet fetched, and its getter calls getTicketCounts to fill all
 * six fields at once. Before every render and on refreshDisplay, resetTicketCountsIfNecessary
 * clears four of the counts back to -1, at most once a minute, so the next getter call fetches
 * again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketBadgeType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXObjectStoreCoordinator;

public class HomeMenu
	extends ERXComponent
{

	/** The last time the badge counts were reset for refetching. */

	private NSTimestamp lastBadgeFetch = NSTimestamp.DistantPast;

////////////////////////////////////////		CONSTRUCTOR				//////////////////////

	/** Designated initializer. */

	public HomeMenu ( WOContext context )
	{
		super( context );
	}

////////////////////////////////////////		MEMBER METHODS				//////////////////////

	@Override
	public void appendToResponse ( WOResponse response, WOContext context )
	{
		// Stale counts are cleared before rendering so the getters read during
		// super.appendToResponse fetch fresh values.
		resetTicketCountsIfNecessary();

		super.appendToResponse( response, context );
	}

	//////////////////////////////	BUTTON ACTIONS			//////////////////////////////

	public WOComponent goMyTickets ()
	{
		// Returning null keeps the current page; the parent switches views through the bound index
		// and refresh flag.
		setValueForBinding( 2, "selectedComponent" );
		setValueForBinding( Boolean.TRUE, "refreshView" );
		return null;
	}

	public WOComponent goGroupTickets ()
	{
		setValueForBinding( 3, "selectedComponent" );
		setValueForBinding( Boolean.TRUE, "refreshView" );
		return null;
	}

	public WOComponent goSearchTickets ()
	{
		setValueForBinding( 4, "selectedComponent" );
		setValueForBinding( Boolean.TRUE, "refreshView" );
		return null;
	}

	public WOComponent goSearchClients ()
	{
		setValueForBinding( 6, "selectedComponent" );
		setValueForBinding( Boolean.TRUE, "refreshView" );
		return null;
	}

	/**
	 * With false, values move to and from the parent only through explicit calls such as
	 * setValueForBinding in the button actions.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	/** Resets the ticket count(s) if necessary. */

	public WOComponent refreshDisplay ()
	{
		resetTicketCountsIfNecessary();
		return null;
	}

	public WOComponent logout () {
		MobileLogoutPage nextPage = (MobileLogoutPage)pageWithName( "MobileLogoutPage" );

		nextPage.preference = ((Session)session()).aPreference();

		return nextPage;
	}

	public WOComponent goStandardHome () {
		// switch to the standard app
		Menubar menubar = (Menubar)pageWithName( "Menubar" );
		// The Menubar page opens with tab index 1 selected.
		menubar.selectedTabIndex = 1;
		return menubar;
	}


	//////////////////////////////	VALUE-REFRESHING METHODS		//////////////////////////////

	/** Invalidates the cached counts when more than a minute has passed since the last reset. */

	private void resetTicketCountsIfNecessary ()
	{
		NSTimestamp now = new NSTimestamp();

		// The arguments add one minute. lastBadgeFetch starts at DistantPast, so the first call
		// always resets. After a reset, a call 30 seconds later keeps the counts, and a call 61
		// seconds later clears them.
		if ( lastBadgeFetch.timestampByAddingGregorianUnits( 0, 0, 0, 0, 1, 0 ).before( now ) )
		{
			lastBadgeFetch = now;
			// The reassigned counts are not cleared here.
			groupUpdatedTicketsCount = -1;
			groupNewTicketsCount = -1;
			myUpdatedTicketsCount = -1;
			myNewTicketsCount = -1;
		}
	}

	private void getTicketCounts () {
		// Each fetch uses a new coordinator and editing context, so the counts are read outside
		// the session's editing context; the coordinator is disposed after unlocking.
		EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator( true );

		osc.lock();
		try {
			EOEditingContext ec = MDSEditingContext.newEditingContext( osc, "UpdatedTicketsEc" );
			ec.lock();
			try {
				// A single fetch session for the current tech feeds every badge count.
				TicketBadgeType.FetchSession fetchSession = TicketBadgeType.newFetchSessionForTech( ec, ((Session)session()).currentTech() );
				myNewTicketsCount = TicketBadgeType.MY_NEW_AND_REASSIGNED_TICKETS.badgeCount( fetchSession );
				myUpdatedTicketsCount = TicketBadgeType.MY_UPDATED_TICKETS.badgeCount( fetchSession );
				myReassignedTicketsCount = 0;
				
				groupNewTicketsCount = TicketBadgeType.GROUP_NEW_AND_REASSIGNED_TICKETS.badgeCount( fetchSession );
				groupUpdatedTicketsCount = TicketBadgeType.GROUP_UPDATED_TICKETS.badgeCount( fetchSession );
				groupReassignedTicketsCount = 0;
			} finally {
				ec.unlock();
			}
		}
		finally {
			osc.unlock();
			osc.dispose();
		}
	}

	private int myNewTicketsCount = -1;
	
	public int myNewTicketsCount () {
		// A single call fills all six fields, so the other getters do not fetch again until the
		// next reset.
		if ( myNewTicketsCount == -1 ) {
			getTicketCounts();
		}

		return myNewTicketsCount;
	}

	private int myUpdatedTicketsCount = -1;
	
	public int myUpdatedTicketsCount () {
		if ( myUpdatedTicketsCount == -1 )
			getTicketCounts();

		return myUpdatedTicketsCount;
	}

	private int myReassignedTicketsCount = -1;
	
	public int myReassignedTicketsCount () {
		// After the first fetch this field is 0, and the reset never sets it back to -1, so later
		// calls never fetch.
		if ( myReassignedTicketsCount == -1 )
			getTicketCounts();

		return myReassignedTicketsCount;
	}

	private int groupNewTicketsCount = -1;

	public int groupNewTicketsCount() {
		if ( groupNewTicketsCount == -1 )
			getTicketCounts();

		return groupNewTicketsCount;
	}

	private int groupUpdatedTicketsCount = -1;

	public int groupUpdatedTicketsCount() {
		if ( groupUpdatedTicketsCount == -1 )
			getTicketCounts();

		return groupUpdatedTicketsCount;
	}

	private int groupReassignedTicketsCount = -1;

	public int groupReassignedTicketsCount() {
		if ( groupReassignedTicketsCount == -1 )
			getTicketCounts();

		return groupReassignedTicketsCount;
	}

}
