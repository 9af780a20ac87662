/*
 * Resolves the local machine's host name to every address bound to it, sorts each into a kind, and
 * returns one address, preferring a non-local address, then site-local, link-local, loopback, and
 * finally 127.0.0.1. hostName, hostAddress and hostNameAndAddress all go through hostInetAddress,
 * so each call resolves again.
 */
package com.bravelin.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class HostAddressFinder {

	protected static Logger _logger = LoggerUtils.getLogger (HostAddressFinder.class);

	public static String hostName () {
		return hostInetAddress ().getHostName ();
	}

	public static String hostAddress () {
		return hostInetAddress ().getHostAddress ();
	}

	public static String hostNameAndAddress () {
		String name = hostName ();
		String address = hostAddress ();
		String str;
		if (name != null) {
			str = name;
			if (! name.equals (address)) {
				str += " (" + address + ")";
			}
		} else {
			str = address;
		}
		return str;
	}

	public static InetAddress hostInetAddress () {

		InetAddress hostAddress = null;
		InetAddress anyLocal = null;
		InetAddress siteLocal = null;
		InetAddress linkLocal = null;
		InetAddress loopback = null;

		try {
			// A failed lookup is rethrown as an unchecked RuntimeException, so callers need not
			// catch UnknownHostException.
			InetAddress[] addresses = InetAddress.getAllByName (InetAddress.getLocalHost ().getHostName ());
			// Later addresses of the same kind overwrite earlier ones, so the last address of each
			// kind is kept.
			for (int i=0; i < addresses.length; i++) {
				if (addresses[i].isLoopbackAddress ()) {
					_logger.debug ("Loopback: " + addresses[i]);
					loopback = addresses [i];
				} else if (addresses[i].isLinkLocalAddress ()) {
					_logger.debug ("Link local: " + addresses[i]);
					linkLocal = addresses [i];
				} else if (addresses[i].isSiteLocalAddress ()) {
					_logger.debug ("Site local: " + addresses[i]);
					siteLocal = addresses [i];
				} else if (addresses[i].isAnyLocalAddress ()) {
					_logger.debug ("Wildcard: " + addresses[i]);
					anyLocal = addresses [i];
				} else {
					_logger.debug ("Non-local: " + addresses[i]);
					hostAddress = addresses [i];
				}
			}
		} catch (java.net.UnknownHostException e) {
			throw new RuntimeException ("ERROR: " + e, e);
		}

		if (hostAddress == null) {
			if (siteLocal != null) {
				hostAddress = siteLocal;
			} else if (linkLocal != null) {
				hostAddress = linkLocal;
			} else if (loopback != null) {
				hostAddress = loopback;
			} else {
				try {
					hostAddress = InetAddress.getByName ("127.0.0.1");
				} catch (java.net.UnknownHostException e) {
					throw new RuntimeException ("ERROR: Could not get a host address.", e);
				}
			}
		}

		return hostAddress;
	}

	public static void main (String[] args) {
		_logger.info ("Detected address = " + hostName ());
	}
}
