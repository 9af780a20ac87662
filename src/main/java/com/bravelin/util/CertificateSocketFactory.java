/*
 * Supplies TLS sockets whose trust comes from one X.509 certificate passed in as text.
 * setFactoryParameters stores the certificate and password in static fields, and getDefault, which
 * must be called after it, reads them to build a new instance. The constructor runs _init, which
 * puts the certificate in an in-memory key store, builds key and trust managers and a TLS context
 * from that store, and keeps the context's socket factory. Every createSocket and cipher suite
 * method then delegates to that factory.
 */
package com.bravelin.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class CertificateSocketFactory extends SSLSocketFactory {

    private static Logger _logger = LoggerUtils.getLogger(CertificateSocketFactory.class);

    /**
     * The constructor is protected, so instances come from getDefault or from subclasses. The
     * fields are assigned before _init because _init reads them to build the delegate factory.
     */
    protected CertificateSocketFactory(String certificate, String password) {
        _certificate = certificate;
        _password = password;
        _init();
    }

    // SSL socket factory API

   public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return _factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress client_host, int client_port) throws IOException, UnknownHostException {
        return _factory.createSocket(host, port, client_host, client_port);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException, UnknownHostException {
        return _factory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress host, int port, InetAddress client_host, int client_port) throws IOException, UnknownHostException {
        return _factory.createSocket(host, port, client_host, client_port);
    }

    /**
     * Layers TLS over a socket that is already connected. autoclose decides whether closing the
     * TLS socket also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoclose) throws IOException, UnknownHostException {
        return _factory.createSocket(socket, host, port, autoclose);
    }

    public static synchronized SocketFactory getDefault() {
        // If no certificate was set through setFactoryParameters, there is nothing to trust, so
        // this throws before any key store is built.
        if (MDSUtils.isEmptyOrNullString(_factoryCertificate)) {
            throw new RuntimeException("ERROR: Attempt to call CertificateSocketFacgtory without first setting the factory certificate.");
        }
        // Each call builds a fresh instance, so the certificate parsing and TLS context setup run
        // again every time.
        return new CertificateSocketFactory(_factoryCertificate, _factoryPassword);
    }

    public String[] getDefaultCipherSuites() {
        return _factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return _factory.getSupportedCipherSuites();
    }

    /**
     * Returns the array of TrustManagers used by this factory, creating it on first use.
     *
     * @return the trust managers
     */
    private TrustManager[] _getDefaultTrustManagers() {
        // Initialising with a null KeyStore makes the factory use the platform's default trust
        // store. The resulting array is cached in the instance field after the first call.
        if (_trustManagers == null) {
            try {
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmFactory.init((KeyStore) null);
                _trustManagers = tmFactory.getTrustManagers();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Unable to initialize trust managers", e);
            }
        }
        return _trustManagers;
    }

    private void _init() {
        System.out.println("Initializing TrustingSocketFactory...");

        SSLContext ctx = null;
        KeyManager[] keyManagers = null;
        TrustManager[] _trustManagers = null;

        try {
            // Set up key manager factory to use our key store
            KeyStore ks = KeyStore.getInstance("JKS");
            // Loading with a null stream creates an empty key store. The same password is passed
            // again when the key manager factory is initialised.
            ks.load(null, _password == null ? null : _password.toCharArray());

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The string is read as ASCII bytes, so the certificate must be in a text form, such
            // as Base64 PEM, that the X.509 CertificateFactory can parse.
            InputStream certInputStream = new ByteArrayInputStream(_certificate.getBytes("ASCII")); 
            Certificate cert = cf.generateCertificate(certInputStream);
            // The certificate is stored as a trusted certificate entry under the alias
            // "certificate", not as a private key entry.
            ks.setCertificateEntry("certificate", cert);

            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("SunX509");
            kmFactory.init(ks, _password == null ? null : _password.toCharArray());

            // Set up SSL context
            ctx = SSLContext.getInstance("TLS");

            // The pasted server certificate is what the connection trusts.
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init(ks);
            _trustManagers = tmFactory.getTrustManagers();

            // A null SecureRandom makes the context use the platform's default source of
            // randomness.
            ctx.init(kmFactory.getKeyManagers(), _trustManagers, null);
            // Set up SocketFactory to use the given SSL Context
            _factory = ctx.getSocketFactory();
        } catch (Exception e) {
            _logger.error("ERROR while initializing CertificateSocketFactory: e", e);
            // Any setup failure, such as an unparsable certificate or a bad password, escapes the
            // constructor as an unchecked exception, so callers of getDefault see it when the
            // instance is created.
            throw new RuntimeException("Unable to initialize CertificateSocketFactory", e);
        }
    }

    /**
     * These static parameters are shared by every instance that getDefault creates. They stay in
     * place until setFactoryParameters is called again.
     */
    private static String _factoryCertificate = null;
    private static String _factoryPassword = null;

    public static void setFactoryParameters(String certificate, String password) {
        _factoryCertificate = certificate;
        _factoryPassword = password;
    }

    /**
     * This delegate is built once per instance in _init and serves every socket and cipher suite
     * request.
     */
    private SSLSocketFactory _factory;
    private TrustManager[] _trustManagers = null;
    private TrustingSocketFactory _defaultFactory = null;
    private String _certificate = null;
    private String _password = null;
}
