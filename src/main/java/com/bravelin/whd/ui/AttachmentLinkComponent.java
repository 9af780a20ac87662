/*
 * Renders a link to one attachment, either on a web page or inside an email being generated. The
 * attachment and preference bindings are read into fields on each appendToResponse, and the size,
 * href, class and embedding methods then use those fields. The embeddableResourcesManager binding
 * decides the mode: when it is set the output is an email, and its cutoff date decides whether
 * attachments uploaded after it are embedded. On a web page the lastEmailSendDate binding gives
 * the cutoff that marks such attachments with an "embeddedAttachment" class. A static helper maps
 * attachment type ids to entity names.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;
import er.extensions.formatters.ERXUnitAwareDecimalFormat;

import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class AttachmentLinkComponent extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger(AttachmentLinkComponent.class);
    
    public static final int NUM_ACTION_TYPE_BITS = 2;

    // Attachment type ids
    public static final int TICKET_ATTACHMENT_TYPE = 0;
    public static final int FAQ_ATTACHMENT_TYPE = 1;
    public static final int PO_ATTACHMENT_TYPE = 2;
    public static final int GENERIC_ATTACHMENT_TYPE = 3;

    // Entity names for the attachment types
    public static final String TICKET_ATTACHMENT_ENTITY = "TicketAttachment";
    public static final String PO_ATTACHMENT_ENTITY = "POAttachment";
    public static final String FAQ_ATTACHMENT_ENTITY = "FAQAttachment";
    public static final String GENERIC_ATTACHMENT_ENTITY = "GenericAttachment";

    /**
     * Filled in appendToResponse, so methods that use them are valid only during or after
     * rendering.
     */
    private Attachment _attachment;
    private Preference _preference;

    public AttachmentLinkComponent(WOContext context) {
        super(context);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() { return false; }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _attachment = (Attachment)valueForBinding("attachment");
        _preference = (Preference)valueForBinding("preference");
        super.appendToResponse(aResponse, aContext);
    }

    public boolean showSizeOnly() {
        // A missing binding counts as false.
        Boolean value = (Boolean)valueForBinding("showSizeOnly");
        if(value==null) { value= new Boolean(false);  }
        return value;
    }

    public boolean noHtml() {
        Boolean noHtml = (Boolean)valueForBinding("noHtml");
        if(noHtml==null) { noHtml =new Boolean(false);  }
        return noHtml;
    }

    public boolean omitStyling() {
        return booleanValueForBinding("omitStyling");
    }

    public String sizeString() {
        // An attachment with no file data gives an empty string.
        String sizeStr = "";
        if(_attachment.fileData()!=null) {
            // Formats the byte count with a unit, with at most one fraction digit.
            NumberFormat formatter = new ERXUnitAwareDecimalFormat("byte");
            formatter.setMaximumFractionDigits(1);
            sizeStr = formatter.format(_attachment.fileData().length());
        }
        return sizeStr;
    }

    public Preference preference() {
        return _preference;
    }

    public Attachment attachmentObj() {
        return _attachment;
    }

    // Returns true if the given attachment has a primary key.
    public boolean attachmentHasPrimaryKey() {
        boolean hasPrimaryKey = false;
        try {
            // Any exception while looking up the key is logged at debug level and treated as no
            // key; a null attachment also gives false.
            hasPrimaryKey = (_attachment != null && MDSDatabaseUtils.primaryKeyForObject((EOEnterpriseObject)_attachment) != null);
        } catch(Exception e) {
            _logger.debug("Exception while checking whether attachment has a primary key:"+e, e);
            hasPrimaryKey = false;
        }
        return hasPrimaryKey;
    }

    public static String entityNameForTypeId(int typeId) {
        // For example, 2 (PO_ATTACHMENT_TYPE) maps to "POAttachment"; an id outside 0..3 throws a
        // RuntimeException.
        String entityName = "";
        switch ( typeId ) {
        case TICKET_ATTACHMENT_TYPE:
            entityName = TICKET_ATTACHMENT_ENTITY;
            break;
        case FAQ_ATTACHMENT_TYPE:
            entityName = FAQ_ATTACHMENT_ENTITY;
            break;
        case PO_ATTACHMENT_TYPE:
            entityName = PO_ATTACHMENT_ENTITY;
            break;
        case GENERIC_ATTACHMENT_TYPE:
            entityName = GENERIC_ATTACHMENT_ENTITY;
            break;
        default:
            throw new RuntimeException("INTERNAL ERROR: Unsupported attachment type: " + typeId);
        }
        return entityName;
    }

    public String href() {
        return EmailUtils.attachmentDownloadHref(_attachment, _preference);
    }

    public String targetName() {
        return EmailUtils.targetNameForAttachment(_attachment);
    }

    public DownloadFile downloadAttachment() {
        // Reads the binding again instead of relying on the field, which is only set in
        // appendToResponse.
        _attachment = (Attachment)valueForBinding("attachment");
        DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
        nextPage.setFilename(_attachment.fileName());
        nextPage.setData(_attachment.fileData());
        return nextPage;
    }

    public NSTimestamp lastEmailSendDate() {
        return (NSTimestamp)valueForBinding("lastEmailSendDate");
    }

    public String hrefClass() {
        String hrefClass = "";

        // If not an email and email attachments are to be embedded, then...
        if(!isEmail() && preference().emailAttachmentsEmbeddedBoolean()) {

            // Get the date of the last email sent:
            NSTimestamp cutoffDate = lastEmailSendDate();

            // If there is a cutoff date, and this attachment object was uploaded AFTER
            //   the cutoff date, then mark it as embedded:
            if( cutoffDate!=null && _attachment.uploadDate()!=null && cutoffDate.before(_attachment.uploadDate())) {
                hrefClass = "embeddedAttachment";
            }
        }

        return hrefClass;
    }

    // Returns true if this is an email being generated.
    public boolean isEmail() {
        // The embeddableResourcesManager binding is expected only when an email is being produced.
        return embeddableResourcesManager() != null;
    }

    public boolean isLinkDisabledInEmail() {
        boolean isHidden = false;
        // A link is hidden only in an email whose preference forbids web links and only when the
        // attachment is not embedded; an embedded attachment keeps its link.
        if(isEmail() && preference().emailNoWebLinksBoolean() && !isToBeEmbedded()) {
            isHidden = true;
        }
        return isHidden;
    }

    public boolean isToBeEmbedded() {
        boolean embeddingEnabled = false;

        if(embeddableResourcesManager() == null) {}
        // If an embeddable resources manager (which means it's an email being produced) and
        //   email attachments are to be embedded, then...
        if(embeddableResourcesManager() != null && preference().emailAttachmentsEmbeddedBoolean()) {

            // Get the date after which attachments are embedded:
            NSTimestamp cutoffDate = embeddableResourcesManager().embeddableAttachmentsCutoffDate();
            
            // If there is a cutoff date, and this attachment object was uploaded AFTER
            //   the cutoff date, then embed it:
            if( cutoffDate!=null && _attachment.uploadDate()!=null && cutoffDate.before(_attachment.uploadDate())) {
                embeddingEnabled = true; 
            }
            
        }
        return embeddingEnabled;
    }

    public EmbeddableResourcesManager embeddableResourcesManager() {
        return (EmbeddableResourcesManager)valueForBinding("embeddableResourcesManager");
    }

}
