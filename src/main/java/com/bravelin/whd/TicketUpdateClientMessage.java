/*
 * Renders the plain-text ticket update email for a client, as a component whose template binds to
 * the methods here. The first time appendToResponse runs with no ticket set, it reads the ticket,
 * attachment and partial-document flag from the parent's bindings. On every render it clears its
 * per-render caches and then renders through the superclass. isHtmlMessage and isTechTemplate
 * change how recipients, names with emails and greetings are written, and subclasses override both
 * for the HTML and tech variants. Attachment lists are returned only when the ticket attachments
 * preference equals 1. A ticket info display order of 0 or null counts as hidden.
 */
package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestampFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TicketUpdateClientMessage extends HelpdeskTicketMessageTemplate {

  static final long serialVersionUID = 1L;

  protected static Logger _logger = LoggerUtils
      .getLogger(TicketUpdateClientMessage.class);

  public TicketAttachment aTicketAttachment;

  public Asset aAsset;

  public String aRecipient;

  /**
   * When true, ticketGreeting uses the approved or denied greeting in place of the standard one.
   */
  public boolean isApprovedTicketEmail = false;

  /**
   * Formats timestamps as month/day/two-digit year.
   */
  public NSTimestampFormatter formatter = new NSTimestampFormatter("%m/%d/%y");

  // email icons

  public static final String EMAIL_ICONS_CONTEXT = "/helpdesk/email_icons/";

  /**
   * The hrefFor methods below build each icon URL by appending one of these file names to the host
   * address plus EMAIL_ICONS_CONTEXT.
   */
  public static final String CLIENT_INFO_ICON = "info_icon.gif";
  public static final String TICKET_INFO_ICON = "wrench.gif";
  public static final String NOTES_ICON = "stickies.gif";
  public static final String ASSET_ICON = "asset_icon.gif";
  public static final String ADD_NOTE_BUTTON = "add_note.gif";
  public static final String ADD_HIDDEN_NOTE_BUTTON = "add_hidden_note.gif";
  public static final String DELETE_BUTTON = "delete.gif";
  public static final String CANCEL_TICKET_BUTTON = "cancel.gif";

  /**
   * These paths already include their own directory, so they are joined straight to the host
   * address without EMAIL_ICONS_CONTEXT.
   */
  public static final String YES_BUTTON = "/helpdesk/client/yes_button.gif";
  public static final String NO_BUTTON = "/helpdesk/client/no_button.gif";

  /**
   * The note that ticketNote() returns, and so the source of noteAttachments.
   */
  public TicketNote aNote;

  public void init(Preference prefData, EmbeddableResourcesManager resources,
      HelpdeskUser recipientUser,
      NSArray allRecipientAddresses) {
    super.init(prefData, resources, recipientUser, allRecipientAddresses, false);
  }
  
  /**
   * Returning false stops automatic syncing with the parent's bindings, which is why
   * appendToResponse reads them itself with valueForBinding.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  public boolean isTechTemplate() {
    return false;
  }
  
  /**
   * True only when the ticket has no assets (null or an empty array) and a model is set.
   */
  public boolean usingModelOnly() {
    return ((aJobTicket.assets() == null || aJobTicket.assets().count() == 0)
          && aJobTicket.model() != null);
  }
  

  
  /**
   * Reset on every render so the alternating row colors start from the same state in each
   * generated message.
   */
  public RowColorGenerator rowColorGenerator = new RowColorGenerator();
  
  
  private TicketPermission _ticketPermission;
  
  /**
   * Cached after the first call and cleared in appendToResponse, so each render reads the
   * permission from the current preference again.
   */
  public TicketPermission ticketPermission() {
    if (_ticketPermission == null) {
      _ticketPermission = preference().ticketPermission();
    }
    return _ticketPermission;
  }
  
  private NSDictionary _hiddenAssetDictionary;
  
  public NSDictionary hiddenAssetDictionary() {
    if (_hiddenAssetDictionary == null)  {
      boolean hideNoAttributes = false;
      // Builds the dictionary with hideNoAttributes set to false, and caches it until the next
      // appendToResponse.
      _hiddenAssetDictionary = ticketPermission().generateIsHiddenDictionary(hideNoAttributes);
    }
    return _hiddenAssetDictionary;
  }
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // binding to parent component
    if (aJobTicket == null) {
      // The bindings are read only while no ticket is set, so a ticket already assigned is kept
      // across later renders.
      aJobTicket = (JobTicket) valueForBinding("aJobTicket");
      aTicketAttachment = (TicketAttachment) valueForBinding("aTicketAttachment");
      partialDocument = Boolean.TRUE.equals((Boolean) valueForBinding("partialDocument"));
    }
    // These caches must be cleared before rendering, or a reused component would show the
    // permission, hidden-asset dictionary and row colors from an earlier render.
    _ticketPermission = null;
    _hiddenAssetDictionary = null;
    rowColorGenerator.reset();
    super.appendToResponse(aResponse, aContext);
  }

  public void setARecipient(String value) {
    // HTML output keeps the value unchanged.
    if (isHtmlMessage()) { // built into WO
      aRecipient = value;
    } else {
      // Plain text swaps angle brackets for parentheses, so "Name <addr>" becomes "Name (addr)".
      aRecipient = StringUtils.replace(value, "<", "(");
      aRecipient = StringUtils.replace(aRecipient, ">", ")");
    }
  }

  public TicketUpdateClientMessage(WOContext context) {
    super(context);
  }

  @Override
  public boolean isHtmlMessage() {
    return false;
  }
  
  public String hrefForEmailIcon() {
    return preference().emailIconUrl();
  }
  
  public String httpProtocolAndHostAddress() {
    return preference().httpProtocolAndHostAddress();
  }
  
  public String hrefForClientInfoIcon() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+CLIENT_INFO_ICON;
  }

  public String hrefForTicketInfoIcon() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+TICKET_INFO_ICON;
  }

  public String hrefForNotesIcon() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+NOTES_ICON;
  }

  public String hrefForAddNoteButton() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+ADD_NOTE_BUTTON;
  }
  
  public String hrefForAddHiddenNoteButton() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+ADD_HIDDEN_NOTE_BUTTON;
  }

  public String hrefForDeleteButton() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+DELETE_BUTTON;
  }

  public String hrefForCancelTicketButton() {
    return httpProtocolAndHostAddress()+EMAIL_ICONS_CONTEXT+CANCEL_TICKET_BUTTON;
  }
  
  public String hrefForYesIcon() {    
    return httpProtocolAndHostAddress() + YES_BUTTON;
  }

  /**
   * Adds the survey parameter to the ticket login URL.
   */
  public String hrefForSurvey() {
    return urlForTicketLogin() +"&survey=y"; 
  }
  
  public String hrefForNoIcon() {
    return httpProtocolAndHostAddress() + NO_BUTTON;
  }

  /**
   * Returns an empty string for a null user. Otherwise it returns the display name, with the email
   * added for tech templates, for clients, and for techs only when the show-tech-email preference
   * is on. The email is added as an escaped mailto link in HTML or in parentheses in plain text.
   */
  private String _userNameAndEmail(HelpdeskUser aUser) {
    String str = "";
    if (aUser != null) {
      str = aUser.displayName();
      if (isTechTemplate() || aUser instanceof Client ||
          (aUser instanceof Tech && preference().showTechEmailInClientMessageBoolean())) {
        if (isHtmlMessage()) {
          str += " &lt;<a href=\"mailto:"+aUser.email()+"\">"+aUser.email()
            +"</a>&gt;";
        } else {
          str += " ("+aUser.email()+")";
        }
      }
    }
    return str;
  }

  @Override
  protected TicketNote ticketNote() {
    return aNote;
  }

  /**
   * @return client full name and email combined
   */
  public String clientFullNameAndEmail() {
    Client client = aJobTicket.clientReporter();
    return _userNameAndEmail(client);
  }
/**
 * @return tech full name and email combined
 */
  public String techFullNameAndEmail() {
    // Returns null when no tech is assigned, unlike _userNameAndEmail, which returns an empty
    // string for a null user.
    Tech tech = aJobTicket.clientTech();
    if (tech != null) {
      return _userNameAndEmail(tech);
    }
    return null;
  }
  
  public String techGeneratorFullNameAndEmail() {
    return _userNameAndEmail(aJobTicket.userLoggedBy());
  }

  public boolean isApprovedTicketEmail() {
    return isApprovedTicketEmail;
  }
  
  /* (non-Javadoc)
   * @see com.bravelin.whd.HelpdeskTicketMessageTemplate#ticketGreeting()
   */
  @Override
  public String ticketGreeting() {
    String ticketGreeting = "";
    // Approved-ticket emails replace the standard greeting from the superclass.
    if (isApprovedTicketEmail()) {
      ticketGreeting = approvedTicketGreeting();
    } else {
      ticketGreeting = super.ticketGreeting();
    }
    return ticketGreeting;
  }

  public String approvedTicketGreeting() {
    Preference prefData = preference();

    String ticketGreeting;
    // Picks the approved or denied template by the ticket's approval state, localized for the
    // client reporter's locale. The result is null when the flag is off.
    if(isApprovedTicketEmail) {
      if (aJobTicket.isApproved()) {
        ticketGreeting = EmailTemplateHelper.templateTextLocalizedIfPossible(
          EmailTemplate.Type.APPROVED_TICKET_GREETING,
          aJobTicket.subscriber(),
          HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter()));
      } else {
        ticketGreeting = EmailTemplateHelper.templateTextLocalizedIfPossible(
          EmailTemplate.Type.DENIED_TICKET_GREETING,
          aJobTicket.subscriber(),
          HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter()));
      }
    } else {
      ticketGreeting = null;
    }

    if (ticketGreeting != null) {
      // Tags are replaced in HTML or text form to match this message type.
      ticketGreeting = TagReplacementUtils.replaceTagsForTicket(ticketGreeting, aJobTicket, isHtmlMessage(), prefData);
    }

    return ticketGreeting;
  }

  @Override
  public NSArray<TicketAttachment> nonNoteAttachments() {
    NSArray<TicketAttachment> attachments = null;
    // equals(1) is false for null, so a missing preference returns null rather than an empty
    // array.
    if (new Integer(1).equals(preference().ticketAttachments_2())) {
      attachments = aJobTicket.nonNoteClientTicketAttachments();
    }
    return attachments;
  }

  @Override
  public NSArray<TicketAttachment> noteAttachments() {
    NSArray<TicketAttachment> attachments = null;
    if (new Integer(1).equals(preference().ticketAttachments_2())) {
      // Only the client-visible attachments of aNote are listed.
      attachments = ticketNote().clientTicketAttachments();
    }
    return attachments;
  }
  
  public NSArray<TicketAttachment> ticketAndNoteAttachments() {
    NSArray<TicketAttachment> attachments = null;
    if (new Integer(1).equals(preference().ticketAttachments_2())) {
      attachments = aJobTicket.clientTicketAttachments();
    }
    return attachments;
  }

  public boolean noteBottomRowNotEmpty() {
    // if the action button is visible, there will always be a row
    int remainingNotes = remainingClientNotesCount() == null ? 0
        : remainingClientNotesCount().intValue();
    // The bottom row is shown when the add-note button is visible with ascending note order, or
    // when any client notes remain; a null remaining count counts as 0, so, for example, 3
    // remaining notes are enough on their own.
    return (showAddNoteButton() && aJobTicket.preference().noteOrderAscending())
        || remainingNotes > 0;
  }

  public boolean priorityVisible() {
    // The priority is visible only when the client priority select preference equals 1.
    return new Integer(1).equals(aJobTicket.preference().clientPrioritySelect());
  }
  
  public String requestDetailCssClass() {
    // Tickets logged by a tech get the tech style; all others get the client style.
    if (aJobTicket.techLoggedBy() != null) {
      return "requestTextTech";
    }
    return "requestTextClient";
  }
  
  public String requestDetailBoxColor() {
    // Uses the same tech-versus-client split as requestDetailCssClass to choose the box background
    // color.
    if (aJobTicket.techLoggedBy() != null) {
      return "#ecf2fe";
    }
    return "#fefbe4";
    
  }

  /* (non-Javadoc)
   * @see com.bravelin.whd.HelpdeskTicketMessageTemplate#usePlainHtml()
   * override me
   */
  @Override
  protected boolean usePlainHtml() {
    // Plain-HTML rendering is off here; the PlainHTML subclasses override this to return true.
    return false;
  }
  
  /**
   * @return modified ticketInfoDisplayOrder. Used to move hidden items to the end.
   */
  public Number modifiedTicketInfoDisplayOrder() {
    Number newDisplayOrder;
    
    // move ticket description location down if hidden (and has attachments)
    if (ticketInfoIsHidden() && hasTicketInfoAttachments()) {
      newDisplayOrder = new Integer(Integer.MAX_VALUE);
    } else {
      // return the standard display order
      newDisplayOrder = ticketInfoDisplayOrder();
    }
    
    return newDisplayOrder;
  }

  public boolean hasTicketInfoAttachments() {
    return ! MDSUtils.isEmptyOrNullArray(ticketInfoAttachments());
  }

  public boolean ticketInfoIsHidden() {
    Number displayOrder = ticketInfoDisplayOrder();
    // A null order is treated as 0, so an unset preference counts as hidden.
    displayOrder = displayOrder == null ? 0 : displayOrder;
    return 0 == displayOrder.intValue();
  }
  
  /**
   * @return order in which ticket info for this template should be placed in relationship
   * to other elements.
   */
  protected Number ticketInfoDisplayOrder() {
    return preference().clientEmailTemplatePref().ticketInfoDisplayOrder();
  }

  public NSArray<TicketAttachment> ticketInfoAttachments() {
    // The text variant lists client attachments from both the ticket and its notes; the HTML
    // subclass narrows this to non-note attachments.
    return ticketAndNoteAttachments();
  }


}
