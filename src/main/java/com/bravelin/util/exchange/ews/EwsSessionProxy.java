package com.bravelin.util.exchange.ews;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.exchange.ExchangeFolder;
import com.bravelin.util.exchange.ExchangeStore;
import com.bravelin.util.exchange.FolderProxy;
import com.bravelin.util.exchange.SessionProxy;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.EmailAccount;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOResourceManager;

import java.io.File;
import java.net.URL;

import javax.mail.MessagingException;

import jec.EWSConnector;
import jec.EWSConnectorFactory;
import jec.EWSConnectorInterface;

import org.apache.log4j.Logger;

public class EwsSessionProxy implements SessionProxy {
    private static Logger _logger = LoggerUtils.getLogger(EwsSessionProxy.class);
    
    public static final String DEFAULT_EXCHANGE_PREFIX = "Exchange";
    
    private String _exchangePrefix;
    private EWSConnectorInterface _connector;
    private ExchangeStore.ConnectionInfo _connectionInfo;
    private int _requestTimeoutSeconds;
    private EmailAccount _emailAccount;


    /**
     * Calls {@link #EwsSessionProxy(int, EmailAccount, String)} with no exchangePrefix.
     * @param timeoutSeconds request timeout value in seconds
     * @param emailAccount
     */
    public EwsSessionProxy(int timeoutSeconds, EmailAccount emailAccount) {
        this(timeoutSeconds, emailAccount, null);
    }
    
    /**
     * Constructor.  Accepts exchangePrefix parameter.
     * @param requestTimeoutSeconds request timeout value in seconds
     * @param emailAccount
     * @param exchangePrefix prefix for exchange; if null, defaults to {@link #DEFAULT_EXCHANGE_PREFIX}.
     */
    public EwsSessionProxy(int requestTimeoutSeconds, EmailAccount emailAccount, String exchangePrefix) {
        _requestTimeoutSeconds = requestTimeoutSeconds;
        _emailAccount = emailAccount;
        _exchangePrefix = (exchangePrefix == null ? DEFAULT_EXCHANGE_PREFIX : exchangePrefix);
    }


    public void close() throws MessagingException {
        // NO-OP       
    }

    /**
     * Stores the connection info that connect(boolean) reads. Calling connect(boolean) without it
     * fails while creating the connector, and that failure is reported as MessagingException.
     */
    public void connect(ExchangeStore.ConnectionInfo connectionInfo, boolean useNtlm) throws MessagingException {
        _connectionInfo = connectionInfo;
        connect(useNtlm);
    }
    
    /**
     * After setting the _connectionInfo, invoke this method to create the _connector.
     * @throws MessagingException
     */
    public void connect(boolean useNtlm) throws MessagingException {
        try {
            // Get jec license file path and parse out path
            WOResourceManager resourceManager = WOApplication.application().resourceManager();
            URL jecLicenseFile = resourceManager.pathURLForResourceNamed("jeclicense", null, null);
            
            // The factory takes the directory holding the jeclicense resource, not the file
            // itself.
            String jecLicenseDir = new File(jecLicenseFile.getFile()).getParent();
            _logger.info("Found jecLicenseDir: " + jecLicenseDir);
            
            // Create factory with license file path
            EWSConnectorFactory factory = new EWSConnectorFactory(jecLicenseDir);
            factory.setPrivkeystoreFullPath(AppProperties.exchangeKeystoreFile().getPath());
                        
            // Create EWS connector
            _connector = createConnector(factory, useNtlm);

        } catch (Exception e) {
            _logger.error("Unable to connect to exchange server '" + _connectionInfo + "': " + e, e);
            throw new MessagingException("Unable to connect to exchange server '" + _connectionInfo + "'.", e);
        }
    }
    
    
    /**
     * After creating a factory, invoke this method to set connector settings and create the actual EWSConnector.
     * @param factory ewsconnector factory
     * @return ewsconnector created from factory
     */
    private EWSConnector createConnector(EWSConnectorFactory factory, boolean useNtlm) {
        EWSConnector connector = factory.createEWSConnector(_connectionInfo.exchangeServer(), _connectionInfo.domainAndUserName(), _connectionInfo.password(), _exchangePrefix, _connectionInfo.useSsl(), _connectionInfo.mailboxName());
        // The NTLM mode and domain are not passed to the factory, so they are set on the connector
        // after it is created.
        connector.setUseNTLMAuthentication(useNtlm);
        connector.setDomain(_connectionInfo.domain());
        return connector;
    }

    public ExchangeFolder getDefaultFolder() throws MessagingException {
        // The root proxy receives this session so it can reconnect. It copies the current
        // connector when created, so call this after connect.
        FolderProxy folderProxy = new EwsRootFolderProxy(_connector, _connectionInfo, _requestTimeoutSeconds, this, _emailAccount);
        return new ExchangeFolder(folderProxy);
    }

    
    public EWSConnectorInterface connector() {
        return _connector;
    }
}
