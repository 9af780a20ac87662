package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.util.AttachmentLinkFormatter;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import java.text.Format;

import org.apache.log4j.Logger;

public class TicketStickyNoteComponent extends ERXComponent {

  protected static Logger _logger =
                            LoggerUtils.getLogger(TicketStickyNoteComponent.class);

    /*
     * Bindings
     */
    /** The ticket note. Formal binding: <code>ticketNote</code>. */
    private static final String _TICKET_NOTE = "ticketNote";

    /** Set to true to use only the truncated ticket note text instead of the whole thing. */
    private static final String _USE_SHORT_DESCRIPTION_KEY = "useShortDescription";

    /** Optional description formatter. May be ommited. */
    private static final String _FORMATTER_KEY = "formatter";

    /** Specify whether the client interface should be shown, or the agent interface. */
    private static final String _FOR_CLIENT_INTERFACE_KEY = "forClientInterface";

    /** Boolean specifying whether the user preference for plain HTML should be overridden. */
    private static final String _USE_PLAIN_HTML_KEY = "usePlainHtml";

    private static final String _IS_LINKED_PARENT_NOTE_KEY = "isLinkedParentNote";

	/** Public constructor */
    public TicketStickyNoteComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
      return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear cached values
      _ticketNote = null;
      _useShortDescription = null;
      _ticketAttachments = null;
      _forClientInterface = null;
      _usePlainHtml = null;
      _isLinkedParentNote = null;
      super.appendToResponse(aResponse, aContext);
    }

    // Properties

    /** The ticket note to display. */
    private TicketNote _ticketNote = null;
    public TicketNote ticketNote() {
        if ( _ticketNote == null ) {
            _ticketNote = (TicketNote) valueForBinding(_TICKET_NOTE);
        }
        return _ticketNote;
    }

    /** Set to true to use only the truncated ticket note text instead of the whole thing. */
    private Boolean _useShortDescription = null;
    public boolean useShortDescription() {
        if ( _useShortDescription == null ) {
            _useShortDescription = (Boolean) valueForBinding(_USE_SHORT_DESCRIPTION_KEY);
        }
        return Boolean.TRUE.equals(_useShortDescription);
    }

    /** Specify whether the client interface should be shown, or the agent interface. */
    private Boolean _forClientInterface = null;
    public boolean forClientInterface() {
        if ( _forClientInterface == null ) {
            _forClientInterface = (Boolean) valueForBinding(_FOR_CLIENT_INTERFACE_KEY);;
        }
        return Boolean.TRUE.equals(_forClientInterface);
    }

    /** Boolean specifying whether the user preference for plain HTML should be overridden. */
    private Boolean _usePlainHtml = null;
    /** Boolean specifying whether the user preference for plain HTML should be overridden. */
    public boolean usePlainHtml() {
		if ( _usePlainHtml == null ) {
			_usePlainHtml = booleanValueForBinding(_USE_PLAIN_HTML_KEY);
		}
		return _usePlainHtml;
	}

	/** Whether this note is a linked parent note. */
	private Boolean _isLinkedParentNote = null;
    public boolean isLinkedParentNote() {
		if ( _isLinkedParentNote == null ) {
			_isLinkedParentNote = booleanValueForBinding(_IS_LINKED_PARENT_NOTE_KEY);
		}
		return _isLinkedParentNote;
	}

    public String noteColor() {

      TicketNote ticketNote = ticketNote();
      String color;
      if ( ticketNote != null && ticketNote() instanceof TechNote ) {
        TechNote techNote = (TechNote) ticketNote;
        if ( techNote.isHidden() ) {
          color = "gray";
        } else if ( new Integer(1).equals( techNote.isSolution() ) ) {
          color = "green";
        } else {
          color = "blue";
        }
      } else {
        color = "";
      }
      return color;
    }

    /** Optional formatter for formatting description text. Instance of java.text.Format. */
    public Format formatter() {
    	Format formatter = (Format) valueForBinding(_FORMATTER_KEY);
    	if ( formatter == null ) {
    		formatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
    	}
    	return formatter;
    }

    public String formattedNoteText() {

    	NSArray<TicketAttachment> ticketAttachments = ticketAttachments();
    	AttachmentLinkFormatter<TicketAttachment> formatter =
    		new AttachmentLinkFormatter<TicketAttachment>(
    			ticketNote().jobticket().preference(),
    			1,
    			ticketAttachments,
    			usePlainHtml()
    		);
    	String text = formatter.format(ticketNote().faqFormattedNoteTextForHtmlWithJavascript());
    	NSArray<TicketAttachment> attachmentsUsedInLatestFormat =
    		formatter.attachmentsUsedInLatestFormat();
    	if ( ! MDSUtils.isEmptyOrNullArray(attachmentsUsedInLatestFormat) ) {
    		_ticketAttachments = ticketAttachments.mutableClone();
    		_ticketAttachments.removeAll(attachmentsUsedInLatestFormat);
    	}
    	return text;
    }

    private NSArray<TicketAttachment> _ticketAttachments;
    public NSArray<TicketAttachment> ticketAttachments() {
    	if ( _ticketAttachments == null ) {
    		if ( forClientInterface() ) {
    			_ticketAttachments = ticketNote().clientTicketAttachments();
    		} else {
    			_ticketAttachments = ticketNote().ticketAttachmentsSortedByDate();
    		}
    	}
    	return _ticketAttachments;
    }
}
