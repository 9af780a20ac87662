/*
 * Renders a printable ticket list on top of TicketList, taking its display group, list panel,
 * column selection handler and fetch-limit flag as bindings through plain setter and getter pairs.
 * colSpan derives a span from the column handler's count.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;

public class TicketListPrintView extends TicketList
{
// *************************************************************************
// INITIALIZATION 
// *************************************************************************

	public TicketListPrintView(WOContext context)
	{
		super(context);
	}

	/**
	 * Returning false turns off automatic binding synchronization, so each value below reaches the
	 * component only when its setter is called.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) 
	{
		super.appendToResponse(aResponse, aContext);
	}

	public int colSpan()
	{
		// Needs columnSelectionsHandler to be bound first; with 5 columns counted this returns 4.
		return columnSelectionsHandler().columnCount().intValue()-1;
	}
	
// *************************************************************************
// BINDINGS
// *************************************************************************

	public WODisplayGroup ticketDG;
	public void setTicketDG(WODisplayGroup newTicketDG)
	{
		ticketDG = newTicketDG;
	}

	public WODisplayGroup ticketDG()
	{
		return ticketDG;
	}

	/**
	 * Writes the listPanel field inherited from TicketList rather than a field declared here.
	 */
	public void setListPanel(ListPanel newListPanel)
	{
		listPanel = newListPanel;
	}

	public ListPanel listPanel()
	{
		return listPanel;
	}

	public ColumnSelectionsHandler columnSelectionsHandler;
	public void setColumnSelectionsHandler(ColumnSelectionsHandler newColumnSelectionsHandler)
	{
		columnSelectionsHandler = newColumnSelectionsHandler;
	}

	public ColumnSelectionsHandler columnSelectionsHandler()
	{
		return columnSelectionsHandler;
	}

	public boolean fetchLimitReached;
	public void setFetchLimitReached(boolean newFetchLimitReached)
	{
		fetchLimitReached = newFetchLimitReached;
	}

	public boolean fetchLimitReached()
	{
		return fetchLimitReached;
	}
}
