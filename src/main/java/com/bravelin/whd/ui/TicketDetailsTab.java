/*
 * Renders the details tab of a job ticket. The ticket, editing context and current tech are read
 * from bindings on each call rather than stored, because synchronizesVariablesWithBindings returns
 * false. Two values are cached within a render: the date-sorted non-note attachments and the
 * client's parsed support license. appendToResponse clears both before each response, and the
 * attachment actions clear the attachment cache too, so the next read reloads from the ticket.
 * Actions either return another page (upload window, file download) or return null.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.WHDLicense;
import com.bravelin.whd.util.AttachmentLinkFormatter;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.bravelin.whd.util.helper.TicketAttachmentHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.ajax.AjaxUtils;

import org.apache.log4j.Logger;

public class TicketDetailsTab extends WOComponent {
    private static Logger            _logger = LoggerUtils.getLogger(TicketDetailsTab.class);
    
    /**
     * Binding names read through valueForBinding; they must match the names the parent binds.
     */
    private static final String _ESCALATE_ACTION_KEY = "escalateAction";
    private static final String _JOB_TICKET_KEY      = "aJobTicket";
    private static final String _EC_KEY              = "ec";
    private static final String _CURRENT_TECH_KEY    = "currentTech";
    
    /**
     * Public and set from outside this class; downloadAttachment and deleteAttachment act on
     * whichever attachment it holds when they run.
     */
    public TicketAttachment  aTicketAttachment;
    public Tech                 aTechnician;
    
    /**
     * Null means not loaded yet; nonNoteTicketAttachments fills it lazily.
     */
    private NSArray<TicketAttachment> _nonNoteTicketAttachments;    
    
    /**
     * Null both before loading and when the client has no key or an invalid one, so in those cases
     * every call repeats the lookup and an invalid key is logged again.
     */
    private WHDLicense _clientSupportKey;
    
    
    public TicketDetailsTab(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the caches here stops data from a previous request from carrying into this
        // response.
        _nonNoteTicketAttachments= null;
        _clientSupportKey        = null;
        // The bbcode script is added to the head before super renders the body.
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/bbcode.js");
        super.appendToResponse(aResponse, aContext);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public WOComponent escalateAction() {
        // The binding holds the parent's action name, not a component, so the parent performs its
        // own action.
        performParentAction((String) valueForBinding(_ESCALATE_ACTION_KEY));
        return null;
    }    
    
    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }
    
    public EOEditingContext ec() {
        return (EOEditingContext)valueForBinding(_EC_KEY); 
    }
    
    public Tech currentTech() {
        return (Tech)valueForBinding(_CURRENT_TECH_KEY);
    }
    
    public WOComponent showAttachmentWindow() {
        TicketAttachmentComponent nextPage =
            (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aJobTicket());
        // The tech is brought into this editing context so the upload page works on objects from
        // one context.
        nextPage.setCurrentUser(MDSUtils.localInstanceOfObject(ec(), currentTech()));
        nextPage.setUpdateContainerIds("AttachmentUpdateContainerDiv");
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary<String, Object>(ec(), "ec"));
        // Cleared so that attachments added through the upload window appear on the next read.
        _nonNoteTicketAttachments= null;        
        return nextPage;
    }
    
    public DownloadFile downloadAttachment() {
        DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
        nextPage.setFilename(aTicketAttachment.fileName());
        nextPage.setData(aTicketAttachment.fileData());
        return nextPage; 
    }
    
    public WOComponent deleteAttachment() {
        TicketAttachmentHelper.deleteAttachment(aTicketAttachment, ec(), aJobTicket(), currentTech());
        // The list is reloaded next time so the deleted attachment no longer shows.
        _nonNoteTicketAttachments= null;
        return null;
    }
    
    public WOComponent autoAssign() {
        TicketAssignmentHandler ticketAssignmentHandler= new TicketAssignmentHandler(ec(), aJobTicket());
        ticketAssignmentHandler.autoAssignJob(currentTech());
        return null;
    }
    
    public String requestTypeMessage() {
        // A request type with an approval process yields an HTML message; without one, null is
        // returned.
        if (aJobTicket().problemtype().approvalProcess() != null) {
            return "<b>Approval Required</b>: " + aJobTicket().problemtype().approvalProcess().name();
        } else {
            return null;
        }
    }
    
    public String requestDetailCssClass() {
        // A ticket logged by a tech gets the tech style; all others, including client-logged ones,
        // get the client style.
        if (aJobTicket().techLoggedBy() != null) {
            return "requestTextTech";
        } else {
            return "requestTextClient";
        }
    }
    
    public boolean levelTechIsAvailable() {
        TicketAssignmentHandler assignmentHandler = new TicketAssignmentHandler(ec(), aJobTicket());
        TechGroupLevel techGroupLevel = aJobTicket().techGroupLevel();
        // With no group level the check short-circuits to false; the wrapper passed in is a fresh
        // one whose contents are not read afterwards.
        Tech levelTech = techGroupLevel == null ? null : assignmentHandler.groupLevelTechForLevel(new ObjectWrapper<>(), techGroupLevel);
        return levelTech != null; 
    }
    
    public String formattedQuestionText() {
        String questionText = aJobTicket().questionText();
        NSArray<TicketAttachment> ticketAttachments = nonNoteTicketAttachments();
        BBCodeFormatter           bbCodeFormatter   = ((Application)application()).bbCodeFormatter();
        
        AttachmentLinkFormatter<TicketAttachment> formatter = new AttachmentLinkFormatter<TicketAttachment>(aJobTicket().preference(), 
                                                                                                            1,
                                                                                                            ticketAttachments,
                                                                                                            false);
        // BBCode is formatted first, and the attachment link formatter then runs on that output
        // using the cached attachment list.
        return formatter.format(bbCodeFormatter.format(questionText));
    }
    
    public NSArray<TicketAttachment> nonNoteTicketAttachments() {
        if (_nonNoteTicketAttachments == null) {
            _nonNoteTicketAttachments = aJobTicket().nonNoteAttachmentsSortedByDate();
        }
        return _nonNoteTicketAttachments;
    } 
    
    public boolean useFlexibleFileUpload() {
        return false;
    }
    
    public WHDLicense clientSupportKey() {
        if (_clientSupportKey == null) {
            // Tickets without a reporting client return null.
            Client client = aJobTicket().clientReporter();
            if (client != null) {
                String        supportKey  = client.supportKey();
                
                // Empty or null keys are skipped, so no parse is attempted.
                if(! MDSUtils.isEmptyOrNullString(supportKey)) {
                    try {
                        _clientSupportKey  = WHDLicense.licenseFromLicenseKey(supportKey);
                    } catch (InvalidKeyException e) {
                        // An invalid key is logged with the client's name, and the field stays
                        // null.
                        _logger.warn("There is an invalid support key on file for client "
                                     + client.displayName(), e);
                    }
                }
            }
        }
        return _clientSupportKey;
    }
    
}
