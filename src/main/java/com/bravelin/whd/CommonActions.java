/*
 * Handles direct-action requests that serve a subscriber's custom logo image and attachment
 * downloads. Each action opens its own editing context, locks it for the request and unlocks it in
 * a finally block, catching failures so a response is still returned. downloadAction decodes an
 * action key into an attachment, its type and a subscriber, and checks that key against an
 * optional id parameter. It then returns a download page, or stores a
 * DownloadAuthenticationCallback on the session and shows the Main page when the subscriber
 * requires authenticated external links. The callback later decides, per attachment kind, whether
 * the logged-in user receives the prepared download page or an error page.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.AttachmentLinkComponent;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.bravelin.whd.ui.DownloadFile;
import com.bravelin.whd.util.FaqFilterUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class CommonActions extends WODirectAction {
    /**
     * Protected so subclasses of these actions log through the same logger.
     */
    protected static Logger _logger = LoggerUtils.getLogger(CommonActions.class);

    /**
     * Built once when the class loads, from the application version.
     */
    private static String SUCCESSFUL_REPLY_HEADER_STRING = "Web Help Desk " + AppProperties.appVersion() + "\n";

    public CommonActions(WORequest aRequest) {
        super(aRequest);
    }

    /*
     * Returns the subscriber's custom logo image. It is passed a subscriber id in
     * the id parameter.
     */

    public WOActionResults emailIconAction() {
        WOResponse response = new WOResponse();

        // The content type is set before the lookup, so the response declares a GIF even when no
        // image data is added.
        response.setHeader("image/gif", "content-type");

        // Each request gets a fresh editing context, locked for the whole fetch; the finally block
        // unlocks it even when parsing or fetching fails.
        EOEditingContext ec = MDSEditingContext.newEditingContext();

        ec.lock();
        try {
            // A missing or non-numeric id throws here; the catch below swallows it and leaves an
            // empty image response.
            Integer subscriberId = new Integer((String) request().formValueForKey("id"));

            NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");

            // Fetches the subscriber's Preference through the named fetch specification, with
            // subscriberId as its binding.
            Preference aPreference = (Preference) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Preference",
                    "Preference", bindings);
            NSData imageData = aPreference.customLogoImage();

            // A preference without a custom logo leaves the response body empty.
            if (imageData != null) {
                response.setContent(imageData);
            }
        } catch (Throwable t) {
            // any failure leaves the response without an image
        } finally {
            if (ec != null) {
                try {
                    ec.unlock();
                } catch (Throwable t) {
                    _logger.warn("Exception while attempting to unlock editing context: " + t, t);
                }
            }
        }

        return response;

    }

    /**
     * Initializes the subscriberIdFromDirectAction session variable to the id
     * passed in through the request, if there is one.
     */

    private void initSessionSubscriberWithIdValueIfProvided() {
        // Leaves the session untouched when id is absent or empty; a non-numeric id throws
        // NumberFormatException to the caller.
        String idStr = (String) request().formValueForKey("id");

        if (!MDSUtils.isEmptyOrNullString(idStr)) {
            Integer subscriberId = new Integer(idStr);

            ((Session) session()).subscriberIdFromDirectAction = subscriberId;
        }
    }

    /*
     * Serves an attachment download link. When external links require
     * authentication, the callback feature of the Session class performs the
     * download after login.
     */

    public WOActionResults downloadAction() {
        // page stays null on any failure, and that null is what selects the error page after the
        // finally block.
        WOActionResults page = null;
        EOEditingContext ec = MDSEditingContext.newEditingContext();

        ec.lock();
        try {
            // 1st, try to get the host from the request header
            String licenseName = request().headerForKey("host");
            _logger.debug("Host from request header = " + licenseName);
            // but if there was a subscriber id too, this overwrites that value
            String subscriberIdStr = (String) request().formValueForKey("id");
            Subscriber subscriber = null;

            // An id parameter loads the subscriber from the session's editing context and replaces
            // the host header value with that subscriber's license name, which the action key is
            // then decoded against.
            if (subscriberIdStr != null) {
                subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber",
                        "id", new Integer(subscriberIdStr));
                licenseName = subscriber.preference().whdLicenseName();
                _logger.debug("Host overwritten by id parameter: " + licenseName);
            }

            // ok, fetch from action key
            _logger.debug("Getting action key for data: " + request().formValueForKey("action") + " (" + licenseName
                    + ") subscriber: " + subscriberIdStr);
            // Decodes the action form value into entity id, type id and subscriber id; an
            // undecodable key throws InvalidKeyException, which is logged below together with the
            // requester.
            TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey(2,
                    (String) request().formValueForKey("action"), licenseName);
            int pk = actionKey.entityId();
            int typeId = actionKey.typeId();
            int akSubscriberId = actionKey.subscriberId();

            _logger.debug("Action Key: entityId = " + pk + ", typeId = " + typeId + ", subscriberId = " + akSubscriberId);
            _logger.debug("            entityName = " + AttachmentLinkComponent.entityNameForTypeId(typeId));

            // the id parameter, if given, must match the subscriber in the action key
            if (subscriberIdStr != null && new Integer(subscriberIdStr).intValue() != akSubscriberId) {
                // For example, id=5 with a key that encodes subscriber 7 throws here, and the
                // generic catch turns this into the invalid-link page.
                throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
            }

            ((Session) session()).subscriberIdFromDirectAction = akSubscriberId;
            // The session records the key's subscriber id. Without an id parameter, the subscriber
            // is fetched by that same id so the preference check below has a record.
            if (subscriber == null) {
                subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber",
                        "id", akSubscriberId);
            }

            // attachment look up
            Attachment attachment = (Attachment) EOUtilities.objectWithPrimaryKeyValue(ec,
                    AttachmentLinkComponent.entityNameForTypeId(typeId), new Integer(pk));
            // The attachment entity is chosen from the key's type id and fetched by primary key in
            // the locked context. The download page gets the file name and data now so either
            // branch below can return it.
            DownloadFile downloadPage = (DownloadFile) pageWithName("DownloadFile");

            downloadPage.setFilename(attachment.fileName());
            downloadPage.setData(attachment.fileData());

            // With authenticated external links, the prepared page waits in a callback on the
            // session and the Main page is returned instead.
            if (subscriber.preference().authenticateExternalLinksBoolean()) {
                // set up to download immediately after valid login
                ((Session) session()).setAuthenticationCallback(new DownloadAuthenticationCallback(attachment, downloadPage,
                        context()));
                page = pageWithName("Main");
            } else {
                page = downloadPage; // shows a download box from the page
            }

        } catch (InvalidKeyException ike) {
            _logger.error("Attempt by " + MDSUtils.senderOfRequest(request())
                    + " to retrieve ticket attachment using invalid action key.", ike);
            page = null;
        } catch (Exception e) {
            _logger.error("Exception in downloadAction: " + e, e);
            page = null;
        } finally {
            if (ec != null) {
                try {
                    ec.unlock();
                } catch (Throwable t) {
                    _logger.warn("Exception while attempting to unlock editing context: " + t, t);
                }
            }
        }

        // if we had a problem, send this page.
        if (page == null) {
            // One error page covers every failure path, including an invalid key, a mismatched id
            // and a failed subscriber or attachment lookup.
            DownloadErrorPage nextPage = (DownloadErrorPage) pageWithName("DownloadErrorPage");

            nextPage.headingMessage = "Invalid download link.";
            nextPage.errorMessage = "We're sorry, your download request is invalid. "
                    + "This is most likely because the link used is outdated. "
                    + "If you used a link from an e-mail, you may need an updated e-mail confirmation.";
            page = nextPage;
        }

        return page;
    }

    // Checks after login whether the user may download the attachment.
    public static class DownloadAuthenticationCallback implements AuthenticationCallbackProvider {
        /**
         * These values are captured at request time; context is kept so the error page can be
         * built later, when the callback runs.
         */
        private Attachment attachment;
        private DownloadFile downloadPage;
        private WOContext context;

        public DownloadAuthenticationCallback(Attachment attachment, DownloadFile downloadPage, WOContext context) {
            this.attachment = attachment;
            this.downloadPage = downloadPage;
            this.context = context;
        }

        public String loginMessage() {
            return "Please log in to download this attachment.";
        }

        /**
         * Starts as authorized, and only ticket, FAQ and purchase-order attachments can be
         * refused; any other attachment class gets the download page.
         */
        public WOComponent pageForAuthenticatedUser(HelpdeskUser user) {
            boolean isAuthorized = true;

            if (this.attachment instanceof TicketAttachment) {
                TicketAttachment ticketAttachment = (TicketAttachment) this.attachment;
                // A ticket attachment is refused to client users when the ticket is private or the
                // attachment's techOnly is 1, and refused to everyone when the ticket's deleted
                // flag is 1.
                if ((ticketAttachment.jobticket().isPrivateBoolean() && user.isClientUser())
                        || (new Integer(1).equals(ticketAttachment.techOnly()) && user.isClientUser())
                        || new Integer(1).equals(ticketAttachment.jobticket().deleted())) {
                    isAuthorized = false;
                }
            } else if (this.attachment instanceof FAQAttachment) {
                FAQAttachment faqAttachment = (FAQAttachment) this.attachment;
                // FAQ attachments follow the FAQ's visibility for this user, as decided by
                // FaqFilterUtils.
                isAuthorized = FaqFilterUtils.isFaqVisibleToUser(faqAttachment.faq(), user);
            } else if (this.attachment instanceof POAttachment) {
                POAttachment poAttachment = (POAttachment) this.attachment;
                // Purchase-order attachments go only to non-client users, and only while the
                // order's deleted flag is not 1.
                isAuthorized = !user.isClientUser() && !new Integer(1).equals(poAttachment.purchaseOrder().deleted());
            }

            WOComponent nextPage;
            if (isAuthorized) {
                nextPage = downloadPage;
            } else {
                DownloadErrorPage errorPage;
                // Built through the application with the stored context, because the callback is
                // not a component and has no pageWithName of its own.
                errorPage = (DownloadErrorPage) WOApplication.application().pageWithName("DownloadErrorPage", context);
                errorPage.headingMessage = "Unauthorized Request";
                errorPage.errorMessage = "We're sorry, you are not authorized to view this attachment.";
                nextPage = errorPage;
            }
            return nextPage;
        }
    }
}
