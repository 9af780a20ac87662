/*
 * Holds the string names of the e-mail action types the system sends, plus two tag names, as
 * shared constants; apart from a static logger the class keeps no state.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class Email {
    
    protected static Logger _logger = LoggerUtils.getLogger(Email.class);
    
    // E-mail types known by the system for sending e-mails.
    public static final String ACTION_TECH_UPDATE = "TechUpdate";
    public static final String ACTION_CLIENT_UPDATE = "Update";
    public static final String ACTION_CLIENT_CANCEL = "Cancel";
    public static final String ACTION_CLIENT_CONFIRM_RESOLUTION = "ConfirmResolution";
    public static final String ACTION_CLIENT_REJECT_RESOLUTION = "RejectResolution";

    public static final String ACTION_APPROVE_TICKET = "ApproveTicket";
    public static final String ACTION_DENY_TICKET = "DenyTicket";
    public static final String ACTION_TECH_DELETE = "TechDelete";

    /**
     * Tag names rather than action types.
     */
    public static final String VISIBLE_TO_REQUESTER_EMAIL_SUBJECT_TAG = "VisibleToRequester";
    public static final String VOTE_ID_TAG = "VoteID";

}
