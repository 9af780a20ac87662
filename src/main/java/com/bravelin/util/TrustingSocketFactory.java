/*
 * Builds a TLS socket factory whose only trust manager accepts every certificate chain, then
 * forwards each socket-creation and cipher-suite call to the factory that this context produces.
 * The context is set up once per instance in the constructor. The static getDefault makes a new
 * instance on each call.
 */
package com.bravelin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that accepts any server certificate, for connecting to servers that use
 * self-signed certificates (the counterpart of CertificateSocketFactory, which trusts one given
 * certificate). Certificates are not checked, so use it only where the administrator chose to.
 */
public class TrustingSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory _factory;

	public TrustingSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// The single trust manager replaces the platform's certificate checks; the null key
			// managers and random source are left to the platform defaults.
			ctx.init(null, new TrustManager[] { new TrustingTrustManager() }, null);
			_factory = ctx.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// A failure to obtain or initialise the TLS context is rethrown unchecked, so both
			// construction and getDefault fail with it.
			throw new RuntimeException("Unable to initialize TrustingSocketFactory: " + e, e);
		}
	}

	public static synchronized SocketFactory getDefault() {
		return new TrustingSocketFactory();
	}

	/**
	 * Trust manager that accepts every certificate chain.
	 */
	private static class TrustingTrustManager implements X509TrustManager {
		/**
		 * An X509TrustManager accepts a chain by returning without a CertificateException, so both
		 * checks pass for any chain.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			// An empty array advertises no accepted issuers.
			return new X509Certificate[0];
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return _factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return _factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return _factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		return _factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return _factory.createSocket(socket, host, port, autoClose);
	}

	/**
	 * Returns an unconnected socket from the wrapped factory.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return _factory.createSocket();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return _factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return _factory.getSupportedCipherSuites();
	}
}
