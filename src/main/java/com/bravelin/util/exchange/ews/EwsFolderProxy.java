/*
 * Wraps one EWS folder and lists its messages through a connector that is shared with every proxy
 * derived from it. Each listing call first points the connector at this folder, then fetches the
 * shallow email list. getMessages also fetches every full email and wraps it in an
 * EwsMessageProxy. An email that cannot be fetched is logged and reported to the subscriber as an
 * admin message, and the rest are still processed. Subfolders become new proxies that share the
 * same connector, connection info and preference.
 */
package com.bravelin.util.exchange.ews;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.exchange.ExchangeFolder;
import com.bravelin.util.exchange.ExchangeMessage;
import com.bravelin.util.exchange.ExchangeStore;
import com.bravelin.util.exchange.FolderProxy;
import com.bravelin.util.exchange.MessageProxy;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.MessageCreator;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import jec.EWSConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.ExchangeEmailShallowDTO;

import org.apache.log4j.Logger;

public class EwsFolderProxy implements FolderProxy {
    protected static Logger _logger = LoggerUtils.getLogger(EwsFolderProxy.class);
    
    /**
     * The same connector instance is passed to subfolder and message proxies, so its selected
     * folder is shared state.
     */
    private EWSConnectorInterface _connector;
    private EWSFolderDTO _folderDto;
    private ExchangeStore.ConnectionInfo _connectionInfo;
    /**
     * May be null, in which case no admin messages are created for unreadable emails.
     */
    private Preference _preference;

    public EwsFolderProxy(EWSConnectorInterface connector, EWSFolderDTO folderDto, ExchangeStore.ConnectionInfo connectionInfo, Preference preference) {
        _connector = connector;
        _folderDto = folderDto;
        _connectionInfo = connectionInfo;
        _preference = preference;
    }

    public ExchangeMessage[] getMessages() throws MessagingException {
        // The connector's current folder may have been changed by a sibling proxy that shares it,
        // so it is reset before every listing.
        _connector.setFolder(_folderDto.getId());
        try {
            ArrayList<ExchangeEmailShallowDTO> emails = _connector.getEmailsShallow();

            // Stays null when the folder is empty, so the method returns null rather than an empty
            // array.
            ArrayList<ExchangeMessage> messages = null;
            if ( emails != null && emails.size() > 0 ) {
                messages = new ArrayList<ExchangeMessage>();
                for (int i = 0; i < emails.size(); i++) {
                    ExchangeEmailShallowDTO ewsShallowEmailDto = emails.get(i);
                    try {
                        EWSEmailDTO fullEmail = _connector.getFullEmail(ewsShallowEmailDto.getId());
                        MessageProxy messageProxy = new EwsMessageProxy(_connector, fullEmail);
                        // Numbers are 1-based positions in the shallow list, so skipped emails
                        // leave gaps. If email 2 of 3 fails, the messages are numbered 1 and 3.
                        ExchangeMessage message = new ExchangeMessage(messageProxy, (i+1));
                        messages.add(message);
                    } catch (Exception e) {
                        String subject = null;
                        try {
                            subject = ewsShallowEmailDto.getSubject();
                        } catch (Exception e1) {
                            // keep going -- this is just the invalid subject cached for the log message
                            subject = "[Unable to retrieve subject]";
                        }
                        // log the error
                        _logger.error("Unable to retrieve message with subject: \"" + subject + "\"", e);
                        
                        // Create an admin msg about the troublesome email
                        createAdminMessage(subject, e);
                    }
                }
            }
            return ( messages == null ? null : messages.toArray(new ExchangeMessage[messages.size()]) );
        } catch (ExchangeGeneralException e) {
            String msg = "Error while attempting to retrieve messages from folder: " + getName();
            Exception descriptiveException = EwsUtils.convertToDescriptiveErrorMessage(e, _connectionInfo);
            _logger.error(msg, descriptiveException);
            throw new MessagingException("Error while attempting to retrieve messages from folder: " + getName(), descriptiveException);
        }
    }

    /**
     * Counts the shallow list only, without fetching full emails, and returns 0 when the list is
     * null.
     */
    public int getMessageCount() throws MessagingException {
        _connector.setFolder(_folderDto.getId());
        try {
            ArrayList<ExchangeEmailShallowDTO> emails = _connector.getEmailsShallow();
            return (emails == null ? 0 : emails.size());
        } catch (ExchangeGeneralException e) {
            String msg = "Error while attempting to retrieve message count for folder: " + getName();
            Exception descriptiveException = EwsUtils.convertToDescriptiveErrorMessage(e, _connectionInfo);
            _logger.error(msg, descriptiveException);
            throw new MessagingException("Error while attempting to retrieve message count for folder: " + getName(), descriptiveException);
        }
    }

    /**
     * Every failure is caught and logged here, so reporting one bad email can never interrupt
     * getMessages. The message is built in a separate temporary editing context on the
     * preference's root object store, and that context is disposed in the finally block whether or
     * not creation succeeded.
     */
    private void createAdminMessage(String subject, Exception exception) {
        try {
            if (_preference != null) {
                EOEditingContext tempEc = MDSEditingContext.newEditingContext((EOObjectStoreCoordinator)_preference.editingContext().rootObjectStore(), "temporary ec");
                try {
                    String msg = "The helpdesk was unable to read an email with the subject: \"" + subject + "\" in email account " + _connectionInfo.emailAddress();
                    msg += " due to the following error:\n\n[color=red]     " + MDSUtils.beautifiedMessageForThrowable(exception) + "[/color]";
                    msg += "\n\nPlease remove this message from the inbox and, if possible, send it [u]as an attachment[/u] to " + EwsUtils.exchangeAddressMailto() + ".";
                    MessageCreator.newAdminMessage(tempEc, _preference.subscriber(), msg);
                } catch (Throwable e) {
                    _logger.error("Unable to create admin message.", e);
                } finally {
                    try {                        
                        tempEc.dispose();
                        tempEc = null;
                    } catch (Exception e) {
                        _logger.error("Error while disposing temporary ec: " + tempEc, e);
                    }
                }
            }
        } catch (Exception e) {
            _logger.error("Unable to create admin message for email issue.", e);
        }        
    }

    public String getName() {
        return _folderDto.getDisplayName();
    }

    public ExchangeFolder[] getSubfolderList() throws MessagingException {
        List<ExchangeFolder> folders = new ArrayList<ExchangeFolder>();
        try {
            // Each returned folder becomes a new proxy carrying this proxy's connector, connection
            // info and preference.
            ArrayList<EWSFolderDTO> subFolders = _connector.getAllSubFoldersByParentFolderId(_folderDto.getId() , false);
            for (EWSFolderDTO folderDTO : subFolders) {
                EwsFolderProxy folderProxy = new EwsFolderProxy(_connector, folderDTO, _connectionInfo, _preference);
                ExchangeFolder folder = new ExchangeFolder(folderProxy);
                folders.add(folder);
            }
            return folders.toArray(new ExchangeFolder[folders.size()]);
        } catch (ExchangeGeneralException e) {
            String msg = "Error while attempting to retrieve sub-folder list for folder '" + getName() + "'.";
            Exception descriptiveException = EwsUtils.convertToDescriptiveErrorMessage(e, _connectionInfo);
            _logger.error(msg, descriptiveException);
            throw new MessagingException("Error while attempting to retrieve sub-folder list for folder '" + getName() + "'.", descriptiveException);
        }
    }

}
