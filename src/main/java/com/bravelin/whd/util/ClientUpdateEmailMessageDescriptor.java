/*
 * Builds the To list for ticket e-mails sent when a client updates a ticket. toRecipients merges
 * client recipients with tech recipients and caches the result. Client recipients are the reporter
 * and the updating client, when the ticket preference asks for them, plus admin contacts. Tech
 * recipients are chosen from the assigned tech and the ticket's tech group level settings, then
 * expanded with backups through EmailUtils. Subclasses can change the tech rules by overriding the
 * two protected predicates.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * A baseline e-mail message descriptor for updates done by a client.
 */
public class ClientUpdateEmailMessageDescriptor extends UpdateEmailMessageDescriptor
{

    public ClientUpdateEmailMessageDescriptor( JobTicket aJobTicket,
                                               Client currentUser,
                                               String clientSecondaryAddr )
    {
        super( aJobTicket, currentUser, clientSecondaryAddr );
    }

    public ClientUpdateEmailMessageDescriptor(
        JobTicket aJobTicket,
        Client currentUser,
        final String clientSecondaryAddr,
        final boolean overrideRecipients,
        final EmailRecipientSettings emailRecipientsOverride,
        final NSArray recipientsToShowButNotSendTo )
    {
        super( aJobTicket, currentUser, clientSecondaryAddr, overrideRecipients, emailRecipientsOverride, recipientsToShowButNotSendTo );
    }

    /**
     * Built on the first call to toRecipients and reused afterwards, so later changes to the
     * ticket or its settings are not seen by the same descriptor.
     */
    private HelpdeskEmailRecipients _toRecipients = null;

    /**
     * Recipients may not be overridden for a client update: a RuntimeException is thrown if an emailRecipientsOverride
     * has been given.
     */
    @Override
    public HelpdeskEmailRecipients toRecipients( )
    {
        if ( _toRecipients == null )
        {
            final NSMutableArray<HelpdeskUser> toArray = new NSMutableArray<HelpdeskUser>();
            // The check sits inside the cache guard, so it runs only while nothing is cached; an
            // override given through the longer constructor makes the first call throw.
            if ( emailRecipientsOverride() != null )
                throw new RuntimeException( "INTERNAL ERROR: Attempt to override recipients for a client update ticket e-mail." );
            
            // The cast relies on the current user being a Client, which both constructor
            // signatures require.
            final Client currentClient = (Client) currentUser();
            toArray.addObjectsFromArray( toClientRecipientsForUpdateByClient( currentClient ) );
            toArray.addObjectsFromArray( toTechRecipientsForUpdateByClient( currentClient ) );
            
            // Clients and techs travel together in the fourth argument, and the first three are
            // left null.
            _toRecipients = new HelpdeskEmailRecipients( null,
                                                         null,
                                                         null,
                                                         toArray );

            // The client's secondary address given to the constructor is carried onto the
            // recipient set.
            _toRecipients.setClientSecondaryAddr( clientSecondaryAddress() );            
        }
        
        return _toRecipients;
    }

    /**
     * Client recipients come from two sources: the reporter and the updating client, only when the
     * ticket preference sends e-mail on client updates, and the ticket's admin contacts for
     * updates, which are added regardless of that preference.
     */
    protected NSArray<Client> toClientRecipientsForUpdateByClient( Client currentClient )
    {
        final NSMutableArray<Client> toArray = new NSMutableArray<Client>();
        final Preference preference = jobTicket().preference();
        if ( preference.isEmailSentToClientOnClientTicketUpdates() )
        {
            if ( jobTicket().clientReporter() != null )
                MDSUtils.addUniqueObjectsToArray( new NSArray<Client>( jobTicket().clientReporter() ),
                                                  toArray );

            // The updating client is added separately only when it is not the reporter, for
            // example a colleague updating someone else's ticket; when it is the reporter, the
            // entry above already covers it.
            if ( currentClient != null && !currentClient.equals( jobTicket().clientReporter() ) )
            {
                MDSUtils.addUniqueObjectsToArray( new NSArray<Client>( currentClient ),
                                                  toArray );
            }
        }

        MDSUtils.addUniqueObjectsToArray( EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket( jobTicket() ),
                                          toArray );

        return toArray;
    }

    /**
     * Tech recipients are gathered in order: the assigned tech if it asks for update e-mails, then
     * the level-based recipients when the level sends e-mail on client updates; finally EmailUtils
     * adds each tech's backups into a new array, which is the one returned.
     */
    protected NSArray<Tech> toTechRecipientsForUpdateByClient( final Client currentClient )
    {
        final NSMutableArray<Tech> toArray = new NSMutableArray<Tech>();
        final TechGroupLevel level = jobTicket().techGroupLevel();

        if ( jobTicket().clientTech() != null && isAssignedTechRequestingEmail( jobTicket().clientTech() ) )
        {
            MDSUtils.addUniqueObjectsToArray( new NSArray<Tech>( jobTicket().clientTech() ),
                                              toArray );
        }

        if ( level != null && isEmailToTechsRequiredForThisLevel( level ) )
        {
            // Example: the level sends to the tech, no tech is assigned, the if-unassigned flag is
            // on and the level-techs flag is off; the override becomes true, so the filtered level
            // techs are still e-mailed.
            boolean levelTechsOverride = false;
            if ( level.sendClientUpdateToTechBoolean() )
            {
                if ( jobTicket().clientTech() == null )
                {
                    // No assigned tech: the level may ask for its techs to be e-mailed instead.
                    levelTechsOverride = level.sendClientUpdateToLevelTechsIfUnassignedBoolean();
                }
                else
                {
                    // Here the assigned tech is added because of the level setting, even when its
                    // own update preference is off.
                    MDSUtils.addUniqueObjectsToArray( new NSArray<Tech>( jobTicket().clientTech() ),
                                                      toArray );
                }
            }
            if ( levelTechsOverride || level.sendClientUpdateToLevelTechsBoolean() )
                MDSUtils.addUniqueObjectsToArray( jobTicket().filteredTechGroupLevelTechs(),
                                                  toArray );

            // The group manager is added only when the level asks for it and the ticket has one.
            if ( level.sendClientUpdateToGroupMgrBoolean() && jobTicket().groupManager() != null )
            {
                MDSUtils.addUniqueObjectsToArray( new NSArray<Tech>( jobTicket().groupManager() ),
                                                  toArray );
            }
        }

        final NSMutableArray<Tech> toArrayWithTechBackups = new NSMutableArray<Tech> ();
        EmailUtils.addTechsAndBackupsIfNecessary( toArray, toArrayWithTechBackups ); 

        return toArrayWithTechBackups;
    }

    /**
     * Overridable hook; the default uses the tech's own e-mail-on-update setting.
     */
    protected boolean isAssignedTechRequestingEmail( Tech tech )
    {
        return tech.emailOnTicketUpdateBoolean();
    }

    /**
     * Returns false for a null level, so it can be called for tickets without a level.
     */
    protected boolean isEmailToTechsRequiredForThisLevel( TechGroupLevel level )
    {
        return level != null && level.isEmailSentToTechsOnClientTicketUpdates();
    }

}
