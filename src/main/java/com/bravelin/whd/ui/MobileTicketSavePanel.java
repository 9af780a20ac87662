/*
 * Save panel for a ticket that aJobTicket reads from its binding on each call. It toggles the
 * private flag, and its cancel, save and save-with-email actions all end by setting
 * savePanelVisible to false. The save actions mark a new ticket as updated by a tech, then hand
 * off to the parent, which must be a MobileTicketDetail.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class MobileTicketSavePanel extends DetailComponent {

    public StatusType aStatusType;

    public MobileTicketSavePanel(WOContext context) {
        super(context);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public WOComponent toggleSecurity() {
        // A null or any value other than 1 counts as public, so toggling it sets 1.
        if (new Integer(1).equals(aJobTicket().isPrivate())) {
            aJobTicket().setIsPrivate(new Integer(0));
        }
        else {
            aJobTicket().setIsPrivate(new Integer(1));
        }
        return null;
    }

    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding("aJobTicket");
    }

    @Override
    public WOComponent cancel() {
        // Cancel discards every unsaved change in the editing context, not only those made to the
        // ticket.
        ec().revert();
        setValueForBinding(Boolean.FALSE,"savePanelVisible");
        return null;
    }

    @Override
    public WOComponent save() {
        if (aJobTicket().isNew()) {
            aJobTicket().setUpdatedByTechFlag(new Integer(1));
        }
        ((MobileTicketDetail)parent()).saveJobTicketNoEmail();
        setValueForBinding(Boolean.FALSE,"savePanelVisible");
        return null;
    }

    public WOComponent saveAndSendEmail() {
        if (aJobTicket().isNew()) {
            aJobTicket().setUpdatedByTechFlag(new Integer(1));
        }
        ((MobileTicketDetail)parent()).saveJobTicketAndSendEmail();
        setValueForBinding(Boolean.FALSE,"savePanelVisible");
        return null;
    }

}
