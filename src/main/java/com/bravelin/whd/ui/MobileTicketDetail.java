package com.bravelin.whd.ui;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.util.AttachmentLinkFormatter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * 
 * @binding aJobTicket The current JobTicket being viewed
 * @binding firstView Set to true if this is the first view of this component
 * @binding ec The EditingContext
 * @binding customFieldHandler A CustomFieldHandler
 * @binding ticketHasChanged A mutatable ticketHasChanged BOOLean value
 * @binding noteListToggled Used by MobileNoteList
 * @binding noteEditorVisible Used by MobileNoteList
 * @binding savePanelVisible Used by MobileSavePanel
 * @binding detailsVisible Used by MobileDetailsVisible
 * @binding noteHasChanged Used by MobileNoteEditor
 * @binding initEditor Used by MobileNoteEditor
 * @binding assetListHasChanged Used by MobileExtendedDetails
 * @binding aTicketNoteToEdit Used by MobileNoteList
 * @binding formatedFullDescriptionString Used by MobileExtendedDetails
 * @binding fullDescriptionVisible Used by MobileExtendedDetails
 * @binding clientDetailVisible Used by MobileClientDetail
 * 
 *
 */
public class MobileTicketDetail extends Ticket {


	public MobileTicketDetail(WOContext context) {
		super(context);
	}



	public boolean initEditor = false;
	public boolean noteEditorVisible = false;
	public boolean noteListToggled = false;
	public boolean savePanelVisible = false;
	public boolean detailsVisible = false;
	public boolean roomFirstView = false;
	public boolean fullDescriptionVisible = false;
	public boolean customFieldsVisible = false;
	public boolean resetBulkActions = false;
	public boolean clientDetailVisible = false;

	public TicketAttachment aTicketAttachment;



	/**
	 * On the first view every panel is reset before rendering. The note list opens, the other
	 * panels close, and bulk actions are flagged for reset. This must run before
	 * super.appendToResponse so the template renders the reset state.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		if (booleanValueForBinding("firstView")) {
			noteListToggled = true;
			noteEditorVisible = false;
			savePanelVisible = false;
			detailsVisible = false;
			customFieldsVisible = false;
			clientDetailVisible = false;
			resetBulkActions = true;
			// Short descriptions open expanded. A 199-character HTML description starts expanded
			// and a 200-character one starts collapsed.
			fullDescriptionVisible = aJobTicket().questionTextHtml().length() < 200;
		}

		super.appendToResponse(aResponse, aContext);
	}



	/**
	 * Bindings are not pushed or pulled automatically. firstView is read explicitly, and the
	 * visibility flags stay local to this component.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }



	public WOComponent toggleDetailsVisibility() {
		detailsVisible = !detailsVisible;
		// The room view is marked as first shown each time details open, and cleared when they
		// close.
		roomFirstView = (detailsVisible) ? true : false;

		// Closing details also closes custom fields, so reopening details never shows them already
		// expanded.
		if (!detailsVisible)
			customFieldsVisible = false;

		// Returning null redisplays the current page with the toggled state.
		return null;
	}

	

	public WOComponent toggleFullDescriptionVisibility() {
		fullDescriptionVisible = !fullDescriptionVisible;
		return null;
	}

	

	public WOComponent toggleCustomFieldsVisibility() {
		customFieldsVisible = !customFieldsVisible;
		return null;
	}

	

	public String toggleDetailsLinkString() {
		return (detailsVisible) ? "Hide Details" : "Show Details";
	}



	public String  toggleCustomFieldsLinkString() {
		return (customFieldsVisible) ? "Hide Custom Fields" : "Show Custom Fields";
	}


	
	public WOComponent showSavePanel() {
		savePanelVisible = true;
		
		return null;
	}



	public WOComponent showClientDetail() {
		clientDetailVisible = true;
		
		return null;
	}



	/**
	 * The order of checks matters. A closed ticket gets the non-approval list even if its status
	 * is approved or denied. Otherwise the approved or denied status is added only when the ticket
	 * already has it, so the current value stays selectable without being offered to other
	 * tickets.
	 */
	public NSArray<StatusType> ticketStatusTypeArray() {
		
		// A closed ticket only gets the status types without the approval ones
		if (aJobTicket().statustype().isClosedStatusType())
			return super.noApprovalStatusTypesArray();
		
		// If the ticket has a current status of approved, then the approved status is available
		if (MDSUtils.eoEqualsEo(aJobTicket().statustype(), aPreference().statusTypeApproved())) {
			// The superclass array is copied first, so adding the approved status does not change
			// it.
			NSMutableArray statusArrayWithApprovedStatusType = new NSMutableArray(super.noApprovalStatusTypesArray());
			statusArrayWithApprovedStatusType.addObject(aPreference().statusTypeApproved());

			return statusArrayWithApprovedStatusType;
		}

		if (MDSUtils.eoEqualsEo(aJobTicket().statustype(), aPreference().statusTypeApprovalDenied())) {
			NSMutableArray statusArrayWithApprovalDeniedStatusType = new NSMutableArray(super.noApprovalStatusTypesArray());
			statusArrayWithApprovalDeniedStatusType.addObject(aPreference().statusTypeApprovalDenied());

			return statusArrayWithApprovalDeniedStatusType;
		}

		return ((Session)session()).ticketStatusTypeArray();
	}

	
	
	/**
	 * aTicketAttachment must already be set by the enclosing repetition when this action fires.
	 */
	public DownloadFile downloadAttachment() {
		DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
		nextPage.setFilename(aTicketAttachment.fileName());
		nextPage.setData(aTicketAttachment.fileData());

		return nextPage;
	}



	public boolean hasVisibleCustomFields() {
		return (aJobTicket().customFieldHandler().readOnlyCustomFieldsFilteredForUser(((Session)session()).currentUser()).count() > 0) ? true : false;
	}



	public String formattedMobileFullDescription() {
		String description = aJobTicket().mobileFullDescription();
		NSArray<TicketAttachment> ticketAttachments = aJobTicket().nonNoteAttachmentsSortedByDate();
		BBCodeFormatter bbCodeFormatter = ((Application)application()).bbCodeFormatter();
		
		AttachmentLinkFormatter<TicketAttachment> formatter = new AttachmentLinkFormatter<TicketAttachment>(aJobTicket().preference(), 1, ticketAttachments, false, true);
		// BBCode is formatted first, and attachment links are then applied to the formatted text.
		String text = formatter.format(bbCodeFormatter.format(description));

		return text;
	}
	
}
