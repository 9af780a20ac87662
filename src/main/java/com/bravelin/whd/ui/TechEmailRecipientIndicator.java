package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
  This component indicates which techs receive e-mail for a ticket.
 */
public class TechEmailRecipientIndicator extends ERXComponent
{
    /**
      Logger object
     */
    protected static Logger _logger
        = LoggerUtils.getLogger(TechEmailRecipientIndicator.class);
    
    /**
      Binding keys
     */
    private static final String _JOB_TICKET_KEY = "aJobTicket";

    /**
      public constructor
     */
    public TechEmailRecipientIndicator(WOContext context)
    {
        super(context);
    }

    /**
      synchronizesVariablesWithBindings() implementation
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /**
      takeValuesFromRequest() implementation
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
      This accessor returns the tech recipient indicator: "Tech" when the
      ticket has an assigned tech or no tech group level, otherwise the
      e-mail preference string of the ticket's tech group.
     */
    public String techRecipientIndicator()
    {
        // An assigned tech always wins over the group's e-mail preference.
        if (_aJobTicket().clientTech() != null) {
            return "Tech";
        }
        // _techGroup() is reached only after this null check on the level.
        if (_techGroupLevel() != null) {
            return _techGroup().__emailPrefString();
        }
        return "Tech";
    }

    /**
      Ticket currently being viewed
     */
    private JobTicket _aJobTicket()
    {
        // Read again from the binding on every call. All accessors expect aJobTicket to be bound
        // to a non-null ticket.
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    /**
      TechGroupLevel of the ticket currently being viewed.
     */
    private TechGroupLevel _techGroupLevel()
    {
        return (_aJobTicket().techGroupLevel() != null)
            ? _aJobTicket().techGroupLevel() : null;
    }

    /**
      TechGroup of the ticket currently being viewed.
     */
    private TechGroup _techGroup()
    {
        // Callers must check _techGroupLevel() for null first.
        return _techGroupLevel().techGroup();
    }
}
