/*
 * Lists the tickets linked through task runs to the current job ticket. listDG() reloads the
 * display group on every call, listPanel() builds its panel once, and selectedTicket() marks the
 * row whose id matches the current ticket.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;

public class TaskTicketsList extends LinkedTicketsList
{

    public TaskTicketsList(WOContext c) 
    {
        super(c);
    }

	public ListPanel listPanel()
	{
		if( _listPanel == null )
		{
			_listPanel = new ListPanel("TaskTicketsList", 
				((Session)session()).currentTech(), listDG(), (Session)session() );
		}
		return _listPanel;
	}
	
	public WODisplayGroup listDG()
	{
		listDG.setObjectArray( aJobTicket().filteredTaskRunTickets() );
		return listDG;
	}

	public boolean selectedTicket()
	{
		return aLinkedTicket.jobTicketId()
			.equals( aJobTicket().jobTicketId() );
	}
	
}
