/*
 * Describes the notification sent to techs for a deleted ticket, with the current tech given at
 * construction. The To list holds that tech, when it is not already one of the responsible party's
 * e-mail techs. It also holds those responsible techs when the ticket's tech e-mail flag is 1, and
 * the list is expanded with backups. CC and BCC come from the ticket's lists with the current tech
 * removed, SMS recipients are the To techs filtered by ticket priority, and no client subject is
 * produced.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * A baseline e-mail message descriptor for user-deleted-ticket e-mails.
 */
public class DeleteToTechOnlyEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor
{

    public static final boolean SEND_TO_CC_LIST_FOR_CLIENT = false;

    private Tech _currentTech;

    public DeleteToTechOnlyEmailMessageDescriptor( JobTicket aJobTicket,
                                                    Tech currentTech )
    {
        super( aJobTicket.preference(), aJobTicket, currentTech );

        _currentTech = currentTech;
    }

    @Override
    public String emailTypeStr( )
    {
        return "Deleted-Ticket Notification";
    }

    @Override
    public String clientSubject( )
    {
        // No client subject is given, while CC'd clients receive the tech subject through
        // ccClientSubject.
        return null;
    }

    @Override
    public String ccClientSubject( )
    {
        return techSubject();
    }

    @Override
    public String techSubject( )
    {
        // The subject template is looked up in the tech's locale, then the ticket's basic
        // variables are filled in.
        String subject = EmailMessageDescriptorUtils.customLabelForKey( "email.msg.deleted.subject.tech",
                                                                        techLocale() );
        subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars( subject, jobTicket() );

        return subject;
    }

    @Override
    public String techSmsSubject( )
    {
        // Same steps as techSubject, but with the SMS subject key.
        String subject = EmailMessageDescriptorUtils.customLabelForKey( "email.msg.deleted.subject.sms",
                                                                        techLocale() );
        subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars( subject, jobTicket() );

        return subject;
    }

    @Override
    public HelpdeskEmailRecipients toRecipients( )
    {
        final NSMutableArray<Tech> toArray = new NSMutableArray<Tech>();
        final NSArray<Tech> responsibleTechs = jobTicket().responsibleParty().emailTechs();
        // Skipping the current tech when it is a responsible tech keeps it from appearing twice
        // once the responsible techs are added below.
        if ( _currentTech != null && !responsibleTechs.containsObject( _currentTech ) )
            toArray.addObject( _currentTech );

        // Responsible techs are e-mailed only when sendTechEmail equals 1; null or any other value
        // leaves just the current tech. Example: a current tech that is also responsible, with the
        // flag at 0, gives an empty list.
        if ( new Integer( 1 ).equals( jobTicket().sendTechEmail() ) )
            toArray.addObjectsFromArray( responsibleTechs );
                
        final NSMutableArray<Tech> techsAndBackups = new NSMutableArray<Tech>();
        // Backups are added into a fresh array, which becomes the techs argument of the result.
        EmailUtils.addTechsAndBackupsIfNecessary( toArray, techsAndBackups );

        return new HelpdeskEmailRecipients( null,
                                            null,
                                            null,
                                            techsAndBackups );
    }

    @Override
    public HelpdeskEmailRecipients ccRecipients( )
    {
        final HelpdeskEmailRecipients ccRecip = EmailMessageDescriptorUtils.ccRecipientsForTicket( jobTicket(),
                                                                                                   SEND_TO_CC_LIST_FOR_CLIENT );
        // The current tech is removed from CC, and from BCC below, so it receives the message only
        // through the To list, if at all.
        ccRecip.removeUser( _currentTech );

        return ccRecip;
    }

    @Override
    public HelpdeskEmailRecipients bccRecipients( )
    {
        final HelpdeskEmailRecipients bccRecip = EmailMessageDescriptorUtils.bccRecipientsForTicket( jobTicket() );
        bccRecip.removeUser( _currentTech );

        return bccRecip;
    }

    @Override
    public HelpdeskEmailRecipients smsRecipients( )
    {
        // toRecipients is rebuilt on each call, so SMS targets follow the ticket's current state.
        return EmailMessageDescriptorUtils.smsTechsForPriority( this.toRecipients().techs(),
                                                                jobTicket().prioritytype() );
    }

}
