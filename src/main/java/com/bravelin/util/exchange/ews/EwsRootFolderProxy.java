/*
 * Represents the mailbox root, which holds no messages itself and only lists the top-level
 * folders. getSubfolderList fetches all folders inside a ThreadTimer bounded by the request
 * timeout. If the first attempt fails, it reconnects through the session with the opposite NTLM
 * setting, retries once, and stores the setting that worked on the email account. Each folder
 * returned is wrapped in an EwsFolderProxy that uses the connector current at that point and the
 * subscriber's preference, if any.
 */
package com.bravelin.util.exchange.ews;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ThreadTimer;
import com.bravelin.util.exchange.ExchangeFolder;
import com.bravelin.util.exchange.ExchangeMessage;
import com.bravelin.util.exchange.ExchangeStore;
import com.bravelin.util.exchange.FolderProxy;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Preference;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import jec.EWSConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.EWSFolderDTO;

import org.apache.log4j.Logger;

public class EwsRootFolderProxy implements FolderProxy {
    protected static Logger _logger = LoggerUtils.getLogger(EwsRootFolderProxy.class);
    /**
     * Not final: it is replaced by the session's new connector when the NTLM retry reconnects.
     */
    private EWSConnectorInterface _connector;
    private ExchangeStore.ConnectionInfo _connectionInfo;
    private int _requestTimeoutSeconds;
    private EwsSessionProxy _ewsSessionProxy;
    private EmailAccount _emailAccount;

    public EwsRootFolderProxy(EWSConnectorInterface connector, ExchangeStore.ConnectionInfo connectionInfo, int requestTimeoutSeconds, EwsSessionProxy ewsSessionProxy, EmailAccount emailAccount) {
        super();
        _connector = connector;
        _connectionInfo = connectionInfo;
        _requestTimeoutSeconds = requestTimeoutSeconds;
        _ewsSessionProxy = ewsSessionProxy;
        _emailAccount = emailAccount;
    }

    public ExchangeMessage[] getMessages() throws MessagingException {
        throw new MessagingException("The root folder does not contain messages.");
    }

    public int getMessageCount() throws MessagingException {
        throw new MessagingException("The root folder does not contain messages.");
    }

    public String getName() {
        return "Mailbox root";
    }

    @SuppressWarnings("unchecked")
    public ExchangeFolder[] getSubfolderList() throws MessagingException {
        List<ExchangeFolder> folders = new ArrayList<ExchangeFolder>();
        
        ArrayList<EWSFolderDTO> rootFolders = null;
        try {
            
            // Invoke as timed thread
            new ThreadTimer(_requestTimeoutSeconds * 1000, new ThreadTimer.Timeable() {
                public void executeUntilTimeout() throws Throwable {
                    ArrayList allFolders;
                    Boolean newUseNtlmPref = null;
                    
                    try {
                        allFolders = _connector.getAllFolders();
                    } catch(Exception e) {
                        boolean useNtlm = _emailAccount.useNtlmBoolean();
                        _logger.warn("Unable to connect to exchange server '" + _connectionInfo + (useNtlm?" using NTLM. Changing connector and trying again without...":" without NTLM. Changing connector and trying again with NTLM..."));
                        _ewsSessionProxy.connect(!useNtlm);
                        _connector = _ewsSessionProxy.connector();
                        allFolders = _connector.getAllFolders();
                        newUseNtlmPref = !useNtlm;
                    }
                    
                    // Break out of the ThreadTimer with a value
                    if ( newUseNtlmPref == null ) {
                        throw new ThreadTimer.ObjectReturnException(allFolders);
                    } else {
                        throw new ThreadTimer.ObjectReturnException(allFolders, newUseNtlmPref);
                    }
                }
            }).execute();
        } catch (ThreadTimer.TimeExpiredException e) {
            String msg = "The helpdesk was able to make a connection with the Exchange web server, but a timeout occurred while attempting to retrieve the Exchange folder list.";
            msg += EwsUtils.supportAddressInstructions();
            throw new MessagingException(msg);
        } catch (ThreadTimer.ObjectReturnException e) {
            rootFolders = (ArrayList<EWSFolderDTO>)e.object();
            Boolean newUseNtlmPref = (Boolean)e.object(1);
            if ( newUseNtlmPref != null ) {
                saveNtlmPref(_emailAccount, newUseNtlmPref);
            }
        } catch (ExchangeGeneralException e) {
            String msg = "Error while attempting to retrieve root folder list.";
            Exception descriptiveException = EwsUtils.convertToDescriptiveErrorMessage(e, _connectionInfo);
            _logger.error(msg, descriptiveException);
            throw new MessagingException(msg, descriptiveException);
        } catch (Throwable t) {
            throw new RuntimeException("Error while attempting to retrieve root folder list.", t);
        }
        
        for (EWSFolderDTO folderDto : rootFolders) {
            // A missing subscriber leaves the preference null, which turns off admin messages for
            // unreadable emails in each folder proxy.
            Preference preference = null;
            if ( _emailAccount.subscriber() != null ) {
                preference = _emailAccount.subscriber().preference();
            }
            EwsFolderProxy folderProxy = new EwsFolderProxy(_connector, folderDto, _connectionInfo, preference);
            ExchangeFolder folder = new ExchangeFolder(folderProxy);
            folders.add(folder);
        }
        return folders.toArray(new ExchangeFolder[folders.size()]);
    }
    

    /**
     * Saves ntlm pref for email account.
     * @param emailAccount
     * @param useNtlm
     */
    private static void saveNtlmPref(EmailAccount emailAccount, boolean useNtlm) {
        // Works on a local copy in its own temporary editing context, so the account's own context
        // is left untouched. Errors are logged and not rethrown, so a failed save does not fail
        // the folder listing. The context is unlocked and disposed in the finally block.
        EOEditingContext tempEc = MDSEditingContext.newEditingContext((EOObjectStoreCoordinator)emailAccount.editingContext().rootObjectStore(), "temporary ec");
        EmailAccount localEmailAccount = MDSUtils.localInstanceOfObject(tempEc, emailAccount);
        try {
            tempEc.lock();
            localEmailAccount.setUseNtlmBoolean(useNtlm);
            tempEc.saveChanges();
        } catch (Throwable e) {
            _logger.error("Unable to save NTLM pref for email Account '" + emailAccount.emailHost() + "'", e);
        } finally {
            try {                        
                tempEc.unlock();
                tempEc.dispose();
                tempEc = null;
            } catch (Exception e) {
                _logger.error("Error while unlocking temporary ec: " + tempEc, e);
            }
        }
    }
}
